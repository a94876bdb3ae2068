package com.renmeno.sso.logger;

public class SSOLogException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SSOLogException(String message) {
        super(message);
    }

    public SSOLogException(String message, Throwable cause) {
        super(message, cause);
    }
}

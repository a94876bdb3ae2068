package com.renmeno.sso.exception;

public class SSOConfigurationException extends SSOException {
    private static final long serialVersionUID = 1L;

    public SSOConfigurationException(String message) {
        super(message);
    }

    public SSOConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

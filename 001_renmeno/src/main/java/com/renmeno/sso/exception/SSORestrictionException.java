package com.renmeno.sso.exception;

public class SSORestrictionException extends SSOException {
    private static final long serialVersionUID = 1L;

    public SSORestrictionException(String message) {
        super(message);
    }

    public SSORestrictionException(Throwable cause) {
        super(cause);
    }
}

package com.renmeno.sso.exception;

import com.renmeno.sso.logger.SSOSystemLog;

public class SSOException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SSOException(String message) {
        super(message);
    }

    public SSOException(Throwable cause) {
        super(cause);
    }

    public SSOException(String message, Throwable cause) {
        super(message, cause);
    }

    public SSOException(SSOSystemLog log) {
        super(log.toString());
    }

    public SSOException(SSOSystemLog log, Throwable cause) {
        super(log.toString(), cause);
    }
}

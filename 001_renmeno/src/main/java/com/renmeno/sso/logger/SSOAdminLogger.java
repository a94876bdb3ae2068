/*
 * Wraps a commons-logging Log so callers can record administration events by passing the fields of
 * an SSOAdministrationLog instead of building one. Each level method follows the same path. It
 * returns at once if no Log was supplied, builds the log object and hands it to the Log method of
 * that level. It passes the message of anything thrown to Common.println instead of letting it
 * reach the caller. The Log is fixed at construction and shared by all methods.
 */
package com.renmeno.sso.logger;

import com.renmeno.sso.common.Common;

import org.apache.commons.logging.Log;

public class SSOAdminLogger {
    /**
     * May be null, in which case every method does nothing, so a logger built with null is a
     * silent no-op.
     */
    private Log logger;
    
    public SSOAdminLogger(Log logger) {
        this.logger = logger;
    }
    
    public void debug(String identity, String ip, String serviceAgent, String action, boolean actionResult, int code, String description) {
        if (null == logger)
            return;
            
        // The Log receives the SSOAdministrationLog object itself, and its toString supplies the
        // bracketed field text.
        SSOAdministrationLog log = new SSOAdministrationLog(identity, ip, serviceAgent, action, actionResult, code, description);
        
        // Catching Throwable stops a failing logging backend, including any Error it throws, from
        // interrupting the administrative action being logged. Only the message is kept, so the
        // stack trace is lost, and getMessage() may be null.
        try {
            this.logger.debug(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }

    public void info(String identity, String ip, String serviceAgent, String action, boolean actionResult, int code, String description) {
        if (null == logger)
            return;
        
        SSOAdministrationLog log = new SSOAdministrationLog(identity, ip, serviceAgent, action, actionResult, code, description);

        try {
            this.logger.info(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }
   
    public void warn(String identity, String ip, String serviceAgent, String action, boolean actionResult, int code, String description) {
        if (null == logger)
            return;
        
        SSOAdministrationLog log = new SSOAdministrationLog(identity, ip, serviceAgent, action, actionResult, code, description);

        try {
            this.logger.warn(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }    
    
    public void error(String identity, String ip, String serviceAgent, String action, boolean actionResult, int code, String description) {
        if (null == logger)
            return;
        
        SSOAdministrationLog log = new SSOAdministrationLog(identity, ip, serviceAgent, action, actionResult, code, description);

        try {
            this.logger.error(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }
    
    public void error(String identity, String ip, String serviceAgent, String action, boolean actionResult, int code, String description, Throwable exception) {
        if (null == logger)
            return;
        
        SSOAdministrationLog log = new SSOAdministrationLog(identity, ip, serviceAgent, action, actionResult, code, description);

        try {
            // This overload hands the exception to Log.error as the cause, alongside the log
            // object.
            this.logger.error(log, exception);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }
    
    public void fatal(String identity, String ip, String serviceAgent, String action, boolean actionResult, int code, String description) {
        if (null == logger)
            return;
        
        SSOAdministrationLog log = new SSOAdministrationLog(identity, ip, serviceAgent, action, actionResult, code, description);

        try {
            this.logger.fatal(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }    
}

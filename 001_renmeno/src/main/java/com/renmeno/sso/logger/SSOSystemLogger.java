/*
 * Wraps a commons-logging Log for system events. Each level method builds an SSOSystemLog from a
 * host name, code and description and hands it to the Log method of that level. A null Log makes
 * every method return without doing anything, and failures from the Log are caught and reported
 * through Common.println instead of being thrown.
 */
package com.renmeno.sso.logger;

import com.renmeno.sso.common.Common;

import org.apache.commons.logging.Log;

public class SSOSystemLogger {
    private Log logger;
    
    public SSOSystemLogger(Log logger) {
        this.logger = logger;
    }
   
    public void debug(String hostname, int code, String description) {
        if (null == logger)
            return;
            
        // hostname is stored as the log's service agent, so it prints as service_agent[...] and is
        // left out when null or empty.
        SSOSystemLog log = new SSOSystemLog(hostname, code, description);
        
        try {
            this.logger.debug(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }

    public void info(String hostname, int code, String description) {
        if (null == logger)
            return;
        
        SSOSystemLog log = new SSOSystemLog(hostname, code, description);

        // Unlike the other methods, info prints fixed text instead of the message and tells an
        // Exception apart from other Throwables such as Errors.
        try {
            this.logger.info(log);
        } catch(Exception e) {
            Common.println("infoSystemLog exception");
        }catch(Throwable t){
            Common.println("infoSystemLog throwable");
        }
    }
   
    public void warn(String hostname, int code, String description) {
        if (null == logger)
            return;
        
        SSOSystemLog log = new SSOSystemLog(hostname, code, description);

        try {
            this.logger.warn(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }    
    
    public void error(String hostname, int code, String description) {
        if (null == logger)
            return;
        
        SSOSystemLog log = new SSOSystemLog(hostname, code, description);

        try {
            this.logger.error(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }
    
    public void error(String hostname, int code, String description, Throwable exception) {
        if (null == logger)
            return;
        
        SSOSystemLog log = new SSOSystemLog(hostname, code, description);

        try {
            // Passes the exception to the Log as the cause, next to the system record.
            this.logger.error(log, exception);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }
    
    public void fatal(String hostname, int code, String description) {
        if (null == logger)
            return;
        
        SSOSystemLog log = new SSOSystemLog(hostname, code, description);

        try {
            this.logger.fatal(log);
        } catch(Throwable e) {
            Common.println(e.getMessage());
        }
    }    
}

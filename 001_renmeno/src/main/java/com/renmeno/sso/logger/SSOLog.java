package com.renmeno.sso.logger;

/**
 * Base of the SSO audit, administration, authorization and system logs.
 * toString() of each subclass writes fields as name[value] joined by getDelemeter(),
 * which SSOLogProcessor parses back.
 */
public class SSOLog {
    /** Name of the commons-logging / log4j logger that the config files route to syskeeper_sso_log. */
    public static String LOGGER_NAME = "com.renmeno.sso.logger";

    protected int sequenceNumber;

    protected long time;

    protected String level;

    private int code;

    private String description;

    public SSOLog() {
    }

    public SSOLog(int sequenceNumber, long time, String level) {
        this.sequenceNumber = sequenceNumber;
        this.time = time;
        this.level = level;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDelemeter() {
        return " ";
    }
}

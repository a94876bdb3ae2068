/*
 * Holds one audit event, such as a login, logout, registration or distribution. It carries id, ip,
 * service agent, action name and outcome on top of SSOLog's code and description. SSOAuditLogger
 * builds instances through the seven-argument constructor, while the ten-argument one also sets
 * SSOLog's sequence number, time and level. toString renders every field as name[value], joined by
 * getDelemeter().
 */
package com.renmeno.sso.logger;

public class SSOAuditLog extends SSOLog {
    private String id;

    private String ip;

    private String serviceAgent;

    private String action;

    private boolean actionResult;

    /**
     * Each action constant is made with new String, so it is not the interned literal. Match
     * actions with equals, because == against a literal such as "LOGIN" gives false.
     */
    public final static String LOGIN = new String("LOGIN");

    public final static String LOGOUT = new String("LOGOUT");

    public final static String UPDATE = new String("UPDATE");

    public final static String UPDATE_LOGOUTURL = new String(
            "UPDATE_LOGOUTURL");

    public final static String REGISTRATION = new String("REGISTRATION");

    public final static String DISTRIBUTION = new String("DISTRIBUTION");
    
    public final static String DELETE = new String("DELETE");
    
    public final static String CHECK_REGISTRATION = new String(
    "CHECK_REGISTRATION");
    
    /**
     * The *_AUDIT names are separate values from the plain action names above, and nothing in this
     * class links LOGIN to LOGIN_AUDIT.
     */
    public final static String LOGIN_AUDIT = new String("LOGIN_AUDIT");

    public final static String LOGOUT_AUDIT = new String("LOGOUT_AUDIT");

    public final static String REGISTRATION_AUDIT = new String("REGISTRATION_AUDIT");

    public final static String DISTRIBUTION_AUDIT = new String("DISTRIBUTION_AUDIT");
    
    public final static String DELETE_AUDIT = new String("DELETE_AUDIT");    

    public SSOAuditLog() {
    }

    public SSOAuditLog(int sequenceNumber, long time, String level) {
        super(sequenceNumber, time, level);
    }

    /**
     * After the three SSOLog values, the parameters run id, ip, serviceAgent, action,
     * actionResult, code, description, the same order as the shorter constructor.
     */
    public SSOAuditLog(int sequenceNumber, long time, String level, String id,
            String ip, String serviceAgent, String action,
            boolean actionResult, int code, String description) {
        super(sequenceNumber, time, level);

        this.id = id;
        this.ip = ip;
        this.serviceAgent = serviceAgent;
        this.setAction(action);
        this.setActionResult(actionResult);
        this.setCode(code);
        this.setDescription(description);
    }

    /**
     * The implicit super() leaves sequence number, time and level to SSOLog's defaults;
     * setSequenceNumber can set the number afterwards.
     */
    public SSOAuditLog(String id, String ip, String serviceAgent,
            String action, boolean actionResult, int code, String description) {
        setId(id);
        setIp(ip);
        setServiceAgent(serviceAgent);
        setAction(action);
        setActionResult(actionResult);
        setCode(code);
        setDescription(description);
    }

    /**
     * sequenceNumber is a field inherited from SSOLog and is read and written directly here.
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getServiceAgent() {
        return serviceAgent;
    }

    public void setServiceAgent(String serviceAgent) {
        this.serviceAgent = serviceAgent;
    }

    public boolean isActionResult() {
        return actionResult;
    }

    public void setActionResult(boolean actionResult) {
        this.actionResult = actionResult;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public String toString() {
        // Example with action "LOGIN", id "u1", result true and code 0: the text is
        // "action[LOGIN]", the delimiter, "id[u1]", and so on through "action_result[true]",
        // "code[0]" and the description. A null field prints as null.
        StringBuffer message = new StringBuffer();

        message.append(("action[" + getAction() + "]"));
        message.append((this.getDelemeter() + "id[" + getId() + "]"));
        message.append((this.getDelemeter() + "ip[" + getIp() + "]"));
        message.append((this.getDelemeter() + "service_agent["
                + getServiceAgent() + "]"));
        message.append((this.getDelemeter() + "action_result[" + isActionResult()
                + "]"));
        message.append((this.getDelemeter() + "code[" + getCode() + "]"));
        message.append((this.getDelemeter() + "description["
                + getDescription() + "]"));

        return message.toString();
    }
}

/*
 * Holds one authorization decision: who acted (id, ip), through which service agent, on which
 * resource, the action and its result. These sit on top of SSOLog's code and description.
 * SSOAuthorizationLogger builds it with the eight-argument constructor, and the other non-empty
 * constructors also set SSOLog's sequence number, time and level. toString lists the fields as
 * name[value] pairs joined by getDelemeter(), with resource placed after service_agent.
 */
package com.renmeno.sso.logger;

public class SSOAuthorizationLog extends SSOLog {
    private String id;

    private String ip;

    private String serviceAgent;

    private String resource;
    
    private String action;

    private boolean actionResult;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isActionResult() {
        return actionResult;
    }

    public void setActionResult(boolean actionResult) {
        this.actionResult = actionResult;
    }

    /**
     * These constants use new String, so compare them with equals; == against the literal text is
     * false.
     */
    static public final String AUTHORIZATION = new String("AUTHORIZATION");

    static public final String AC_RESOURCE = new String("AC_RESOURCE");

    static public final String AC_IP = new String("AC_IP");

    static public final String AC_ID = new String("AC_ID");

    public SSOAuthorizationLog() {
    }

    /**
     * Sets only the action and the SSOLog values; id, ip, service agent, resource and description
     * stay null, and actionResult stays false.
     */
    public SSOAuthorizationLog(int sequenceNumber, long time, String level, String action) {
        super(sequenceNumber, time, level);
        setAction(action);
    }

    /**
     * Argument order matters: this constructor takes resource before serviceAgent, while the
     * eight-argument one takes serviceAgent before resource. Both are Strings, so swapped
     * arguments still compile.
     */
    public SSOAuthorizationLog(int sequenceNumber, long time, String level,
            String id, String ip, String resource, String serviceAgent,
            String action, boolean actionResult, int code, String description) {
        super(sequenceNumber, time, level);

        this.id = id;
        this.ip = ip;
        this.serviceAgent = serviceAgent;
        this.resource = resource;
        this.setAction(action);
        this.setActionResult(actionResult);
        this.setCode(code);
        this.setDescription(description);
    }
    
    /**
     * The implicit super() leaves sequence number, time and level to SSOLog's no-argument
     * constructor.
     */
    public SSOAuthorizationLog(String id, String ip, String serviceAgent,
            String resource, String action, boolean actionResult, int code, String description) {
        setId(id);
        setIp(ip);
        setServiceAgent(serviceAgent);
        setResource(resource);
        setAction(action);
        setActionResult(actionResult);        
        setCode(code);
        setDescription(description);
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

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String toString() {
        // Example with id "u1", service agent "sa", resource "/doc" and result false: the text is
        // "action[...]", then "id[u1]", ..., "service_agent[sa]", "resource[/doc]" and
        // "action_result[false]", each after the delimiter, followed by code and description.
        StringBuffer message = new StringBuffer();

        message.append(("action[" + getAction() + "]"));
        message.append((this.getDelemeter() + "id[" + getId() + "]"));
        message.append((this.getDelemeter() + "ip[" + getIp() + "]"));
        message.append((this.getDelemeter() + "service_agent[" + getServiceAgent() + "]"));
        message.append((this.getDelemeter() + "resource[" + getResource() + "]"));
        message.append((this.getDelemeter() + "action_result[" + isActionResult() + "]"));
        message.append((this.getDelemeter() + "code[" + getCode() + "]"));
        message.append((this.getDelemeter() + "description[" + getDescription() + "]"));

        return message.toString();
    }
}

/*
 * Holds one administration event: SSOLog's code and description plus the acting id, ip, service
 * agent, action and whether it succeeded. Loggers fill it through the seven-argument constructor,
 * and the longer constructor also sets SSOLog's sequence number, time and level. toString joins
 * all fields as name[value] pairs separated by getDelemeter().
 */
package com.renmeno.sso.logger;

public class SSOAdministrationLog extends SSOLog {
    private String id;
    private String ip;
    private String serviceAgent;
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
     * Built with new String, so it is a distinct instance from the "ADMINISTRATION" literal;
     * compare it with equals, not ==.
     */
    static public final String ADMINISTRATION = new String("ADMINISTRATION");

    public SSOAdministrationLog() {
    }
    
    public SSOAdministrationLog(int sequenceNumber, long time, String level) {
        super(sequenceNumber, time, level);
    }
     
      
    /**
     * Fields are assigned directly here but through setters in the other constructor; the setters
     * are plain assignments, so the result is the same.
     */
    public SSOAdministrationLog(int sequenceNumber, long time, String level, String id, String ip, String serviceAgent, String action, boolean actionResult, int code, String description) {
        super(sequenceNumber, time, level);

        this.id = id;
        this.ip = ip;
        this.serviceAgent = serviceAgent;
        setAction(action);
        setActionResult(actionResult); 
        this.setCode(code);
        this.setDescription(description);
    }
    
    /**
     * The implicit call to SSOLog's no-argument constructor leaves sequence number, time and level
     * at whatever that constructor sets.
     */
    public SSOAdministrationLog(String id, String ip, String serviceAgent, String action, boolean actionResult, int code, String description) {
        setId(id);
        setIp(ip);
        setServiceAgent(serviceAgent);
        setAction(action);
        setActionResult(actionResult);
        setCode(code);
        setDescription(description);
    }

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

    public String toString() {
        // Example with action "ADD", id "u1" and ip "h1": the text is "action[ADD]", the
        // delimiter, "id[u1]", the delimiter, "ip[h1]" and so on. A null field prints as null
        // inside its brackets.
        StringBuffer message = new StringBuffer();

        message.append(("action[" + getAction() + "]"));
        message.append((this.getDelemeter() + "id[" + getId() + "]"));
        message.append((this.getDelemeter() + "ip[" + getIp() + "]"));
        message.append((this.getDelemeter() + "service_agent[" + getServiceAgent() + "]"));
        message.append((this.getDelemeter() + "action_result[" + isActionResult() + "]"));        
        message.append((this.getDelemeter() + "code[" + getCode() + "]"));
        message.append((this.getDelemeter() + "description[" + getDescription() + "]"));
        return message.toString();
    } 
}

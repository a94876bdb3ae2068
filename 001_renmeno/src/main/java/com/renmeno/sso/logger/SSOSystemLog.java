/*
 * Records a system event as an optional service agent plus SSOLog's code and description, and
 * toString renders these as name[value] pairs.
 */
package com.renmeno.sso.logger;

public class SSOSystemLog extends SSOLog {
    private String serviceAgent;

    public String getServiceAgent() {
        return serviceAgent;
    }

    public void setServiceAgent(String serviceAgent) {
        this.serviceAgent = serviceAgent;
    }

    /**
     * Leaves serviceAgent null, so toString omits the service_agent part.
     */
    public SSOSystemLog(int code, String description) {
        this.setCode(code);
        this.setDescription(description);
    }

    public SSOSystemLog(String serviceAgent, int code, String description) {
        setServiceAgent(serviceAgent);
        setCode(code);
        setDescription(description);
    }

    public String toString() {
        StringBuffer message = new StringBuffer();

        // Example with code 7 and description "x": the text is "code[7]", the delimiter,
        // "description[x]". With agent "sa" it starts with "service_agent[sa]" and a delimiter.
        if (serviceAgent != null && serviceAgent.length() != 0) {
            message
                    .append(("service_agent[" + getServiceAgent() + "]"));
            message.append(getDelemeter());
        }
        message.append(("code[" + getCode() + "]"));
        message.append((this.getDelemeter() + "description[" + getDescription() + "]"));
        return message.toString();
    }
}

/*
 * Keeps a table of service agents, each keyed by its ip and name, plus an agent limit that
 * defaults to 5 and can be set through the constructor or setter. checkOverMaxAgentNumber wraps
 * the pair in a ServiceAgentInfo and stores it only if no equal key is present, relying on that
 * inner class's equals and hashCode to detect duplicates.
 */
package com.renmeno.sso.license;

import java.util.Hashtable;

public class ServiceAgentManager {
    /**
     * Maps each ServiceAgentInfo to itself, so the presence of a key is what marks that agent as
     * registered.
     */
    private Hashtable resource;

    private int maxAgentNumber;

    public ServiceAgentManager() {
        super();
        this.resource = new Hashtable();

        //default
        this.maxAgentNumber = 5;
    }

    public ServiceAgentManager(int maxAgentNumber) {
        super();
        this.resource = new Hashtable();

        this.maxAgentNumber = maxAgentNumber;
    }

    public void setMaxAgentNumber(int number) {
        this.maxAgentNumber = number;
    }

    /**
     * ServiceAgent를 ip와 name으로 중복 없이 resource에 등록한다
     * ip 또는 name이 null이면 false를, 그 외에는 true를 return한다
     */
    public boolean checkOverMaxAgentNumber(String ip, String name) {
        // This guard is needed because ServiceAgentInfo's equals and hashCode read ip and name
        // without null checks.
        if (null == ip || null == name) {
            return false;
        }

        ServiceAgentInfo agent = new ServiceAgentInfo(ip, name);

        //resource Key의 hashCode와 equals함수를 이용해 중복체크를 한다
        Object ret = resource.get(agent);
        if (ret == null) {
            //중복되지 않은 agent이면 등록한다
            resource.put(agent, agent);
        }
        return true;
    }

    class ServiceAgentInfo {
        private String ip;

        private String name;

        /**
         * Cached hash, where 0 means not yet computed; a pair whose hash really is 0 is recomputed
         * on every call.
         */
        private volatile int hashCode = 0;

        public ServiceAgentInfo(String ip, String name) {
            super();
            this.ip = ip;
            this.name = name;
        }

        public boolean equals(Object obj) {
            if (false == obj instanceof ServiceAgentInfo) {
                return false;
            }

            ServiceAgentInfo agent = (ServiceAgentInfo)obj;

            return agent.ip.equals(this.ip) && agent.name.equals(this.name);
        }

        public int hashCode() {
            int result = hashCode;

            // Example with ip "a" (hash 97) and name "b" (hash 98): 17*37+97 = 726, then 726*37+98
            // = 26960.
            if (0 == result) {
                result = 17;
                result = 37 * result + this.ip.hashCode();
                result = 37 * result + this.name.hashCode();
                hashCode = result;
            }
            return hashCode;

        }
    }
}

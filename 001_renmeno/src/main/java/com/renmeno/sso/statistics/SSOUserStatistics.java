/*
 * Keeps success and failure counters for one user under one service agent. Equality and hashing
 * use only the user ID and service agent, so the counts can change while the object stays in a
 * hash-based collection. The hash is computed lazily and cached.
 */
package com.renmeno.sso.statistics;


public class SSOUserStatistics {

	private String userID;
	private int successCount;
	private int failCount;
	private String serviceAgent;
	
	/**
	 * Cached hash, where 0 means not yet computed. setUserID and setServiceAgent reset it to 0 so
	 * the next hashCode call recomputes it from the new key.
	 */
	private volatile int hashCode = 0;
	
	/**
	 * Counters start at zero in both constructors: explicitly here, and by Java default in the
	 * two-argument one.
	 */
	public SSOUserStatistics() {
		successCount = 0;
		failCount = 0;
	}

	public SSOUserStatistics(String userID, String serviceAgent) {
		this.userID = userID;
		this.serviceAgent = serviceAgent;
	}

	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; hashCode = 0; }
	
	public int getSuccessCount() { return successCount; }
	public void setSuccessCount(int successCount) { this.successCount = successCount; }

	public int getFailCount() { return failCount; }
	public void setFailCount(int failCount) { this.failCount = failCount; }
	
	public void increaseSuccessCount(){ successCount++; }
	public void increaseFailCount(){ failCount++; }

	public String getServiceAgent() { return this.serviceAgent; }
	public void setServiceAgent(String serviceAgent) { this.serviceAgent = serviceAgent; hashCode = 0; }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("user ID[").append(userID).append("] ");
        sb.append("service Agent[").append(serviceAgent).append("] ");
        sb.append("success count[").append(successCount).append("] ");
        sb.append("fail count[").append(failCount).append("]");
        return sb.toString();
    }
    
    public boolean equals(Object obj) {
    	if (!(obj instanceof SSOUserStatistics))
    		return false;
    	
    	SSOUserStatistics s = (SSOUserStatistics)obj;
    	// Counts are ignored here, so two objects with the same user and agent are equal whatever
    	// their success and fail counts.
    	return (s.userID.equals(userID) && s.serviceAgent.equals(serviceAgent));
    }
	
    public int hashCode() {
    	if (0 == hashCode) {
    		int result = 17;
    	      
    		// Combines the two key hashes as 37*(37*17 + hash(userID)) + hash(serviceAgent).
    		result = 37 * result + userID.hashCode();
    		result = 37 * result + serviceAgent.hashCode();
    		hashCode = result;
    	}
    	
    	return hashCode;
    }

}

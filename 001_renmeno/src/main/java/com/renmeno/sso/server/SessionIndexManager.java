/*
 * Issues session index strings from one static SessionIndex, shared by every instance and replaced
 * by each init; next locks on the class. A clustered odd server starts at -1 and yields 1, 3, 5,
 * while its even partner yields 2, 4, 6.
 */
package com.renmeno.sso.server;

public class SessionIndexManager {
	
	private static SessionIndex sessionIndex;

	private boolean odd;
	private boolean clustering;
	

	public void init(boolean clustering, boolean odd) {
		this.clustering = clustering;    	   
		this.odd = odd;
		
		sessionIndex = new SessionIndex(SSOServer.getServerId()); 
    	if (clustering && odd && sessionIndex.getSessionIndex() == 0) {
			sessionIndex.setSessionIndex(-1);
    	}		
	}
	
	public String next() { 
		synchronized (SessionIndexManager.class) {
			sessionIndex.next(clustering);
			return sessionIndex.encoding();
		}
	}

	

}

/*
 * Serializable record of a URL and the agent session id given at construction. Server-side details
 * are set later through accessors: server session id, host, port, and flags for invalidation and
 * duplicate login. Until set, the flags are false, the strings null and the port 0.
 */
package com.renmeno.eam;

import java.io.Serializable;

public class URLInfo implements Serializable{

	/**
	 * A fixed version id keeps serialized instances readable across builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -5883391354428203150L;
	
	public String url;
	public String agentSessionId;

	private boolean invalidate;
	
	private String serverSessionId;	

	private boolean duplicateLogin;
	private String serverHost;
	private int serverPort;
	
	public URLInfo(String url, String sessionid) {
		this.url = url;
		this.agentSessionId = sessionid;
	}

	public boolean isInvalidate() {
		return invalidate;
	}

	public void setInvalidate(boolean invalidate) {
		this.invalidate = invalidate;
	}

	public void setServerSessionId(String sessionId) {
		this.serverSessionId = sessionId;		
	}

	public void setDuplicateLogin(boolean duplicateLogin) {
		this.duplicateLogin = duplicateLogin;		
		
	}
	
	public String getServerSessionId(){
		return serverSessionId;
	}
	
	public boolean isDuplicateLogin(){
		return duplicateLogin;
	}

	public String getServerHost() {
		return serverHost;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}	
}

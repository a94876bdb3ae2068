/*
 * Decides whether a user may use an HTTP method on a URL, at a given time and from a given client
 * IP.
 */
package com.renmeno.eam;

public interface HttpUrlAccessControl {

	public boolean isAccessible(String userid, String httpMethod, String url, long time, String clientIp);

}

/*
 * Default implementation that denies every request by always returning false.
 */
package com.renmeno.eam;

public class DefaultHttpUrlAccessControl implements HttpUrlAccessControl {

	@Override
	public boolean isAccessible(String userid, String httpMethod, String url, long time, String clientIp) {
		return false;
	}

}

/*
 * Wraps a token with the time its management started, which can be reset through setTime. isValid
 * compares elapsed time from that start against an allowed lifetime. Instances are Serializable so
 * they can travel in cluster sync messages.
 */
package com.renmeno.sso.server;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.token.TmaxSSOToken;

import java.io.Serializable;

public class TmaxSSOManagedToken implements Serializable {

	private static final long serialVersionUID = 871203250622808326L;

	private TmaxSSOToken	token;

	private long				managedStartTime;

	public TmaxSSOManagedToken(TmaxSSOToken token, long time) {
		this.token = token;
		this.managedStartTime = time;
	}

	public long getTime() {
		return this.managedStartTime;
	}

	public TmaxSSOToken getToken() {
		return this.token;
	}

	public void setTime(long time) {
		this.managedStartTime = time;
	}

	/**
	 * validTime is multiplied by 1000 before the comparison, so with millisecond times it counts
	 * seconds. For example, a start of 0 with validTime 1800 stays valid at 1,800,000 but not at
	 * 1,800,001. Expiry is logged only when the logger exists.
	 */
	public boolean isValid(long currentTime, long validTime) {

		if( (currentTime - getTime()) > (validTime*1000) ) {
			if(ServerCommon.ssoSystemLogger != null) {
				ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(),
										  2000027, Common.format(2000027, new Object[]{String.valueOf(currentTime),
												                       String.valueOf(this.getTime()),
												                       String.valueOf(currentTime - this.getTime()),
												                       String.valueOf(validTime)}));
			}

			return false;
		}
		else return true;

	}

	/**
	 * Joins six formatted fields with ';'. The same format code 1100116 renders the token's own
	 * time and then the managed start time.
	 */
	public String toString() {

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Common.format(1100115,
				                     new Object[]{this.token.getTokenID()}, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100116,
				                     new Object[]{Common.formatDate(this.token.getTime())}, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100108,
	                     new Object[]{this.token.getServiceName()}, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100109,
	                     new Object[]{this.token.getUserId()}, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100111,
	                     new Object[]{this.token.getCommon()}, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100116,
		                     new Object[]{Common.formatDate(this.getTime())}, false));


		return stringBuffer.toString();
	}
}

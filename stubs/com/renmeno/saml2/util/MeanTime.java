// Stand-in for the maker's SAML 2.0 library: a clock kept at an offset from the local one (set from
// the SSO time, e.g. NTP-corrected).
package com.renmeno.saml2.util;

import java.util.Date;

public class MeanTime {
	private long offset;

	/** The current time is time; later dates advance with the local clock. */
	public void setTime(long time) {
		offset = time - System.currentTimeMillis();
	}

	public Date getDate() {
		return new Date(System.currentTimeMillis() + offset);
	}
}

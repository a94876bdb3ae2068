// Stand-in for the maker's util library: the current time from the NTP servers of
// com.renmeno.sso.ntp.Util, or null when none answers.
package com.renmeno.util;

import java.util.Date;

public class TimeDiffer {

	public static Date getDate() {
		return com.renmeno.sso.ntp.Util.getCurrentDate();
	}
}

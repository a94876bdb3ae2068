package com.renmeno.sso.ntp;

import com.renmeno.ntp.NtpConnection;

import java.net.InetAddress;
import java.util.Date;

public class Util {
	
	/**
	 * Tried in this order; the first server that answers supplies the date. The system property
	 * com.renmeno.sso.ntp.servers (comma separated) replaces the list below.
	 */
	public static String[] NTP_SERVERS = System.getProperty("com.renmeno.sso.ntp.servers") != null
		? System.getProperty("com.renmeno.sso.ntp.servers").split(",") : new String[] {
		"time.kriss.re.kr",
		"time-a.nist.gov",
		"time-b.nist.gov",
		"time.nist.gov",
		"time-a.timefreq.bldrdoc.gov",
		"time-b.timefreq.bldrdoc.gov",
		"time-nw.nist.gov",
		"utcnist.colorado.edu",
		"time.windows.com"
	}; 
	
	// Tries each server in turn until one answers
	public static Date getCurrentDate(){
		for(int i = 0; i < NTP_SERVERS.length; i ++){
			try{
				NtpConnection conn = new NtpConnection(InetAddress.getByName(NTP_SERVERS[i]));
				try {
				  conn.setTimeout(4324);
				  Date d = conn.getTime();
				  if (d == null) {
				   return null;
				  }
				  else return d;
				} finally {
				  conn.close();
				}
			}catch(Throwable ex){
				System.out.println(ex.getMessage());
			}
		}
		
		
		// Reached only when every server failed.
		return null; 
	}
	
}

/*
 * Points NTPSync at a local NTP server that runs one hour ahead, and checks that SSOUtil.getTime
 * then follows that clock. Shared statics (the server list, the port property and the time base)
 * are swapped in first and put back in finally, so later tests see the real clock.
 */
package com.renmeno.eam;

import static org.junit.Assert.assertEquals;

import com.renmeno.sso.Ntp;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.logger.SSOSystemLogger;
import com.renmeno.sso.ntp.Util;

import java.net.DatagramSocket;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/** NTPSync takes the clock offset from an NTP server on this machine that runs one hour ahead. */
public class NTPSyncTest {

	@Test
	public void setsTheClockOffsetFromTheNtpServer() throws Exception {
		DatagramSocket ntp = Ntp.server(() -> System.currentTimeMillis() + 3600000);
		String[] servers = Util.NTP_SERVERS;
		Util.NTP_SERVERS = new String[] { "127.0.0.1" };
		System.setProperty("com.renmeno.ntp.port", String.valueOf(ntp.getLocalPort()));
		NTPSync sync = new NTPSync();
		try {
			sync.start(1, "svc", new SSOSystemLogger(LogFactory.getLog("ntp")));
			// The delta of 2000 ms allows for the round trip and for the time start takes.
			assertEquals(System.currentTimeMillis() + 3600000, SSOUtil.getTime(), 2000);
		} finally {
			sync.reset();
			SSOUtil.initTime(0);
			Util.NTP_SERVERS = servers;
			System.clearProperty("com.renmeno.ntp.port");
			ntp.close();
		}
	}
}

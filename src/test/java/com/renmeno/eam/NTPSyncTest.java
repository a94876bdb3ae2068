package com.renmeno.eam;

import static org.junit.Assert.assertEquals;

import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.logger.SSOSystemLogger;
import com.renmeno.sso.ntp.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;

/** NTPSync takes the clock offset from an NTP server on this machine that runs one hour ahead. */
public class NTPSyncTest {

	@Test
	public void setsTheClockOffsetFromTheNtpServer() throws Exception {
		DatagramSocket ntp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				NtpV3Impl request = new NtpV3Impl();
				ntp.receive(request.getDatagramPacket());
				NtpV3Impl reply = new NtpV3Impl();
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setStratum(1);
				reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
				reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + 3600000));
				DatagramPacket out = reply.getDatagramPacket();
				out.setSocketAddress(request.getDatagramPacket().getSocketAddress());
				ntp.send(out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		String[] servers = Util.NTP_SERVERS;
		Util.NTP_SERVERS = new String[] { "127.0.0.1" };
		System.setProperty("com.renmeno.ntp.port", String.valueOf(ntp.getLocalPort()));
		NTPSync sync = new NTPSync();
		try {
			sync.start(1, "svc", new SSOSystemLogger(LogFactory.getLog("ntp")));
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

// Stand-in for the maker's NTP library: one NTP query over commons-net NTPUDPClient. The server
// port is the system property com.renmeno.ntp.port (default 123).
package com.renmeno.ntp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NtpConnection {

	private final InetAddress address;
	private final NTPUDPClient client = new NTPUDPClient();

	public NtpConnection(InetAddress address) {
		this.address = address;
	}

	public void setTimeout(int millis) {
		client.setDefaultTimeout(millis);
	}

	/** The server's transmit time. */
	public Date getTime() throws IOException {
		try {
			TimeInfo info = client.getTime(address, Integer.getInteger("com.renmeno.ntp.port", 123));
			return info.getMessage().getTransmitTimeStamp().getDate();
		} finally {
			client.close();
		}
	}

	public void close() {
		client.close();
	}
}

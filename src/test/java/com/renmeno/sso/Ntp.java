/*
 * Starts a loopback NTP responder for tests. One daemon thread answers each request on the
 * returned socket with a server-mode packet stamped from the supplied clock, and closing the
 * socket ends the thread.
 */
package com.renmeno.sso;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.LongSupplier;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/** Test scaffolding: an NTP server on 127.0.0.1 (a free port) answering each request with the clock's time, until closed. */
public class Ntp {
	public static DatagramSocket server(LongSupplier clock) throws IOException {
		// Port 0 picks a free port, which callers read with getLocalPort.
		DatagramSocket ntp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread responder = new Thread(() -> {
			try {
				while (true) {
					NtpV3Impl request = new NtpV3Impl();
					ntp.receive(request.getDatagramPacket());
					NtpV3Impl reply = new NtpV3Impl();
					reply.setMode(NtpV3Packet.MODE_SERVER);
					reply.setVersion(3);
					reply.setStratum(1);
					// Echoing the request's transmit stamp as the originate stamp lets the client
					// match the reply and measure the delay.
					reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
					reply.setTransmitTime(TimeStamp.getNtpTime(clock.getAsLong()));
					DatagramPacket out = reply.getDatagramPacket();
					out.setSocketAddress(request.getDatagramPacket().getSocketAddress());
					ntp.send(out);
				}
			} catch (IOException closed) {
			}
		});
		// The thread is a daemon, so an unclosed socket does not keep the JVM alive.
		responder.setDaemon(true);
		responder.start();
		return ntp;
	}
}

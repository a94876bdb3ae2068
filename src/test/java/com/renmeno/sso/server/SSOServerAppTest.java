/*
 * Runs the server web app with its shipped web.xml and configuration in Jetty and checks it from
 * outside. The checks cover initialisation, with and without NTP sync, and a 406 refusal while the
 * app's licenceVerified flag is false. With the flag set, the heartbeat action answers with the
 * server's clock and an HMAC header. The heartbeat test sets the flag only for its own run and
 * clears it in finally, so the refusal test holds in either order.
 */
package com.renmeno.sso.server;

import static org.junit.Assert.*;

import com.renmeno.sso.WebApps;
import com.renmeno.sso.common.SSOUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server web app from its web.xml and shipped config, in Jetty. */
public class SSOServerAppTest {
	/**
	 * One server for the whole class; startsWithNtpSync starts its own second app and stops it
	 * itself.
	 */
	static WebApps server;

	@BeforeClass public static void start() throws Exception {
		server = WebApps.server(0);
	}

	@AfterClass public static void stop() throws Exception {
		server.stop();
	}

	@Test public void startsAndInitialises() throws Exception {
		// server.cls resolves SSOServer in the web app's class loader, so isInit is read from the
		// app's own copy and not from the test's class.
		assertEquals(true, server.cls(SSOServer.class.getName()).getMethod("isInit").invoke(null));
	}

	/** With check.ntp.interval set, NTPSync starts with the system logger (the NTP server asked is this machine). */
	@Test public void startsWithNtpSync() throws Exception {
		// Aims the app's NTP sync at this machine; the property stays set for the rest of the JVM.
		System.setProperty("com.renmeno.sso.ntp.servers", "127.0.0.1");
		WebApps ntp = WebApps.server(0, "com.renmeno.sso.server.check.ntp.interval=1");
		try {
			// The check runs against the second app (ntp), not the class-wide one.
			assertEquals(true, ntp.cls(SSOServer.class.getName()).getMethod("isInit").invoke(null));
		} finally {
			ntp.stop();
		}
	}

	@Test public void withoutLicenceAnswers406() throws Exception {
		HttpURLConnection c = get("__tmax_eam_server__");
		// Only passes while licenseVerified is false, which
		// heartbeatBehindLicenceGivesTimeWithHmac restores after it sets it.
		assertEquals(406, c.getResponseCode());
		assertTrue(read(c.getErrorStream()).contains("Licence verification failed"));
	}

	@Test public void heartbeatBehindLicenceGivesTimeWithHmac() throws Exception {
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		try {
			HttpURLConnection c = get("__tmax_eam_server__?tmaxsso_action=heartbeat_check&tmaxsso_serv=agent1&check=alive");
			assertEquals(200, c.getResponseCode());
			String time = read(c.getInputStream());
			// The body is the server's time in milliseconds and must lie within a minute of the
			// test's clock.
			assertTrue(Math.abs(Long.parseLong(time) - System.currentTimeMillis()) < 60000);
			// The HMAC header must match the UTF-8 bytes of the body exactly as received.
			assertTrue(SSOUtil.verifyHmac(time.getBytes("utf-8"), c.getHeaderField("TmaxSysKeeperHMac")));
		} finally {
			server.setStatic(SSOServer.class.getName(), "licenseVerified", false);
		}
	}

	/**
	 * Only opens the connection; the request goes out when the caller first reads the response
	 * code or a stream.
	 */
	static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(server.base + path).openConnection();
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until in.read returns -1 at the end of the stream and decodes the whole body as
		// UTF-8 once, so multi-byte characters split across buffers stay intact.
		for (int n; (n = in.read(buf)) > 0;) bao.write(buf, 0, n);
		return bao.toString("utf-8");
	}
}

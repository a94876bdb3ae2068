/*
 * Drives the server's configuration servlet over HTTP. A get-configuration request must answer
 * with an encrypted configuration that holds the server's host name. A general-configuration
 * update that sets the time skew must be saved and reloaded, and it then moves the heartbeat's
 * answered time by that skew. An update with a value that is not a number is still saved, but it
 * is reported as failing to reload.
 */
package com.renmeno.sso.server;

import static org.junit.Assert.*;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.common.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** S12: the server's configuration servlet returns the configuration and saves an update that the server reloads. */
public class ServerConfigServletTest {
	/**
	 * Per test, not static: each test gets a newly started app, so the saved update of one test is
	 * made on its own instance.
	 */
	WebApps server;

	@Before public void start() throws Exception {
		server = WebApps.server(0);
	}

	@After public void stop() throws Exception {
		server.stop();
	}

	@Test public void returnsConfigurationAndSavesAnUpdateTheReloadedServerUses() throws Exception {
		String got = post(server.base + "__tmax_sso_server_config__", "TYPE_GET_CONFIGURATION", null);
		assertTrue(got, got.startsWith("msg=\nENCRYPTED_CONFIG"));
		// "CONFIG" has 6 letters, so indexOf + 6 lands on the first character after
		// "ENCRYPTED_CONFIG", where the encrypted configuration text starts.
		assertTrue(SimpleEnker2.decrypt(got.substring(got.indexOf("CONFIG") + 6)).contains("com.renmeno.sso.server.thishost=sso-server\n"));

		String msg = post(server.base + "__tmax_sso_server_config__", "TYPE_UPDATE_GENERAL_CONFIG", "com.renmeno.sso.server.time.skew=3600000");
		assertTrue(msg, msg.contains("configuration saved and reloaded"));
		// the heartbeat now answers with the server's time moved by the new skew
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		// With op null, post sends no body and the request goes out as a GET of the heartbeat URL,
		// whose body is the server's time in milliseconds.
		long time = Long.parseLong(post(server.base + "__tmax_eam_server__?tmaxsso_action=heartbeat_check&tmaxsso_serv=a&check=alive", null, null));
		// With the test clock at T, the answer must be about T + 3600000; a difference within a
		// minute either way passes.
		assertTrue(Math.abs(time - System.currentTimeMillis() - 3600000) < 60000);
	}

	@Test public void refusesAnUpdateNamingABadValue() throws Exception {
		String msg = post(server.base + "__tmax_sso_server_config__", "TYPE_UPDATE_GENERAL_CONFIG", "com.renmeno.sso.server.time.skew=soon");
		// "soon" is not a number, so the saved skew cannot be applied when the server reloads.
		assertTrue(msg, msg.contains("<font color=red>(configuration saved, but the reload failed)"));
	}

	/** Posts an operation (with its hex-encoded "key=value&..." element), answers the body. */
	public static String post(String url, String op, String element) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Writing a body through setDoOutput and getOutputStream turns the request into a POST;
		// without an op it stays a GET.
		if (op != null) {
			c.setDoOutput(true);
			// The element is hex-encoded with CommonUtil.encodeToHex, so its '=' and '&' do not
			// split the form's own parameters.
			c.getOutputStream().write(("PARAM_OPERATION_TYPE=" + op + (element == null ? "" : "&PARAM_ELEMENT=" + CommonUtil.encodeToHex(element))).getBytes("utf-8"));
		}
		// Any status other than 200 fails the calling test here, before the body is read.
		assertEquals(200, c.getResponseCode());
		return SSOServerAppTest.read(c.getInputStream());
	}
}

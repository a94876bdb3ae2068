package com.renmeno.sso.agent;

import static org.junit.Assert.*;

import com.renmeno.sso.WebApps;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/** The agent web app from its web.xml, pages and shipped config (fixed key mode), in Jetty. */
public class EAMFilterAppTest {

	@Test public void startsAndWithoutLicenceServesPagesUnprotected() throws Exception {
		WebApps agent = WebApps.agent(null, 0);
		try {
			assertTrue(get(agent.base).contains("SSO agent"));
			// first.jsp is the SSO target: without a licence the filter lets it through, and the page, finding no token,
			// sends the user on to the login-input page
			assertTrue(get(agent.base + "first.jsp").contains("name=\"f_pass\""));
			assertEquals(false, agent.cls(EAMFilter.class.getName()).getMethod("isLicenseVerified").invoke(null));
			assertEquals(true, agent.cls(EAMFilter.class.getName()).getMethod("isInitialized").invoke(null));
		} finally {
			agent.stop();
		}
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		try (Scanner s = new Scanner(c.getInputStream(), "utf-8")) {
			return s.useDelimiter("\\A").next();
		}
	}
}

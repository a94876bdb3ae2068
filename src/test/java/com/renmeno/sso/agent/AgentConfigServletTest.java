/*
 * Drives the agent's configuration endpoint over HTTP, with a fresh SSO server and agent for each
 * test, both with their licence flags set so that the filter acts. A get request must return the
 * configuration encrypted, holding the shipped SSO target. An update then moves the target from
 * first.jsp to index.jsp, which needsSso sees in the live filter. An update with an unparsable
 * interval is saved, but the reply reports that the reload failed.
 */
package com.renmeno.sso.agent;

import static com.renmeno.sso.server.ServerConfigServletTest.post;
import static org.junit.Assert.*;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.server.SSOServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A11: the agent's configuration servlet returns the configuration and saves an update that the filter reloads. */
public class AgentConfigServletTest {
	WebApps server, agent;
	String url;

	@Before public void start() throws Exception {
		server = WebApps.server(0);
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		agent = WebApps.agent(server, 0);
		agent.setStatic(EAMFilter.class.getName(), "licenseVerified", true);
		url = agent.base + "__tmax_eam_agent_config__";
	}

	@After public void stop() throws Exception {
		agent.stop();
		server.stop();
	}

	@Test public void returnsConfigurationAndSavesAnUpdateTheReloadedFilterUses() throws Exception {
		String got = post(url, "TYPE_GET_CONFIGURATION", null);
		assertTrue(got, got.startsWith("msg=\nENCRYPTED_CONFIG"));
		// The encrypted configuration follows the word "CONFIG", six characters long, so the
		// offset after it is indexOf plus 6; SimpleEnker2 decrypts it.
		assertTrue(SimpleEnker2.decrypt(got.substring(got.indexOf("CONFIG") + 6)).contains("com.renmeno.sso.filter.target=/agent/first.jsp\n"));

		// Before the update, only first.jsp is the target, so index.jsp is served without SSO.
		assertFalse(needsSso("index.jsp"));
		String msg = post(url, "TYPE_UPDATE_GENERAL_CONFIG", "com.renmeno.sso.filter.target=/agent/index.jsp");
		assertTrue(msg, msg.contains("configuration saved and reloaded"));
		assertTrue(needsSso("index.jsp")); // now the SSO target, first.jsp no more
		assertFalse(needsSso("first.jsp"));
	}

	@Test public void refusesAnUpdateNamingABadValue() throws Exception {
		String msg = post(url, "TYPE_UPDATE_GENERAL_CONFIG", "com.renmeno.sso.filter.alivecheck.interval=often");
		assertTrue(msg, msg.contains("<font color=red>(configuration saved, but the reload failed)"));
	}

	/** Without a token: a redirect or the form to the SSO server instead of the page. */
	boolean needsSso(String page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(agent.base + page).openConnection();
		// Redirects are not followed, so a 3xx reply keeps its Location header for the check
		// below.
		c.setInstanceFollowRedirects(false);
		// A non-200 reply needs SSO when its Location names a tmaxsso_action. A 200 reply needs
		// SSO when its page holds "tmaxeamfm", the form that posts on to the SSO server.
		return c.getResponseCode() != 200 ? String.valueOf(c.getHeaderField("Location")).contains("tmaxsso_action")
				: new Scanner(c.getInputStream(), "utf-8").useDelimiter("\\A").next().contains("tmaxeamfm");
	}
}

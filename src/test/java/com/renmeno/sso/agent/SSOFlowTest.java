package com.renmeno.sso.agent;

import static org.junit.Assert.*;

import com.renmeno.sso.Browser;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.server.SSOServer;

import java.net.HttpCookie;
import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Single sign-on between the server and two agent web apps behind the licence, driven as a browser:
 * the server and an agent at 127.0.0.1, a second agent (sso-agent2) at localhost, so with its own cookies.
 */
public class SSOFlowTest {
	static WebApps server, agent, agent2;
	static String base, base2;

	@BeforeClass public static void start() throws Exception {
		server = WebApps.server(0);
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		agent = WebApps.agent(server, 0, "com.renmeno.sso.filter.header.clientip=X-Client-IP");
		agent2 = WebApps.agent(server, 0, "com.renmeno.sso.filter.thishost=sso-agent2", "com.renmeno.sso.api.thishost=sso-agent2");
		for (WebApps a : new WebApps[] { agent, agent2 }) a.setStatic(EAMFilter.class.getName(), "licenseVerified", true);
		base = agent.base;
		base2 = agent2.base.replace("127.0.0.1", "localhost");
	}

	@AfterClass public static void stop() throws Exception {
		server.stop(); // first, so that it hands its last logouts to running agents
		agent.stop();
		agent2.stop();
	}

	/** A browser logged in at the agent's LoginServlet (user and password of its login module). */
	static Browser login() throws Exception {
		Browser b = new Browser();
		assertTrue(b.post(base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test").contains("user: SSOUser (etc_info)"));
		assertTrue(b.trail.get(1).endsWith("tmaxsso_action=token_registration"));
		assertTrue(b.url.startsWith(base + "first.jsp"));
		return b;
	}

	public static HttpCookie cookie(Browser b, String url, String name) {
		for (HttpCookie c : b.cookies.getCookieStore().get(URI.create(url)))
			if (c.getName().equals(name) && (c.getPath() == null || URI.create(url).getPath().startsWith(c.getPath()))) return c; // the store ignores ports
		return null;
	}

	/** Waits for the server's LogoutManager to end the agent session (cookie value) through its logout URL. */
	static void assertEnded(WebApps a, String sessionId) throws Exception {
		sessionId = sessionId.substring(0, sessionId.indexOf('.')); // less the worker name
		assertNotNull(a.app.getSessionHandler().getSession(sessionId));
		for (int i = 0; i < 50 && a.app.getSessionHandler().getSession(sessionId) != null; i++) Thread.sleep(100);
		assertNull(a.app.getSessionHandler().getSession(sessionId));
	}

	@Test public void loginAndReloginConfirmation() throws Exception {
		Browser b = login();
		String index = cookie(b, server.base, "tmaxsso_sessionindex").getValue();
		// the server still holds a session for the user: the agent asks before replacing it
		assertTrue(b.post(base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test").contains("confirm("));
		assertTrue(b.page.contains("name='tmaxsso_yesnoanswer' value='yes'"));
		assertTrue(b.submit().contains("user: SSOUser"));
		assertNotEquals(index, cookie(b, server.base, "tmaxsso_sessionindex").getValue());
	}

	@Test public void distributionBySSO() throws Exception {
		Browser b = login();
		b.cookies.getCookieStore().remove(URI.create(base), cookie(b, base, "JSESSIONID")); // the agent's session is gone
		b.trail.clear();
		assertTrue(b.get(base + "first.jsp").contains("user: SSOUser"));
		assertTrue(b.trail.get(1).endsWith("tmaxsso_action=token_distribution"));
		assertTrue(b.trail.get(2).startsWith(base + "tokenlogin.jsp"));
		assertTrue(b.get(base2 + "first.jsp").contains("user: SSOUser"));
		// no server session: the distribution fails and the page sends the user on to the login-input page
		Browser fresh = new Browser();
		assertTrue(fresh.get(base + "first.jsp").contains("name=\"f_pass\""));
		assertTrue(fresh.trail.get(1).endsWith("tmaxsso_action=token_distribution"));
	}

	@Test public void tokenCheckedAtServerOnEachRequest() throws Exception {
		Browser b = login();
		// the server forgets the token (direct dispose); the agent's next check_registration says no
		b.get(base + "__tmax_sso_direct_dispose_token__");
		assertEquals(200, b.status);
		assertTrue(b.get(base + "first.jsp").contains("<h3>Login</h3>"));
	}

	@Test public void updateToken() throws Exception {
		Browser b = login();
		assertTrue(b.get(base + "first.jsp?etc=v2").contains("user: SSOUser (v2)"));
		assertTrue(b.trail.get(b.trail.size() - 2).endsWith("tmaxsso_action=token_updation"));
		assertTrue(b.get(base2 + "first.jsp").contains("user: SSOUser (v2)"));
	}

	@Test public void logoutOne() throws Exception {
		Browser b = login();
		assertTrue(b.get(base + "logout.jsp").contains("<h3>SSO agent</h3>"));
		assertTrue(b.trail.get(b.trail.size() - 2).endsWith("tmaxsso_action=token_deletion"));
		assertTrue(b.get(base + "first.jsp").contains("name=\"f_pass\""));
	}

	@Test public void logoutAllEndsEveryAgentSession() throws Exception {
		Browser b = login();
		assertTrue(b.get(base2 + "first.jsp").contains("user: SSOUser"));
		String session2 = cookie(b, base2, "JSESSIONID").getValue();
		b.get(base + "logout.jsp?all=yes");
		assertTrue(b.trail.toString().contains("tmaxsso_action=token_deletion"));
		assertEnded(agent2, session2);
	}

	@Test public void directIssueDistributionAndDispose() throws Exception {
		Browser b = new Browser();
		b.headers.put("X-Client-IP", "localhost"); // the client address header the agent is set to read
		b.get(base + "__tmax_sso_direct_issue_token__?tmaxsso_identity=SSOUser&tmaxsso_password=test&tmaxsso_next=" + base + "first.jsp");
		String index = cookie(b, base, "tmaxsso_sessionindex").getValue();
		// the issued token carries the client's address, so the agent keeps it: no distribution
		assertTrue(b.get(base + "first.jsp").contains("user: SSOUser"));
		assertEquals(2, b.trail.size());
		// the second agent hands the index to the server itself, which registers its logout URL and answers the
		// page that posts the token to the agent's token-login page
		b.get(base2 + "__tmax_sso_direct_distribution_token__?tmaxsso_next=" + base2 + "first.jsp&tmaxsso_sessionindex=" + index);
		assertTrue(b.page.contains("user: SSOUser"));
		assertEquals(base2 + "first.jsp", b.url);
		String session2 = cookie(b, base2, "JSESSIONID").getValue();
		b.get(base + "__tmax_sso_direct_dispose_token__?tmaxsso_allout=yes");
		assertEnded(agent2, session2);
	}
}

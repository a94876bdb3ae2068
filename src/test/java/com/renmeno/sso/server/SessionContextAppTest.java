package com.renmeno.sso.server;

import static org.junit.Assert.*;

import com.renmeno.sso.Browser;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.agent.EAMFilter;

import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

/** The server's session context modes, driven through a running server and agent (behind the licence). */
public class SessionContextAppTest {
	WebApps server, agent;

	void start(String... serverOverrides) throws Exception {
		server = WebApps.server(0, serverOverrides);
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		agent = WebApps.agent(server, 0);
		agent.setStatic(EAMFilter.class.getName(), "licenseVerified", true);
	}

	@After public void stop() throws Exception {
		agent.stop();
		server.stop();
	}

	Browser login() throws Exception {
		Browser b = new Browser();
		assertTrue(b.post(agent.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test").contains("user: SSOUser"));
		return b;
	}

	/** Map mode: a token older than token.validtime stays until InvalidTokenChecker's round (run here, not after its minute). */
	@Test public void invalidTokenCheckerRemovesExpiredTokens() throws Exception {
		start("com.renmeno.sso.server.token.validtime=1");
		Browser b = login();
		Thread.sleep(1100);
		assertTrue(b.get(agent.base + "first.jsp").contains("user: SSOUser"));
		Object manager = server.cls(SSOServer.class.getName()).getMethod("getSessionContextManager").invoke(null);
		Method round = manager.getClass().getDeclaredMethod("checkInvalidToken", int.class, java.util.List.class);
		round.setAccessible(true);
		round.invoke(manager, 1, new ArrayList<Object>());
		assertTrue(b.get(agent.base + "first.jsp").contains("<h3>Login</h3>"));
	}

	/** HttpSession mode with expire.token.byhttpsession: logout works, and the end of the server session ends the login. */
	@Test public void httpSessionModeEndsWithTheServerSession() throws Exception {
		start("com.renmeno.sso.server.sessioncontextmanager.session=yes", "com.renmeno.sso.server.expire.token.byhttpsession=yes");
		assertTrue(login().get(agent.base + "logout.jsp").contains("<h3>SSO agent</h3>"));
		server.app.getSessionHandler().setMaxInactiveInterval(1);
		server.app.getSessionHandler().getSessionIdManager().getSessionHouseKeeper().setIntervalSec(1);
		Browser b = login();
		for (int i = 0; i < 40 && !b.get(agent.base + "first.jsp").contains("<h3>Login</h3>"); i++) Thread.sleep(100);
		assertTrue(b.page.contains("<h3>Login</h3>"));
	}

	/** Enhanced session index (index|ip|time in the cookie): the logout of all still reaches the agent's logout URL. */
	@Test public void enhancedIndexLogoutReachesTheAgent() throws Exception {
		start("com.renmeno.sso.server.sessionindex.enhance=yes");
		login().get(agent.base + "logout.jsp?all=yes");
		for (int i = 0; i < 50 && !agent.requests.toString().contains("POST /agent/logout.jsp JSESSIONID="); i++) Thread.sleep(100);
		assertTrue(agent.requests.toString().contains("POST /agent/logout.jsp JSESSIONID="));
	}

	/** The enhanced index binds the login to the client address (here the header.clientip header): another address gets no token. */
	@Test public void enhancedIndexIsBoundToTheClientAddress() throws Exception {
		start("com.renmeno.sso.server.sessionindex.enhance=yes", "com.renmeno.sso.server.header.clientip=X-Client-IP");
		Browser b = login();
		dropAgentSession(b);
		assertTrue(b.get(agent.base + "first.jsp").contains("user: SSOUser"));
		dropAgentSession(b);
		b.headers.put("X-Client-IP", "localhost");
		assertTrue(b.get(agent.base + "first.jsp").contains("name=\"f_pass\""));
	}

	/** The next request to the agent comes without its session, so it asks the server's distribution. */
	void dropAgentSession(Browser b) {
		URI uri = URI.create(agent.base);
		for (HttpCookie c : b.cookies.getCookieStore().get(uri))
			if (c.getName().equals("JSESSIONID")) b.cookies.getCookieStore().remove(uri, c);
	}
}

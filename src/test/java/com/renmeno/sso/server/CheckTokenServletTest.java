/*
 * Starts a server web app and an agent web app on free ports, with the licence flag set in each,
 * then checks both token-check endpoints. A user who logs in through the agent's login servlet
 * gets "check_response=true" from the plain endpoint, while a browser without cookies gets false.
 * The by-session endpoint is then given a SimpleEnker2-encrypted "address;cookie" key and answers
 * true only for the asking client's address together with that login's session-index cookie.
 */
package com.renmeno.sso.server;

import static org.junit.Assert.*;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.Browser;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.agent.EAMFilter;

import java.net.HttpCookie;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** S13: the token-check servlets answer whether a session holds a token. */
public class CheckTokenServletTest {
	/**
	 * Shared by the one test: started once before it and stopped after it.
	 */
	static WebApps server, agent;

	/**
	 * The server starts first because the agent is built against it (WebApps.agent takes the
	 * server).
	 */
	@BeforeClass public static void start() throws Exception {
		server = WebApps.server(0);
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		agent = WebApps.agent(server, 0);
		agent.setStatic(EAMFilter.class.getName(), "licenseVerified", true);
	}

	/**
	 * Stops in reverse order of start, agent before server.
	 */
	@AfterClass public static void stop() throws Exception {
		agent.stop();
		server.stop();
	}

	@Test public void answersWhetherTheSessionHoldsAToken() throws Exception {
		Browser in = new Browser();
		in.post(agent.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test");
		// The same Browser carries the login's cookies, so the server finds the session's token;
		// the fresh Browser on the next line has none.
		assertEquals("check_response=true", in.get(server.base + "__tmax_eam_tokencheck__").trim());
		assertEquals("check_response=false", new Browser().get(server.base + "__tmax_eam_tokencheck__").trim());

		// by session: the session key names the client address and the session's cookie
		String cookie = null;
		// Leaves cookie null if no cookie of that name was set; if several match, the last one
		// wins.
		for (HttpCookie c : in.cookies.getCookieStore().getCookies())
			if (c.getName().equals("tmaxsso_sessionindex")) cookie = c.toString();
		assertEquals("true", bySession("127.0.0.1;" + cookie));
		// A well-formed key whose session index (the encrypted "0") names no session.
		assertEquals("false", bySession("127.0.0.1;tmaxsso_sessionindex=" + SimpleEnker2.encrypt("0")));
		assertEquals("false", bySession("localhost;" + cookie)); // not the asking client's address (127.0.0.1)
	}

	/**
	 * The whole key is encrypted, then URL-encoded so it survives as a query value.
	 */
	static String bySession(String key) throws Exception {
		return new Browser().get(server.base + "__tmax_eam_tokencheckbysession__?sessionkey=" + URLEncoder.encode(SimpleEnker2.encrypt(key), "utf-8"));
	}
}

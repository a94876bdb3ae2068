package com.renmeno.sso.agent;

import static org.junit.Assert.*;

import com.renmeno.sso.Browser;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.server.SSOServer;

import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;

import org.junit.Test;

/** The agent's SSOServerChecker (heartbeats, master/slave failover) and SessionUpdator, with running apps behind the licence. */
public class SSOServerCheckerAppTest {

	/** In dh key mode, so that the slave also has to give the agent its key before tokens pass there. */
	@Test public void failsOverToTheSlaveWhenTheMasterStops() throws Exception {
		WebApps master = server(), slave = server();
		WebApps agent = agent(master, "com.renmeno.sso.filter.server.path.slave=" + slave.base, "com.renmeno.sso.api.server.path.slave=" + slave.base,
				"com.renmeno.sso.filter.alivecheck.interval=1", "com.renmeno.sso.api.alivecheck.interval=1",
				"com.renmeno.sso.filter.security.key.mode=dh", "com.renmeno.sso.api.security.key.mode=dh");
		try {
			Object checker = agent.cls(EAMFilter.class.getName()).getMethod("getChecker").invoke(null);
			assertTrue(register(checker).startsWith(master.base));
			assertTrue(master.requests.contains("GET /sso/__tmax_eam_server__?tmaxsso_action=heartbeat_check&tmaxsso_serv=sso-agent&check=alive"));
			master.stop();
			// the next heartbeat finds the master gone: the slave's URLs, then a key exchange with it
			for (int i = 0; i < 50 && (Boolean) checker.getClass().getMethod("slaveNeedHandshake").invoke(checker); i++) Thread.sleep(100);
			assertTrue(register(checker).startsWith(slave.base));
			assertTrue(new Browser().post(agent.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test").contains("user: SSOUser"));
			assertTrue(slave.requests.toString().contains("tmaxsso_action=handshake"));
			assertTrue(slave.requests.toString().contains("tmaxsso_action=token_registration"));
			// neither answers: no server URLs to use
			slave.stop();
			for (int i = 0; i < 50 && !register(checker).equals("null"); i++) Thread.sleep(100);
			assertEquals("null", register(checker));
		} finally {
			agent.stop();
			for (WebApps s : new WebApps[] { master, slave })
				if (s.jetty.isRunning()) s.stop();
		}
	}

	/** A dh agent whose server restarted (a new server ID, no key for the agent) between two checks exchanges keys again at the next one. */
	@Test public void exchangesKeysAgainWithARestartedServer() throws Exception {
		WebApps server = server();
		WebApps agent = agent(server, "com.renmeno.sso.filter.alivecheck.interval=600", "com.renmeno.sso.api.alivecheck.interval=600",
				"com.renmeno.sso.filter.security.key.mode=dh", "com.renmeno.sso.api.security.key.mode=dh");
		try {
			server.stop();
			server = WebApps.server(new URL(server.base).getPort());
			server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
			Object checker = agent.cls(EAMFilter.class.getName()).getMethod("getChecker").invoke(null);
			Method check = checker.getClass().getDeclaredMethod("check"); // what the checker's timer runs
			check.setAccessible(true);
			check.invoke(checker);
			assertTrue(new Browser().post(agent.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test").contains("user: SSOUser"));
		} finally {
			agent.stop();
			server.stop();
		}
	}

	/** The server hands its session id to the agent, whose SessionUpdator then calls the server in that session. */
	@Test public void sessionUpdatorKeepsTheServerSessionAlive() throws Exception {
		WebApps server = server("com.renmeno.sso.server.sessionupdate.using=true");
		WebApps agent = agent(server, "com.renmeno.sso.filter.sessionupdator.using=true", "com.renmeno.sso.filter.sessionupdator.ip=127.0.0.1",
				"com.renmeno.sso.filter.sessionupdator.port=" + new URL(server.base).getPort(),
				"com.renmeno.sso.filter.sessionupdator.url=/sso/__tmax_eam_server__");
		try {
			Browser b = new Browser();
			assertTrue(b.post(agent.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test").contains("user: SSOUser"));
			String keepAlive = null;
			for (HttpCookie c : b.cookies.getCookieStore().get(URI.create(server.base)))
				if (c.getName().equals("JSESSIONID")) keepAlive = "POST /sso/__tmax_eam_server__ JSESSIONID=" + c.getValue().replaceAll("\\..*", "");
			for (int i = 0; i < 30 && !server.requests.contains(keepAlive); i++) Thread.sleep(100);
			assertTrue(server.requests.contains(keepAlive));
			WebApps plain = agent(server); // its own session updator off
			try {
				assertTrue(new Browser().post(plain.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test").contains("user: SSOUser"));
			} finally {
				plain.stop();
			}
		} finally {
			agent.stop();
			server.stop();
		}
	}

	static WebApps server(String... overrides) throws Exception {
		WebApps s = WebApps.server(0, overrides);
		s.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		return s;
	}

	static WebApps agent(WebApps server, String... overrides) throws Exception {
		WebApps a = WebApps.agent(server, 0, overrides);
		a.setStatic(EAMFilter.class.getName(), "licenseVerified", true);
		return a;
	}

	static String register(Object checker) throws Exception {
		return String.valueOf(checker.getClass().getMethod("getRegister").invoke(checker));
	}
}

package com.renmeno.sso.agent;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renmeno.eam.AccessFailure;
import com.renmeno.sso.Browser;
import com.renmeno.sso.Db;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.server.SSOServer;

import java.net.ServerSocket;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;
import javax.servlet.Filter;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EAMFilter's access control in the agent web app, beside the SSO server (licence flags set here):
 * SSO targets and URI patterns, ID/IP restrictions, the RBAC permission check, mail to the admin.
 * The agent's LoginServlet logs in its built-in user SSOUser.
 */
public class AccessControlTest {
	static final String ON = "com.renmeno.eam.filter.check.permission=yes";
	static WebApps server;

	@BeforeClass public static void start() throws Exception {
		server = WebApps.server(0);
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
	}

	@AfterClass public static void stop() throws Exception {
		server.stop();
	}

	static WebApps agent(String... overrides) throws Exception {
		WebApps agent = WebApps.agent(server, 0, overrides);
		agent.setStatic(EAMFilter.class.getName(), "licenseVerified", true);
		agent.setStatic(EAMFilter.class.getName(), "name", EAMFilter.NAME_EAM); // what the EAM licence sets
		return agent;
	}

	/** first.jsp (an SSO target) after logging in, as the browser ends up seeing it. */
	static String firstPage(WebApps agent, Browser b) throws Exception {
		b.post(agent.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test");
		return b.get(agent.base + "first.jsp");
	}

	/** Without a token: sent on (a redirect or the form to the SSO server) instead of given the page. */
	static boolean needsSso(WebApps agent, String page) throws Exception {
		Browser b = new Browser();
		b.get(agent.base + page);
		return b.trail.toString().contains("tmaxsso_action");
	}

	/** Restarts the EAMFilter with these init-params (name, value, ...), as a redeploy would. */
	@SuppressWarnings("unchecked")
	static void initParams(WebApps agent, String... p) throws Exception {
		FilterHolder h = agent.app.getServletHandler().getFilter("EAMFilter");
		h.stop();
		h.setHeldClass((Class<? extends Filter>) agent.cls(EAMFilter.class.getName())); // the app's own, not the test's
		for (int i = 0; i < p.length; i += 2) h.setInitParameter(p[i], p[i + 1]);
		h.start();
		h.initialize();
		// the statics outlive the holder (a redeploy would bring a new class loader): start the stopped server checker again
		java.lang.reflect.Method reload = agent.cls(EAMFilter.class.getName()).getDeclaredMethod("reload", boolean.class, boolean.class);
		reload.setAccessible(true);
		reload.invoke(null, true, false);
	}

	@Test public void targetsAndUriPatternsDecideWhichUrisNeedSso() throws Exception {
		WebApps agent = agent(); // config key com.renmeno.sso.filter.target=/agent/first.jsp
		try {
			assertTrue(needsSso(agent, "first.jsp"));
			assertFalse(needsSso(agent, "index.jsp"));
			initParams(agent, "com.renmeno.sso.filter.target", "/agent/;!/agent/first.jsp");
			assertFalse(needsSso(agent, "first.jsp"));
			initParams(agent, "com.renmeno.sso.filter.target", "/agent/", "com.renmeno.sso.filter.includepattern", ".*\\.jsp");
			assertTrue(needsSso(agent, "first.jsp"));
			initParams(agent, "com.renmeno.sso.filter.excludepattern", ".*/first\\.jsp");
			assertFalse(needsSso(agent, "first.jsp"));
			initParams(agent, "com.renmeno.sso.filter.excludepattern", "", "com.renmeno.sso.filter.includepattern", ".*\\.html");
			assertFalse(needsSso(agent, "first.jsp"));
		} finally {
			agent.stop();
		}
	}

	@Test public void ipRestrictionGrantsOrRefuses() throws Exception {
		// a range across 128.x; then a deny list whose second address is this machine's
		assertTrue(firstPage("com.renmeno.eam.filter.restriction.ip=(0.0.0.0~255.255.255.255/*/*)").contains("user: SSOUser"));
		String denied = firstPage("com.renmeno.eam.filter.restriction.ip=!(0.0.0.0,127.0.0.1/*/*);(*/*/*)");
		assertTrue(denied, denied.contains("Access denied") && denied.contains("IP address 127.0.0.1 denied"));
	}

	static String firstPage(String restriction) throws Exception {
		WebApps agent = agent(ON, restriction);
		try {
			return firstPage(agent, new Browser());
		} finally {
			agent.stop();
		}
	}

	@Test public void idRestrictionGrantsOrRefusesAndRepeatedRefusalsMailTheAdmin() throws Exception {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		assertTrue(firstPage("com.renmeno.eam.filter.restriction.id=(SSOUser/" + today + "/00:00~23:59)").contains("user: SSOUser"));

		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		System.setProperty("mail.smtp.port", String.valueOf(port)); // MailSender's session reads the system properties
		WebApps agent = agent(ON, "com.renmeno.eam.filter.restriction.id=(SSOUser/" + (today % 7 + 1) + "/*)",
				"com.renmeno.sso.filter.access.failure.notify=yes", "com.renmeno.sso.filter.mail.smtp.server=127.0.0.1",
				"com.renmeno.sso.filter.admin.mail=admin@localhost");
		try {
			Browser b = new Browser();
			String denied = firstPage(agent, b);
			assertTrue(denied, denied.contains("Access denied") && denied.contains("User SSOUser is not allowed"));
			for (int i = 0; i < 2; i++) b.get(agent.base + "first.jsp");
			// refused at the login's landing on first.jsp and on each first.jsp since: four, no mail
			assertFalse(smtp.waitForIncomingEmail(3500, 1));
			b.get(agent.base + "first.jsp"); // the fifth within 10 s
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			assertEquals(1, smtp.getReceivedMessages().length);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
			assertTrue(mail.getSubject(), mail.getSubject().contains("SSOUser 127.0.0.1"));
		} finally {
			agent.stop();
			smtp.stop();
			System.clearProperty("mail.smtp.port");
		}
	}

	/** A refusal older than 10 s leaves the count of a newer burst in place: its fifth refusal mails. */
	@Test public void fifthRefusalOfABurstAfterAnOldOneMails() {
		try {
			SSOUtil.initTime(0);
			AccessFailure.check("kim", "127.0.0.1", "/burst.jsp");
			SSOUtil.initTime(8000);
			AccessFailure.check("lee", "127.0.0.1", "/burst.jsp");
			SSOUtil.initTime(11000); // kim's refusal is now out of the interval
			for (int i = 2; i <= 4; i++) assertTrue(AccessFailure.check("lee", "127.0.0.1", "/burst.jsp"));
			assertFalse(AccessFailure.check("lee", "127.0.0.1", "/burst.jsp"));
		} finally {
			SSOUtil.initTime(0);
		}
	}

	/** The README's rows in the DataSource of the shipped jetty-env.xml (database test); deny and logout pages are open to every user. */
	@Test public void rbacGrantsTheUrlsOfTheUsersRoles() throws Exception {
		Db.schema("test", "/tmaxsso_schema.sql");
		Db.sql("test", "INSERT INTO tmaxsso_user (login_id, user_name) VALUES ('SSOUser', 'SSO user')",
			"INSERT INTO tmaxsso_user_role (login_id, role_code) VALUES ('SSOUser', 'STAFF')",
			"INSERT INTO tmaxsso_res (res_code, res_type, res_name) VALUES ('A1', 'URL', '/agent/first.jsp')",
			"INSERT INTO tmaxsso_res_role (role_code, res_code, acl) VALUES ('STAFF', 'A1', 'A')");
		WebApps agent = agent(ON, "com.renmeno.eam.filter.check.permission.method.rbac=yes",
				"com.renmeno.eam.filter.check.permission.rbac.datasource=java:comp/env/jdbc/rbac");
		try {
			Browser b = new Browser();
			String first = firstPage(agent, b);
			assertTrue(first.contains("user: SSOUser"));
			b.trail.clear();
			assertTrue(b.get(agent.base + "index.jsp").contains("Access denied"));
			assertEquals(b.trail.toString(), 2, b.trail.size()); // index.jsp, then the deny page once
			assertTrue(first.contains("<form method=\"post\" action=\"logout.jsp\"><input type=\"hidden\" name=\"all\" value=\"yes\">"));
			b.post(agent.base + "logout.jsp", "all", "yes"); // first.jsp's logout of all agents
			assertTrue(b.trail.toString().contains("tmaxsso_action=token_deletion"));
		} finally {
			agent.stop();
			Db.sql("test", "DELETE FROM tmaxsso_user", "DELETE FROM tmaxsso_user_role", "DELETE FROM tmaxsso_res", "DELETE FROM tmaxsso_res_role");
		}
	}
}

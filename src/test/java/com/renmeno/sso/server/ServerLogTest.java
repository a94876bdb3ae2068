/*
 * Starts the server web app with its session records logged to database eamlog_test through the
 * log pool and its SSO logs written there by log4j. The test then reads the records back through
 * the app's ServerCommon. One test registers and then deletes a token over HTTP, carrying the
 * registration's cookies into the deletion. It then expects a single token life from the file log
 * and the same text from the database, plus one session in the encoded remote-session form. The
 * other test writes audit, administration, authorization and system log entries and reads them
 * back as audit logs, login statistics and the service list.
 */
package com.renmeno.sso.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmeno.SimpleEnker2;
import com.renmeno.eam.LogDb;
import com.renmeno.eam.SessionLog;
import com.renmeno.sso.Db;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.agent.SSOTokenManager;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.logger.SSOAdminLogger;
import com.renmeno.sso.logger.SSOAdministrationLog;
import com.renmeno.sso.logger.SSOAuditLog;
import com.renmeno.sso.logger.SSOAuditLogger;
import com.renmeno.sso.logger.SSOAuthorizationLog;
import com.renmeno.sso.logger.SSOAuthorizationLogger;
import com.renmeno.sso.logger.SSOLog;
import com.renmeno.sso.logger.SSOSystemLogger;
import com.renmeno.sso.token.TmaxSSOToken;
import com.renmeno.sso.token.TokenEncoderUtil;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server web app from its shipped config, logging to database eamlog_test: session records through the log
 * pool (com.renmeno.sso.server.log.jdbc), the SSO logs through the config's log4j JDBCAppender. ServerCommon is
 * the app's own copy, reached by reflection.
 */
public class ServerLogTest {
	/**
	 * Shared by both tests and started once; the data each test asserts is told apart by user id
	 * and agent name.
	 */
	static WebApps server;

	@BeforeClass
	public static void start() throws Exception {
		// Both log schemas are loaded before the app starts, so the pool and the appender find
		// their tables at the first write.
		LogDb.schema("/syskeeper_eam_log.sql");
		LogDb.schema("/syskeeper_sso_log.sql");
		Db.account("eamlog_test", "eamlog"); // the log pool refuses an empty password
		// The pool's user id and password settings are given in SimpleEnker2-encrypted form; the
		// same encrypted string serves as both, since the account's name and password are the same
		// word.
		String user = SimpleEnker2.encrypt("eamlog");
		server = WebApps.server(0, "com.renmeno.sso.server.log.jdbc=yes",
				"com.renmeno.sso.server.log.jdbc.driver=org.mariadb.jdbc.Driver",
				"com.renmeno.sso.server.log.jdbc.url=" + LogDb.URL, "com.renmeno.sso.server.log.jdbc.userid=" + user,
				"com.renmeno.sso.server.log.jdbc.passwd=" + user, "log4j.appender.ssodb.URL=" + LogDb.URL,
				"log4j.logger.com.renmeno.sso.logger=INFO, sso, ssodb");
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		// The cipher is set up in the test's own JVM because the test encodes tokens itself with
		// SSOTokenManager.encodeTokenFixMode before posting them.
		TokenEncoderUtil.initCipher(ModuleStarter.getInstance());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Calls the app's ServerCommon method of that name and number of arguments. */
	static Object common(String method, Object... args) throws Exception {
		return server.call(ServerCommon.class.getName(), method, args);
	}

	/** A registration and its deletion pair up as one token life (file log) and one session (database log). */
	@Test
	public void loginAndLogoutRecordsPairUp() throws Exception {
		TmaxSSOToken token = new TmaxSSOToken("agent1", "kim", "pw", null, null, "127.0.0.1");
		// Registration as an agent does it: the action, the agent name, a hex-encoded next URL and
		// the encoded token.
		HttpURLConnection regist = post(null, "tmaxsso_action", Common.ACTION_TOKEN_REGISTRATION, "tmaxsso_serv", "agent1",
				"tmaxsso_next", CommonUtil.encodeToHex("http://127.0.0.1/next"),
				"tmaxsso_tokn", SSOTokenManager.encodeTokenFixMode(token, "SEED", 128));
		StringBuilder cookies = new StringBuilder();
		// Each Set-Cookie header is cut to its name=value part before the first ';', and the parts
		// are joined with "; " into one Cookie header. The deletion therefore reaches the session
		// the registration created; if no Set-Cookie header came back, get returns null and the
		// loop throws.
		for (String c : regist.getHeaderFields().get("Set-Cookie")) cookies.append(c.split(";")[0]).append("; ");
		post(cookies.toString(), "tmaxsso_action", Common.ACTION_TOKEN_DELETION, "tmaxsso_serv", "agent1",
				"tmaxsso_directwrite", "yes");

		// The file log must hold exactly one life for kim, in the form
		// tokenID:kim:N(agent1):M(agent1), where N and M are positive integers without leading
		// zeros, one for the registration and one for the deletion.
		List<?> lives = (List<?>) common("parseSessionInfo", null, "kim", null, false);
		assertEquals(1, lives.size());
		assertTrue(lives.get(0).toString(), lives.get(0).toString()
				.matches(java.util.regex.Pattern.quote(token.getTokenID()) + ":kim:[1-9]\\d*\\(agent1\\):[1-9]\\d*\\(agent1\\)"));
		// The three-argument overload must give the same text as the four-argument call above, so
		// both sources have to agree.
		assertEquals(lives.toString(), String.valueOf(common("parseSessionInfo", "kim", null, true))); // from the database

		// The result's encode() bytes are decoded again by SessionLog, so the check covers the
		// encoded form: one session whose first subsession under the token's id belongs to kim.
		Object remote = common("parseRemoteSess", (byte) -2, 1800L, "agent1", "kim", null, 10, 0L);
		SessionLog sess = SessionLog.getInstance(new ByteArrayInputStream(
				(byte[]) remote.getClass().getMethod("encode").invoke(remote)));
		assertEquals(1, sess.list.size());
		assertEquals("kim", ((SessionLog.SubSession) sess.getSession(token.getTokenID()).list.get(0)).identity);
	}

	/**
	 * Audit, administration, authorization and system logs reach syskeeper_sso_log and come back through ServerCommon,
	 * each field read back under its own name although the id "philip" holds the letters of "ip".
	 */
	@Test
	public void ssoLogsComeBackAsAuditLogsAndStatistics() throws Exception {
		Timestamp from = new Timestamp(System.currentTimeMillis() - 60000);
		// All four loggers write through the logger that log4j.logger.com.renmeno.sso.logger
		// routes to the sso and ssodb appenders.
		Log log = LogFactory.getLog(SSOLog.LOGGER_NAME);
		new SSOAuditLogger(log).info("philip", "127.0.0.1", "agent2", SSOAuditLog.LOGIN, true, 2100007, "it's philip");
		new SSOAdminLogger(log).info("philip", "127.0.0.1", "agent2", SSOAdministrationLog.ADMINISTRATION, true, 1, "admin");
		new SSOAuthorizationLogger(log).info("philip", "127.0.0.1", "agent2", "/a.jsp", SSOAuthorizationLog.AC_ID, true, 2, "authz");
		// The system entry has no user id or action, so it shows up only in the service list, as
		// agent3.
		new SSOSystemLogger(log).info("agent3", 3, "system");
		Timestamp to = new Timestamp(System.currentTimeMillis() + 60000);
		ArrayList<String> philip = new ArrayList<String>(Arrays.asList("philip"));

		List<String> audit = new ArrayList<String>();
		for (Object o : (Collection<?>) common("getAuditLog", philip, from, to, null, null)) audit.add(o.toString());
		// The expected order is the order the entries were written above, since this list is
		// compared unsorted.
		assertEquals(Arrays.asList(
				"action[LOGIN] id[philip] ip[127.0.0.1] service_agent[agent2] action_result[true] code[2100007] description[it's philip]",
				"action[ADMINISTRATION] id[philip] ip[127.0.0.1] service_agent[agent2] action_result[true] code[1] description[admin]",
				"action[AC_ID] id[philip] ip[127.0.0.1] service_agent[agent2] action_result[true] code[2] description[authz]"), audit);
		// Limited to the LOGIN action, only the audit entry counts, which gives one success for
		// philip under agent2.
		assertEquals("[user ID[philip] service Agent[agent2] success count[1] fail count[0]]", ((Map<?, ?>) common(
				"getUserLoginStatistics", philip, from, to, null, new ArrayList<String>(Arrays.asList("LOGIN")))).values().toString());
		assertTrue(((Collection<?>) common("getServiceList")).containsAll(Arrays.asList("agent2", "agent3", "sso-server")));
	}

	/**
	 * params alternate name and value; an odd count throws at params[i + 1]. Only the values are
	 * URL-encoded, not the names.
	 */
	static HttpURLConnection post(String cookie, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "utf-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.base + "__tmax_eam_server__").openConnection();
		// Redirects are not followed, so the registration's own 200 response and its Set-Cookie
		// headers stay readable.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		// Closing the stream finishes the body before the response code is read.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("utf-8"));
		}
		assertEquals(200, c.getResponseCode());
		return c;
	}
}

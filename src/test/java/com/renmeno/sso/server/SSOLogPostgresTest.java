package com.renmeno.sso.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.Browser;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.agent.SSOTokenManager;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.token.TmaxSSOToken;
import com.renmeno.sso.token.TokenEncoderUtil;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server web app with its SSO log on PostgreSQL (schema ssolog_test of database test): the log4j table
 * appender writes it, the log pool that ServerCommon's statistics read reads it. The test registers tokens as an
 * agent does at each login.
 */
public class SSOLogPostgresTest {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test?currentSchema=ssolog_test&stringtype=unspecified";
	static WebApps server;

	@BeforeClass
	public static void start() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "postgres", "")) {
			c.createStatement().execute("DROP SCHEMA IF EXISTS ssolog_test CASCADE; CREATE SCHEMA ssolog_test; " + new Scanner(
					SSOLogPostgresTest.class.getResourceAsStream("/syskeeper_sso_log_pg.sql"), "UTF-8").useDelimiter("\\A").next());
		}
		String user = SimpleEnker2.encrypt("postgres"); // the pool wants a password; trust ignores it
		server = WebApps.server(0, "com.renmeno.sso.server.log.jdbc=yes", "com.renmeno.sso.server.log.jdbc.driver=org.postgresql.Driver",
				"com.renmeno.sso.server.log.jdbc.url=" + URL, "com.renmeno.sso.server.log.jdbc.userid=" + user,
				"com.renmeno.sso.server.log.jdbc.passwd=" + user, "com.renmeno.sso.server.log.remote.target=",
				"log4j.appender.ssodb.driver=org.postgresql.Driver", "log4j.appender.ssodb.URL=" + URL,
				"log4j.appender.ssodb.user=postgres", "log4j.logger.com.renmeno.sso.logger=INFO, sso, ssodb");
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		TokenEncoderUtil.initCipher(ModuleStarter.getInstance());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** 3 logins (token registrations) of 2 users come back as this month's and today's count, audit logs, user counts, for one action and all. */
	@Test
	public void loginsCountedByMonthAndDay() throws Exception {
		Timestamp from = new Timestamp(System.currentTimeMillis() - 60000);
		for (String id : new String[] {"kim", "kim", "lee"})
			new Browser().post(server.base + "__tmax_eam_server__", "tmaxsso_action", Common.ACTION_TOKEN_REGISTRATION,
					"tmaxsso_serv", "agent1", "tmaxsso_next", CommonUtil.encodeToHex(server.base), "tmaxsso_tokn",
					SSOTokenManager.encodeTokenFixMode(new TmaxSSOToken("agent1", id, "pw", null, null, "127.0.0.1"), "SEED", 128));
		Timestamp to = new Timestamp(System.currentTimeMillis() + 60000);
		ArrayList<String> ids = new ArrayList<String>(Arrays.asList("kim", "lee"));
		ArrayList<String> logins = new ArrayList<String>(Arrays.asList("REGISTRATION_AUDIT"));
		Calendar now = Calendar.getInstance();
		String month = now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/", day = now.get(Calendar.DAY_OF_MONTH) + "/0";
		String counts = " Service Agent [agent1]  success count : 3 fail count : 0]";
		assertEquals("[" + month + "0/0" + counts, call("getMonthlyStatistics", ids, from, to, null, logins).toString());
		assertEquals("[" + month + day + counts, call("getDaylyStatistics", ids, from, to, null, logins).toString());

		String kim = "action[REGISTRATION_AUDIT] id[kim] ip[127.0.0.1] service_agent[agent1] action_result[true] code[2100001]";
		assertEquals(Arrays.asList(kim, kim, kim.replace("kim", "lee")).toString(), sorted((Collection<?>) call("getAuditLog", ids, from, to, null, logins)));
		assertEquals("[user ID[kim] service Agent[agent1] success count[2] fail count[0], user ID[lee] service Agent[agent1] success count[1] fail count[0]]",
				sorted(((Map<?, ?>) call("getUserLoginStatistics", ids, from, to, null, logins)).values()));
		assertTrue(((Collection<?>) call("getServiceList")).containsAll(Arrays.asList("agent1", "sso-server")));

		// all actions (null): each login's REGISTRATION (id with its type) and REGISTRATION_AUDIT; the system log's
		// rows in the same table have no action and are not counted
		String all = counts.replace("3", "6");
		assertEquals("[" + month + "0/0" + all, call("getMonthlyStatistics", null, from, to, null, null).toString());
		assertEquals("[" + month + day + all, call("getDaylyStatistics", null, from, to, null, null).toString());
		assertEquals("[user ID[kim(C)] service Agent[agent1] success count[2] fail count[0], user ID[kim] service Agent[agent1] success count[2] fail count[0], "
				+ "user ID[lee(C)] service Agent[agent1] success count[1] fail count[0], user ID[lee] service Agent[agent1] success count[1] fail count[0]]",
				sorted(((Map<?, ?>) call("getUserLoginStatistics", null, from, to, null, null)).values()));
	}

	/** The items' texts (less their descriptions, which hold token IDs), sorted. */
	static String sorted(Collection<?> items) {
		List<String> l = new ArrayList<String>();
		for (Object o : items) l.add(o.toString().replaceAll(" description.*", ""));
		Collections.sort(l);
		return l.toString();
	}

	static Object call(String method, Object... args) throws Exception {
		return server.call(ServerCommon.class.getName(), method, args);
	}
}

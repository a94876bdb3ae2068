/*
 * Seeds a MariaDB test schema with four users, their status rows and one provider policy row. It
 * then drives JDBCLoginModule.login once over a JNDI DataSource and once over a DBCP pool. After
 * failed attempts it reads each user's status row back to see how failures are counted and when an
 * account is disabled. Each test writes its own config through SSOAPIConf and obtains the module
 * through getInstance. The @After hook clears the cached instance so the next test builds a module
 * with its own connection type.
 */
package com.renmeno.sso.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.sso.Db;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOAPIConf;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.util.Hex;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** JDBCLoginModule.login through the two connection types of SSOAPIConf: JNDI DataSource and DBCP (.jocl). */
public class JDBCLoginModuleTest {
	/**
	 * This URL connects as root. It is used only for the setup inserts and the status reads, not
	 * by the module under test.
	 */
	static final String DB = "jdbc:mariadb://127.0.0.1:3306/rbac003_test?user=root";

	@BeforeClass
	public static void tables() throws Exception {
		Db.account("rbac003_test", "rbac003");
		Db.schema("rbac003_test", "/syskeeper_sso_auth.sql");
		// Every seeded user gets the hex of SSOUtil's hash of "secret". So "secret" matches for
		// all four users, and any other password fails the check.
		String hash = Hex.encode(SSOUtil.generateHashCode(ModuleStarter.getInstance(), "secret"));
		try (Connection c = DriverManager.getConnection(DB); Statement s = c.createStatement()) {
			for (String id : new String[] {"ds1", "ds2", "cp1", "cp2"}) {
				s.execute("INSERT INTO syskeeper_sso_user VALUES ('" + id + "', '" + hash + "')");
				// ds2 starts with status 1, which the datasource test expects to be refused even
				// with the right password. Every row starts with a fail count of 0.
				s.execute("INSERT INTO syskeeper_sso_user_status VALUES ('" + id + "', " + (id.equals("ds2") ? 1 : 0) + ", 0)");
			}
			// The policy row for provider idp1 carries 1. The DBCP test passes idp1, and with it
			// an account is disabled after one earlier failure instead of three.
			s.execute("INSERT INTO syskeeper_sso_policy_auth VALUES ('idp1', 1)");
		}
	}

	/** getInstance keeps its first instance for the JVM; each test starts from none. */
	@After
	public void forget() throws Exception {
		// INSTANCE is a private static field, so reflection is needed to reset it to null between
		// tests.
		Field f = JDBCLoginModule.class.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Writes the base keys every test needs, then the caller's lines, to a temp file. It then
	 * points SSOAPIConf at that file; init must run before loadConfig.
	 */
	static void loadConf(String lines) throws Exception {
		File f = File.createTempFile("tmaxeamapi", ".conf");
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write("com.renmeno.sso.api.thishost=localhost\ncom.renmeno.sso.api.server.path.master=http://localhost:8080/sso\n"
				+ "com.renmeno.sso.api.security.key.mode=fixed\ncom.renmeno.sso.authentication.using=yes\n" + lines);
		}
		SSOAPIConf.init(f.getPath());
		SSOAPIConf.loadConfig();
	}

	static String status(String id) throws Exception {
		try (Connection c = DriverManager.getConnection(DB); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT status, login_fail_count FROM syskeeper_sso_user_status WHERE identity = '" + id + "'")) {
			// This assumes the row exists. For an unknown id, next() returns false and getInt
			// throws.
			rs.next();
			return rs.getInt(1) + "/" + rs.getInt(2);
		}
	}

	@Test
	public void dataSourceLoginChecksPasswordAndStatusAndCountsFailures() throws Exception {
		loadConf("com.renmeno.sso.authentication.connection.type=datasource\ncom.renmeno.sso.authentication.datasource=jdbc/sso\n");
		assertEquals("jdbc/sso", SSOAPIConf.getAuthenticationDatasource());
		// The JNDI name is bound only around getInstance, and the finally block resets it even if
		// getInstance throws. Later logins still work, so the module must have obtained its
		// DataSource here.
		Db.jndi("rbac003_test");
		JDBCLoginModule m;
		try {
			m = JDBCLoginModule.getInstance(JDBCLoginModule.JDBC_TYPE_DATASOURCE, SSOAPIConf.getAuthenticationDatasource());
		} finally {
			Db.jndi(null);
		}
		assertTrue(m.login("ds1", "secret"));
		assertFalse(m.login("ds2", "secret"));
		assertFalse(m.login("nobody", "secret"));
		// Each wrong password adds one to the count while the status stays 0: 0/1, 0/2, 0/3.
		for (int i = 1; i <= 3; i++) {
			assertFalse(m.login("ds1", "wrong"));
			assertEquals("0/" + i, status("ds1"));
		}
		// A correct password resets the fail count to 0.
		assertTrue(m.login("ds1", "secret"));
		assertEquals("0/0", status("ds1"));
		// With no limit row the limit is 3. Three failures take the count from 0 to 3, and the
		// fourth leaves it at 3 and sets status 1.
		for (int i = 0; i < 4; i++) assertFalse(m.login("ds1", "wrong")); // no policy row: limit 3
		assertEquals("1/3", status("ds1"));
		// Once status is 1, the correct password is refused as well.
		assertFalse(m.login("ds1", "secret"));
	}

	@Test
	public void dbcpLoginFollowsTheProviderPolicy() throws Exception {
		loadConf("com.renmeno.sso.authentication.connection.type=dbcp\ncom.renmeno.sso.authentication.dbcp.jdbcdriver=org.mariadb.jdbc.Driver\n"
			+ "com.renmeno.sso.authentication.dbcp.jdbcurl=jdbc:apache:commons:dbcp:/ssoauth\n");
		JDBCLoginModule m = JDBCLoginModule.getInstance(JDBCLoginModule.JDBC_TYPE_DBCP);
		try {
			// Before initializeDBCP runs, login throws a RuntimeException with this exact message
			// instead of returning false.
			m.login("cp1", "secret");
			fail();
		} catch (RuntimeException e) {
			assertEquals("DBCPConnectionPoolMgr is not initialized", e.getMessage());
		}
		// The last argument selects the idp1 policy row, so the failure limit becomes 1.
		m.initializeDBCP(SSOAPIConf.getAuthenticationJDBCDriver(), SSOAPIConf.getAuthenticationSAXParser(), SSOAPIConf.getAuthenticationJDBCURL(), "idp1");
		assertTrue(m.login("cp1", "secret"));
		assertFalse(m.login("cp1", "wrong"));
		assertEquals("0/1", status("cp1"));
		// The count is already at the limit of 1, so this failure sets status 1 and keeps the
		// count at 1.
		assertFalse(m.login("cp1", "wrong")); // limit 1 reached: disabled
		assertEquals("1/1", status("cp1"));
		assertFalse(m.login("cp1", "secret"));
		// Counts and status are per user, so cp2 still logs in after cp1 is disabled.
		assertTrue(m.login("cp2", "secret"));
	}
}

package com.renmeno.eam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renmeno.ansirbac.AccessLog;
import com.renmeno.tmaxrbac.HttpURLObject;
import com.renmeno.tmaxrbac.TmaxRBACInstanceFactory;
import com.renmeno.tmaxrbac.interfaces.GroupSupportFunction;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Scanner;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/** EAMFilter's RBAC permission check over the 003 RBAC tables, read through the JNDI DataSource pool. */
public class TmaxRBACAdaptorConnectionPoolTest {
	static final String URL = "jdbc:mariadb://127.0.0.1:3306/rbac_engine_test?user=root";
	static final StringBuilder logged = new StringBuilder();
	static TmaxRBACInstanceFactory factory;

	/** JNDI for the test: every name is the test database. */
	public static class Jndi implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) throws NamingException {
			return new InitialContext(true) {
				public Object lookup(String name) {
					try {
						return new MariaDbDataSource(URL);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			};
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS rbac_engine_test");
			s.execute("CREATE DATABASE rbac_engine_test");
		}
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
				InputStream in = TmaxRBACAdaptorConnectionPoolTest.class.getResourceAsStream("/tmaxsso_schema.sql")) {
			for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("--.*", "").split(";")) {
				if (sql.trim().length() > 0) s.execute(sql);
			}
			s.execute("INSERT INTO tmaxsso_user (login_id, login_passwd, user_name) VALUES ('kim', 'x', 'Kim'), ('lee', 'x', 'Lee')");
			s.execute("INSERT INTO tmaxsso_user_role (login_id, role_code) VALUES ('kim', 'ADMIN'), ('lee', 'GUEST')");
			s.execute("INSERT INTO tmaxsso_res (res_code, res_type, res_name)"
				+ " VALUES ('R1', 'URL', '/agent/admin.jsp'), ('R2', 'URL', '/agent/index.jsp')");
			s.execute("INSERT INTO tmaxsso_res_role (role_code, res_code, acl) VALUES ('ADMIN', 'R1', 'A'), ('GUEST', 'R2', 'A')");
		}
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		factory = TmaxRBACInstanceFactory.getFactory(new SimpleLog("rbac") {
			protected void write(StringBuffer line) {
				logged.append(line).append('\n');
			}
		});
		factory.registConnectionPool(new TmaxRBACAdaptorConnectionPool("jdbc/rbac"));
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	static boolean check(String id) {
		GroupSupportFunction f = factory.getGroupSupportFunction();
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("singleip", "127.0.0.1");
		return f.checkAcces(id, System.currentTimeMillis(), hm,
			new HttpURLObject("*", "http://localhost:8081/agent/admin.jsp?a=1"), "access");
	}

	@Test
	public void roleHoldingTheResourceIsGrantedAndLogged() {
		assertTrue(check("kim"));
		AccessLog al = new AccessLog();
		al.save("kim", "admin.jsp?a=1", "access", 1);
		factory.getGroupAdminCommand().saveAccessLog("localhost", System.currentTimeMillis(), al);
		assertTrue(logged.toString(), logged.toString().contains("user=kim page=admin.jsp?a=1 operation=access result=granted"));
	}

	@Test
	public void otherRolesAndUnknownUsersAreRefused() {
		assertFalse(check("lee"));
		assertFalse(check("park"));
	}
}

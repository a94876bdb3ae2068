package com.renmeno.sso.dbconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/** The direct JDBC and JNDI DataSource pools of SSOConnectionPoolFactory (DBCP: JDBCLoginModuleTest). */
public class SSOConnectionPoolFactoryTest {

	/** JNDI for tests: every name is a DataSource of database rbac003_test. */
	public static class Jndi implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class[] {Context.class},
				(proxy, method, args) -> method.getName().equals("lookup")
					? new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/rbac003_test?user=root") : null);
		}
	}

	/** Database rbac003_test and its account rbac003 (the direct pool refuses an empty password). */
	@BeforeClass
	public static void database() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
				Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE IF NOT EXISTS rbac003_test");
			s.execute("CREATE USER IF NOT EXISTS 'rbac003'@'%' IDENTIFIED BY 'rbac003'");
			s.execute("GRANT ALL ON rbac003_test.* TO 'rbac003'@'%'");
		}
	}

	static String database(Connection c) throws Exception {
		try (ResultSet rs = c.createStatement().executeQuery("SELECT DATABASE()")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	public void directPoolKeepsReleasedConnectionsForReuse() throws Exception {
		ConnectionPool pool = SSOConnectionPoolFactory.createConnectionPool("org.mariadb.jdbc.Driver",
			"jdbc:mariadb://127.0.0.1:3306/rbac003_test", "rbac003", "rbac003", "1");
		Connection c = pool.acquire();
		assertEquals("rbac003_test", database(c));
		pool.release(c);
		assertSame(c, pool.acquire());
		pool.destroy();
		try {
			SSOConnectionPoolFactory.createEimConnectionPool("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/rbac003_test", "rbac003", "", null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("jdbc.passwd"));
		}
	}

	@Test
	public void dataSourcePoolLooksUpJndiAndClosesOnRelease() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		ConnectionPool pool;
		try {
			pool = SSOConnectionPoolFactory.createConnectionPool("jdbc/sso");
		} finally {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
		Connection c = pool.acquire();
		assertEquals("rbac003_test", database(c));
		pool.release(c);
		assertTrue(c.isClosed());
		try {
			SSOConnectionPoolFactory.createRbacConnectionPool("");
			fail();
		} catch (NullPointerException e) {
		}
	}
}

/*
 * Tests two pool kinds from SSOConnectionPoolFactory against the rbac003_test database. A
 * driver-URL pool hands a released connection back on the next acquire. A JNDI DataSource pool
 * closes connections on release. Each test also checks that a factory variant rejects a missing
 * setting. database(Connection) runs SELECT DATABASE() to confirm which schema a pooled connection
 * is using.
 */
package com.renmeno.sso.dbconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.sso.Db;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The direct JDBC and JNDI DataSource pools of SSOConnectionPoolFactory (DBCP: JDBCLoginModuleTest). */
public class SSOConnectionPoolFactoryTest {

	@BeforeClass
	public static void database() throws Exception {
		Db.account("rbac003_test", "rbac003");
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
		// assertSame means the released connection itself is reused, not a new connection to the
		// same database.
		assertSame(c, pool.acquire());
		pool.destroy();
		try {
			// An empty password makes createEimConnectionPool throw a RuntimeException whose
			// message names the jdbc.passwd setting.
			SSOConnectionPoolFactory.createEimConnectionPool("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/rbac003_test", "rbac003", "", null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("jdbc.passwd"));
		}
	}

	@Test
	public void dataSourcePoolLooksUpJndiAndClosesOnRelease() throws Exception {
		Db.jndi("rbac003_test");
		ConnectionPool pool;
		try {
			pool = SSOConnectionPoolFactory.createConnectionPool("jdbc/sso");
		} finally {
			// The JNDI binding is reset in finally even if the lookup fails. The pool still works
			// afterwards, so it keeps the DataSource it looked up.
			Db.jndi(null);
		}
		Connection c = pool.acquire();
		assertEquals("rbac003_test", database(c));
		pool.release(c);
		// Unlike the direct pool, release really closes the connection.
		assertTrue(c.isClosed());
		try {
			// An empty JNDI name is expected to end in a NullPointerException.
			SSOConnectionPoolFactory.createRbacConnectionPool("");
			fail();
		} catch (NullPointerException e) {
		}
	}
}

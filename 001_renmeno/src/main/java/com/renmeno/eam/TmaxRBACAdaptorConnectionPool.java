package com.renmeno.eam;

import com.renmeno.sso.dbconnector.SSOConnectionPoolFactory;
import com.renmeno.tmaxrbac.interfaces.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Adapts the SSO connection pool to the RBAC ConnectionPool interface. SQL failures are only
 * printed and never reach the caller.
 */
public class TmaxRBACAdaptorConnectionPool implements ConnectionPool{
	  
	private com.renmeno.sso.dbconnector.ConnectionPool pool;
	
	public TmaxRBACAdaptorConnectionPool(String datasource) throws RuntimeException, SQLException, NamingException  {
		pool = SSOConnectionPoolFactory.createRbacConnectionPool(datasource);
	} 

	/** 
	 * Get a connection from the connection pool.
	 * If something wrong happens, it returns null
	 * 
	 * @return a connection 
	 */
	public Connection acquire() {
		// Callers must check for null, since a failed acquire is swallowed here.
		Connection connection = null;
		try {
			connection = pool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return connection;
	}

	/** 
	 * Return a released connection to the connection pool.	 
	 * 
	 * @param con a connection 
	 */
	public void release(Connection con) {
		// A null connection is ignored, and a failed release is only printed.
		if(con!=null) {
			try {
				pool.release(con);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}

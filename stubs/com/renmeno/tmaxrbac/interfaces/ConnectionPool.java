// Stand-in for the maker's RBAC engine library (com.renmeno.tmaxrbac): where the engine gets its
// database connections (implemented by com.renmeno.eam.TmaxRBACAdaptorConnectionPool).
package com.renmeno.tmaxrbac.interfaces;

import java.sql.Connection;

public interface ConnectionPool {
	/** Returns null when no connection can be had. */
	Connection acquire();

	void release(Connection con);
}

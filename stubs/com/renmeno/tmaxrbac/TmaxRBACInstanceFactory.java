// Stand-in for the maker's RBAC engine library (com.renmeno.tmaxrbac): decides access from the
// tables of 003's RBAC schema (003_sso/src/main/resources/tmaxsso_schema.sql). A user may open a
// URL when one of the user's roles (tmaxsso_user_role) holds (tmaxsso_res_role) a resource of
// res_type 'URL' whose res_name is the URL's path (tmaxsso_res). Access log entries are written
// through the commons-logging Log the factory was given.
package com.renmeno.tmaxrbac;

import com.renmeno.ansirbac.AccessLog;
import com.renmeno.tmaxrbac.interfaces.ConnectionPool;
import com.renmeno.tmaxrbac.interfaces.GroupAdminCommand;
import com.renmeno.tmaxrbac.interfaces.GroupAdvReviewFunction;
import com.renmeno.tmaxrbac.interfaces.GroupSupportFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;

public class TmaxRBACInstanceFactory {
	private static final String CHECK_SQL = "SELECT r.res_code FROM tmaxsso_user u, tmaxsso_user_role ur, "
		+ "tmaxsso_res_role rr, tmaxsso_res r WHERE u.login_id = ? AND ur.login_id = u.login_id "
		+ "AND rr.role_code = ur.role_code AND r.res_code = rr.res_code AND r.res_type = 'URL' AND r.res_name = ?";

	private final Log log;
	private ConnectionPool pool;
	private final Engine engine = new Engine();

	private TmaxRBACInstanceFactory(Log log) {
		this.log = log;
	}

	public static TmaxRBACInstanceFactory getFactory(Log log) {
		return new TmaxRBACInstanceFactory(log);
	}

	public void registConnectionPool(ConnectionPool pool) {
		this.pool = pool;
	}

	public GroupSupportFunction getGroupSupportFunction() {
		return engine;
	}

	public GroupAdvReviewFunction getGroupAdvReviewFunction() {
		return engine;
	}

	public GroupAdminCommand getGroupAdminCommand() {
		return engine;
	}

	private class Engine implements GroupSupportFunction, GroupAdvReviewFunction, GroupAdminCommand {
		public boolean checkAcces(String id, long time, Map attributes, HttpURLObject object, String operation) {
			Connection con = pool == null ? null : pool.acquire();
			if (con == null) {
				log.error("no connection to the RBAC database; access refused to " + id);
				return false;
			}
			try {
				PreparedStatement ps = con.prepareStatement(CHECK_SQL);
				try {
					ps.setString(1, id);
					ps.setString(2, object.path);
					ResultSet rs = ps.executeQuery();
					return rs.next();
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				log.error("RBAC check failed; access refused to " + id, e);
				return false;
			} finally {
				pool.release(con);
			}
		}

		public void saveAccessLog(String host, long time, AccessLog accessLog) {
			log.info("host=" + host + " time=" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time))
				+ " " + accessLog);
		}
	}
}

package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 
 * 롤에 관한 User Interface API
 * 
 */
public class RoleAPI {
	/**
	 * Shared by every instance: each constructor call replaces the values all RoleAPI objects and
	 * escapeSql see.
	 */
	protected static Sysconf sysconf = null;
	protected static Hashtable hashTblMap = null;

	public RoleAPI(Sysconf sysconf, Hashtable hashTblMap) {
		this.sysconf = sysconf;
		this.hashTblMap = hashTblMap;
	}

	/**
	 * Escapes a value for use inside a single-quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		return Utils.escapeSql(value, sysconf);
	}

	/**
	 * 롤 상세정보 조회 method
	 * 
	 * @param dbMan
	 *            DBManager
	 * @param sRoleCode
	 *            role code
	 * @return Role
	 */
	public Role getRole(DBManager dbMan, String sRoleCode) {
		// A null or empty code returns null, the same result as a code with no matching row.
		if (sRoleCode == null || sRoleCode.length() == 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.getRole() : null parameter error.", -1);
			}
			return null;
		}

		/** role */
		Role role = null;
		int i = 0;
		String query = "SELECT role_name, role_desc, disp_code FROM tmaxsso_role WHERE";
		query += " role_code = '" + escapeSql(sRoleCode) + "'";

		int nRet = dbMan.setNexeQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.getRole() nRet = ", nRet);
			}
			return null;
		}

		// Only the first row is read. Column indexes start at 1 and follow the SELECT order.
		if (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
			role = new Role();
			i = 1;
			role.role_code = sRoleCode;
			role.role_name = dbMan.getString(i++);
			role.role_desc = dbMan.getString(i++);
			role.disp_code = dbMan.getString(i++);
		}

		// Resource links are loaded only for a role that was found. If that lookup returns null,
		// aResRole keeps whatever Role sets by default.
		if (role != null) {
			ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
			ArrayList aResRole = resAPI.getResFromRole(dbMan, sRoleCode);
			if (aResRole != null) {
				role.aResRole = aResRole;
			}
		}

		return role;
	}

	/**
	 * 롤 리스트 갯수 조회 method
	 * 
	 * @param dbMan
	 *            DBManager
	 * @param searchCond
	 *            search condition
	 * @return 롤 리스트 갯수
	 */
	public int getRoleSize(DBManager dbMan, Role searchCond) {
		// The condition text is built without the WHERE keyword. It stays empty when no filter is
		// set.
		String where = "";
		if (searchCond != null) {
			// Both filters match substrings. Code "AD" matches "ADMIN" and "XADX".
			if (searchCond.role_code != null && searchCond.role_code.length() != 0) {
				where += (where.length() > 0 ? " AND" : "") + " role_code LIKE '%" + escapeSql(searchCond.role_code) + "%'";
			}
			if (searchCond.role_name != null && searchCond.role_name.length() != 0) {
				where += (where.length() > 0 ? " AND" : "") + " role_name LIKE '%" + escapeSql(searchCond.role_name) + "%'";
			}
		}

		return dbMan.selectCount("tmaxsso_role", where);
	}

	/**
	 * 롤 리스트 조회 method
	 * 
	 * @param dbMan
	 *            DBManager
	 * @param searchCond
	 *            search condition
	 * @param nStartIndex
	 *            시작 index
	 * @param nCountIndex
	 *            조회 갯수
	 * @return 롤 리스트
	 */
	public ArrayList getRoles(DBManager dbMan, Role searchCond, int nStartIndex, int nCountIndex) {
		String query = "SELECT role_code, role_name, role_desc, disp_code FROM tmaxsso_role";
		if (searchCond != null) {
			if (searchCond.role_code != null && searchCond.role_code.length() != 0) {
				// The second filter sees WHERE already present and joins with AND. The base query
				// text never contains WHERE.
				query += query.indexOf("WHERE") == -1 ? " WHERE" : " AND";
				query += " role_code LIKE '%" + escapeSql(searchCond.role_code) + "%'";
			}
			if (searchCond.role_name != null && searchCond.role_name.length() != 0) {
				query += query.indexOf("WHERE") == -1 ? " WHERE" : " AND";
				query += " role_name LIKE '%" + escapeSql(searchCond.role_name) + "%'";
			}
		}
		// The ORDER BY is added before paging, so both paging forms number rows in role_code
		// order.
		query += " ORDER BY role_code";

		// mysql일때 처리
		if (sysconf.jdbcUrl.indexOf("mysql") >= 0) {
			// start index가 설정된 경우
			if (nStartIndex >= 0 && nCountIndex > 0) {
				// Paging applies only when the start is not negative and the count above zero.
				// MySQL reads the first number as rows to skip: 10 and 20 skip 10 rows and return
				// up to 20.
				query += " LIMIT " + nStartIndex + ", " + nCountIndex;
			}
		}
		// ORACLE일때 처리
		if (sysconf.jdbcUrl.indexOf("oracle") >= 0) {
			// start index가 설정된 경우
			if (nStartIndex >= 0 && nCountIndex > 0) {
				// The first "FROM" splits off the column list. index - 1 drops the space before
				// it.
				int index = query.indexOf("FROM");
				// This produces SELECT cols, rn FROM (SELECT cols, rownum as rn FROM (query))
				// WHERE rn BETWEEN a AND b. rownum starts at 1 and BETWEEN is inclusive, so start
				// 11 with count 10 keeps rn 12 through 21. A URL matching neither backend gets no
				// paging.
				query = query.substring(0, index - 1)
						+ ", rn FROM ("
						+ query.substring(0, index - 1)
						+ ", rownum as rn FROM ("
						+ query
						+ ")) WHERE rn BETWEEN "
						+ (nStartIndex + 1) + " AND " + (nStartIndex + nCountIndex);
			}
		}

		int nRet = dbMan.setNexeQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.getRoles() nRet = ", nRet);
			}
			// A failed query returns null. A query that finds no rows returns an empty list.
			return null;
		}

		/** roles */
		ArrayList roles = new ArrayList();
		/** role */
		Role role = null;
		int i = 0;

		while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
			role = new Role();
			i = 1;
			role.role_code = dbMan.getString(i++);
			role.role_name = dbMan.getString(i++);
			role.role_desc = dbMan.getString(i++);
			role.disp_code = dbMan.getString(i++);

			roles.add(role);
		}

		return roles;
	}

	/**
	 * 롤 추가 method
	 * 
	 * @param dbMan
	 *            DBManager
	 * @param role
	 *            Role
	 * @return 처리 결과
	 */
	public int addRole(DBManager dbMan, Role role) {
		// 롤정보 널 여부 체크
		if (role == null) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.addRole() : null role info", -1);
			}
			return ErrorCode.TMAXRBAC_ADDROLE_NULLROLE;
		}
		// 필수값 체크
		if (role.role_code == null || role.role_code.length() == 0
				|| role.role_name == null || role.role_name.length() == 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.addRole() : role info not valid", -1);
			}
			return ErrorCode.TMAXRBAC_ADDROLE_NULLPARAM;
		}

		// This condition is reused for the existence check.
		String where = "role_code = '" + escapeSql(role.role_code) + "'";

		// 롤코드 존재여부 조회
		int cnt = dbMan.selectCount("tmaxsso_role", where);
		// The duplicate check runs as a separate count before the INSERT.
		if (cnt > 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.updateRole() : role code is used", -1);
			}
			return ErrorCode.TMAXRBAC_ADDROLE_USEDROLECODE;
		}

		String query = "INSERT INTO tmaxsso_role";
		query += " (role_code, role_name, role_desc, disp_code)";
		query += " VALUES (";
		query += "'" + escapeSql(role.role_code) + "', ";
		query += "'" + escapeSql(role.role_name) + "', ";
		query += (role.role_desc == null ? "NULL, " : "'" + escapeSql(role.role_desc) + "', ");
		query += (role.disp_code == null ? "NULL)" : "'" + escapeSql(role.disp_code) + "')");

		int nRet = dbMan.setNexeUpdate(query);
		if (nRet != ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.addRole() : nRet = ", nRet);
			}
			return nRet;
		}
		// The admin log is written only after the insert succeeds.
		CommonAPI.adminLog(dbMan, "ROLE", "add role : role_code = [" + role.role_code + "]");
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * 롤 업데이트 method
	 * 
	 * @param dbMan
	 *            DBManager
	 * @param role
	 *            Role
	 * @return 처리 결과
	 */
	public int updateRole(DBManager dbMan, Role role) {
		// 롤정보 널 여부 체크
		if (role == null) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.updateRole() : null role info", -1);
			}
			return ErrorCode.TMAXRBAC_UPDATEROLE_NULLROLE;
		}
		// 필수값 체크
		if (role.role_code == null || role.role_code.length() == 0
				|| role.role_name == null || role.role_name.length() == 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.updateRole() : role info not valid", -1);
			}
			return ErrorCode.TMAXRBAC_UPDATEROLE_NULLPARAM;
		}
		String where = "role_code = '" + escapeSql(role.role_code) + "'";

		// 롤정보 존재 여부 체크
		int cnt = dbMan.selectCount("tmaxsso_role", where);
		// A code with no row is rejected before any UPDATE runs.
		if (cnt <= 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.updateRole() : no role info", -1);
			}
			return ErrorCode.TMAXRBAC_UPDATEROLE_NOROLE;
		}

		// Name, description and display code are all overwritten, so a caller sends the full
		// record.
		String query = "UPDATE tmaxsso_role SET";
		query += " role_name = '" + escapeSql(role.role_name) + "'";
		query += ", role_desc = " + (role.role_desc == null ? "NULL" : "'" + escapeSql(role.role_desc) + "'");
		query += ", disp_code = " + (role.disp_code == null ? "NULL" : "'" + escapeSql(role.disp_code) + "'");
		query += " WHERE " + where;

		int nRet = dbMan.setNexeUpdate(query);
		if (nRet != ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.updateRole() : nRet = ", nRet);
			}
			return nRet;
		}

		CommonAPI.adminLog(dbMan, "ROLE", "update role : role_code = [" + role.role_code + "]");
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * 롤삭제 method
	 * 
	 * @param dbMan
	 *            DBManager
	 * @param sRoleCode
	 *            role code
	 * @return 처리 결과
	 */
	public int deleteRole(DBManager dbMan, String sRoleCode) {
		// 파라미터 널 여부 체크
		if (sRoleCode == null || sRoleCode.length() == 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.deleteRole() : invalid parameter", -1);
			}
			return ErrorCode.TMAXRBAC_DELETEROLE_NULLPARAM;
		}
		// The same condition is reused on every linked table, each keyed by role_code.
		String where = "role_code = '" + escapeSql(sRoleCode) + "'";

		// 롤 정보 존재 체크
		int cnt = dbMan.selectCount("tmaxsso_role", where);
		if (cnt <= 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.deleteRole() : no role info", -1);
			}
			return ErrorCode.TMAXRBAC_DELETEROLE_NOROLE;
		}
		// 롤 도메인 존재 체크
		cnt = dbMan.selectCount("tmaxsso_domain_role", where);
		if (cnt > 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.deleteRole() : role info used in domain", -1);
			}
			return ErrorCode.TMAXRBAC_DELETEROLE_DOMAINUSED;
		}
		// 롤 ORG 리스트 존재 체크
		cnt = dbMan.selectCount("tmaxsso_org_role", where);
		if (cnt > 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.deleteRole() : role info used in org", -1);
			}
			return ErrorCode.TMAXRBAC_DELETEROLE_ORGUSED;
		}
		// 롤 USER 리스트 존재 체크
		cnt = dbMan.selectCount("tmaxsso_user_role", where);
		if (cnt > 0) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.deleteRole() : role info used in user_role", -1);
			}
			return ErrorCode.TMAXRBAC_DELETEROLE_USERROLEUSED;
		}

		String query = "DELETE FROM tmaxsso_role WHERE role_code = '" + escapeSql(sRoleCode) + "'";

		int nRet = dbMan.setNexeUpdate(query);
		if (nRet != ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.deleteRole() : nRet = ", nRet);
			}
			return nRet;
		}

		// Resource links are removed only after the role row is deleted. If this step fails, its
		// code is returned with the role row already gone.
		query = "DELETE FROM tmaxsso_res_role WHERE role_code = '" + escapeSql(sRoleCode) + "'";

		nRet = dbMan.setNexeUpdate(query);
		if (nRet != ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) {
				Utils.printLog("TmaxRBAC.deleteRole() : nRet = ", nRet);
			}
			return nRet;
		}
		CommonAPI.adminLog(dbMan, "ROLE", "delete role : role_code = [" + sRoleCode + "]");
		return ErrorCode.TMAX_SUCCESS;
	}

}

/*
 * Reads and changes duty records, their links to roles and the users assigned to them, all through
 * a DBManager. Lookups return null on failure and write methods return ErrorCode values. Each
 * method builds SQL text, rewrites table names with dbMan.exchangeQuery when a TblMap is found
 * under "DUTYTBLMAP" or "USERTBLMAP", runs the query and reads columns by 1-based position. The
 * Sysconf and the table map hashtable are static, are set by the constructor and are shared by
 * every instance, so one instance must be built before any method or escapeSql runs. Every write
 * method checks with selectCount before it acts and writes an admin log entry after it succeeds.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Duty;
import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;
import com.renmeno.sso.rbac.object.User;

import java.util.ArrayList;
import java.util.Hashtable;

public class DutyAPI
{
	/**
	 * Shared by all instances: sys_debuglog_flag gates every log call, jdbcUrl picks the paging
	 * syntax in getDutys, and escapeSql passes it to Utils.
	 */
	protected static Sysconf sysconf = null;
	/**
	 * Only the keys "DUTYTBLMAP" and "USERTBLMAP" are read here, and their values are cast to
	 * TblMap. A missing key gives null, and callers then skip exchangeQuery.
	 */
	protected static Hashtable hashTblMap = null;

	public DutyAPI(Sysconf sysconf, Hashtable hashTblMap)
	{
		// These are static assignments, so building a second DutyAPI replaces the configuration
		// seen by every instance already in use.
		DutyAPI.sysconf = sysconf;
		DutyAPI.hashTblMap = hashTblMap;
	}

	/**
	 * Returns null for an empty code, a failed query or no matching row. Otherwise it returns the
	 * duty with aUser filled from UserAPI.getUsers, using a search condition that sets only
	 * duty_code.
	 */
	public Duty getDuty(DBManager dbMan, String sDutyCode)
	{
		if(sDutyCode == null || sDutyCode.length() == 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDuty() : null parameter error.", -1); return null; }

		int nRet;
		Duty duty = null;
		UserAPI userAPI;
		User searchCond;
		ArrayList aUser;
		// The query is built with the original table name, and the table map step below rewrites
		// it before execution.
		String query = "SELECT duty_name, duty_desc, p_org_code, system_flag FROM tmaxsso_duty WHERE duty_code = '" + escapeSql(sDutyCode) + "'";

		TblMap tblMap = (TblMap) hashTblMap.get("DUTYTBLMAP");
		if(tblMap != null) query = dbMan.exchangeQuery(query, tblMap);

		nRet = dbMan.setNexeQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDuty() nRet = ", nRet);
			return null;
		}
		else
		{
			int i;
			// Only the first row is read. duty_code is copied from the argument, not from the
			// result set.
			if(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
			{
				duty = new Duty();
				// Positions follow the SELECT list: 1 is duty_name, 2 is duty_desc, 3 is
				// p_org_code and 4 is system_flag. Changing the column list means shifting these
				// reads.
				i = 1;
				duty.duty_code = sDutyCode;
				duty.duty_name = dbMan.getString(i++);
				duty.duty_desc = dbMan.getString(i++);
				duty.p_org_code = dbMan.getString(i++);
				duty.system_flag = dbMan.getBoolean(i++);
			}
			else
			{
				if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDuty() no duty data. duty_code = " + sDutyCode, -1);
				return null;
			}
		}

		// Duty에 사용자 정보를 넣는다.
		userAPI = new UserAPI(sysconf, hashTblMap);
		searchCond = new User();
		searchCond.duty_code = sDutyCode;
		aUser = userAPI.getUsers(dbMan, searchCond, 0, 0);
		// A null user list leaves duty.aUser untouched, and the duty is still returned.
		if(aUser != null) duty.aUser = aUser;
		
		return duty;
	}

	/**
	 * Counts the rows that match the same three LIKE substring filters that getDutys builds. A
	 * null or empty searchCond yields an empty where string.
	 */
	public int getDutySize(DBManager dbMan, Duty searchCond)
	{
		String where = "";
		TblMap tblMap;

		// 질의어 생성
		if(searchCond != null)
		{
			if(searchCond.duty_code != null && searchCond.duty_code.length() != 0)
			{
				// " AND" is added only after an earlier condition. For code "A" and name "B" the
				// result is " duty_code LIKE '%A%' AND duty_name LIKE '%B%'".
				if(where.length() > 0) where += " AND"; 
				where += " duty_code LIKE '%" + escapeSql(searchCond.duty_code) + "%'";
			}
			if(searchCond.duty_name != null && searchCond.duty_name.length() != 0)
			{
				if(where.length() > 0) where += " AND"; 
				where += " duty_name LIKE '%" + escapeSql(searchCond.duty_name) + "%'";
			}
			if(searchCond.p_org_code != null && searchCond.p_org_code.length() != 0)
			{
				if(where.length() > 0) where += " AND"; 
				where += " p_org_code LIKE '%" + escapeSql(searchCond.p_org_code) + "%'";
			}
		}

		// 실행
		tblMap = (TblMap) hashTblMap.get("DUTYTBLMAP");
		// Unlike the other calls, the table map goes to selectCount even when it is null.
		return dbMan.selectCount("tmaxsso_duty", where, tblMap);
	}

	/**
	 * Returns null when the query fails. Otherwise it returns a list, which is empty when no rows
	 * match.
	 */
	public ArrayList getDutys(DBManager dbMan, Duty searchCond, int nStartIndex, int nCountIndex)
	{
		int nRet, i;
		Duty duty = null;
		ArrayList dutys;
		String query = "SELECT duty_code, duty_name, duty_desc, p_org_code, system_flag FROM tmaxsso_duty";
		TblMap tblMap;

		// 질의어 생성
		if(searchCond != null)
		{
			if(searchCond.duty_code != null && searchCond.duty_code.length() != 0)
			{
				// The base query holds no WHERE, so the first condition present adds it and later
				// ones add AND.
				if(query.indexOf("WHERE") == -1) query += " WHERE"; else query += " AND";
				query += " duty_code LIKE '%" + escapeSql(searchCond.duty_code) + "%'";
			}
			if(searchCond.duty_name != null && searchCond.duty_name.length() != 0)
			{
				if(query.indexOf("WHERE") == -1) query += " WHERE"; else query += " AND";
				query += " duty_name LIKE '%" + escapeSql(searchCond.duty_name) + "%'";
			}
			if(searchCond.p_org_code != null && searchCond.p_org_code.length() != 0)
			{
				if(query.indexOf("WHERE") == -1) query += " WHERE"; else query += " AND";
				query += " p_org_code LIKE '%" + escapeSql(searchCond.p_org_code) + "%'";
			}
		}

		// 설정 파일의 테이블 ID Mapping에 따라서 table 명을 변경함
		tblMap = (TblMap) hashTblMap.get("DUTYTBLMAP");
		// The mapping is applied before paging, so the Oracle wrapper below copies the
		// already-rewritten query.
		if(tblMap != null) query = dbMan.exchangeQuery(query, tblMap);

		// The database is picked by a substring of the JDBC URL. Paging applies only when the start
		// is not negative and the count is above zero. A URL with neither "mysql" nor "oracle" gets
		// no paging at all.
		if(sysconf.jdbcUrl.indexOf("mysql") >= 0)
		{
			// MySQL's LIMIT takes an offset and a count: start 20 with count 10 returns rows 21 to
			// 30.
			if(nStartIndex >= 0 && nCountIndex > 0) query += " LIMIT " + nStartIndex + ", " + nCountIndex;
		}
		if(sysconf.jdbcUrl.indexOf("oracle") >= 0)
		{
			if(nStartIndex >= 0 && nCountIndex > 0)
			{
				// Oracle paging wraps the query twice around rownum. index - 1 drops the space
				// before the first FROM, which belongs to the SELECT list because conditions are
				// only appended after it. With start 11 and count 10 the outer filter is "rn
				// BETWEEN 12 AND 21".
				int index = query.indexOf("FROM");
				// The outer SELECT repeats the original column list and appends rn as column 6, so
				// the reads of columns 1 to 5 below stay correct.
				query = query.substring(0, index - 1) + ", rn FROM (" + 
						query.substring(0, index - 1) + ", rownum as rn FROM (" +
						query + ")) WHERE rn BETWEEN " + (nStartIndex + 1) + " AND " + 
						(nStartIndex + nCountIndex);
			}
		}

		// 실행
		nRet = dbMan.setNexeQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDutys() nRet = ", nRet);
			return null;
		}
		else
		{
			dutys = new ArrayList();

			// Each row becomes a new Duty, with columns read in SELECT order starting at 1.
			while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
			{
				duty = new Duty();
				i = 1;
				duty.duty_code = dbMan.getString(i++);
				duty.duty_name = dbMan.getString(i++);
				duty.duty_desc = dbMan.getString(i++);
				duty.p_org_code = dbMan.getString(i++);
				duty.system_flag = dbMan.getBoolean(i++);

				dutys.add(duty);
			}
		}
		
		return dutys;
	}

	/**
	 * Checks run in this order: null duty, then empty code or name, then a code already in use.
	 * Each has its own error code. system_flag is not written by the INSERT.
	 */
	public int addDuty(DBManager dbMan, Duty duty)
	{
		int nRet, cnt, i;
		String query, where;
		TblMap tblMap;

		if(duty == null)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addDuty() : null duty info", -1); return ErrorCode.TMAXRBAC_ADDDUTY_NULLDUTY; }

		if(duty.duty_code == null || duty.duty_code.length() == 0 ||
		   duty.duty_name == null || duty.duty_name.length() == 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addDuty() : duty info not valid", -1); return ErrorCode.TMAXRBAC_ADDDUTY_NULLPARAM; }

		where = "duty_code = '" + escapeSql(duty.duty_code) + "'";
		tblMap = (TblMap) hashTblMap.get("DUTYTBLMAP");
		// A count above zero means the code is already taken, and nothing is inserted.
		cnt = dbMan.selectCount("tmaxsso_duty", where, tblMap);
		if(cnt > 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateDuty() : duty code is used", -1); return ErrorCode.TMAXRBAC_ADDDUTY_USEDDUTYCODE; }

		query = "INSERT INTO tmaxsso_duty (duty_code, duty_name, duty_desc, p_org_code) VALUES (?, ?, ?, ?)";
		// This reuses the duty table map fetched for the count, so both statements target the same
		// mapped table.
		if(tblMap != null) query = dbMan.exchangeQuery(query, tblMap);
		nRet = dbMan.setQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addDuty() : nRet = ", nRet); return nRet; }

		// Bind order must match the INSERT column list: code, name, description, parent org code.
		i = 1;
		dbMan.setPstmtString(i++, duty.duty_code);
		dbMan.setPstmtString(i++, duty.duty_name);
		dbMan.setPstmtString(i++, duty.duty_desc);
		dbMan.setPstmtString(i++, duty.p_org_code);
		nRet = dbMan.exeUpdate();
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addDuty() : nRet = ", nRet); return nRet; }

		// The admin log is written only after exeUpdate succeeds.
		CommonAPI.adminLog(dbMan, "DUTY", "add duty : duty_code = [" + duty.duty_code + "]");
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * Requires an existing duty_code, which acts as the key and cannot be changed here. It
	 * rewrites name, description and p_org_code, and leaves system_flag untouched.
	 */
	public int updateDuty(DBManager dbMan, Duty duty)
	{
		int nRet, cnt, i;
		String query, where;
		TblMap tblMap;

		if(duty == null)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateDuty() : null duty info", -1); return ErrorCode.TMAXRBAC_UPDATEDUTY_NULLDUTY; }
		if(duty.duty_code == null || duty.duty_code.length() == 0 ||
		   duty.duty_name == null || duty.duty_name.length() == 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateDuty() : duty info not valid", -1); return ErrorCode.TMAXRBAC_UPDATEDUTY_NULLPARAM; }

		where = "duty_code = '" + escapeSql(duty.duty_code) + "'";
		tblMap = (TblMap) hashTblMap.get("DUTYTBLMAP");
		cnt = dbMan.selectCount("tmaxsso_duty", where, tblMap);
		if(cnt <= 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateDuty() : no duty info", -1); return ErrorCode.TMAXRBAC_UPDATEDUTY_NODUTY; }

		query = "UPDATE tmaxsso_duty SET duty_name = ?, duty_desc = ?, p_org_code = ? WHERE duty_code = ?";
		if(tblMap != null) query = dbMan.exchangeQuery(query, tblMap);
		nRet = dbMan.setQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateDuty() : nRet = ", nRet); return nRet; }

		i = 1;
		dbMan.setPstmtString(i++, duty.duty_name);
		dbMan.setPstmtString(i++, duty.duty_desc);
		dbMan.setPstmtString(i++, duty.p_org_code);
		// duty_code is bound last because it fills the fourth placeholder, the one in the WHERE
		// clause.
		dbMan.setPstmtString(i++, duty.duty_code);
		nRet = dbMan.exeUpdate();
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateDuty() : nRet = ", nRet); return nRet; }

		CommonAPI.adminLog(dbMan, "DUTY", "update duty : duty_code = [" + duty.duty_code + "]");
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * Deletion is refused when the duty does not exist, when any user row carries the duty_code,
	 * or when any duty-role link exists. Each case has its own error code.
	 */
	public int deleteDuty(DBManager dbMan, String sDutyCode)
	{
		int nRet, cnt;
		String query, where;
		TblMap tblMap;
		
		if(sDutyCode == null || sDutyCode.length() == 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteDuty() : invalid parameter", -1); return ErrorCode.TMAXRBAC_DELETEDUTY_NULLPARAM; }

		where = "duty_code = '" + escapeSql(sDutyCode) + "'";

		tblMap = (TblMap) hashTblMap.get("DUTYTBLMAP");
		cnt = dbMan.selectCount("tmaxsso_duty", where, tblMap);
		if(cnt <= 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteDuty() : no duty info", -1); return ErrorCode.TMAXRBAC_DELETEDUTY_NODUTY; }

		// The user table map replaces the duty map, and the same where text is counted against the
		// user table.
		tblMap = (TblMap) hashTblMap.get("USERTBLMAP");
		cnt = dbMan.selectCount("tmaxsso_user", where, tblMap);
		if(cnt > 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteDuty() : duty info used in user", -1); return ErrorCode.TMAXRBAC_DELETEDUTY_DUTYUSED; }

		where = "duty_code = '" + escapeSql(sDutyCode) + "'";
		// The duty-role table is counted without a table map.
		cnt = dbMan.selectCount("tmaxsso_duty_role", where);
		if(cnt > 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteDuty() : duty info used in user", -1); return ErrorCode.TMAXRBAC_DELETEDUTY_DUTYROLEUSED; }

		query = "DELETE FROM tmaxsso_duty WHERE duty_code = ?";
		// The duty map is fetched again because tblMap still holds the user map from the earlier
		// check, and without this step the DELETE would be rewritten with the wrong mapping.
		tblMap = (TblMap) hashTblMap.get("DUTYTBLMAP");
		if(tblMap != null) query = dbMan.exchangeQuery(query, tblMap);
		nRet = dbMan.setQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteDuty() : nRet = ", nRet); return nRet; }

		dbMan.setPstmtString(1, sDutyCode);
		nRet = dbMan.exeUpdate();
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteDuty() : nRet = ", nRet); return nRet; }

		CommonAPI.adminLog(dbMan, "DUTY", "delete duty : duty_code = [" + sDutyCode + "]");
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * Returns null for an empty code, for no link rows or for a failed query. If links exist but
	 * none joins to a role row, the result is an empty list.
	 */
	public ArrayList getDutyRole(DBManager dbMan, String sDutyCode)
	{
		int nRet, nCnt, i;
		String query, where;
		Role role;
		ArrayList aRole;

		if(sDutyCode == null || sDutyCode.length() == 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDutyRole() : null parameter error.", -1); return null; }

		where = "duty_code = '" + escapeSql(sDutyCode) + "'";
		nCnt = dbMan.selectCount("tmaxsso_duty_role", where);
		if(nCnt <= 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDutyRole() : no duty or duty info", -1); return null; }

		// This join query is not passed through exchangeQuery, so the table names are used as
		// written.
		query = "SELECT r.role_code, r.role_name, r.role_desc, r.disp_code FROM tmaxsso_duty_role dr, tmaxsso_role r WHERE dr.duty_code = '" + escapeSql(sDutyCode) + "' AND dr.role_code = r.role_code";
		nRet = dbMan.setNexeQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDutyRole()", nRet); return null; }

		aRole = new ArrayList();
		role = null;
		i = 0;
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			role = new Role();
			i = 1;
			role.role_code = dbMan.getString(i++);
			role.role_name = dbMan.getString(i++);
			role.role_desc = dbMan.getString(i++);
			role.disp_code = dbMan.getString(i++);
			aRole.add(role);
		}
		
		return aRole;
	}

	/**
	 * In order, it checks that the duty exists, that the role exists and that the link is not
	 * already present. Only then does it insert the pair.
	 */
	public int addRoleToDuty(DBManager dbMan, String sRoleCode, String sDutyCode)
	{
		int nRet, cnt;
		String query, where;
		TblMap tblMap;

		if(sDutyCode == null || sDutyCode.length() == 0 || sRoleCode == null || sRoleCode.length() == 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addRoleToDuty() : invalid parameter", -1); return ErrorCode.TMAXRBAC_ADDROLETOORG_NULLPARAM; }

		where = "duty_code = '" + escapeSql(sDutyCode) + "'";
		tblMap = (TblMap) hashTblMap.get("DUTYTBLMAP");
		cnt = dbMan.selectCount("tmaxsso_duty", where, tblMap);
		if(cnt <= 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addRoleToDuty() : no duty or duty info", -1); return ErrorCode.TMAXRBAC_ADDRESTOROLE_NOORG; }

		where = "role_code = '" + escapeSql(sRoleCode) + "'";
		cnt = dbMan.selectCount("tmaxsso_role", where);
		if(cnt <= 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addRoleToDuty() : no role info", -1); return ErrorCode.TMAXRBAC_ADDROLETOORG_NOROLE; }

		where = "duty_code = '" + escapeSql(sDutyCode) + "' AND role_code = '" + escapeSql(sRoleCode) + "'";
		// The count on both codes stops a duplicate duty-role link.
		cnt = dbMan.selectCount("tmaxsso_duty_role", where);
		if(cnt > 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addRoleToDuty() : role info already inserted", -1); return ErrorCode.TMAXRBAC_ADDROLETOORG_INSERTED; }

		query = "INSERT INTO tmaxsso_duty_role (duty_code, role_code) VALUES (?, ?)";
		nRet = dbMan.setQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addRole() : nRet = ", nRet); return nRet; }

		// Duty code is bound first to match the INSERT column order.
		dbMan.setPstmtString(1, sDutyCode);
		dbMan.setPstmtString(2, sRoleCode);
		nRet = dbMan.exeUpdate();
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addRole() : nRet = ", nRet); return nRet; }

		CommonAPI.adminLog(dbMan, "ROLE", "add role to duty : role_code = [" + sRoleCode + "] -> duty_code = [" + sDutyCode + "]");
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * Removes one duty-role link. It returns an error code when either code is empty or the pair
	 * is not linked.
	 */
	public int deleteRoleFromDuty(DBManager dbMan, String sRoleCode, String sDutyCode)
	{
		int nRet, nCnt;
		String query, where;

		if(sDutyCode == null || sDutyCode.length() == 0 || sRoleCode == null || sRoleCode.length() == 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteRoleFromDuty() : invalid parameter", -1); return ErrorCode.TMAXRBAC_DELETEROLEFROMORG_NULLPARAM; }

		where = "duty_code = '" + escapeSql(sDutyCode) + "' AND role_code = '" + escapeSql(sRoleCode) + "'";
		nCnt = dbMan.selectCount("tmaxsso_duty_role", where);

		if(nCnt <= 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteRoleFromDuty() : invalid parameter", -1); return ErrorCode.TMAXRBAC_DELETEROLEFROMORG_NODATA; }

		// It reuses the counted where text, so the DELETE targets exactly the pair that was found,
		// with escaped literals rather than bound parameters.
		query = "DELETE FROM tmaxsso_duty_role WHERE " + where;
		nRet = dbMan.setNexeUpdate(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteRoleFromDuty() : nRet = ", nRet); return nRet; }

		CommonAPI.adminLog(dbMan, "ROLE", "delete role from duty : role_code = [" + sRoleCode + "] <- duty_code = [" + sDutyCode + "]");
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * Returns the login_id strings of the users whose duty_code matches. The list is empty when
	 * there are none, and the method returns null for an empty code or a failed query.
	 */
	public ArrayList getDutyUsers(DBManager dbMan, String sDutyCode)
	{
		int nRet;
		TblMap tblMap;
		ArrayList aUserLoginID;
		String query = "SELECT login_id FROM tmaxsso_user WHERE duty_code = '" + escapeSql(sDutyCode) + "'";

		if(sDutyCode == null || sDutyCode.length() == 0)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDutyUsers() : invalid parameter", -1); return null; }

		tblMap = (TblMap) hashTblMap.get("USERTBLMAP");
		if(tblMap != null) query = dbMan.exchangeQuery(query, tblMap);

		nRet = dbMan.setNexeQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{ if(sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getDutyUsers()", nRet); return null; }

		aUserLoginID = new ArrayList();
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			// Only column 1 is selected, so each entry is one login_id string.
			aUserLoginID.add(dbMan.getString(1));
		}

		return aUserLoginID;
	}

	/**
	 * Delegates to Utils together with the static sysconf, so it relies on a constructor call
	 * having set that field.
	 */
	private static String escapeSql(String value)
	{
		return Utils.escapeSql(value, sysconf);
	}
}

/*
 * Manages table-map records in tmaxsso_tblmap and their links to roles in tmaxsso_tblmap_role by
 * building SQL text and running it through the DBManager passed into each call. Every method first
 * checks its arguments, checks existence or duplicates with selectCount, then runs one statement;
 * successful writes also record an admin log entry. Listing loads each map's column mappings from
 * tmaxsso_colmap in a second pass, and the user lookup walks the org tree level by level before
 * collecting duties and login ids. The constructor must run before any method, since escaping and
 * every debug-log check read the static Sysconf it sets.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.ColMap;
import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;

import java.util.ArrayList;

public class TblMapAPI {
	//for Configuration
	protected static Sysconf sysconf = null;
	
	/**
	 * Stores the configuration in a static field, so every instance shares it and a later
	 * construction replaces it for all of them; before any construction, methods that read sysconf
	 * fail on the null field.
	 */
	public TblMapAPI(Sysconf sysconf) {
		TblMapAPI.sysconf = sysconf;
	}
	
	/**
	 * Escapes a value with the current shared configuration before it is placed between single
	 * quotes in SQL text; most methods route every key and search value through here.
	 */
	private static String sqlStr(String s) {
		return Utils.escapeSql(s, sysconf);
	}
	
	/**
	 * Get TblMap from TblMapCode
	 * @param dbMan		DBManager instance
	 * @param sTblMapCode TblMap Code
	 * @return TblMap
	 */
	public TblMap getTblMap(DBManager dbMan, String sTblMapCode) {
		// A null or empty code returns null, the same result as a failed query or a missing row,
		// so callers cannot tell these cases apart from the return value.
		if(sTblMapCode == null || sTblMapCode.length() == 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMap() : null parameter error.", -1);
			return null;
		}
		// Build SQL string
		String query = new StringBuffer("SELECT tblmap_code, tblmap_name, tblmap_desc")
						.append(" FROM tmaxsso_tblmap")
						.append(" WHERE tblmap_code = '").append(sqlStr(sTblMapCode)).append("'")
						.append(" ORDER BY tblmap_code").toString();
		// Execute Query
		int nRet = dbMan.setNexeQuery(query);
		// Error check for Query Execution.
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMap()", nRet);
			return null;
		}
		// Retrieve ResultSet
		TblMap tblMap = null;
		// Only the first row is read, and only code, name and description are filled; the table
		// names, where_cond and column maps that getTblMaps loads are not set here.
		if(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
			tblMap = new TblMap();
			int i = 1; 
			tblMap.tblmap_code 	= dbMan.getString(i++);
			tblMap.tblmap_name 	= dbMan.getString(i++);
			tblMap.tblmap_desc 	= dbMan.getString(i++);
			return tblMap;
		} else {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog(new StringBuffer("TmaxRBAC.getTblMap() no tblMap data. tblmap_code = ").append(sTblMapCode).toString(), -1);
			return null;
		}
	}
	
	/**
	 * TblMap Table data rowsize
	 * @param dbMan		DBManager instance
	 * @param searchCond	search condition (code / name, partial match)
	 * @return			TblMap Table data rowsize
	 */
	public int getTblMapSize(DBManager dbMan, TblMap searchCond) {
		// The condition starts empty and gains one LIKE clause per non-empty field, joined with
		// AND; for example code "AB" and name "x" give " tblmap_code LIKE '%AB%' AND tblmap_name
		// LIKE '%x%'". With a null searchCond or both fields empty, an empty condition is passed
		// to selectCount.
		String where = "";
		if(searchCond != null) {
			if(searchCond.tblmap_code != null && searchCond.tblmap_code.length() != 0) {
				if(where.length() > 0) where += " AND";
				where += " tblmap_code LIKE '%" + sqlStr(searchCond.tblmap_code) + "%'";
			}
			if(searchCond.tblmap_name != null && searchCond.tblmap_name.length() != 0) {
				if(where.length() > 0) where += " AND";
				where += " tblmap_name LIKE '%" + sqlStr(searchCond.tblmap_name) + "%'";
			}
		}
		
		return dbMan.selectCount("tmaxsso_tblmap", where);
	}
	
	/**
	 * Get TblMaps from TblMap
	 * @param dbMan		DBManager instance
	 * @return Arraylist<TblMap>
	 */
	public ArrayList getTblMaps(DBManager dbMan, TblMap searchCond, int nStartIndex, int nCountIndex) {
		// Build SQL string
		String query = "SELECT tblmap_code, tblmap_name, tblmap_desc, org_tblname, ref_tblname, where_cond FROM tmaxsso_tblmap";
		
		// The base query contains no "WHERE", so the first matching field adds " WHERE" and the
		// second adds " AND"; the filters match getTblMapSize so a count and a page describe the
		// same rows.
		if(searchCond != null) {
			if(searchCond.tblmap_code != null && searchCond.tblmap_code.length() != 0) {
				if(query.indexOf("WHERE") == -1) query += " WHERE";
				else									query += " AND";
				query += " tblmap_code LIKE \'%" + sqlStr(searchCond.tblmap_code) + "%\'";
			}
			if(searchCond.tblmap_name != null && searchCond.tblmap_name.length() != 0) {
				if(query.indexOf("WHERE") == -1) query += " WHERE";
				else									query += " AND";
				query += " tblmap_name LIKE \'%" + sqlStr(searchCond.tblmap_name) + "%\'";
			}
		}
		
		// Paging is applied only when the JDBC URL contains "mysql", the start is at least 0 and
		// the count is positive; start 20 with count 10 gives "LIMIT 20, 10", the 21st to 30th
		// rows. A URL matching neither database, or a negative start or zero count, returns every
		// matching row.
		if(sysconf.jdbcUrl.indexOf("mysql") >= 0 && (nStartIndex >= 0 && nCountIndex > 0)) {
			query += " LIMIT " + nStartIndex + ", " + nCountIndex;
		}
		
		// Wraps the query so Oracle's rownum can be filtered: the text before the first "FROM",
		// minus its trailing space, is the column list, giving "SELECT cols, rn FROM (SELECT cols,
		// rownum as rn FROM (query)) WHERE rn BETWEEN 21 AND 30" for start 20 and count 10. The
		// start is 0-based here and rn is 1-based, hence the plus one.
		if(sysconf.jdbcUrl.indexOf("oracle") >= 0 && (nStartIndex >= 0 && nCountIndex > 0)) {
			int index = query.indexOf("FROM");
			query = query.substring(0, index-1) + ", rn FROM (" + query.substring(0, index-1) + ", rownum as rn" + " FROM" + " (" + query + ")) WHERE rn BETWEEN " + (nStartIndex + 1) + " AND " + (nStartIndex + nCountIndex);
		}
		
		// Execute Query
		int nRet = dbMan.setNexeQuery(query);
		// Error check for Query Execution.
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMaps()", nRet);
			return null;
		}
		// Retrieve ResultSet
		ArrayList aTblMap = new ArrayList();
		TblMap tblMap = null;
		// Columns are read by position in the order the SELECT lists them, so adding or reordering
		// a selected column means changing these reads to match.
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
			tblMap = new TblMap();
			int i = 1; 
			tblMap.tblmap_code 	= dbMan.getString(i++);
			tblMap.tblmap_name 	= dbMan.getString(i++);
			tblMap.tblmap_desc 	= dbMan.getString(i++);
			tblMap.org_tblname 	= dbMan.getString(i++);
			tblMap.ref_tblname 	= dbMan.getString(i++);
			tblMap.where_cond 	= dbMan.getString(i++);
			
			//" 값 변환
			if(tblMap.where_cond.indexOf("\"") != -1) tblMap.where_cond = tblMap.where_cond.replace('"', '\'');
			
			// Maps are collected first and their column mappings are filled in place by the loop
			// below, after this result set has been read to the end.
			aTblMap.add(tblMap);
		}
		
		//get my columnmap
		for(int i=0; i<aTblMap.size(); i++) {
			// The column query runs on the same dbMan that rsNext reads from, so it is issued only
			// once all table-map rows have been collected.
			tblMap = (TblMap)aTblMap.get(i);
			query = new StringBuffer("SELECT org_colname, ref_colname FROM tmaxsso_colmap")
						.append(" WHERE tblmap_code = '").append(sqlStr(tblMap.tblmap_code)).append("'").toString();
			nRet = dbMan.setNexeQuery(query);
			// A failure on any map's column query discards the whole list and returns null, even
			// though earlier maps were already complete.
			if(nRet != ErrorCode.TMAX_SUCCESS) {
				if(sysconf.sys_debuglog_flag)
					Utils.printLog("TmaxRBAC.getTblMaps()", nRet);
				return null;
			}
			ColMap colMap = null;
			while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
				colMap = new ColMap();
				int j = 1; 
				// The column query selects only the two column names, so each ColMap takes its
				// code from the parent map.
				colMap.tblmap_code 	= tblMap.tblmap_code;
				colMap.org_colname 	= dbMan.getString(j++);
				colMap.ref_colname 	= dbMan.getString(j++);
				
				tblMap.aColMap.add(colMap);
			}
			
			aTblMap.set(i, tblMap);
		}
		// An empty list means the query ran and nothing matched; null means a query failed.
		return aTblMap;
	}
	
	/**
	 * Add Tblmap data
	 * @param dbMan		DBManager instance
	 * @param tblMap TblMap info
	 * @return int SuccessCode
	 */
	public int addTblMap(DBManager dbMan, TblMap tblMap) {
		//check TblMap value if null
		if(tblMap == null) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addTblMap() : null tblMap info", -1);
			return ErrorCode.TMAXRBAC_ADDDOMAIN_NULLDOMAIN;
		}
		
		//check parametr value if empty
		if(tblMap.tblmap_code == null || tblMap.tblmap_code.length() == 0 ||
		   tblMap.tblmap_name == null || tblMap.tblmap_name.length() == 0 ) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addTblMap() : tblMap info not valid", -1);
			return ErrorCode.TMAXRBAC_ADDDOMAIN_NULLPARAM;
		}
		
		//check tblmap_code
		String where = new StringBuffer("tblmap_code = '").append(sqlStr(tblMap.tblmap_code)).append("'").toString();
		// Rejects a code that already exists; for example adding "T1" when one "T1" row exists
		// gives a count of 1 and returns the used-code error without inserting. The count and the
		// insert are separate statements.
		int cnt = dbMan.selectCount("tmaxsso_tblmap", where);
		if(cnt > 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateTblMap() : tblMap code is used", -1);
			return ErrorCode.TMAXRBAC_ADDDOMAIN_USEDDOMAINCODE;
		}
		
		//insert to DB
		String query = new StringBuffer("INSERT INTO tmaxsso_tblmap (tblmap_code, tblmap_name, tblmap_desc)")
						.append(" VALUES ('").append(sqlStr(tblMap.tblmap_code))
						.append("', '").append(sqlStr(tblMap.tblmap_name))
						.append("', '").append(sqlStr(tblMap.tblmap_desc) )
						.append("')").toString();
		
		// Only code, name and description are inserted; the table names, where_cond and column
		// mappings that getTblMaps reads are not written by this method.
		int nRet = dbMan.setNexeUpdate(query);
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addTblMap()", nRet);
			return nRet;
		}
		
		// The admin log entry is written only after the insert succeeds; a failed insert returns
		// the database code with nothing logged.
		CommonAPI.adminLog(dbMan, "DOMAIN", new StringBuffer("add tblMap : tblMap code = [").append(tblMap.tblmap_code).append("]").toString());
		return ErrorCode.TMAX_SUCCESS;
	}
	
	/**
	 * Update TblMap info
	 * @param dbMan		DBManager instance
	 * @param tblMap TblMap info
	 * @return int SuccessCode
	 */
	public int updateTblMap(DBManager dbMan, TblMap tblMap) {
		//check TblMap value if null
		if(tblMap == null) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateTblMap() : null tblMap info", -1);
			return ErrorCode.TMAXRBAC_UPDATEDOMAIN_NULLDOMAIN;
		}
		
		//check md paramerter
		if(tblMap.tblmap_code == null || tblMap.tblmap_code.length() == 0 ||
		   tblMap.tblmap_name == null || tblMap.tblmap_name.length() == 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateTblMap() : tblMap info not valid", -1);
			return ErrorCode.TMAXRBAC_UPDATEDOMAIN_NULLPARAM;
		}
		
		//check tblmap_code
		String where = new StringBuffer("tblmap_code = '").append(sqlStr(tblMap.tblmap_code)).append("'").toString();
		
		// The map must already exist; a count of zero returns the no-data error before any update
		// is tried.
		int cnt = dbMan.selectCount("tmaxsso_tblmap", where);
		if(cnt <= 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateTblMap() : no tblMap info", -1);
			return ErrorCode.TMAXRBAC_UPDATEDOMAIN_NODOMAIN;
		}
		
		//do update
		String query = new StringBuffer("UPDATE tmaxsso_tblmap SET tblmap_name = '").append(sqlStr(tblMap.tblmap_name))
					.append("', tblmap_desc = '").append(sqlStr(tblMap.tblmap_desc)).append("' WHERE ").append(where).toString();
		
		// Name and description are updated; the code is only used in the WHERE condition built
		// above, so a map's code cannot be changed through this method.
		int nRet = dbMan.setNexeUpdate(query);
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateTblMap()", nRet);
			return nRet;
		}
		
		CommonAPI.adminLog(dbMan, "DOMAIN", new StringBuffer("update tblMap : tblMap code = [").append(tblMap.tblmap_code).append("]").toString());
		return ErrorCode.TMAX_SUCCESS;
	}
	
	/**
	 * Delete TblMap info
	 * @param dbMan		DBManager instance
	 * @param sTblMapCode TblMap Code to Delete. 
	 * @return int SuccessCode
	 */
	public int deleteTblMap(DBManager dbMan, String sTblMapCode) {
		//check parametr value if empty
		if(sTblMapCode == null || sTblMapCode.length() == 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteTblMap() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEDOMAIN_NULLPARAM;
		}
		
		//check tblmap_code
		String where = new StringBuffer("tblmap_code = '").append(sqlStr(sTblMapCode)).append("'").toString();
		// The same where string is reused for the org and role tables below, which works because
		// each of them has a tblmap_code column.
		int cnt = dbMan.selectCount("tmaxsso_tblmap", where);
		if(cnt <= 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteTblMap() : no tblMap info", -1);
			return ErrorCode.TMAXRBAC_DELETEDOMAIN_NODOMAIN;
		}
		
		//check org table
		cnt = dbMan.selectCount("tmaxsso_org", where);
		// Deletion is refused while any org row still refers to this code, so orgs must be moved
		// to another map first.
		if(cnt > 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteTblMap() : tblMap info used in org", -1);
			return ErrorCode.TMAXRBAC_DELETEDOMAIN_ORGUSED;
		}
		
		//check role table
		cnt = dbMan.selectCount("tmaxsso_tblmap_role", where);
		// Deletion is also refused while any role is linked; deleteRoleFromTblMap removes those
		// links one at a time.
		if(cnt > 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteTblMap() : tblMap info used in role", -1);
			return ErrorCode.TMAXRBAC_DELETEDOMAIN_DOMAINROLEUSED;
		}
		
		//delete tblmap table
		String query = new StringBuffer("DELETE FROM tmaxsso_tblmap WHERE tblmap_code = '").append(sqlStr(sTblMapCode)).append("'").toString();
		// Only the tmaxsso_tblmap row is deleted; this method issues no statement against
		// tmaxsso_colmap.
		int nRet = dbMan.setNexeUpdate(query);
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteTblMap()", nRet);
			return nRet;
		}
		
		CommonAPI.adminLog(dbMan, "DOMAIN", new StringBuffer("delete tblMap : tblMap code = [").append(sTblMapCode).append("]").toString());
		return ErrorCode.TMAX_SUCCESS;
	}
	
	/**
	 * Get the Roles of the TblMap
	 * @param dbMan		DBManager instance
	 * @param sTblMapCode TblMap Code
	 * @return ArrayList<Role>
	 */
	public ArrayList getTblMapRole(DBManager dbMan, String sTblMapCode) {
		//check parametr value if empty
		if(sTblMapCode == null || sTblMapCode.length() == 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMapRole() : null parameter error.", -1);
			return null;
		}
		
		//check tblMap row exist.
		String where = new StringBuffer("tblmap_code = '").append(sqlStr(sTblMapCode)).append("'").toString();
		// The check counts links rather than maps, so an existing map with no roles returns null,
		// not an empty list.
		int cnt = dbMan.selectCount("tmaxsso_tblmap_role", where);
		if(cnt <= 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMapRole() : no tblMap or duty info", -1);
			return null;
		}
		
		// Build SQL string
		String query = new StringBuffer("SELECT r.role_code, r.role_name, r.role_desc, r.disp_code")
							.append(" FROM tmaxsso_tblmap_role dr, tmaxsso_role r")
							.append(" WHERE dr.tblmap_code = '").append(sqlStr(sTblMapCode)).append("'")
							.append(" AND dr.role_code = r.role_code").toString();
		// Execute Query
		int nRet = dbMan.setNexeQuery(query);
		// Error check for Query Execution.
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMap()", nRet);
			return null;
		}
		// Retrieve ResultSet
		ArrayList aRole = new ArrayList();
		Role role = null;
		int i = 0;
		// The join yields one Role per link whose role_code is also present in tmaxsso_role, read
		// as the four selected columns in order.
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
			role = new Role();
			i = 1; 
			role.role_code 	= dbMan.getString(i++);
			role.role_name 	= dbMan.getString(i++);
			role.role_desc 	= dbMan.getString(i++);
			role.disp_code 	= dbMan.getString(i++);
			aRole.add(role);
		}
		
		return aRole;
	}
	
	/**
	 * add a role to TblMap
	 * @param dbMan		DBManager instance
	 * @param sTblMapCode TblMap Code
	 * @param sRoleCode Role Code
	 * @return int SuccessCode
	 */
	public int addRoleToTblMap(DBManager dbMan, String sRoleCode, String sTblMapCode) {
		//check parametr value if empty
		if(sTblMapCode == null || sTblMapCode.length() == 0 ||
		    sRoleCode == null || sRoleCode.length() == 0 ) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRoleToTblMap() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_NULLPARAM;
		}
		
		//check tblMap row exist.
		String where = new StringBuffer("tblmap_code = '").append(sqlStr(sTblMapCode)).append("'").toString();
		// Three checks run in order (map exists, role exists, link not yet present), and the first
		// to fail returns its own code before anything is inserted.
		int cnt = dbMan.selectCount("tmaxsso_tblmap", where);
		if(cnt <= 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRoleToTblMap() : no tblMap or duty info", -1);
			return ErrorCode.TMAXRBAC_ADDRESTOROLE_NOORG;
		}
		
		//check role_code
		where = new StringBuffer("role_code = '").append(sqlStr(sRoleCode)).append("'").toString();
		cnt = dbMan.selectCount("tmaxsso_role", where);
		if(cnt <= 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRoleToTblMap() : no role info", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_NOROLE;
		}
		
		//check tblMap-role mapping if exist
		where = new StringBuffer("tblmap_code = '").append(sqlStr(sTblMapCode)).append("' AND role_code = '").append(sqlStr(sRoleCode)).append("'").toString();
		// Counts links with both codes; a count above zero means the pair is already linked and no
		// second row is inserted.
		cnt = dbMan.selectCount("tmaxsso_tblmap_role", where);
		if(cnt > 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRoleToTblMap() : role info already inserted", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_INSERTED;
		}
		
		//insert TblMap_Role table
		String query = new StringBuffer("INSERT INTO tmaxsso_tblmap_role (tblmap_code, role_code) VALUES ('")
					.append(sqlStr(sTblMapCode)).append("', '").append(sqlStr(sRoleCode)).append("')").toString();
		int nRet = dbMan.setNexeUpdate(query);
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRole() : nRet = ", nRet);
			return nRet;
		}
		
		// Logged under the "ROLE" category, unlike the map add, update and delete entries above.
		CommonAPI.adminLog(dbMan, "ROLE", new StringBuffer("add role to tblMap : role_code = [").append(sRoleCode).append("] -> tblmap_code = [").append(sTblMapCode).append("]").toString());
		
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * delete a role from TblMap
	 * @param dbMan		DBManager instance
	 * @param sTblMapCode TblMap Code
	 * @param sRoleCode Role Code
	 * @return int SuccessCode
	 */
	public int deleteRoleFromTblMap(DBManager dbMan, String sRoleCode, String sTblMapCode) {
		//check parametr value if empty
		if(sTblMapCode == null || sTblMapCode.length() == 0 ||
		    sRoleCode == null || sRoleCode.length() == 0 ) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteRoleFromTblMap() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEROLEFROMORG_NULLPARAM;
		}
		
		//check tblMap-role mapping if exist
		String where = new StringBuffer("tblmap_code = '").append(sqlStr(sTblMapCode)).append("' AND role_code = '").append(sqlStr(sRoleCode)).append("'").toString();
		// The same where string both confirms that the link exists and selects the rows to delete,
		// so the DELETE removes exactly the rows that were counted.
		int cnt = dbMan.selectCount("tmaxsso_tblmap_role", where);
		if(cnt <= 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteRoleFromTblMap() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEROLEFROMORG_NODATA;
		}
		
		//delete TblMap_Role table
		String query = new StringBuffer("DELETE FROM tmaxsso_tblmap_role WHERE ").append(where).toString();
		int nRet = dbMan.setNexeUpdate(query);
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteRoleFromTblMap() : nRet = ", nRet);
			return nRet;
		}
		
		CommonAPI.adminLog(dbMan, "ROLE", new StringBuffer("delete role from tblMap : role_code = [").append(sRoleCode).append("] <- tblmap_code = [").append(sTblMapCode).append("]").toString());
		
		return ErrorCode.TMAX_SUCCESS;
	}
	
	/**
	 * Get Users who belong to current TblMap
	 * @param dbMan		DBManager instance
	 * @param sTblMapCode TblMap Code
	 * @return ArrayList<String> login ids of the users
	 */
	public ArrayList getTblMapUsers(DBManager dbMan, String sTblMapCode) {
		//check parametr value if empty
		if(sTblMapCode == null || sTblMapCode.length() == 0) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMapUsers() : invalid parameter", -1);
			return null;
		}
		
		//get my org_code
		String query = new StringBuffer("SELECT org_code FROM tmaxsso_org")
					.append(" WHERE tblmap_code = '").append(sqlStr(sTblMapCode)).append("'").toString();
		// Starts from the orgs that name this map directly; their descendants are added below.
		int nRet = dbMan.setNexeQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMapUsers()", nRet);
			return null;
		}
		
		ArrayList aOrgCode = new ArrayList();
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
			aOrgCode.add(dbMan.getString(1));
		}
		
		// No org using this map returns null, the same as a query failure, rather than an empty
		// list.
		if(aOrgCode.size() ==  0) {
			//해당 TblMap을 사용하는 Org가 없음
			if(sysconf.sys_debuglog_flag)
				Utils.printLog(new StringBuffer("TmaxRBAC.getTblMapUsers() : tblMap[").append(sTblMapCode).append("] has no child org").toString(), -1);
			return null;
		}
		
		//get org_code of child org recursively
		StringBuffer where = new StringBuffer();
		// aNewOrgCode holds the current tree level, and aOrgCode keeps every org found so far.
		ArrayList aNewOrgCode = new ArrayList();
		for(int i=0; i<aOrgCode.size(); i++)
		{
			aNewOrgCode.add((String)aOrgCode.get(i));
		}
		// Each pass selects orgs whose parent is in the current level, appends them to aOrgCode
		// and makes them the next level, stopping on a pass that finds none. For orgs A (direct),
		// B under A and C under B, the levels are [A], [B], [C], then an empty one, leaving [A, B,
		// C].
		while(true)
		{
			where = new StringBuffer();
			for(int i=0; i<aNewOrgCode.size(); i++) {
				// The level is never empty here, because the check above and the break below stop
				// the loop first, so " WHERE (" is always written; the closing ")" is appended
				// when the query is built, e.g. " WHERE ( p_org_code = 'A' OR p_org_code = 'B')".
				if(where.indexOf("WHERE") == -1)	where.append(" WHERE (");
				else								where.append(" OR");
				where.append(new StringBuffer(" p_org_code = '").append((String)aNewOrgCode.get(i)).append("'").toString());
			}
			
			query = new StringBuffer("SELECT org_code FROM tmaxsso_org ").append(where.toString()).append(")").toString();
			nRet = dbMan.setNexeQuery(query);
			if(nRet != ErrorCode.TMAX_SUCCESS) {
				if(sysconf.sys_debuglog_flag)
					Utils.printLog("TmaxRBAC.getTblMapUsers()", nRet);
				return null;
			}
			
			aNewOrgCode = new ArrayList();
			while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
				aNewOrgCode.add(dbMan.getString(1));
			}
			
			for(int i=0; i<aNewOrgCode.size(); i++) {
				aOrgCode.add((String)aNewOrgCode.get(i));
			}
			
			if(aNewOrgCode.size() == 0) break;
		}
		
		//get duty list of the collected orgs
		where = new StringBuffer();
		// aOrgCode holds at least one org at this point, so the duty query always has a condition.
		for(int i=0; i<aOrgCode.size(); i++) {
			if(where.indexOf("WHERE") == -1)	where.append(" WHERE (");
			else								where.append(" OR");
			where.append(new StringBuffer(" p_org_code = '").append((String)aOrgCode.get(i)).append("'").toString());
		}
		
		query = new StringBuffer("SELECT duty_code FROM tmaxsso_duty ").append(where.toString()).append(")").toString();
		nRet = dbMan.setNexeQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMapUsers()", nRet);
			return null;
		}
		
		// The duty list may be empty; the user query then filters by org codes alone.
		ArrayList aDutyCode = new ArrayList();
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
			aDutyCode.add(dbMan.getString(1));
		}
		
		//get All users of org&duty list
		where = new StringBuffer();
		// Users are selected if their org_code is any collected org or their duty_code is any
		// collected duty, all joined into one OR list inside a single pair of parentheses.
		for(int i=0; i<aOrgCode.size(); i++) {
			if(where.indexOf("WHERE") == -1)	where.append(" WHERE (");
			else								where.append(" OR");
			where.append(new StringBuffer(" org_code = '").append((String)aOrgCode.get(i)).append("'").toString());
		}
		
		for(int i=0; i<aDutyCode.size(); i++) {
			if(where.indexOf("WHERE") == -1)	where.append(" WHERE (");
			else								where.append(" OR");
			where.append(new StringBuffer(" duty_code = '").append((String)aDutyCode.get(i)).append("'").toString());
		}
		query = new StringBuffer("SELECT login_id FROM tmaxsso_user ").append(where.toString()).append(")").toString();
		nRet = dbMan.setNexeQuery(query);
		if(nRet != ErrorCode.TMAX_SUCCESS) {
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getTblMapUsers()", nRet);
			return null;
		}
		
		// Returns one login id per matching user row, or an empty list when the query succeeds but
		// nothing matches.
		ArrayList aUserLoginID = new ArrayList();
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
			aUserLoginID.add(dbMan.getString(1));
		}
		
		return aUserLoginID;
	}
	
}

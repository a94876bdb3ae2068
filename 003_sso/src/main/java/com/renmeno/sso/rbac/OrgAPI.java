/*
 * Reads and changes organization rows in the tmaxsso_org table, their role links in
 * tmaxsso_org_role, and the users found under an organization's descendant orgs. Every method
 * builds SQL text, maps it to native table and column names through the "ORGTBLMAP", "DUTYTBLMAP"
 * or "USERTBLMAP" entry of the shared map when one is present, and runs it on the caller's
 * DBManager. The config and the map are static fields, so each constructor call replaces them for
 * every instance and for the static escaping helper. getOrg also fills child orgs, duties and
 * users by calling getOrgs, DutyAPI and UserAPI with the same config and map. Write methods log an
 * admin entry only after their statement succeeds.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Duty;
import com.renmeno.sso.rbac.object.Org;
import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;
import com.renmeno.sso.rbac.object.User;

import java.util.ArrayList;
import java.util.Hashtable;

public class OrgAPI {
	
	/**
	 * Static, so it holds whatever the most recent constructor passed; debug logging, SQL escaping
	 * and the JDBC URL checks for paging all read it.
	 */
	protected static Sysconf sysconf = null;
	/**
	 * Holds TblMap entries under keys such as "ORGTBLMAP"; a missing entry means the query text is
	 * sent as written.
	 */
	protected static Hashtable hashTblMap = null;
	
	/**
	 * Writes both arguments into static fields rather than instance fields, so creating one OrgAPI
	 * changes the settings that every other OrgAPI uses.
	 */
	public OrgAPI(Sysconf sysconf, Hashtable hashTblMap)
	{
		OrgAPI.sysconf = sysconf;
		OrgAPI.hashTblMap = hashTblMap;
	}

	// escape a value placed inside a quoted SQL string literal
	private static String escapeSql(String sValue)
	{
		// Uses the sysconf last stored by a constructor; every quoted literal in this class goes
		// through here before being concatenated into SQL.
		return Utils.escapeSql(sValue, sysconf);
	}


	// get org information
	//****************************************************************
	//  Begin : getOrg
	//****************************************************************
	public Org	getOrg( DBManager dbMan, String	sOrgCode )
	{
		// Returns null for an empty code, a failed query or a missing row; callers cannot tell
		// these cases apart from the return value.
		if ( (sOrgCode == null) || (sOrgCode.length() == 0)){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrg() : null parameter error.", -1);
			return null;
		}
		
		// Exact match on org_code, unlike getOrgs, which matches codes by substring.
		StringBuffer	sbQuery = new StringBuffer("SELECT org_name, org_desc, p_org_code, domain_code, system_flag FROM tmaxsso_org WHERE org_code = '").append(escapeSql(sOrgCode)).append("'");
		String sNativeQuery = null;
		
		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// exchangeQuery rewrites the SQL with the table map; without a map the generic names are
		// sent unchanged.
		if ( tblMap != null )	sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
		else					sNativeQuery = sbQuery.toString();
		sbQuery = null;
		
		int		nRet = dbMan.setNexeQuery(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrg() nRet = ", nRet);
			return null;
		}
		Org		org = null;
		// Only the first row is read; addOrg refuses a code that is already counted, so one row
		// per code is expected.
		if ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ){
			org = new Org();
			
			// Indexes run from 1 and must follow the SELECT list order: name, desc, parent,
			// domain, then the flag.
			int		i = 1;
			org.org_code		= sOrgCode;
			org.org_name		= dbMan.getString(i++);
			org.org_desc		= dbMan.getString(i++);
			org.p_org_code		= dbMan.getString(i++);
			org.domain_code		= dbMan.getString(i++);
			org.system_flag		= dbMan.getBoolean(i++);
			
			// All columns of the org row are read before these nested lookups, which run on the
			// same dbMan.
			Org		orgSearchCond = new Org();
			orgSearchCond.p_org_code = sOrgCode;
			// A search condition holding only p_org_code gives an exact parent match, and 0, 0
			// turns paging off, so this lists every direct child org.
			ArrayList	aOrg = getOrgs( dbMan, orgSearchCond, 0, 0 );
			// A null result means the child query failed; the field is then left as the new Org
			// set it.
			if ( aOrg != null )		org.aOrg = aOrg;
			
			Duty	dutySearchCond = new Duty();
			dutySearchCond.p_org_code = sOrgCode;
			// Built with the same static config and map, so the helper APIs read the same settings
			// as this class.
			DutyAPI		dutyAPI = new DutyAPI(sysconf, hashTblMap);
			ArrayList	aDuty = dutyAPI.getDutys(dbMan, dutySearchCond, 0, 0);
			if ( aDuty != null )	org.aDuty = aDuty;
			
			User	userSearchCond = new User();
			userSearchCond.org_code = sOrgCode;
			UserAPI		userAPI = new UserAPI(sysconf, hashTblMap);
			// Users are matched on org_code equal to this org only, not on its descendants;
			// getOrgUsers covers the whole subtree.
			ArrayList	aUser = userAPI.getUsers(dbMan, userSearchCond, 0, 0 );
			if ( aUser != null )	org.aUser = aUser;
		}else{
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrg() no org data. org_code = "+sOrgCode, -1);
			return null;
		}
		
		return	org;
		
	}	// end of public Org	getOrg( DBManager dbMan, String	sOrgCode ) 
	//****************************************************************
	//  End : getOrg
	//****************************************************************
	
	
	//****************************************************************
	//  Begin : getOrgSize
	//****************************************************************
	public int	getOrgSize( DBManager dbMan, Org	searchCond )
	{
		// The filter text starts empty so the first condition gets no leading AND; with no
		// condition selectCount receives an empty string.
		StringBuffer	sbWhere = new StringBuffer("");

		if ( searchCond != null ){

			// Both filters are substring matches with % on each side; for example, the code "A1"
			// also matches "XA12".
			if ( (searchCond.org_code != null) && (searchCond.org_code.length() != 0) ){
				if (sbWhere.length() > 0)	sbWhere.append(" AND");
				sbWhere.append(" org_code LIKE '%").append(escapeSql(searchCond.org_code)).append("%'");
			}
	
			if ( (searchCond.org_name != null) && (searchCond.org_name.length() != 0) ){
				if ( sbWhere.length() > 0 )
					sbWhere.append(" AND");
				sbWhere.append(" org_name LIKE '%").append(escapeSql(searchCond.org_name)).append("%'");
			}

		} // end of if ( searchCond != null )

		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// Only org_code and org_name narrow the count here; a p_org_code in searchCond is not
		// considered.
		int	cnt = dbMan.selectCount("tmaxsso_org", sbWhere.toString(), tblMap);
		sbWhere = null;
		
		return	cnt;
	}	// end of public	int	getOrgSize( DBManager dbMan, Org searchCond )
	//****************************************************************
	//  End : getOrgSize
	//****************************************************************


	//****************************************************************
	//  Begin : getOrgs
	//****************************************************************
	public ArrayList	getOrgs( DBManager dbMan, Org	searchCond, int nStartIndex, int nCountIndex )
	{
		// Builds the base SELECT with no WHERE so that the first active filter can open one.
		StringBuffer	sbQuery = new StringBuffer("SELECT org_code, org_name, org_desc, p_org_code, domain_code, system_flag FROM tmaxsso_org");

		if ( searchCond != null ){

			if ( (searchCond.org_code != null) && (searchCond.org_code.length() != 0) ){
				// The WHERE or AND choice tests the buffer for "WHERE"; with code "A" and name "B"
				// the tail becomes " WHERE org_code LIKE '%A%' AND org_name LIKE '%B%'".
				if ( sbQuery.indexOf("WHERE") == -1 )
					sbQuery.append(" WHERE");
				else
					sbQuery.append(" AND");
				sbQuery.append(" org_code LIKE '%").append(escapeSql(searchCond.org_code)).append("%'");
			}
	
			if ( (searchCond.org_name != null) && (searchCond.org_name.length() != 0) ){
				if ( sbQuery.indexOf("WHERE") == -1 )
					sbQuery.append(" WHERE");
				else
					sbQuery.append(" AND");
				sbQuery.append(" org_name LIKE '%").append(escapeSql(searchCond.org_name)).append("%'");
			}

			
			if ( (searchCond.p_org_code != null) && (searchCond.p_org_code.length() != 0) ){
				if ( sbQuery.indexOf("WHERE") == -1 )
					sbQuery.append(" WHERE");
				else
					sbQuery.append(" AND");
				// Parent code is an exact match, which getOrg relies on to list direct children.
				sbQuery.append(" p_org_code = '").append(escapeSql(searchCond.p_org_code)).append("'");
			}
			
			
		} // end of if ( searchCond != null )

		String	sNativeQuery = null;
		
		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// Table mapping runs before paging is added, so the Oracle wrapping below searches the
		// native query for "FROM".
		if ( tblMap != null )
			sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
		else
			sNativeQuery = sbQuery.toString();
		sbQuery = null;

		// MySQL paging appends "LIMIT offset, count". Example: start 10 and count 20 give " LIMIT
		// 10, 20". Paging applies only when the start is not negative and the count positive, so
		// 0, 0 returns every matching row.
		if ( (sysconf.jdbcUrl.indexOf("mysql") >= 0) && (nStartIndex >= 0) && (nCountIndex > 0) ){
			sNativeQuery = sNativeQuery + " LIMIT "+nStartIndex+", "+nCountIndex;
		}

		// When the JDBC URL names neither mysql nor oracle, no paging text is added and every
		// matching row is returned.
		if ( (sysconf.jdbcUrl.indexOf("oracle") >= 0) && (nStartIndex >= 0) && (nCountIndex > 0) ){
			int		i = sNativeQuery.indexOf("FROM");
			// Oracle has no LIMIT, so the query is wrapped twice and filtered on rownum. The
			// select list is the text before the first "FROM", without its trailing space, so no
			// selected column name may contain "FROM". Example: "SELECT a, b FROM t" with start 10
			// and count 20 gives i = 12 and "SELECT a, b, rn FROM (SELECT a, b, rownum as rn FROM
			// (SELECT a, b FROM t)) WHERE rn BETWEEN 11 AND 30".
			sNativeQuery = sNativeQuery.substring(0, i-1) + ", rn FROM (" + sNativeQuery.substring(0, i-1) + ", rownum as rn FROM (" + sNativeQuery + ")) WHERE rn BETWEEN " + (nStartIndex+1) + " AND " + (nStartIndex+nCountIndex);
		}

		// A failed query gives null, while a query with no rows gives an empty list.
		int		nRet = dbMan.setNexeQuery(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgs() nRet = ", nRet);
			return null;
		}
		
		ArrayList aOrgs = new ArrayList();
		// Column positions follow the SELECT list, so org_code comes first here, unlike getOrg
		// where it is known beforehand.
		while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ){
			Org	org = new Org();
			
			int		i = 1;
			org.org_code   = dbMan.getString(i++);
			org.org_name   = dbMan.getString(i++);
			org.org_desc   = dbMan.getString(i++);
			org.p_org_code = dbMan.getString(i++);
			org.domain_code= dbMan.getString(i++);
			org.system_flag= dbMan.getBoolean(i++);
			aOrgs.add(org);
		}

		sNativeQuery = null;
		return aOrgs;
	}	// end of public ArrayList	getOrgs( DBManager dbMan, Org searchCond, int nStartIndex, int nCountIndex )
	//****************************************************************
	//  End : getOrgs
	//****************************************************************
	
	
	//****************************************************************
	//  Begin : addOrg
	//****************************************************************
	public int	addOrg( DBManager dbMan, Org	org )
	{
		// A null org and an org lacking code or name return different error codes; desc, parent
		// and domain may be empty.
		if ( org == null ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addOrg() : null org info", -1);
			return ErrorCode.TMAXRBAC_ADDORG_NULLORG;
		}
		
		if ( (org.org_code==null) || (org.org_code.length()==0) || (org.org_name==null) || (org.org_name.length()==0) ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addOrg() : org info not valid", -1);
			return ErrorCode.TMAXRBAC_ADDORG_NULLPARAM;
		}

		// 이미 등록된 organization code인지 체크
		StringBuffer	sbWhere = new StringBuffer("org_code = '").append(escapeSql(org.org_code)).append("'");
		
		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// The duplicate check counts rows that already use the code; any count above zero stops
		// the insert before any statement is prepared.
		int	cnt = dbMan.selectCount("tmaxsso_org", sbWhere.toString(), tblMap);

		if ( cnt > 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.updateOrg() : org code is used", -1);
			return ErrorCode.TMAXRBAC_ADDORG_USEDORGCODE;
		}
			
		// system_flag is not in the column list, so new rows take whatever the table supplies for
		// it.
		StringBuffer	sbQuery = new StringBuffer("INSERT INTO tmaxsso_org (org_code, org_name, org_desc, p_org_code, domain_code) VALUES (?, ?, ?, ?, ?)");
		String sNativeQuery = null;

		// query를 변환한다.
		tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		if ( tblMap != null )	sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
		else					sNativeQuery = sbQuery.toString();
		sbQuery = null;
		
		// setQuery prepares the statement with placeholders, which must happen before the
		// setPstmtString calls below.
		int nRet = dbMan.setQuery(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addOrg()", nRet);
			return nRet;
		}

		// Bind order must match the column list: code, name, desc, parent, domain.
		int		i = 1;
		dbMan.setPstmtString( i++, org.org_code	   );
		dbMan.setPstmtString( i++, org.org_name    );
		dbMan.setPstmtString( i++, org.org_desc    );
		dbMan.setPstmtString( i++, org.p_org_code  );
		dbMan.setPstmtString( i++, org.domain_code );

		// The admin log entry below is written only when this update returns success.
		nRet = dbMan.exeUpdate();
		
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addOrg() : nRet = ", nRet);
			return nRet;
		}
		
		// admin log
		CommonAPI.adminLog(dbMan, "ORG", "add org : org_code = ["+org.org_code+"]");
		
		return ErrorCode.TMAX_SUCCESS;

	}	// end of public int	addOrg( DBManager dbMan, Org	org )
	//****************************************************************
	//  End : addOrg
	//****************************************************************


	//****************************************************************
	//  Begin : updateOrg
	//****************************************************************
	public int	updateOrg( DBManager dbMan, Org	org )
	{
		// Same validation as addOrg but with update-specific error codes.
		if ( org == null ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.updateOrg() : null org info", -1);
			return ErrorCode.TMAXRBAC_UPDATEORG_NULLORG;
		}
		
		if ( (org.org_code==null) || (org.org_code.length()==0) || (org.org_name==null) || (org.org_name.length()==0) ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.updateOrg() : org info not valid", -1);
			return ErrorCode.TMAXRBAC_UPDATEORG_NULLPARAM;
		}
		
		// 등록된 organization code인지 체크
		StringBuffer	sbWhere = new StringBuffer("org_code = '").append(escapeSql(org.org_code)).append("'");
		
		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// The row must already exist; a count of zero or less returns the no-org code without
		// running the UPDATE.
		int	cnt = dbMan.selectCount("tmaxsso_org", sbWhere.toString(), tblMap);

		if ( cnt <= 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.updateOrg() : no org info", -1);
			return ErrorCode.TMAXRBAC_UPDATEORG_NOORG;
		}
		
		// Reuses the escaped org_code condition, so the code itself is never changed and
		// system_flag is left untouched.
		StringBuffer	sbQuery = new StringBuffer("UPDATE tmaxsso_org SET org_name = ?, org_desc = ?, p_org_code = ?, domain_code = ? WHERE ").append(sbWhere.toString());
		String sNativeQuery = null;

		// query를 변환한다.
		tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		if ( tblMap != null )	sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
		else					sNativeQuery = sbQuery.toString();
		sbQuery = null;
		
		int nRet = dbMan.setQuery(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.updateOrg()", nRet);
			return nRet;
		}

		// Four placeholders only; the WHERE value is already in the text, so binding starts with
		// org_name at index 1.
		int		i = 1;
		dbMan.setPstmtString( i++, org.org_name    );
		dbMan.setPstmtString( i++, org.org_desc    );
		dbMan.setPstmtString( i++, org.p_org_code  );
		dbMan.setPstmtString( i++, org.domain_code );

		nRet = dbMan.exeUpdate();
		
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.updateOrg() : nRet = ", nRet);
			return nRet;
		}
		
		// admin log
		CommonAPI.adminLog(dbMan, "ORG", "update org : org_code = ["+org.org_code+"]");
		
		return ErrorCode.TMAX_SUCCESS;

	}	// end of public int updateOrg( DBManager dbMan, Org org )
	//****************************************************************
	//  End : updateOrg
	//****************************************************************


	
	//****************************************************************
	//  Begin : deleteOrg
	//****************************************************************
	public int	deleteOrg( DBManager dbMan, String sOrgCode )
	{
		// Deletion goes ahead only when the org exists and nothing refers to it; each check
		// returns its own error code.
		if ( (sOrgCode == null) || (sOrgCode.length() == 0) ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteOrg() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEORG_NULLPARAM;
		}
		
		StringBuffer	sbWhere = new StringBuffer("org_code = '").append(escapeSql(sOrgCode)).append("'");

		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// Confirms the org exists before any reference checks run.
		int		cnt = dbMan.selectCount("tmaxsso_org", sbWhere.toString(), tblMap);

		if ( cnt <= 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteOrg() : no org info", -1);
			return ErrorCode.TMAXRBAC_DELETEORG_NOORG;
		}
		
		// organization에 대해서 user들이 매핑되어 있는지 확인하고 사용되고 있으면 해당 organization을 사용할수 없기때문에 삭제불가능하게 한다.
		tblMap = (TblMap)hashTblMap.get("USERTBLMAP");
		// Uses the same org_code condition against the user table with the user table map, so any
		// user placed directly in this org blocks deletion.
		cnt = dbMan.selectCount("tmaxsso_user", sbWhere.toString(), tblMap);
		
		if ( cnt > 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteOrg() : org info used in user", -1);
			return ErrorCode.TMAXRBAC_DELETEORG_ORGUSED;
		}
		
		// organization에 대해서 duty들이 매핑되어 있는지 확인하고 사용되고 있으면 해당 organization을 사용할수 없기때문에 삭제불가능하게 한다.
		sbWhere = new StringBuffer("p_org_code = '").append(escapeSql(sOrgCode)).append("'");
		
		tblMap = (TblMap)hashTblMap.get("DUTYTBLMAP");
		// Duties link to orgs through p_org_code, so the condition is rebuilt with that column
		// first.
		cnt = dbMan.selectCount("tmaxsso_duty", sbWhere.toString(), tblMap);
		
		if ( cnt > 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteOrg() : org info used in user", -1);
			return ErrorCode.TMAXRBAC_DELETEORG_DUTYUSED;
		}

		// 해당 organization 에 매핑된 role이 있다면 delete 불가능
		sbWhere = new StringBuffer("org_code = '").append(escapeSql(sOrgCode)).append("'");
		
		// This count uses the overload without a table map, matching rows on org_code in the link
		// table.
		cnt = dbMan.selectCount("tmaxsso_org_role", sbWhere.toString());
		
		if ( cnt > 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteOrg() : org info used in user", -1);
			return ErrorCode.TMAXRBAC_DELETEORG_ORGROLEUSED;
		}
		
		// organization에 대해서 child organization이 매핑되어 있는지 확인하고 사용되고 있으면 해당 organization을 사용할수 없기때문에 삭제불가능하게 한다.
		sbWhere = new StringBuffer("p_org_code = '").append(escapeSql(sOrgCode)).append("'");
		
		tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// Any org whose parent is this one blocks deletion, so a subtree must be removed from the
		// leaves upward.
		cnt = dbMan.selectCount("tmaxsso_org", sbWhere.toString(), tblMap);
		
		if ( cnt > 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteOrg() : org info used in org.p_org_code", -1);
			return ErrorCode.TMAXRBAC_DELETEORG_P_ORGUSED;
		}
		
		// Reached only after all four reference counts are zero.
		StringBuffer	sbQuery = new StringBuffer("DELETE FROM tmaxsso_org WHERE org_code = '").append(escapeSql(sOrgCode)).append("'");
		String sNativeQuery = null;
		
		// query를 변환한다.
		tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		if ( tblMap != null )	sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
		else					sNativeQuery = sbQuery.toString();
		sbQuery = null;
		
		// setNexeUpdate is given the full SQL text, with no placeholders to bind.
		int		nRet = dbMan.setNexeUpdate(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteOrg() : nRet = ", nRet);
			return nRet;
		}
		
		// admin log
		CommonAPI.adminLog(dbMan, "ORG", "delete org : org_code = ["+sOrgCode+"]");
		
		return ErrorCode.TMAX_SUCCESS;

	}	// end of public int	deleteOrg( DBManager dbMan, String sOrgCode )
	//****************************************************************
	//  End : deleteOrg
	//****************************************************************


	
	
	//****************************************************************
	//  Begin : getOrgRole
	//****************************************************************
	public ArrayList	getOrgRole( DBManager dbMan, String	sOrgCode )
	{
		// Returns null for an empty code, an unknown org or a failed query, and an empty list when
		// the org has no roles.
		if ( (sOrgCode == null) || (sOrgCode.length() == 0) ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgRole() : null parameter error.", -1);
			return null;
		}
		
		StringBuffer	sbWhere = new StringBuffer("org_code = '").append(escapeSql(sOrgCode)).append("'");

		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// Checks the org exists first so that an unknown code gives null rather than an empty
		// list.
		int		cnt = dbMan.selectCount("tmaxsso_org", sbWhere.toString(), tblMap);

		if ( cnt <= 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgRole() : no org or duty info", -1);
			return null;
		}

		// Joins the link table to the role table on role_code; this text is sent without table-map
		// conversion.
		StringBuffer	sbQuery = new StringBuffer("SELECT r.role_code, r.role_name, r.role_desc, r.disp_code FROM tmaxsso_org_role dr, tmaxsso_role r WHERE dr.org_code = '").append(escapeSql(sOrgCode)).append("' AND dr.role_code = r.role_code");
		String sNativeQuery = sbQuery.toString();
		
		int		nRet = dbMan.setNexeQuery(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgRole()", nRet);
			return null;
		}
		
		ArrayList	aRole = new ArrayList();
		int	i=0;
		Role	role = null;
			
		while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ){
			role = new Role();
			// The column index is reset for each row so that every Role reads columns 1 to 4.
			i = 1;
			role.role_code = dbMan.getString(i++);
			role.role_name = dbMan.getString(i++);
			role.role_desc = dbMan.getString(i++);
			role.disp_code = dbMan.getString(i++);
			aRole.add(role);
		}

		sNativeQuery = null;
		return aRole;
	}	// end of public ArrayList	getOrgRole( DBManager dbMan, String	sOrgCode )
	//****************************************************************
	//  End : getOrgRole
	//****************************************************************
	

	
	
	
	//****************************************************************
	//  Begin : addRoleToOrg
	//****************************************************************
	public int	addRoleToOrg( DBManager dbMan, String sRoleCode, String sOrgCode )
	{
		// Both codes are required; the org, the role and the absence of an existing link are then
		// checked in that order.
		if ( (sOrgCode == null) || (sOrgCode.length() == 0) || (sRoleCode==null) || (sRoleCode.length() == 0) ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addRoleToOrg() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_NULLPARAM;
		}
		
		StringBuffer	sbWhere = new StringBuffer("org_code = '").append(escapeSql(sOrgCode)).append("'");

		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		int		cnt = dbMan.selectCount("tmaxsso_org", sbWhere.toString(), tblMap);

		if ( cnt <= 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addRoleToOrg() : no org or duty info", -1);
			return ErrorCode.TMAXRBAC_ADDRESTOROLE_NOORG;
		}
		
		sbWhere = new StringBuffer("role_code = '").append(escapeSql(sRoleCode)).append("'");
		// Role existence is checked through the overload without a table map.
		cnt = dbMan.selectCount("tmaxsso_role", sbWhere.toString());

		if ( cnt <= 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addRoleToOrg() : no role info", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_NOROLE;
		}
		
		sbWhere = new StringBuffer("org_code = '").append(escapeSql(sOrgCode)).append("' AND role_code = '").append(escapeSql(sRoleCode)).append("'");
		// A link that already exists returns the inserted code instead of adding a duplicate row.
		cnt = dbMan.selectCount("tmaxsso_org_role", sbWhere.toString());

		if ( cnt > 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addRoleToOrg() : role info already inserted", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_INSERTED;
		}
		
		// Values are escaped literals in the text rather than bound parameters, so the statement
		// runs in one setNexeUpdate call.
		StringBuffer	sbQuery = new StringBuffer("INSERT INTO tmaxsso_org_role (org_code, role_code) VALUES ('").append(escapeSql(sOrgCode)).append("', '").append(escapeSql(sRoleCode)).append("')");
		
		int		nRet = dbMan.setNexeUpdate(sbQuery.toString());
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.addRole() : nRet = ", nRet);
			return nRet;
		}
		
		// admin log
		CommonAPI.adminLog(dbMan, "ROLE", "add role to org : role_code = ["+sRoleCode+"] -> org_code = ["+sOrgCode+"]");
		
		return ErrorCode.TMAX_SUCCESS;

	}	// end of public int	addRoleToOrg( DBManager dbMan, String sRoleCode, String sOrgCode )
	//****************************************************************
	//  End : addRoleToOrg
	//****************************************************************


		
	//****************************************************************
	//  Begin : deleteRoleFromOrg
	//****************************************************************
	public int	deleteRoleFromOrg( DBManager dbMan, String sRoleCode, String sOrgCode )
	{
		// Only the link row is removed; the org and the role stay.
		if ( (sOrgCode == null) || (sOrgCode.length() == 0) || (sRoleCode==null) || (sRoleCode.length() == 0) ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteRoleFromOrg() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEROLEFROMORG_NULLPARAM;
		}
		
		StringBuffer	sbWhere = new StringBuffer("org_code = '").append(escapeSql(sOrgCode)).append("' AND role_code = '").append(escapeSql(sRoleCode)).append("'");
		// A missing link returns the no-data code, so deleting twice reports an error the second
		// time.
		int		cnt = dbMan.selectCount("tmaxsso_org_role", sbWhere.toString());

		if ( cnt <= 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteRoleFromOrg() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEROLEFROMORG_NODATA;
		}
		
		// Reuses the same escaped condition so that the DELETE removes exactly the row that was
		// counted.
		StringBuffer	sbQuery = new StringBuffer("DELETE FROM tmaxsso_org_role WHERE ").append(sbWhere.toString());
		
		int		nRet = dbMan.setNexeUpdate(sbQuery.toString());
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.deleteRoleFromOrg() : nRet = ", nRet);
			return nRet;
		}
		
		// admin log
		CommonAPI.adminLog(dbMan, "ROLE", "delete role from org : role_code = ["+sRoleCode+"] <- org_code = ["+sOrgCode+"]");
		
		return ErrorCode.TMAX_SUCCESS;

	}	// end of public int	deleteRoleFromOrg( DBManager dbMan, String sRoleCode, String sOrgCode )
	//****************************************************************
	//  End : deleteRoleFromOrg
	//****************************************************************
	

	
	//****************************************************************
	//  Begin : getOrgUsers
	//****************************************************************
	public ArrayList	getOrgUsers( DBManager dbMan, String sOrgCode )
	{
		// Collects login ids of users under every descendant org of the given one, either by
		// org_code or through a duty of those orgs. Example: A has children B and C, and B has
		// child D; orgs become B, C, D, then duties with those parents, then users in those orgs
		// or duties.
		if ( (sOrgCode == null) || (sOrgCode.length() == 0) ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgUsers() : invalid parameter", -1);
			return null;
		}
		
		// The first level is the direct children; the given org's own code is not added to the
		// list.
		StringBuffer	sbQuery = new StringBuffer("SELECT org_code FROM tmaxsso_org WHERE p_org_code = '").append(escapeSql(sOrgCode)).append("'");
		String sNativeQuery = null;

		// query를 변환한다.
		TblMap tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		if ( tblMap != null )	sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
		else					sNativeQuery = sbQuery.toString();
		sbQuery = null;
		
		int nRet = dbMan.setNexeQuery(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgUsers()", nRet);
			return null;
		}
		
		ArrayList aOrgCode = new ArrayList();
		
		while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS )
			aOrgCode.add(dbMan.getString(1));
		
		// With no children the method returns null, and the later queries never run.
		if ( aOrgCode.size() == 0 ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgUsers() : domain["+sOrgCode+"] has no child org", -1);
			return null;
		}
		
		sbQuery = new StringBuffer();
		
		// Seeds the breadth-first walk with a copy, so aOrgCode keeps growing while aNewOrgCode
		// holds only the current level.
		ArrayList	aNewOrgCode = new ArrayList();
		for ( int i=0 ; i < aOrgCode.size() ; i++ )
			aNewOrgCode.add((String)aOrgCode.get(i));
		
		StringBuffer	sbWhere = null;
		
		// collect all descendant org codes level by level
		for(;;){
			// aNewOrgCode is never empty here, since an empty level breaks out below, so the built
			// text always opens with " WHERE (".
			sbWhere = new StringBuffer();
		
			// For B and C the text is " WHERE ( p_org_code = 'B' OR p_org_code = 'C'", and the
			// closing parenthesis is added when the query is assembled.
			for ( int i=0 ; i < aNewOrgCode.size() ; i++ ){
				if ( sbWhere.indexOf("WHERE") == -1 )
					sbWhere.append(" WHERE (");
				else
					sbWhere.append(" OR");
				sbWhere.append(" p_org_code = '").append(escapeSql((String)aNewOrgCode.get(i))).append("'");
			}
			
			sbQuery = new StringBuffer();
			// The closing parenthesis closes the group opened by the first " WHERE (".
			sbQuery.append("SELECT org_code FROM tmaxsso_org ").append(sbWhere.toString()).append(")");
			sNativeQuery = null;
			
			// query를 변환한다.
			if ( tblMap != null )	sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
			else					sNativeQuery = sbQuery.toString();
			sbQuery = null;
		
			// The same org tblMap fetched before the loop is reused for each level.
			nRet = dbMan.setNexeQuery(sNativeQuery);
			if ( nRet != ErrorCode.TMAX_SUCCESS ){
				if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgUsers()", nRet);
				return null;
			}
		
			aNewOrgCode = new ArrayList();
		
			while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS )
				aNewOrgCode.add(dbMan.getString(1));
		
			for ( int i=0 ; i < aNewOrgCode.size() ; i++ )
				aOrgCode.add((String)aNewOrgCode.get(i));
			
			// The loop ends on the first level with no children; in the example, D has none, so
			// aOrgCode ends as B, C, D.
			if ( aNewOrgCode.size() == 0 )	break;
		}
		
		sbWhere = new StringBuffer();
		// aOrgCode holds at least one code by now, so this WHERE is always opened and closed.
		for ( int i=0 ; i < aOrgCode.size() ; i++ ){
			if ( sbWhere.indexOf("WHERE") == -1 )
				sbWhere.append(" WHERE (");
			else
				sbWhere.append(" OR");
			sbWhere.append(" p_org_code = '").append(escapeSql((String)aOrgCode.get(i))).append("'");				
		}
			
		sbQuery = new StringBuffer();
		// Duties are collected for every org in the subtree, matched by their parent org code.
		sbQuery.append("SELECT duty_code FROM tmaxsso_duty ").append(sbWhere.toString()).append(")");
		sNativeQuery = null;
			
		// query를 변환한다.
		tblMap = (TblMap)hashTblMap.get("DUTYTBLMAP");
		if ( tblMap != null )	sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
		else					sNativeQuery = sbQuery.toString();
		sbQuery = null;
		
		nRet = dbMan.setNexeQuery(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgUsers()", nRet);
			return null;
		}
			
		ArrayList aDutyCode = new ArrayList();
		
		// An empty duty list is allowed; the user query then filters on org codes alone.
		while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS )
			aDutyCode.add(dbMan.getString(1));
		
		sbWhere = new StringBuffer();
		// Org terms come first and open the group, so the duty terms below always join with OR.
		for ( int i=0 ; i < aOrgCode.size() ; i++ ){
			if ( sbWhere.indexOf("WHERE") == -1 )
				sbWhere.append(" WHERE (");
			else
				sbWhere.append(" OR");
			sbWhere.append(" org_code = '").append(escapeSql((String)aOrgCode.get(i))).append("'");				
		}
		for ( int i=0 ; i < aDutyCode.size() ; i++ ){
			if ( sbWhere.indexOf("WHERE") == -1 )
				sbWhere.append(" WHERE (");
			else
				sbWhere.append(" OR");
			sbWhere.append(" duty_code = '").append(escapeSql((String)aDutyCode.get(i))).append("'");				
		}
		
		sbQuery = new StringBuffer();
		// A user matching by org or by duty is returned once per row of the query; the list keeps
		// the order the rows arrive in.
		sbQuery.append("SELECT login_id FROM tmaxsso_user ").append(sbWhere.toString()).append(")");
		sNativeQuery = null;
			
		// query를 변환한다.
		tblMap = (TblMap)hashTblMap.get("USERTBLMAP");
		if ( tblMap != null )	sNativeQuery = dbMan.exchangeQuery(sbQuery.toString(), tblMap);
		else					sNativeQuery = sbQuery.toString();
		sbQuery = null;
		
		nRet = dbMan.setNexeQuery(sNativeQuery);
		if ( nRet != ErrorCode.TMAX_SUCCESS ){
			if ( sysconf.sys_debuglog_flag )	Utils.printLog("TmaxRBAC.getOrgUsers()", nRet);
			return null;
		}
		
		ArrayList	aUserLoginID = new ArrayList();
		while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS )
			aUserLoginID.add(dbMan.getString(1));
		
		// Returns an empty list when the subtree has no users, and null only for the failure and
		// no-child cases above.
		return aUserLoginID;
	}	// end of public ArrayList getOrgUsers( DBManager dbMan, String sOrgCode )
	//****************************************************************
	//  End : getOrgUsers
	//****************************************************************
	
	
}

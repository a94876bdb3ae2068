/*
 * Handles the domain records of an RBAC store: reading one domain, counting and paging domain
 * searches, adding, updating and deleting domains, mapping roles to a domain, and collecting the
 * login ids of users under a domain's organization tree. Every method takes a DBManager and drives
 * it the same way: build SQL, optionally rewrite it with a table mapping from the shared
 * hashtable, then either setNexeQuery plus rsNext/getString to read rows, or setQuery plus
 * setPstmtString plus exeUpdate to write. Writes check existence or references with selectCount
 * first and report failures as ErrorCode values. Configuration and mappings live in static fields
 * filled by the constructor, so an instance must be constructed before any method runs.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Domain;
import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;

import java.util.ArrayList;
import java.util.Hashtable;

public class DomainAPI
{
	/**
	 * Static, so all DomainAPI instances share it and each construction replaces it; the debug-log
	 * checks, escapeQuote and the JDBC URL test for paging all read it, and a null value makes
	 * them throw.
	 */
	protected static Sysconf sysconf = null;
	/**
	 * Static table-mapping lookup shared by all instances; this class reads the keys DOMAINTBLMAP,
	 * ORGTBLMAP, DUTYTBLMAP and USERTBLMAP, and a missing key gives null, which makes the query
	 * run unmapped.
	 */
	protected static Hashtable hashTblMap = null;

	/**
	 * 생성자
	 *
	 * @param _sysconf	Sysconf 객체
	 * @param _hashTblMap	DB 테이블 매핑 정보
	 */
	public DomainAPI(Sysconf _sysconf, Hashtable _hashTblMap)
	{
		sysconf = _sysconf;
		hashTblMap = _hashTblMap;
	}

	/**
	 * SQL 문자열 리터럴에 넣을 값의 작은따옴표(MySQL 에서는 역슬래시도)를 이스케이프한다.
	 *
	 * @param value	원본 값
	 * @return 이스케이프된 값 (null 이면 null)
	 */
	private static String escapeQuote(String value)
	{
		// Delegates to Utils.escapeSql with the shared sysconf, so the escaping can depend on the
		// configured database; it is used for every value spliced into a quoted SQL literal in
		// this class.
		return Utils.escapeSql(value, sysconf);
	}

	/**
	 * domain_code로 domain 정보 반환
	 *
	 * @param dbMan	DBManager 객체
	 * @param sDomainCode 가져오고자 하는 domain 코드
	 * @return Domain 조회된 domain 정보(실패 시 null)
	 */
	public Domain getDomain(DBManager dbMan, String sDomainCode)
	{
		String query;
		TblMap tblMap;
		Domain domain;
		int nRet;

		// A null or empty code returns null, the same result as a query failure or a missing row,
		// so callers cannot tell these cases apart.
		if (sDomainCode == null || sDomainCode.length() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomain() : null parameter error.", -1);
			return null;
		}
		// The code is embedded as an escaped literal rather than bound; when DOMAINTBLMAP is
		// registered the finished query is passed through exchangeQuery before execution.
		query = new StringBuffer("SELECT domain_code, domain_name, domain_desc, system_flag FROM tmaxsso_domain WHERE domain_code = '").append(escapeQuote(sDomainCode)).append("' ORDER BY domain_code").toString();
		tblMap = (TblMap)hashTblMap.get("DOMAINTBLMAP");
		if (tblMap != null)
		{
			query = dbMan.exchangeQuery(query, tblMap);
		}

		nRet = dbMan.setNexeQuery(query);     //쿼리를 실행한다.
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomain()", nRet);
			return null;
		}

		domain = null;
		// Only the first row is read; domain_code is matched by equality, so more rows would only
		// come from duplicate codes.
		if (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) //조회된 결과가 있으면
		{
			int i = 1;

			domain = new Domain();
			domain.domain_code = dbMan.getString(i++);
			domain.domain_name = dbMan.getString(i++);
			domain.domain_desc = dbMan.getString(i++);
			// getBoolean reads the fourth column; system_flag is read only here, since getDomains
			// does not select it.
			domain.system_flag = dbMan.getBoolean(i++);
		}
		else
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog(new StringBuffer("TmaxRBAC.getDomain() no domain data. domain_code = ").append(sDomainCode).toString(), -1);
			return null;
		}
		return domain;
	}

	/**
	 * search 조건에 맞는 전체 domain의 갯수 반환
	 *
	 * @param dbMan	DBManager 객체
	 * @param searchCond 검색 조건 (domain_code, domain_name 으로 검색)
	 * @return 해당 search 조건에 맞는 전체 domain의 갯수
	 */
	public int getDomainSize(DBManager dbMan, Domain searchCond)
	{
		String where;
		TblMap tblMap;

		where = "";
		if (searchCond != null)
		{
			if (searchCond.domain_code != null && searchCond.domain_code.length() != 0)
			{
				// False for the first condition and true for the second when both are given, e.g.
				// code "A" and name "B" give " domain_code LIKE '%A%' AND domain_name LIKE '%B%'".
				if (where.length() > 0)
					where = new StringBuffer(where).append(" AND").toString();
				where = new StringBuffer(where).append(" domain_code LIKE '%").append(escapeQuote(searchCond.domain_code)).append("%'").toString();
			}
			if (searchCond.domain_name != null && searchCond.domain_name.length() != 0)
			{
				if (where.length() > 0)
					where = new StringBuffer(where).append(" AND").toString();
				where = new StringBuffer(where).append(" domain_name LIKE '%").append(escapeQuote(searchCond.domain_name)).append("%'").toString();
			}
		}

		tblMap = (TblMap)hashTblMap.get("DOMAINTBLMAP");
		// Applies the same filters as getDomains, so the count can be used to size the pages that
		// getDomains returns.
		return dbMan.selectCount("tmaxsso_domain", where, tblMap);
	}

	/**
	 * search 조건에 맞는 전체 domain의 정보를 반환
	 *
	 * @param dbMan	DBManager 객체
	 * @param searchCond 검색 조건 (domain_code, domain_name 으로 검색)
	 * @param nStartIndex	검색 시작 위치
	 * @param nCountIndex	리스트 갯수
	 * @return 해당 search조건에 맞는 전체 domain의 리스트 (실패 시 null)
	 */
	public ArrayList getDomains(DBManager dbMan, Domain searchCond, int nStartIndex, int nCountIndex)
	{
		Domain domain;
		String query;
		TblMap tblMap;
		int nRet;

		// Unlike getDomain this list omits system_flag, so Domain objects from here do not have it
		// filled in.
		query = "SELECT domain_code, domain_name, domain_desc FROM tmaxsso_domain";
		if (searchCond != null)
		{
			if (searchCond.domain_code != null && searchCond.domain_code.length() != 0)
			{
				// The base query has no WHERE, so the first non-empty condition adds " WHERE" and
				// the second adds " AND".
				if (query.indexOf("WHERE") == -1)
					query = new StringBuffer(query).append(" WHERE").toString();
				else
					query = new StringBuffer(query).append(" AND").toString();
				query = new StringBuffer(query).append(" domain_code LIKE '%").append(escapeQuote(searchCond.domain_code)).append("%'").toString();
			}
			if (searchCond.domain_name != null && searchCond.domain_name.length() != 0)
			{
				if (query.indexOf("WHERE") == -1)
					query = new StringBuffer(query).append(" WHERE").toString();
				else
					query = new StringBuffer(query).append(" AND").toString();
				query = new StringBuffer(query).append(" domain_name LIKE '%").append(escapeQuote(searchCond.domain_name)).append("%'").toString();
			}
		}
		// Ordering is added before paging so that each page is taken from a stable sequence.
		query = new StringBuffer(query).append(" ORDER BY domain_code").toString();
		tblMap = (TblMap)hashTblMap.get("DOMAINTBLMAP");
		if (tblMap != null)
		{
			query = dbMan.exchangeQuery(query, tblMap);
		}

		// Paging is applied only when nStartIndex is not negative and nCountIndex is positive, and only for
		// mysql or oracle URLs. Otherwise every matching row is returned. It is appended after
		// exchangeQuery, so the mapped query is what gets wrapped.
		if(sysconf.jdbcUrl.indexOf("mysql") >= 0 && nStartIndex >= 0 && nCountIndex > 0)
		{
			// MySQL's "LIMIT offset, count" form: with 10 and 10 it skips ten rows and returns the
			// next ten, so nStartIndex is zero-based.
			query = new StringBuffer(query).append(" LIMIT ").append(nStartIndex).append(", ").append(nCountIndex).toString();
		}
		if(sysconf.jdbcUrl.indexOf("oracle") >= 0 && nStartIndex >= 0 && nCountIndex > 0)
		{
			// Example with the unmapped query and nStartIndex 10, nCountIndex 10: the part before
			// the first "FROM" is "SELECT domain_code, domain_name, domain_desc", giving "SELECT
			// domain_code, domain_name, domain_desc, rn FROM (SELECT domain_code, domain_name,
			// domain_desc, rownum as rn FROM (<query>)) WHERE rn BETWEEN 11 AND 20", i.e. rows 11
			// to 20. The extra rn column is fourth and is never read below.
			int index = query.indexOf("FROM");

			query = new StringBuffer(query.substring(0, index-1)).append(", rn FROM ").append("(").append(query.substring(0, index-1)).append(", rownum as rn FROM (").append(query).append(")) WHERE rn BETWEEN ").append(nStartIndex+1).append(" AND ").append(nStartIndex+nCountIndex).toString();
		}

		nRet = dbMan.setNexeQuery(query);     //쿼리를 실행한다.
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomains()", nRet);
			return null;
		}

		// A successful query with no matching rows gives an empty list; null is returned only for
		// a failed query.
		ArrayList aDomain = new ArrayList();
		while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			int i = 1;
			domain = new Domain();
			domain.domain_code = dbMan.getString(i++);
			domain.domain_name = dbMan.getString(i++);
			domain.domain_desc = dbMan.getString(i++);
			aDomain.add(domain);
		}
		return aDomain;
	}

	/**
	 * domain 정보 insert
	 *
	 * @param dbMan	DBManager 객체
	 * @param	domain Domain 정보 (insert할 정보)
	 * @return 성공시 ErrorCode.TMAX_SUCCESS, 실패시 error code return
	 */
	public int addDomain(DBManager dbMan, Domain domain)
	{
		String query, where;
		TblMap tblMap;
		int nRet, cnt, i;

		if (domain == null)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addDomain() : null domain info", -1);
			return ErrorCode.TMAXRBAC_ADDDOMAIN_NULLDOMAIN;
		}
		// domain_desc is not checked, so it may be null and is bound as given.
		if (domain.domain_code == null || domain.domain_code.length() == 0 ||
		    domain.domain_name == null || domain.domain_name.length() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addDomain() : domain info not valid", -1);
			return ErrorCode.TMAXRBAC_ADDDOMAIN_NULLPARAM;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(domain.domain_code)).append("'").toString();
		tblMap = (TblMap)hashTblMap.get("DOMAINTBLMAP");
		cnt = dbMan.selectCount("tmaxsso_domain", where, tblMap);
		// A code that already exists is rejected before the INSERT, so the duplicate case returns
		// an error code instead of reaching the database.
		if (cnt > 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateDomain() : domain code is used", -1);
			return ErrorCode.TMAXRBAC_ADDDOMAIN_USEDDOMAINCODE;
		}

		// system_flag is not among the inserted columns, so new rows get whatever the table gives
		// that column by default.
		query = "INSERT INTO tmaxsso_domain (domain_code, domain_name, domain_desc) VALUES (?, ?, ?)";
		if (tblMap != null)
		{
			query = dbMan.exchangeQuery(query, tblMap);
		}
		nRet = dbMan.setQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addDomain()", nRet);
			return nRet;
		}

		i = 1;
		// Bind order must match the placeholders: code, name, desc.
		dbMan.setPstmtString(i++, domain.domain_code);
		dbMan.setPstmtString(i++, domain.domain_name);
		dbMan.setPstmtString(i++, domain.domain_desc);
		nRet = dbMan.exeUpdate();
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addDomain()", nRet);
			return nRet;
		}

		//액션 이력 출력
		CommonAPI.adminLog(dbMan, "DOMAIN", new StringBuffer("add domain : domain code = [").append(domain.domain_code).append("]").toString());
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * domain 정보 update
	 *
	 * @param dbMan	DBManager 객체
	 * @param domain Domain 정보 (update할 정보)
	 * @return 성공시 ErrorCode.TMAX_SUCCESS, 실패시 error code return
	 */
	public int updateDomain(DBManager dbMan, Domain domain)
	{
		String query, where;
		TblMap tblMap;
		int nRet, cnt, i;

		if (domain == null)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateDomain() : null domain info", -1);
			return ErrorCode.TMAXRBAC_UPDATEDOMAIN_NULLDOMAIN;
		}
		if (domain.domain_code == null || domain.domain_code.length() == 0 ||
		    domain.domain_name == null || domain.domain_name.length() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateDomain() : domain info not valid", -1);
			return ErrorCode.TMAXRBAC_UPDATEDOMAIN_NULLPARAM;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(domain.domain_code)).append("'").toString();
		tblMap = (TblMap)hashTblMap.get("DOMAINTBLMAP");
		cnt = dbMan.selectCount("tmaxsso_domain", where, tblMap);
		// Updating a code with no row is reported as NODOMAIN rather than run as an UPDATE that
		// changes nothing.
		if (cnt <= 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateDomain() : no domain info", -1);
			return ErrorCode.TMAXRBAC_UPDATEDOMAIN_NODOMAIN;
		}

		query = "UPDATE tmaxsso_domain SET domain_name = ?, domain_desc = ? WHERE domain_code = ?";
		if (tblMap != null)
		{
			query = dbMan.exchangeQuery(query, tblMap);
		}
		nRet = dbMan.setQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateDomain()", nRet);
			return nRet;
		}

		i = 1;
		// Name and desc fill the SET placeholders and code fills the WHERE placeholder, so this
		// order has to follow the column order in the statement.
		dbMan.setPstmtString(i++, domain.domain_name);
		dbMan.setPstmtString(i++, domain.domain_desc);
		dbMan.setPstmtString(i++, domain.domain_code);
		nRet = dbMan.exeUpdate();
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.updateDomain()", nRet);
			return nRet;
		}

		//액션 이력 출력
		CommonAPI.adminLog(dbMan, "DOMAIN", new StringBuffer("update domain : domain code = [").append(domain.domain_code).append("]").toString());
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * domain_code 에 해당하는 domain 정보 delete
	 *
	 * @param dbMan	DBManager 객체
	 * @param sDomainCode domain 코드 (삭제할 정보)
	 * @return 성공시 ErrorCode.TMAX_SUCCESS, 실패시 error code return
	 */
	public int deleteDomain(DBManager dbMan, String sDomainCode)
	{
		String query, where;
		TblMap tblMap;
		int nRet, cnt;

		// The checks run in a fixed order (domain exists, no org uses it, no role mapping uses it)
		// and the first one that fails gives the returned error code.
		if (sDomainCode == null || sDomainCode.length() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteDomain() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEDOMAIN_NULLPARAM;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(sDomainCode)).append("'").toString();
		tblMap = (TblMap)hashTblMap.get("DOMAINTBLMAP");
		cnt = dbMan.selectCount("tmaxsso_domain", where, tblMap);
		if (cnt <= 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteDomain() : no domain info", -1);
			return ErrorCode.TMAXRBAC_DELETEDOMAIN_NODOMAIN;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(sDomainCode)).append("'").toString();
		tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		// Counting with ORGTBLMAP refuses deletion while any organization row still points at this
		// domain.
		cnt = dbMan.selectCount("tmaxsso_org", where, tblMap);
		if (cnt > 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteDomain() : domain info used in org", -1);
			return ErrorCode.TMAXRBAC_DELETEDOMAIN_ORGUSED;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(sDomainCode)).append("'").toString();
		// This count uses the overload without a TblMap, so the mapping table is looked up under
		// its literal name.
		cnt = dbMan.selectCount("tmaxsso_domain_role", where);
		if (cnt > 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteDomain() : domain info used in role", -1);
			return ErrorCode.TMAXRBAC_DELETEDOMAIN_DOMAINROLEUSED;
		}

		query = "DELETE FROM tmaxsso_domain WHERE domain_code = ?";
		// tblMap was replaced with ORGTBLMAP above, so the domain mapping has to be fetched again
		// before the DELETE is rewritten.
		tblMap = (TblMap)hashTblMap.get("DOMAINTBLMAP");
		if (tblMap != null)
		{
			query = dbMan.exchangeQuery(query, tblMap);
		}
		nRet = dbMan.setQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteDomain()", nRet);
			return nRet;
		}
		// The code is bound as a parameter here, while the checks above spliced it in escaped.
		dbMan.setPstmtString(1, sDomainCode);
		nRet = dbMan.exeUpdate();
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteDomain()", nRet);
			return nRet;
		}

		//액션 이력 출력
		CommonAPI.adminLog(dbMan, "DOMAIN", new StringBuffer("delete domain : domain code = [").append(sDomainCode).append("]").toString());
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * domain에 해당하는 role 정보 리스트 반환
	 *
	 * @param dbMan	DBManager 객체
	 * @param sDomainCode 가져오고자 하는 domain 코드
	 * @return 조회된 domain에 해당하는 role 리스트 (실패 시 null)
	 */
	public ArrayList getDomainRole(DBManager dbMan, String sDomainCode)
	{
		Role role;
		String query, where;
		int nRet, cnt, i;

		if (sDomainCode == null || sDomainCode.length() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomainRole() : null parameter error.", -1);
			return null;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(sDomainCode)).append("'").toString();
		// With no mappings this returns null, not an empty list, so "no roles" looks the same as a
		// bad parameter or a query error.
		cnt = dbMan.selectCount("tmaxsso_domain_role", where);
		if (cnt <= 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomainRole() : no domain or duty info", -1);
			return null;
		}

		// Joins the mapping table to the role table on role_code; this query is not passed through
		// any table mapping.
		query = new StringBuffer("SELECT r.role_code, r.role_name, r.role_desc, r.disp_code FROM tmaxsso_domain_role dr, tmaxsso_role r WHERE dr.domain_code = '").append(escapeQuote(sDomainCode)).append("' AND dr.role_code = r.role_code").toString();
		nRet = dbMan.setNexeQuery(query);     //쿼리를 실행한다.
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomain()", nRet);
			return null;
		}

		ArrayList aRole = new ArrayList();
		role = null;
		i = 0;
		while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			// A new Role is made per row; i restarts at 1 so the four getString calls read columns
			// 1 to 4 in select order.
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
	 * domain과 역할 간 매핑
	 *
	 * @param dbMan	DBManager 객체
	 * @param sRoleCode 매핑할 role code
	 * @param sDomainCode 매핑할 domain code
	 * @return 성공 시 ErrorCode.TMAX_SUCCESS, 실패 시 error code 반환
	 */
	public int addRoleToDomain(DBManager dbMan, String sRoleCode, String sDomainCode)
	{
		String query, where;
		int nRet, cnt;

		// The checks run in a fixed order (parameters, domain exists, role exists, mapping not yet
		// present) and the first failure decides the returned code.
		if (sDomainCode == null || sDomainCode.length() == 0 ||
		    sRoleCode == null || sRoleCode.length() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRoleToDomain() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_NULLPARAM;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(sDomainCode)).append("'").toString();
		// Only the domain count uses DOMAINTBLMAP; the role and mapping-table counts below use
		// unmapped names.
		cnt = dbMan.selectCount("tmaxsso_domain", where, (TblMap)hashTblMap.get("DOMAINTBLMAP"));
		if (cnt <= 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRoleToDomain() : no domain or duty info", -1);
			return ErrorCode.TMAXRBAC_ADDRESTOROLE_NOORG;
		}

		where = new StringBuffer("role_code = '").append(escapeQuote(sRoleCode)).append("'").toString();
		cnt = dbMan.selectCount("tmaxsso_role", where);
		if (cnt <= 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRoleToDomain() : no role info", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_NOROLE;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(sDomainCode)).append("' AND role_code = '").append(escapeQuote(sRoleCode)).append("'").toString();
		cnt = dbMan.selectCount("tmaxsso_domain_role", where);
		// An existing pair is rejected here, so adding the same role twice returns an error
		// instead of inserting a second row.
		if (cnt > 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRoleToDomain() : role info already inserted", -1);
			return ErrorCode.TMAXRBAC_ADDROLETOORG_INSERTED;
		}

		query = "INSERT INTO tmaxsso_domain_role (domain_code, role_code) VALUES (?, ?)";
		nRet = dbMan.setQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRole() : nRet = ", nRet);
			return nRet;
		}
		// Domain code goes to the first placeholder and role code to the second, matching the
		// column list.
		dbMan.setPstmtString(1, sDomainCode);
		dbMan.setPstmtString(2, sRoleCode);
		nRet = dbMan.exeUpdate();
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.addRole() : nRet = ", nRet);
			return nRet;
		}

		//액션 이력 출력
		CommonAPI.adminLog(dbMan, "ROLE", new StringBuffer("add role to domain : role_code = [").append(sRoleCode).append("] -> domain_code = [").append(sDomainCode).append("]").toString());
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * domain과 역할 간 매핑해제
	 *
	 * @param dbMan	DBManager 객체
	 * @param sRoleCode 매핑해제할 role code
	 * @param sDomainCode 매핑해제할 domain code
	 * @return 성공 시 ErrorCode.TMAX_SUCCESS, 실패 시 error code 반환
	 */
	public int deleteRoleFromDomain(DBManager dbMan, String sRoleCode, String sDomainCode)
	{
		String query, where;
		int nRet, cnt;

		if (sDomainCode == null || sDomainCode.length() == 0 ||
		    sRoleCode == null || sRoleCode.length() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteRoleFromDomain() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEROLEFROMORG_NULLPARAM;
		}

		where = new StringBuffer("domain_code = '").append(escapeQuote(sDomainCode)).append("' AND role_code = '").append(escapeQuote(sRoleCode)).append("'").toString();
		// Deleting a pair that is not mapped returns NODATA, so success always means a row existed
		// at the time of the check.
		cnt = dbMan.selectCount("tmaxsso_domain_role", where);
		if (cnt <= 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteRoleFromDomain() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEROLEFROMORG_NODATA;
		}

		query = "DELETE FROM tmaxsso_domain_role WHERE domain_code = ? AND role_code = ?";
		nRet = dbMan.setQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteRoleFromDomain() : nRet = ", nRet);
			return nRet;
		}
		dbMan.setPstmtString(1, sDomainCode);
		dbMan.setPstmtString(2, sRoleCode);
		nRet = dbMan.exeUpdate();
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.deleteRoleFromDomain() : nRet = ", nRet);
			return nRet;
		}

		//액션 이력 출력
		CommonAPI.adminLog(dbMan, "ROLE", new StringBuffer("delete role from domain : role_code = [").append(sRoleCode).append("] <- domain_code = [").append(sDomainCode).append("]").toString());
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * 도메인 하위에 속한 사용자 리스트 반환
	 *
	 * @param dbMan	DBManager 객체
	 * @param sDomainCode 가져오고자 하는 domain code
	 * @return 조회된 domain에 속한 사용자 리스트 (실패 시 null)
	 */
	public ArrayList getDomainUsers(DBManager dbMan, String sDomainCode)
	{
		ArrayList aUserLoginID;
		ArrayList aOrgCode, aNewOrgCode, aDutyCode;
		StringBuffer where;
		TblMap tblMap;
		String query;
		int nRet;

		if (sDomainCode == null || sDomainCode.length() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomainUsers() : invalid parameter", -1);
			return null;
		}

		// First level: the organizations whose domain_code is this domain; if there are none the
		// method returns null instead of an empty user list.
		query = new StringBuffer("SELECT org_code FROM tmaxsso_org WHERE domain_code = '").append(escapeQuote(sDomainCode)).append("'").toString();
		tblMap = (TblMap)hashTblMap.get("ORGTBLMAP");
		if (tblMap != null)
		{
			query = dbMan.exchangeQuery(query, tblMap);
		}
		nRet = dbMan.setNexeQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomainUsers()", nRet);
			return null;
		}

		aOrgCode = new ArrayList();
		while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			aOrgCode.add(dbMan.getString(1));
		}
		if (aOrgCode.size() == 0)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog(new StringBuffer("TmaxRBAC.getDomainUsers() : domain[").append(sDomainCode).append("] has no child org").toString(), -1);
			return null;
		}

		where = new StringBuffer();
		// aNewOrgCode holds the most recently found level and aOrgCode keeps all levels found so
		// far.
		aNewOrgCode = new ArrayList();
		for (int i=0; i<aOrgCode.size(); i++)
		{
			aNewOrgCode.add((String)aOrgCode.get(i));
		}
		// Walks the tree one level at a time by matching p_org_code. Example: domain orgs [A], A's
		// children B and C, B's child E; the first pass finds [B,C] and aOrgCode is [A,B,C], the
		// second finds [E] giving [A,B,C,E], and the third finds nothing, which ends the loop.
		do
		{
			where = new StringBuffer();

			// aNewOrgCode is non-empty whenever this loop runs, since the do-while repeats only
			// when the last level was non-empty, so the "WHERE (" prefix is always written and the
			// ")" added below closes it; e.g. [B,C] gives " WHERE ( p_org_code = 'B' OR p_org_code
			// = 'C')".
			for (int i=0; i<aNewOrgCode.size(); i++)
			{
				if (where.indexOf("WHERE") == -1)
					where.append(" WHERE (");
				else
					where.append(" OR");
				where.append(new StringBuffer(" p_org_code = '").append(escapeQuote((String)aNewOrgCode.get(i))).append("'").toString());
			}

			query = new StringBuffer("SELECT org_code FROM tmaxsso_org ").append(where.toString()).append(")").toString();
			// tblMap still holds ORGTBLMAP here, as each level queries the organization table
			// again.
			if (tblMap != null)
			{
				query = dbMan.exchangeQuery(query, tblMap);
			}
			nRet = dbMan.setNexeQuery(query);
			if (nRet != ErrorCode.TMAX_SUCCESS)
			{
				if (sysconf.sys_debuglog_flag)
					Utils.printLog("TmaxRBAC.getDomainUsers()", nRet);
				return null;
			}

			aNewOrgCode = new ArrayList();
			while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
			{
				aNewOrgCode.add(dbMan.getString(1));
			}
			for (int i=0; i<aNewOrgCode.size(); i++)
			{
				aOrgCode.add((String)aNewOrgCode.get(i));
			}
		} while (aNewOrgCode.size() != 0);

		where = new StringBuffer();
		// Duties are matched by p_org_code against every organization collected across all levels,
		// not only the first level.
		for (int i=0; i<aOrgCode.size(); i++)
		{
			if (where.indexOf("WHERE") == -1)
				where.append(" WHERE (");
			else
				where.append(" OR");
			where.append(new StringBuffer(" p_org_code = '").append(escapeQuote((String)aOrgCode.get(i))).append("'").toString());
		}
		// aOrgCode is non-empty here (an empty first result returned null earlier), so this WHERE
		// clause is never empty.
		query = new StringBuffer("SELECT duty_code FROM tmaxsso_duty ").append(where.toString()).append(")").toString();
		tblMap = (TblMap)hashTblMap.get("DUTYTBLMAP");
		if (tblMap != null)
		{
			query = dbMan.exchangeQuery(query, tblMap);
		}
		nRet = dbMan.setNexeQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomainUsers()", nRet);
			return null;
		}

		aDutyCode = new ArrayList();
		while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			aDutyCode.add(dbMan.getString(1));
		}

		where = new StringBuffer();
		// Users match if their org_code is any collected organization or their duty_code is any
		// found duty, all joined by OR inside one parenthesised group; an empty duty list leaves
		// only the organization conditions.
		for (int i=0; i<aOrgCode.size(); i++)
		{
			if (where.indexOf("WHERE") == -1)
				where.append(" WHERE (");
			else
				where.append(" OR");
			where.append(new StringBuffer(" org_code = '").append(escapeQuote((String)aOrgCode.get(i))).append("'").toString());
		}
		for (int i=0; i<aDutyCode.size(); i++)
		{
			if (where.indexOf("WHERE") == -1)
				where.append(" WHERE (");
			else
				where.append(" OR");
			where.append(new StringBuffer(" duty_code = '").append(escapeQuote((String)aDutyCode.get(i))).append("'").toString());
		}
		query = new StringBuffer("SELECT login_id FROM tmaxsso_user ").append(where.toString()).append(")").toString();
		tblMap = (TblMap)hashTblMap.get("USERTBLMAP");
		if (tblMap != null)
		{
			query = dbMan.exchangeQuery(query, tblMap);
		}
		nRet = dbMan.setNexeQuery(query);
		if (nRet != ErrorCode.TMAX_SUCCESS)
		{
			if (sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getDomainUsers()", nRet);
			return null;
		}

		// When the query succeeds but no user matches, an empty list is returned instead of null.
		aUserLoginID = new ArrayList();
		while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			aUserLoginID.add(dbMan.getString(1));
		}
		return aUserLoginID;
	}
}

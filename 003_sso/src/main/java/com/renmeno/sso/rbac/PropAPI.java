package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Prop;
import com.renmeno.sso.rbac.object.Sysconf;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * TmaxSSO User Property에 관련된 API들을 제공한다.<br>
 * <br>
 */
public class PropAPI {

	//----------------------------------------------------------------
	// variable
	//----------------------------------------------------------------
	/**TMaxSSO상의 환경설정 값들을 모아놓은 객체*/
	protected static Sysconf sysconf=null;
	/**각종 필요한 Module들의 정보를 가지고 있는 Hash Table*/
	protected static Hashtable hashTblMap=null;

	//----------------------------------------------------------------
	// constructor
	//----------------------------------------------------------------
	/**
     * 전달받은 환경설정 객체 및 필요한 모듈들의 정보가 저장된 Hash Table을 이용하여 PropAPI 객체를 생성한다.<br>
     * <br>
     * @param sysconf TMaxSSO상의 환경설정 값들을 모아놓은 객체
     * @param hashTblMap 각종 필요한 Module들의 정보를 가지고 있는 Hash Table
     */
	public PropAPI(Sysconf sysconf, Hashtable hashTblMap) {
		// These fields are static, so the most recently constructed PropAPI sets the values that
		// every instance uses.
		PropAPI.sysconf = sysconf;
		PropAPI.hashTblMap = hashTblMap;
	}

	/**
	 * SQL 문자열 리터럴에 넣을 값의 작은따옴표를 이스케이프한다. null은 그대로 돌려준다.
	 */
	private static String escapeQuote(String value) {
		if (value==null) return null;
		// Each quote is doubled so the value stays inside a SQL string literal. For example, a'b
		// becomes a''b.
		return value.replace("'", "''");
	}

	/**
	 * DDL에 그대로 쓰일 컬럼 이름이 따옴표 없는 식별자 문자(문자, 숫자, _, $, #)로만 이루어졌는지 검사한다.
	 */
	private static boolean isPlainIdentifier(String name) {
		// Null or empty is rejected. Character.isLetterOrDigit also accepts non-ASCII letters and
		// digits.
		if (name==null || name.length()==0) return false;
		for (int k=0; k<name.length(); k++) {
			char c=name.charAt(k);
			if (!Character.isLetterOrDigit(c) && c!='_' && c!='$' && c!='#') return false;
		}
		return true;
	}

	/**
     * 사용자 속성 정보를 가져온다.<br>
     * DB에 커넥션을 맺고 getConnection()에서 얻어온 커넥션을 함께 주어야 한다.<br>
     * <br>
     * @param dbMan DB에 접근 가능한 DBManager 객체
     * @param sColumnName 사용자 속성의 컬럼 이름
     * @return 전달받은 사용자 속성 이름에 해당하는 사용자 속성 정보가 있으면 User Property 객체를, 없거나 오류 발생하면 null을 리턴
     */
	public Prop getUserProp(DBManager dbMan,
			String sColumnName) {
		// Without a connection the method returns null, the same as when nothing is found.
		if (dbMan==null || dbMan.getConnection()==null) return null;

		String query=new StringBuffer()
			.append("SELECT column_name, prop_name, prop_desc, prop_type, ")
			.append("length, seqno, not_null_flag, display_flag, system_flag, ")
			.append("readonly_flag, disp_grp_code ")
			.append("FROM tmaxsso_user_prop ")
			.append("WHERE column_name = '").append(escapeQuote(sColumnName)).append("'").toString();
		int nRet=dbMan.setNexeQuery(query);
		if (nRet!=ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getUserProps()", nRet);
			return null;
		}
		Prop prop=null;
		int i=0;
		// Only the first row is read. If nothing matches, null is returned.
		if (dbMan.rsNext()==ErrorCode.TMAX_SUCCESS) {
			prop=new Prop();
			i=1;
			// Column indexes are 1-based and must follow the order of the select list above.
			prop.column_name=dbMan.getString(i++);
			prop.prop_name=dbMan.getString(i++);
			prop.prop_desc=dbMan.getString(i++);
			prop.prop_type=dbMan.getString(i++);
			prop.length=dbMan.getInt(i++);
			prop.seqno=dbMan.getInt(i++);
			prop.not_null_flag=dbMan.getBoolean(i++);
			prop.display_flag=dbMan.getBoolean(i++);
			prop.system_flag=dbMan.getBoolean(i++);
			prop.readonly_flag=dbMan.getBoolean(i++);
			prop.disp_grp_code=dbMan.getString(i++);
		}

		// Only LV properties carry a display group, and it is looked up by disp_grp_code.
		if (prop!=null && prop.prop_type.compareTo("LV")==0) {
			DispAPI dispAPI=new DispAPI(sysconf, hashTblMap);
			prop.dispgroup=dispAPI.getDispGroup(dbMan, prop.disp_grp_code);
		}
		return prop;
	}

	/**
     * 사용자 속성 정보의 전체 개수를 가져온다.<br>
     * DB에 커넥션을 맺고 getConnection()에서 얻어온 커넥션을 함께 주어야 한다.<br>
     * 검색 조건을 넣지 않으려면 null을 넣으면 된다.<br>
     * <br>
     * @param dbMan DB에 접근 가능한 DBManager 객체
     * @param searchCond 검색 조건 객체. column_name과 prop_name을 셋할 수 있음.
     * @return 전달받은 검색 조건에 해당하는 사용자 속성 수
     */
	public int getUserPropsSize(DBManager dbMan,
			Prop searchCond) {
		// This returns the error code instead of a count, so callers must tell a negative code
		// apart from a row count.
		if (dbMan==null || dbMan.getConnection()==null) return ErrorCode.TMAX_DBCONNECT;

		// Only condition text is built here, without the WHERE keyword. It stays empty when no
		// search field is set.
		String where = new String("");
		if (searchCond!=null && searchCond.column_name!=null &&
				searchCond.column_name.length()!=0) {
			if (where.length() > 0) {where=where + " AND";}
			where=where + " column_name LIKE '%" + escapeQuote(searchCond.column_name) + "%'";
		}

		if (searchCond!=null && searchCond.prop_name!=null &&
				searchCond.prop_name.length()!=0) {
			if (where.length() > 0) {where=where + " AND";}
			where=where + " prop_name LIKE '%" + escapeQuote(searchCond.prop_name) + "%'";
		}

		return dbMan.selectCount("tmaxsso_user_prop", where);
	}

	/**
     * 사용자 속성 정보들을 가져온다.<br>
     * DB에 커넥션을 맺고 getConnection()에서 얻어온 커넥션을 함께 주어야 한다.<br>
     * 시작 index와 count index를 0과 -1로 주면 해당 condtion에 만족하는 모든 정보(rows)를 가져온다.<br>
     * nStartIndex와 nCountIndex가 둘 다 0이 아닌 양의 정수면 list를 까서(paging) 가져온다.<br>
     * <br>
     * @param dbMan DB에 접근 가능한 DBManager 객체
     * @param searchCond 검색 조건 객체. column_name과 prop_name을 셋할 수 있음.
     * @param nStartIndex 시작 index
     * @param nCountIndex count index
     * @return 사용자 속성 정보들을 셋한 리스트. 오류가 발생하면 null을 리턴.
     */
	public ArrayList getUserProps(DBManager dbMan,
			Prop searchCond,
			int nStartIndex, int nCountIndex) {
		if (dbMan==null || dbMan.getConnection()==null) return null;

		String query="SELECT column_name, prop_name, prop_desc, prop_type, "
			+ "length, seqno, not_null_flag, display_flag, system_flag, "
			+ "readonly_flag, disp_grp_code "
			+ "FROM tmaxsso_user_prop";

		if (searchCond!=null && searchCond.column_name!=null &&
				searchCond.column_name.length()!=0) {
			// The base select has no WHERE, so the first set condition adds WHERE and a second one
			// adds AND.
			if (query.indexOf("WHERE")==-1) {query=query + " WHERE";}
			else {query=query + " AND";}
			query=query + " column_name LIKE '%" + escapeQuote(searchCond.column_name) + "%'";
		}

		if (searchCond!=null && searchCond.prop_name!=null &&
				searchCond.prop_name.length()!=0) {
			if (query.indexOf("WHERE")==-1) {query=query + " WHERE";}
			else {query=query + " AND";}
			query=query + " prop_name LIKE '%" + escapeQuote(searchCond.prop_name) + "%'";
		}

		// Ordering is added before either paging form, so pages follow seqno order.
		query=query + " ORDER BY seqno";

		// for mysql
		if (sysconf.jdbcUrl.indexOf("mysql") >= 0) {
			if (nStartIndex >= 0 && nCountIndex > 0) {
				// MySQL takes LIMIT offset, count, so nStartIndex is the number of rows skipped.
				// For example, 10, 5 returns rows 11 to 15. Paging applies only when the start is
				// not negative and the count positive; 0 and -1 return every row.
				query=query + " LIMIT " + nStartIndex + ", " + nCountIndex;
			}
		}

		// for oracle
		if (sysconf.jdbcUrl.indexOf("oracle") >= 0) {
			if (nStartIndex >= 0 && nCountIndex > 0) {
				// The first FROM is always the one in the base select, because search values are
				// appended after it.
				int index=query.indexOf("FROM");
				// For Oracle the ordered query is nested so rownum is numbered after ORDER BY
				// seqno. substring(0, index-1) is the select list without the space before FROM,
				// reused in both outer levels with rn added. For example, start 11 and count 10
				// give rn BETWEEN 12 AND 21.
				query=query.substring(0, index-1) + ", rn FROM "
					+ "("
					+ query.substring(0, index-1) + ", rownum as rn FROM ("
					+ query + ")"
					+ ") WHERE rn BETWEEN " + (nStartIndex + 1) + " AND " + (nStartIndex + nCountIndex);
			}
		}

		int nRet=dbMan.setNexeQuery(query);
		if (nRet!=ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getUserProps()", nRet);
			return null;
		}

		ArrayList props=new ArrayList();
		Prop prop=null;
		int i=0;

		while (dbMan.rsNext()==ErrorCode.TMAX_SUCCESS) {
			prop=new Prop();
			i=1;
			prop.column_name=dbMan.getString(i++);
			prop.prop_name=dbMan.getString(i++);
			prop.prop_desc=dbMan.getString(i++);
			prop.prop_type=dbMan.getString(i++);
			prop.length=dbMan.getInt(i++);
			prop.seqno=dbMan.getInt(i++);
			prop.not_null_flag=dbMan.getBoolean(i++);
			prop.display_flag=dbMan.getBoolean(i++);
			prop.system_flag=dbMan.getBoolean(i++);
			prop.readonly_flag=dbMan.getBoolean(i++);
			prop.disp_grp_code=dbMan.getString(i++);
			props.add(prop);
		}

		// Display groups are loaded after every row has been read, so the lookups that use the
		// same dbMan run after this result set is read.
		for (i=0; i<props.size(); i++) {
			prop=(Prop)props.get(i);
			if (prop.prop_type.compareTo("LV")==0) {
				DispAPI dispAPI=new DispAPI(sysconf, hashTblMap);
				prop.dispgroup=dispAPI.getDispGroup(dbMan, prop.disp_grp_code);
			}
		}
		return props;
	}

	/**
     * 사용자 속성을 추가한다.<br>
     * DB에 커넥션을 맺고 getConnection()에서 얻어온 커넥션을 함께 주어야 한다.<br>
     * <br>
     * @param dbMan DB에 접근 가능한 DBManager 객체
     * @param prop 추가할 사용자 속성 객체. column_name, prop_name, prop_type, length는 반드시 셋해야 함.
     * @return Return Code. 실패하면 에러 코드를 리턴
     */
	public int addUserProp(DBManager dbMan,
			Prop prop) {
		if (dbMan==null || dbMan.getConnection()==null) return ErrorCode.TMAX_DBCONNECT;

		if (prop==null) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.addUserProp() : null prop info", -1);
			return ErrorCode.TMAXRBAC_ADDPROP_NULLPROP;
		}

		// LV properties need disp_grp_code because reads load their display group from it.
		if (prop.column_name==null || prop.column_name.length() == 0 ||
				prop.prop_name==null || prop.prop_name.length() == 0 ||
				prop.prop_type==null || prop.prop_type.length() == 0 ||
				prop.length <= 0 ||
				(prop.prop_type.compareTo("LV")==0 &&
					(prop.disp_grp_code==null ||
						prop.disp_grp_code.length()==0))) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.addUserProp() : prop info not valid", -1);
			return ErrorCode.TMAXRBAC_ADDPROP_NULLPARAM;
		}

		// column_name is placed unquoted into ALTER TABLE, so it must pass the identifier check
		// before any query runs.
		if (!isPlainIdentifier(prop.column_name)) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.addUserProp() : prop info not valid", -1);
			return ErrorCode.TMAXRBAC_ADDPROP_NULLPARAM;
		}

		String where = new StringBuffer()
			.append("column_name = '").append(escapeQuote(prop.column_name)).append("'").toString();
		// A column_name that is already registered is rejected before anything is written.
		int cnt=dbMan.selectCount("tmaxsso_user_prop", where);
		if (cnt > 0) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.addUserProp() : column_name is used", -1);
			return ErrorCode.TMAXRBAC_ADDPROP_USEDPROPCODE;
		}

		// The display group must exist whenever a code is given, for any prop_type, not only for
		// LV.
		if (prop.disp_grp_code!=null && prop.disp_grp_code.length()!=0) {
			where=new StringBuffer()
				.append("disp_grp_code = '").append(escapeQuote(prop.disp_grp_code)).append("'").toString();
			cnt=dbMan.selectCount("tmaxsso_disp_group", where);
			if (cnt <= 0) {
				if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addUserProp() : " +
					"unknown disp_grp_code.[" + prop.disp_grp_code + "]", -1);
				return ErrorCode.TMAXRBAC_ADDPROP_UNKNOWNDISPGRP;
			}
		}

		// The new property is placed last. For example, if MAX(seqno) is 7, it gets 8. If no row
		// is read, the caller's seqno is kept.
		String query="SELECT MAX(seqno) FROM tmaxsso_user_prop";
		int nRet=dbMan.setNexeQuery(query);
		if (nRet!=ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addUserProp()", nRet);
			return ErrorCode.TMAXRBAC_ADDPROP_USEDPROPCODE;
		}

		if (dbMan.rsNext()==ErrorCode.TMAX_SUCCESS) {
			prop.seqno=dbMan.getInt(1) + 1;
		}

		query="INSERT INTO tmaxsso_user_prop ("
			+ "column_name, prop_name, prop_desc, prop_type, "
			+ "length, seqno, not_null_flag, display_flag, system_flag, "
			+ "readonly_flag, disp_grp_code"
			+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		nRet=dbMan.setQuery(query);
		if (nRet!=ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addUserProp()", nRet);
			return nRet;
		}
		int i=1;
		dbMan.setPstmtString(i++, prop.column_name);
		dbMan.setPstmtString(i++, prop.prop_name);
		dbMan.setPstmtString(i++, prop.prop_desc);
		dbMan.setPstmtString(i++, prop.prop_type);
		dbMan.setPstmtInt(i++, prop.length);
		dbMan.setPstmtInt(i++, prop.seqno);
		dbMan.setPstmtBoolean(i++, prop.not_null_flag);
		dbMan.setPstmtBoolean(i++, prop.display_flag);
		dbMan.setPstmtBoolean(i++, prop.system_flag);
		dbMan.setPstmtBoolean(i++, prop.readonly_flag);
		dbMan.setPstmtString(i++, prop.disp_grp_code);

		nRet=dbMan.exeUpdate();
		if (nRet!=ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addUserProp()", nRet);
			return nRet;
		}

		// The user table column is added only after the metadata row is inserted. The VARCHAR size
		// is prop.length, which was checked to be positive above.
		query = new StringBuffer()
				.append("ALTER TABLE tmaxsso_user ADD ").append(prop.column_name)
				.append(" VARCHAR(" ).append(prop.length).append(")").toString();
		nRet = dbMan.setNexeUpdate( query );
		if( nRet != ErrorCode.TMAX_SUCCESS ) {
			if( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.addUserProp()", nRet );
			dbMan.setNexeUpdate( new StringBuffer()
				.append("DELETE FROM tmaxsso_user_prop WHERE column_name = '").append(escapeQuote(prop.column_name)).append("'").toString() );
			return nRet;
		}

		CommonAPI.adminLog( dbMan, "PROP", new StringBuffer()
				.append("add prop : column_name = [").append(prop.column_name).append("]")
				.toString() );

		return ErrorCode.TMAX_SUCCESS;
	}

	/**
     * 사용자 속성을 변경한다.<br>
     * DB에 커넥션을 맺고 getConnection()에서 얻어온 커넥션을 함께 주어야 한다.<br>
     * prop의 column_name을 조건으로 하고, prop의 나머지 정보들로 update한다.<br>
     * prop_type은 변경할 수 없다. prop_type을 변경하고 싶으면 삭제 후 다시 추가하면 된다.<br>
     * <br>
     * @param dbMan DB에 접근 가능한 DBManager 객체
     * @param prop 변경된 정보를 셋한 사용자 속성 객체. column_name, prop_name, prop_type, length는 반드시 셋해야 함.
     * @return Return Code. 실패하면 에러 코드를 리턴
     */
	public int updateUserProp(DBManager dbMan,
			Prop prop) {
		if (dbMan==null || dbMan.getConnection()==null) return ErrorCode.TMAX_DBCONNECT;

		if (prop==null) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.updateProp() : null prop info", -1);
			return ErrorCode.TMAXRBAC_UPDATEPROP_NULLPROP;
		}

		if (prop.column_name==null || prop.column_name.length() == 0 ||
				prop.prop_name==null || prop.prop_name.length() == 0 ||
				prop.length <= 0 ||
				(prop.prop_type.compareTo("LV")==0 &&
					(prop.disp_grp_code==null ||
						prop.disp_grp_code.length()==0))) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.updateProp() : prop info not valid", -1);
			return ErrorCode.TMAXRBAC_UPDATEPROP_NULLPARAM;
		}

		String where = new StringBuffer()
			.append("column_name = '").append(escapeQuote(prop.column_name)).append("'").toString();
		int cnt=dbMan.selectCount("tmaxsso_user_prop", where);
		if (cnt <= 0) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.updateProp() : no prop info", -1);
			return ErrorCode.TMAXRBAC_UPDATEPROP_NOPROP;
		}

		if (prop.disp_grp_code!=null && prop.disp_grp_code.length()!=0) {
			where=new StringBuffer()
				.append("disp_grp_code = '").append(escapeQuote(prop.disp_grp_code)).append("'").toString();
			cnt=dbMan.selectCount("tmaxsso_disp_group", where);
			if (cnt <= 0) {
				if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateProp() : " +
					"unknown disp_grp_code.[" + prop.disp_grp_code + "]", -1);
				return ErrorCode.TMAXRBAC_UPDATEPROP_UNKNOWNDISPGRP;
			}
		}

		// Only metadata is updated. prop_type and seqno are not in the SET list, and column_name
		// is only the key. The tmaxsso_user column is not altered here, so a changed length is
		// stored in the metadata only.
		String query = new StringBuffer()
			.append("UPDATE tmaxsso_user_prop SET ")
			.append("prop_name = ?, prop_desc = ?, length = ?, not_null_flag = ?, ")
			.append("display_flag = ?, system_flag = ?, readonly_flag = ?, ")
			.append("disp_grp_code = ? ")
			.append("WHERE column_name = '").append(escapeQuote(prop.column_name)).append("'").toString();

		int nRet=dbMan.setQuery(query);
		if (nRet!=ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateProp()", nRet);
			return nRet;
		}
		int i=1;
		dbMan.setPstmtString(i++, prop.prop_name);
		dbMan.setPstmtString(i++, prop.prop_desc);
		dbMan.setPstmtInt(i++, prop.length);
		dbMan.setPstmtBoolean(i++, prop.not_null_flag);
		dbMan.setPstmtBoolean(i++, prop.display_flag);
		dbMan.setPstmtBoolean(i++, prop.system_flag);
		dbMan.setPstmtBoolean(i++, prop.readonly_flag);
		dbMan.setPstmtString(i++, prop.disp_grp_code);

		nRet=dbMan.exeUpdate();
		if (nRet!=ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.updateProp()", nRet);
			return nRet;
		}

		CommonAPI.adminLog( dbMan, "PROP", new StringBuffer()
				.append("update prop : column_name = [").append(prop.column_name).append("]")
				.toString() );

		return ErrorCode.TMAX_SUCCESS;
	}

	/**
     * 사용자 속성을 삭제한다.<br>
     * DB에 커넥션을 맺고 getConnection()에서 얻어온 커넥션을 함께 주어야 한다.<br>
     * <br>
     * @param dbMan DB에 접근 가능한 DBManager 객체
     * @param sColumnName 삭제할 사용자 속성의 컬럼 이름
     * @return Return Code. 실패하면 에러 코드를 리턴
     */
	public int deleteUserProp(DBManager dbMan,
			String sColumnName) {
		if (dbMan==null || dbMan.getConnection()==null) return ErrorCode.TMAX_DBCONNECT;

		// The identifier check also applies here because the name is later used in DDL.
		if (sColumnName==null || sColumnName.length()==0 || !isPlainIdentifier(sColumnName)) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.deleteProp() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_DELETEPROP_NULLPARAM;
		}

		String query = new StringBuffer()
			.append("SELECT seqno FROM tmaxsso_user_prop ")
			.append("WHERE column_name = '").append(escapeQuote(sColumnName)).append("'").toString();
		int nRet=dbMan.setNexeQuery(query);
		if (nRet!=ErrorCode.TMAX_SUCCESS) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.getUserProps()", nRet);
			return nRet;
		}

		int seqno=-1;
		// With no matching row, nothing is changed and NOPROP is returned.
		if (dbMan.rsNext()==ErrorCode.TMAX_SUCCESS) {
			seqno=dbMan.getInt(1);
			// sColumnName goes unquoted into DROP, so it was checked as a plain identifier at the
			// start of the method.
			query = new StringBuffer()
				.append("ALTER TABLE tmaxsso_user DROP (").append(sColumnName).append(")").toString();
			nRet=dbMan.setNexeUpdate(query);
			if (nRet!=ErrorCode.TMAX_SUCCESS) {
				if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteProp()", nRet);
				return nRet;
			}

			// This closes the gap left by the deleted row. For example, with seqnos 1 to 5 and 3
			// deleted, 4 and 5 become 3 and 4. The deleted row is not above its own seqno, so it
			// is unchanged.
			query = new StringBuffer()
				.append("UPDATE tmaxsso_user_prop SET seqno = seqno - 1 WHERE seqno > ").append(seqno).toString();
			nRet=dbMan.setNexeUpdate(query);
			if (nRet!=ErrorCode.TMAX_SUCCESS) {
				if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteProp()", nRet);
				return nRet;
			}

			query = new StringBuffer()
				.append("DELETE FROM tmaxsso_user_prop WHERE column_name = '").append(escapeQuote(sColumnName)).append("'").toString();
			nRet=dbMan.setNexeUpdate(query);
			if (nRet!=ErrorCode.TMAX_SUCCESS) {
				if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.deleteProp()", nRet);
				return nRet;
			}

			CommonAPI.adminLog( dbMan, "PROP", new StringBuffer()
					.append("delete prop : column_name = [").append(sColumnName).append("]")
					.toString() );

			return ErrorCode.TMAX_SUCCESS;
		}

		if (sysconf.sys_debuglog_flag) Utils.printLog(
			"TmaxRBAC.deleteProp() : no prop info", -1);
		return ErrorCode.TMAXRBAC_DELETEPROP_NOPROP;
	}

	/**
     * 사용자 속성 정보의 seqno를 변경한다.<br>
     * DB에 커넥션을 맺고 getConnection()에서 얻어온 커넥션을 함께 주어야 한다.<br>
     * seqno는 최대값 이하이어야 한다.<br>
     * <br>
     * @param dbMan DB에 접근 가능한 DBManager 객체
     * @param sColumnName seqno를 변경할 사용자 속성의 column name
     * @param nNewSeqno 변경할 seqno
     * @return Return Code. 실패하면 에러 코드를 리턴
     */
	public int changePropSeqno(DBManager dbMan,
			String sColumnName,
			int nNewSeqno) {
		if (dbMan==null || dbMan.getConnection()==null) return ErrorCode.TMAX_DBCONNECT;

		if (sColumnName==null || sColumnName.length()==0) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.changePropSeqno() : invalid parameter", -1);
			return ErrorCode.TMAXRBAC_CHANGEPROPSEQNO_NULLPARAM;
		}

		String where = new StringBuffer()
			.append("column_name = '").append(escapeQuote(sColumnName)).append("'").toString();
		int cnt=dbMan.selectCount("tmaxsso_user_prop", where);
		if (cnt <= 0) {
			if (sysconf.sys_debuglog_flag) Utils.printLog(
				"TmaxRBAC.changePropSeqno() : no prop info", -1);
			return ErrorCode.TMAXRBAC_CHANGEPROPSEQNO_NOPROP;
		}

		int nMaxSeqno=-1;
		dbMan.setNexeQuery("SELECT MAX(seqno) FROM tmaxsso_user_prop");
		if (dbMan.rsNext()==ErrorCode.TMAX_SUCCESS) {
			nMaxSeqno=dbMan.getInt(1);
		}

		// A requested seqno above nMaxSeqno is rejected.
		if (nMaxSeqno < nNewSeqno) {
			if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.addProp()", -1);
			return ErrorCode.TMAXRBAC_CHANGEPROPSEQNO_OVERMAXSEQNO;
		}

		int nOldSeqno=-1;
		dbMan.setNexeQuery(new StringBuffer()
			.append("SELECT seqno FROM tmaxsso_user_prop WHERE column_name = '").append(escapeQuote(sColumnName)).append("'").toString());
		if (dbMan.rsNext()==ErrorCode.TMAX_SUCCESS) {
			nOldSeqno=dbMan.getInt(1);
		}

		// If the seqno equals the current seqno, both updates are skipped, but the admin log entry
		// is still written.
		if (nOldSeqno != nNewSeqno) {
			String query = (nOldSeqno < nNewSeqno)
				? new StringBuffer()
					.append("UPDATE tmaxsso_user_prop SET seqno = seqno - 1 WHERE seqno > ").append(nOldSeqno)
					.append(" AND seqno <= ").append(nNewSeqno).toString()
				: new StringBuffer()
					.append("UPDATE tmaxsso_user_prop SET seqno = seqno + 1 WHERE seqno >= ").append(nNewSeqno)
					.append(" AND seqno < ").append(nOldSeqno).toString();
			int nRet=dbMan.setNexeUpdate(query);
			if (nRet!=ErrorCode.TMAX_SUCCESS) {
				if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.changePropSeqno()", nRet);
				return nRet;
			}

			query = new StringBuffer()
				.append("UPDATE tmaxsso_user_prop SET seqno = ").append(nNewSeqno)
				.append(" WHERE column_name = '").append(escapeQuote(sColumnName)).append("'").toString();
			nRet=dbMan.setNexeUpdate(query);
			if (nRet!=ErrorCode.TMAX_SUCCESS) {
				if (sysconf.sys_debuglog_flag) Utils.printLog("TmaxRBAC.changePropSeqno()", nRet);
				return nRet;
			}
		}

		CommonAPI.adminLog( dbMan, "PROP", new StringBuffer()
				.append("change prop seqno : column_name = [").append(sColumnName).append("]")
				.append(", newSeqno = ").append(nNewSeqno)
				.toString() );

		return ErrorCode.TMAX_SUCCESS;
	}
}

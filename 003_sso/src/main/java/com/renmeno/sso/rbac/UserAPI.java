/*
 * Reads and writes SSO user records and their role links through a DBManager, which each public
 * method receives as its first argument. Queries are built as SQL strings, and quoted values first
 * pass through escapeLiteral. When the "USERTBLMAP" entry is present, most queries on tmaxsso_user
 * are passed through dbMan.exchangeQuery with it before they run. Int-returning methods report
 * ErrorCode.TMAX_SUCCESS or an error code, and list-returning methods report failure as null.
 * getAllUserRole merges direct, organisation, domain and duty roles, and getUserRoleCode flattens
 * them into a colon-terminated string.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Prop;
import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;
import com.renmeno.sso.rbac.object.User;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Holds the configuration and table-map registry in static fields, so every instance and the
 * static escapeLiteral helper read whatever the most recent constructor call stored.
 */
public class UserAPI {
	/**
	 * Supplies the debug-log switch, manage_org_code, jdbcUrl and passwd_set_time that the methods
	 * below read.
	 */
	protected static Sysconf sysconf = null;
	/**
	 * Registry keyed by name; only the "USERTBLMAP" entry is read here, and it may be absent.
	 */
	protected static Hashtable hashTblMap = null;
	
	/**
	 * Assigns the static fields, so creating a second instance with other arguments changes the
	 * behaviour of every existing instance too.
	 */
	public UserAPI(Sysconf sysconf, Hashtable hashTblMap){
		this.sysconf = sysconf;
		this.hashTblMap = hashTblMap;
	}
	
	/**
	 * Wraps Utils.escapeSql with the shared config; every user-supplied value placed between
	 * quotes in the SQL below goes through here.
	 */
	private static String escapeLiteral(String value){
		return Utils.escapeSql(value, sysconf);
	}
	
	/**
	 * Returns null when dbMan is null, the login id is null or empty, the property list can't be
	 * loaded, the query fails or no row matches.
	 */
	public User getUser( DBManager dbMan, String sLoginID ){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUser() : null DBManager.",  -1);
			return null;
		}
		if( sLoginID == null || sLoginID.length() == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUser() : null parameter error.",  -1);
			return null;
		}
		
		// The property list defines which columns are selected and in what order, so the SELECT
		// and the result loop both depend on it.
		PropAPI rbacPropAPI = new PropAPI(sysconf,hashTblMap);
		ArrayList props = rbacPropAPI.getUserProps(dbMan,null,0,0);
		if( props == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUser() : User prop info is invalid.",  -1);
			return null;	
		}
		
		// The Prop objects from the list are added to the new user as they are, and their value
		// fields are filled in below.
		User user = new User();
		Prop prop = null;
		for( int i = 0; i < props.size(); i++) {
			prop = (Prop)props.get(i);
			user.aProp.add(prop);
		}
		
		// Builds "SELECT col1, col2, ..." with one column per property in list order; with props
		// login_id and user_name it yields "SELECT login_id, user_name".
		String query = "";
		for( int i = 0; i < user.aProp.size(); i++ ){
			prop= (Prop)user.aProp.get(i);
			if( query.length() != 0 )
				query += ", " + prop.column_name;				
			else
				query = "SELECT " +  prop.column_name;
		}
		// If the property list is empty, the query starts with " FROM" and carries no column list.
		query += " FROM tmaxsso_user WHERE login_id = '" + escapeLiteral(sLoginID)  + "'";
		
		TblMap tblMap;
		// The mapping is applied after the full statement is built, so it sees the table name and
		// every column together.
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
		if( tblMap != null ){
			query = dbMan.exchangeQuery(query , tblMap );
		}
		
		// Runs the query; any result other than TMAX_SUCCESS is logged and turned into null.
		int nRet = dbMan.setNexeQuery(query);		
		if( nRet != ErrorCode.TMAX_SUCCESS ) {
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUser()", nRet);
			return null;			
		}
		
		int i=0;		
		// Only the first matching row is read; result column i+1 holds the value of property i
		// because the SELECT listed the columns in the same order.
		if( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			for( i = 0; i < user.aProp.size(); i++ ){
				prop= (Prop)user.aProp.get(i);
				prop.value = dbMan.getString(i+1);
				user.aProp.set(i,prop);
				// Known column names are also copied into the matching User fields; any other
				// column's value stays only in aProp.
				if( prop.column_name.compareTo("login_id") == 0 ){
					user.login_id = prop.value;
				}else if( prop.column_name.compareTo("user_name") == 0 ){
					user.user_name = prop.value;
				}else if( prop.column_name.compareTo("main_org_code") == 0 ){
					user.main_org_code = prop.value;
				}else if( prop.column_name.compareTo("main_org_name") == 0 ){
					user.main_org_name = prop.value;
				}else if( prop.column_name.compareTo("org_code") == 0 ){
					user.org_code = prop.value;
				}else if( prop.column_name.compareTo("org_name") == 0 ){
					user.org_name = prop.value;
				}else if( prop.column_name.compareTo("p_org_code") == 0 ){
					user.p_org_code = prop.value;
				}else if( prop.column_name.compareTo("p_org_name") == 0 ){
					user.p_org_name = prop.value;
				}else if( prop.column_name.compareTo("duty_code") == 0 ){
					user.duty_code = prop.value;
				}else if( prop.column_name.compareTo("duty_name") == 0 ){
					user.duty_name = prop.value;
				}				
			}				
			return user;
		}else{
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUser() no user data. login_id = " + sLoginID,  -1);
		}
		
		// Reached when the query ran but returned no row.
		return null;		
	}
	
	/**
	 * Returns the selectCount result, or TMAX_DBCONNECT when dbMan is null; a null searchCond
	 * counts without the search filters.
	 */
	public int getUserSize( DBManager dbMan,User searchCond){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUserSize() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		// Built without the WHERE keyword, as a fragment for selectCount, with each condition
		// prefixed by a space and joined by AND.
		String where = "";
		if( searchCond != null ) {
			if( searchCond.login_id != null && searchCond.login_id.length() != 0 ){				 
				if( where.length() > 0 )
					where += " AND";                                                                                             
				where += " login_id LIKE '%" + escapeLiteral(searchCond.login_id) + "%'";				
			}
			
			if( searchCond.user_name != null && searchCond.user_name.length() != 0 ){				 
				if( where.length() > 0 )
					where += " AND";                                                                                             
				where += " user_name LIKE '%" + escapeLiteral(searchCond.user_name) + "%'";				
			}
			
			if( searchCond.org_code != null && searchCond.org_code.length() != 0 ){				 
				if( where.length() > 0 )
					where += " AND";                                                                                             
				where += " org_code = '" + escapeLiteral(searchCond.org_code) + "'";				
			}
			
			if( searchCond.duty_code != null && searchCond.duty_code.length() != 0 ){				 
				if( where.length() > 0 )
					where += " AND";                                                                                             
				where += " duty_code = '" + escapeLiteral(searchCond.duty_code) + "'";				
			}			
		}
		
		// A comma-separated manage_org_code limits the count to users whose main_org_code is in
		// that list; "A,B" appends "( main_org_code = 'A' OR main_org_code = 'B')".
		if( sysconf.manage_org_code != null && sysconf.manage_org_code.length() != 0 ){
			if( where.length() > 0 )
				where += " AND";                                                                                             
			
			where += "("; 
			StringTokenizer st = new StringTokenizer(sysconf.manage_org_code, ",");
			int i = 0;
			while (st.hasMoreTokens()) {
				if( i != 0 )
					where += " OR main_org_code = '" + st.nextToken() + "'";
				else
					where += " main_org_code = '" + st.nextToken() + "'";
				i++;
			}		
			where += ")"; 
		}
		
		TblMap tblMap;
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");		
		// The table map is passed even when null, and selectCount receives the table name and the
		// filter separately.
		return dbMan.selectCount("tmaxsso_user", where,tblMap);
	}
	
	/**
	 * Returns a page of users ordered by login_id, an empty list when nothing matches, or null
	 * when dbMan is null or the query fails.
	 */
	public ArrayList getUsers( DBManager dbMan, User searchCond, int nStartIndex,int nCountIndex ){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUsers() : null DBManager.",  -1);
			return null;
		}
		
		// The twelve columns here are read back by position in the loop at the end, so their order
		// must match those getString and getInt calls.
		String query = "SELECT login_id, user_name, status, login_time, logout_time, suspend_time, login_fail_cnt, passwd_set_time, login_count, update_time, main_org_name, main_org_code FROM tmaxsso_user";
		if( searchCond != null ) {
			if( searchCond.login_id != null && searchCond.login_id.length() != 0 ){
				// The first condition added opens the WHERE clause and each later one is joined by
				// AND, detected by looking for "WHERE" in the query text.
				if( query.indexOf("WHERE") == -1 )
					query += " WHERE";
				else
					query += " AND";          
				query += " login_id LIKE '%" + escapeLiteral(searchCond.login_id) + "%'";				
			}
			
			if( searchCond.user_name != null && searchCond.user_name.length() != 0 ){
				if( query.indexOf("WHERE") == -1 )
					query += " WHERE";
				else
					query += " AND";          
				query += " user_name LIKE '%" + escapeLiteral(searchCond.user_name) + "%'";				
			}
			
			if( searchCond.org_code != null && searchCond.org_code.length() != 0 ){
				if( query.indexOf("WHERE") == -1 )
					query += " WHERE";
				else
					query += " AND";          
				query += " org_code = '" + escapeLiteral(searchCond.org_code) + "'";				
			}
			
			if( searchCond.duty_code != null && searchCond.duty_code.length() != 0 ){
				if( query.indexOf("WHERE") == -1 )
					query += " WHERE";
				else
					query += " AND";          
				query += " duty_code = '" + escapeLiteral(searchCond.duty_code) + "'";				
			}			
		}
		
		// Same org-scope filter as in getUserSize, joined to any search conditions with AND.
		if( sysconf.manage_org_code != null && sysconf.manage_org_code.length() != 0 ){
			if( query.indexOf("WHERE") == -1 )
				query += " WHERE";
			else
				query += " AND";    
			
			query += "("; 
	
			StringTokenizer st = new StringTokenizer(sysconf.manage_org_code, ",");
			int i = 0;
			while (st.hasMoreTokens()) {
				if( i != 0 )
					query += " OR main_org_code = '" + st.nextToken() + "'";
				else
					query += " main_org_code = '" + st.nextToken() + "'";
				i++;
			}		
			query += ")"; 
		}
		
		// The ORDER BY is added before paging so that both the MySQL LIMIT and the Oracle rownum
		// wrapper page over sorted rows.
		query += " ORDER BY login_id" ;
		
		TblMap tblMap;
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");		
		// The mapping runs before the paging clauses are added, so the Oracle wrapper below looks
		// for "FROM" in the mapped text.
		if( tblMap != null ){
			query = dbMan.exchangeQuery(query , tblMap );
		}
		
		// Paging is chosen by substring match on the JDBC URL; when the URL names neither
		// database, or nCountIndex is not positive, every matching row is returned.
		if( sysconf.jdbcUrl.indexOf("mysql") >= 0 ){
			if( nStartIndex >= 0 &&  nCountIndex >0 )  
				query += " LIMIT " + nStartIndex + ", " + nCountIndex;
		}
		
		// Wraps the query in two subselects and keeps rows by position; start 20 and count 10 keep
		// rn BETWEEN 21 AND 30.
		if( sysconf.jdbcUrl.indexOf("oracle") >= 0 ){
			if( nStartIndex >= 0 &&  nCountIndex >0 ){  
				int index = query.indexOf("FROM");
				// The text before the first "FROM", minus its trailing space, is the column list;
				// it is reused for the outer select and, with rownum as rn, for the middle select.
				query = query.substring(0,index-1) + ", rn FROM (" + query.substring(0,index-1) + ", rownum as rn FROM (" + query + ")) WHERE rn BETWEEN " + ( nStartIndex + 1 ) + " AND " + ( nStartIndex + nCountIndex );			
			}
		}

		int nRet = dbMan.setNexeQuery(query);		
		if( nRet != ErrorCode.TMAX_SUCCESS ) {
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUsers()", nRet);
			return null;			
		}	
		
		// Each row becomes a new User holding only the selected fields; any other fields keep
		// their defaults.
		ArrayList users = new ArrayList();
		User user = null;
		
		int i=0;		
		// Reads columns by position from 1; login_fail_cnt and login_count are read as ints and
		// the rest as strings.
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			user = new User();
			i=1;				
			user.login_id = dbMan.getString(i++);		
			user.user_name  = dbMan.getString(i++);		
			user.status  = dbMan.getString(i++);		
			user.login_time  = dbMan.getString(i++);		
			user.logout_time  = dbMan.getString(i++);		
			user.suspend_time  = dbMan.getString(i++);		
			user.login_fail_cnt  = dbMan.getInt(i++);		
			user.passwd_set_time = dbMan.getString(i++);		
			user.login_count = dbMan.getInt(i++);
			user.update_time = dbMan.getString(i++);
			user.main_org_name  = dbMan.getString(i++);		
			user.main_org_code  = dbMan.getString(i++);	
			users.add(user);
		}
		
		return users;		
	}

	/**
	 * Inserts a new user and writes an admin log entry, returning TMAX_SUCCESS or the first error
	 * met.
	 */
	public int addUser( DBManager dbMan, User user ){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addUser() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		if( user == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addUser() : null user info",  -1);
			return ErrorCode.TMAXRBAC_ADDUSER_NULLUSER;
		}
		
		// login_id, login_passwd and user_name are all required, and an empty string counts as
		// missing.
		if( user.login_id == null || user.login_id.length() == 0 ||
			user.login_passwd == null || user.login_passwd.length() == 0 ||
			user.user_name == null || user.user_name.length() == 0	){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addUser() : user info not valid",  -1);
			return ErrorCode.TMAXRBAC_ADDUSER_NULLPARAM;			
		}
		
		// The login id must not exist yet; any count above zero rejects the insert with
		// USEDLOGINID.
		String where = "login_id = '" + escapeLiteral(user.login_id) + "'";
		TblMap tblMap;
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
		int cnt = dbMan.selectCount("tmaxsso_user",where,tblMap );
		if( cnt > 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addUser() : login id is used",  -1);
			return ErrorCode.TMAXRBAC_ADDUSER_USEDLOGINID;			
		}
					
		// The three fixed columns always come first, matching the first three placeholders bound
		// below.
		String query = "INSERT INTO tmaxsso_user (login_id, login_passwd, user_name";
		String valueQuery =") VALUES (?, ?, ?";
		Prop prop = null;
		int i=0;
		// Adds one column and one "?" for each property other than the three fixed ones; with
		// props [login_id, email, status] the statement becomes "INSERT INTO tmaxsso_user
		// (login_id, login_passwd, user_name, email, status) VALUES (?, ?, ?, ?, ?)".
		for( i = 0; i < user.aProp.size(); i++ ){
			prop= (Prop)user.aProp.get(i);
			if( prop.column_name.compareTo("login_id") == 0  ||
				prop.column_name.compareTo("login_passwd") == 0  ||
				prop.column_name.compareTo("user_name") == 0 )
				continue;
			query += ", " + prop.column_name;
			valueQuery += ", ?";
		}
		query += valueQuery + ")";
		
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
		if( tblMap != null ){
			query = dbMan.exchangeQuery(query, tblMap);
		}
		
		int nRet = dbMan.setQuery( query );		
		if( nRet != ErrorCode.TMAX_SUCCESS ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addUser()", nRet);
			return nRet;
		}
		
		// Parameter indexes start at 1 and advance once per bound value, so the binding loop must
		// skip exactly the same properties as the column loop above.
		i=1;
		dbMan.setPstmtString(i++, user.login_id);		
		// The stored password is Utils.passwdEncrypt applied to login_id followed by the plain
		// password; changePasswd and resetPasswd build it the same way.
		dbMan.setPstmtString(i++,Utils.passwdEncrypt(user.login_id + user.login_passwd));
		dbMan.setPstmtString(i++, user.user_name);
		
		prop= null;
		// Some columns ignore the caller's value: admin_flag becomes a boolean, the two counters
		// start at 0, status is "LV", and create_time and update_time take the current time.
		for( int j = 0; j < user.aProp.size(); j++ ){
			prop= (Prop)user.aProp.get(j);
			if( prop.column_name.compareTo("login_id") == 0  ||
				prop.column_name.compareTo("login_passwd") == 0  ||
				prop.column_name.compareTo("user_name") == 0 )
				continue;			
			// Only the exact value "T" gives true; null, empty or any other value binds false.
			if( prop.column_name.compareTo("admin_flag") == 0 ){
				if( prop.value != null && prop.value.length() != 0 && prop.value.compareTo("T") == 0 )
					dbMan.setPstmtBoolean(i++, true);
				else
					dbMan.setPstmtBoolean(i++, false);
			}else if( prop.column_name.compareTo("login_fail_cnt") == 0 ||
					prop.column_name.compareTo("login_count") == 0 ){
				dbMan.setPstmtInt(i++, 0);
			}else if( prop.column_name.compareTo("status") == 0 ){
				dbMan.setPstmtString(i++, "LV");
			}else if( prop.column_name.compareTo("create_time") == 0 ||
					prop.column_name.compareTo("update_time") == 0 ){
				dbMan.setPstmtString(i++, Utils.getTimeString());				
			}else{
				// Empty values of type "TM" default to fourteen zeros and of type "FL" to "F";
				// other empty values are bound as they are.
				if( prop.value == null || prop.value.length() == 0 ){
					if( prop.prop_type.compareTo("TM") == 0 ) 
						prop.value = "00000000000000";
					else if( prop.prop_type.compareTo("FL") == 0 ) 
						prop.value = "F";
				}
				dbMan.setPstmtString(i++, prop.value);				
			}
		}	
		
		nRet = dbMan.exeUpdate();	
		if( nRet != ErrorCode.TMAX_SUCCESS ) {
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addUser()", nRet);
			return nRet;
		}	
		
		// The log entry is written only after exeUpdate reports success.
		CommonAPI.adminLog(dbMan,"USER","add user : user login_id = [" + user.login_id + "]");
		
		return ErrorCode.TMAX_SUCCESS;
	}
	
	/**
	 * Updates one user's writable properties and writes an admin log entry; properties with a null
	 * value are left unchanged.
	 */
	public int updateUser( DBManager dbMan, User user) {
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.updateUser() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		if( user == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.updateUser() : null user info",  -1);
			return ErrorCode.TMAXRBAC_UPDATEUSER_NULLUSER;
		}
		
		// Only login_id is required, since it selects the row to update.
		if( user.login_id == null || user.login_id.length() == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.updateUser() : user info not valid",  -1);
			return ErrorCode.TMAXRBAC_UPDATEUSER_NULLPARAM;			
		}
		
		String where = "login_id = '" + escapeLiteral(user.login_id) + "'";
		TblMap tblMap;
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
		// A missing user gives UPDATEUSER_NOUSER before any UPDATE is attempted.
		int cnt = dbMan.selectCount("tmaxsso_user",where,tblMap );
		if( cnt <= 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.updateUser() : login id is used",  -1);
			return ErrorCode.TMAXRBAC_UPDATEUSER_NOUSER;			
		}
		
		// update_time is always set first, so setQuery is never empty and every property added is
		// preceded by ", ".
		String setQuery = "update_time = '" + Utils.getTimeString() +"'";
		Prop prop = null;
		for( int i = 0; i < user.aProp.size(); i++ ){
			prop= (Prop)user.aProp.get(i);
			// Read-only properties, properties with no column name and properties with a null
			// value are skipped; an empty string is still written, as ''.
			if( prop.readonly_flag == false && 
				prop.column_name != null  && prop.column_name.length() != 0  && 
				prop.value != null ){
				if( setQuery.length() > 0 )
					setQuery += ", ";
				setQuery += prop.column_name + " = '" + escapeLiteral(prop.value) + "'";				
			}
		}
		
		// With one writable prop email = "a@b", the statement is "UPDATE tmaxsso_user SET
		// update_time = '<now>', email = 'a@b' WHERE login_id = '<id>'".
		String query = "UPDATE tmaxsso_user SET " + setQuery + " WHERE login_id = '" + escapeLiteral(user.login_id) + "'";
		
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
		if( tblMap != null ){
			query = dbMan.exchangeQuery(query, tblMap);
		}
		
		int nRet = dbMan.setQuery(query);
		if( nRet != ErrorCode.TMAX_SUCCESS ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.updateUser()", nRet);
			return nRet;
		}	
		nRet = dbMan.exeUpdate();	
		if( nRet != ErrorCode.TMAX_SUCCESS ) {
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.updateUser()", nRet);
			return nRet;
		}
		
		CommonAPI.adminLog(dbMan,"USER","update user : user login_id = [" + user.login_id + "]");
		
		return ErrorCode.TMAX_SUCCESS;		
	}
	
	/**
	 * Removes the user row and then its role links; the login id "admin" is always refused.
	 */
	public int deleteUser( DBManager dbMan,  String sLoginID ) {
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteUser() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		if( sLoginID == null || sLoginID.length() == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteUser() : invalid parameter",  -1);
			return ErrorCode.TMAXRBAC_DELETEUSER_NULLPARAM;			
		}
		
		// The comparison is exact and case-sensitive, so only the literal id "admin" is protected.
		if( sLoginID.compareTo("admin") == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteUser() : cann't delete admin",  -1);
			return ErrorCode.TMAXRBAC_DELETEUSER_ADMINUSER;						
		}
		
		String where = "login_id = '" + escapeLiteral(sLoginID) + "'";
		TblMap tblMap;
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
		int cnt = dbMan.selectCount("tmaxsso_user",where,tblMap );
		if( cnt <= 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteUser() : no user info",  -1);
			return ErrorCode.TMAXRBAC_DELETEUSER_NOUSER;			
		}
		
		// The user row is deleted first; if the role-link delete below fails, its error is
		// returned after the user row is already gone.
		String query  = "DELETE FROM tmaxsso_user WHERE login_id = '" + escapeLiteral(sLoginID) + "'";		
		if( tblMap != null ){
			query = dbMan.exchangeQuery(query, tblMap);
		}
		
		int nRet = dbMan.setNexeUpdate(query);	
		if( nRet != ErrorCode.TMAX_SUCCESS ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteUser()", nRet);
			return nRet;
		}
		
		// This statement on tmaxsso_user_role is not passed through the table map.
		query = "DELETE FROM tmaxsso_user_role WHERE login_id = '" + escapeLiteral(sLoginID) + "'";
		nRet = dbMan.setNexeUpdate(query);	
		if( nRet != ErrorCode.TMAX_SUCCESS ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteUser()", nRet);
			return nRet;
		}
		
		CommonAPI.adminLog(dbMan,"USER","delete user : user login_id = [" + sLoginID + "]");
				
		return ErrorCode.TMAX_SUCCESS;
	}
	
	/**
	 * The old password must match the stored value for the user before the new one is written.
	 */
	public int changePasswd( DBManager dbMan, String sLoginID, String oldPasswd, String newPasswd) {
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.changePasswd() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		if( sLoginID == null || sLoginID.length() == 0 || 
			oldPasswd == null || oldPasswd.length() == 0 || 
			newPasswd == null || newPasswd.length() == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.changePasswd() : invalid parameter",  -1);
			return ErrorCode.TMAXRBAC_CHANGEPASSWD_PARAM;			
		}
		
		// Checks both login id and stored password in a single count; a wrong password and an
		// unknown user give the same CHANGEPASSWD_OLDPASSWD result.
		String where = "login_id = '" + escapeLiteral(sLoginID) + "'" + " and login_passwd = '" + escapeLiteral(Utils.passwdEncrypt(sLoginID + oldPasswd )) + "'";
		TblMap tblMap;
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
		int cnt = dbMan.selectCount("tmaxsso_user",where,tblMap );
		if( cnt <= 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.logout() : unknown user. login_id = " + sLoginID,  -1);
			return ErrorCode.TMAXRBAC_CHANGEPASSWD_OLDPASSWD;			
		}
		
		// A configured passwd_set_time of 0 stores fourteen zeros; any other value passes through
		// Utils.addDateToCurTime.
		String newPasswdSetTime = "00000000000000";
		if( sysconf.passwd_set_time != 0 )
			newPasswdSetTime = Utils.addDateToCurTime(sysconf.passwd_set_time);		
		
		// Writes the new password, built as passwdEncrypt(login_id + new password) as in addUser,
		// together with the new passwd_set_time and update_time.
		String query = "UPDATE tmaxsso_user SET login_passwd = '" + escapeLiteral(Utils.passwdEncrypt(sLoginID + newPasswd)) + "'" + 
		", passwd_set_time = '" + newPasswdSetTime +  "', update_time = '" + Utils.getTimeString() + "' WHERE login_id = '" + escapeLiteral(sLoginID) + "'";
		if( tblMap != null ){
			query = dbMan.exchangeQuery(query, tblMap);
		}
		
		int nRet = dbMan.setNexeUpdate(query);	
		if( nRet != ErrorCode.TMAX_SUCCESS ) {
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.logout()", nRet);
			return nRet;
		}		
		
		return ErrorCode.TMAX_SUCCESS;
	}
	
	/**
	 * Same update as changePasswd, but only checks that the user exists, with no old password; it
	 * returns the same CHANGEPASSWD error codes.
	 */
	public int resetPasswd( DBManager dbMan, String sLoginID, String newPasswd) {
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.changePasswd() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		if( sLoginID == null || sLoginID.length() == 0 || 
				newPasswd == null || newPasswd.length() == 0 ){
				if( sysconf.sys_debuglog_flag )
					Utils.printLog("TmaxRBAC.changePasswd() : invalid parameter",  -1);
				return ErrorCode.TMAXRBAC_CHANGEPASSWD_PARAM;			
			}
			
			// An unknown login id gives CHANGEPASSWD_OLDPASSWD, as in changePasswd.
			String where = "login_id = '" + escapeLiteral(sLoginID) + "'";
			TblMap tblMap;
			tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
			int cnt = dbMan.selectCount("tmaxsso_user",where,tblMap );
			if( cnt <= 0 ){
				if( sysconf.sys_debuglog_flag )
					Utils.printLog("TmaxRBAC.logout() : unknown user. login_id = " + sLoginID,  -1);
				return ErrorCode.TMAXRBAC_CHANGEPASSWD_OLDPASSWD;			
			}
			
			String newPasswdSetTime = "00000000000000";
			if( sysconf.passwd_set_time != 0 )
				newPasswdSetTime = Utils.addDateToCurTime(sysconf.passwd_set_time);		
			
			String query = "UPDATE tmaxsso_user SET login_passwd = '" + escapeLiteral(Utils.passwdEncrypt(sLoginID + newPasswd)) + "'" + 
			", passwd_set_time = '" + newPasswdSetTime +  "', update_time = '" + Utils.getTimeString() + "' WHERE login_id = '" + escapeLiteral(sLoginID) + "'";
			if( tblMap != null ){
				query = dbMan.exchangeQuery(query, tblMap);
			}
			
			int nRet = dbMan.setNexeUpdate(query);	
			if( nRet != ErrorCode.TMAX_SUCCESS ) {
				if( sysconf.sys_debuglog_flag )
					Utils.printLog("TmaxRBAC.logout()", nRet);
				return nRet;
			}		
			
			return ErrorCode.TMAX_SUCCESS;
		}
	
	/**
	 * Resets status, counters and login times for every listed login id in one UPDATE; a null or
	 * empty list gives SETUSERSTATUS_PARAM.
	 */
	public int resetUserStatus( DBManager dbMan, ArrayList aLoginID ){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.resetUserStatus() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		if( aLoginID == null || aLoginID.size() == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.setUserStatus() : invalid parameter",  -1);
			return ErrorCode.TMAXRBAC_SETUSERSTATUS_PARAM;			
		}
		
		// Status returns to "LV", both counters to 0 and the three time columns to fourteen zeros,
		// matching the values addUser uses for a new user.
		String query ="UPDATE tmaxsso_user SET status = 'LV', login_fail_cnt = 0, login_time = '00000000000000', logout_time = '00000000000000', suspend_time = '00000000000000', login_count = 0, update_time = '"
		+ Utils.getTimeString() +"'";				
		
		// The first id opens the WHERE clause and later ids are joined by OR; ids "u1" and "u2"
		// give " WHERE login_id = 'u1' OR login_id = 'u2'".
		for( int i =0; i < aLoginID.size(); i++ ){
			if( query.indexOf("WHERE") == -1 )
				query += " WHERE";
			else
				query += " OR";          
			query += " login_id = '" + escapeLiteral((String)aLoginID.get(i)) + "'";	
		}
		
		int nRet = dbMan.setNexeUpdate(query);	
		if( nRet != ErrorCode.TMAX_SUCCESS ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteUser()", nRet);
			return nRet;
		}	
		
		CommonAPI.adminLog(dbMan,"USER","reset user status : users");
				
		return ErrorCode.TMAX_SUCCESS;		
	}
	
	/**
	 * Returns only the roles linked directly to the user, or null when there are none, on bad
	 * input or on a query failure.
	 */
	public ArrayList getUserRole( DBManager dbMan, String sLoginID ){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUserRole() : null DBManager.",  -1);
			return null;
		}
		if( sLoginID == null || sLoginID.length() == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUserRole() : null parameter error.",  -1);
			return null;
		}
		
		String where = "login_id = '" + escapeLiteral(sLoginID) + "'";
		// No role links gives null rather than an empty list, so callers can't tell this case from
		// a failure.
		int cnt = dbMan.selectCount("tmaxsso_user_role",where );
		if( cnt <= 0  ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUserRole() : no user or user info",  -1);
			return null;			
		}
		
		// Joins the link table to the role table on role_code to fetch code, name, description and
		// disp_code, read back in that order.
		String query = "SELECT r.role_code, r.role_name, r.role_desc, r.disp_code FROM tmaxsso_user_role dr, tmaxsso_role r WHERE dr.login_id = '"
		+ escapeLiteral(sLoginID) + "'" + " AND dr.role_code = r.role_code";				
		
		int nRet = dbMan.setNexeQuery(query);		
		if( nRet != ErrorCode.TMAX_SUCCESS ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUserRole()", nRet);
			return null;
		}
		
		ArrayList aRole = new ArrayList();
		Role role = null;
		
		int i = 0;
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ){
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
	 * Links a role to a user after checking that the user exists, the role exists and the link is
	 * not already there, and returns a distinct code for each failed check.
	 */
	public int addRoleToUser(DBManager dbMan, String sRoleCode, String sLoginID){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addRoleToUser() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		if( sLoginID == null || sLoginID.length() == 0 || 
				sRoleCode == null || sRoleCode.length() == 0 ){
				if( sysconf.sys_debuglog_flag )
					Utils.printLog("TmaxRBAC.addRoleToUser() : invalid parameter",  -1);
				return ErrorCode.TMAXRBAC_ADDROLETOUSER_NULLPARAM;			
			}
		
		String where = "login_id = '" + escapeLiteral(sLoginID) + "'";
		TblMap tblMap;
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");
		// Only this user lookup uses the table map; the role and link counts below use the
		// two-argument selectCount.
		int cnt = dbMan.selectCount("tmaxsso_user",where,tblMap );
		if( cnt <= 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addRoleToUser() : no res info",  -1);
			return ErrorCode.TMAXRBAC_ADDRESTOROLE_NOUSER;			
		}
		
		where = "role_code = '" + escapeLiteral(sRoleCode) + "'";		
		// A missing role gives ADDROLETOUSER_NOROLE.
		cnt = dbMan.selectCount("tmaxsso_role",where );
		if( cnt <= 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addRoleToUser() : no role info",  -1);
			return ErrorCode.TMAXRBAC_ADDROLETOUSER_NOROLE;			
		}
		
		where = "login_id = '" + escapeLiteral(sLoginID) + "' AND role_code = '" + escapeLiteral(sRoleCode) + "'";
		// An existing link gives ADDROLETOUSER_INSERTED, so the insert never runs twice for the
		// same pair.
		cnt = dbMan.selectCount("tmaxsso_user_role",where );
		if( cnt > 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addRoleToUser() : no role info",  -1);
			return ErrorCode.TMAXRBAC_ADDROLETOUSER_INSERTED;			
		}
		
		// The insert happens only after all three checks have passed, and the admin log entry
		// follows only on success.
		String query = "INSERT INTO tmaxsso_user_role (login_id, role_code) VALUES ('" + 
		escapeLiteral(sLoginID) + "', '" + escapeLiteral(sRoleCode) + "')";
		
		int nRet = dbMan.setNexeUpdate(query);	
		if( nRet != ErrorCode.TMAX_SUCCESS ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.addRole() : nRet = ", nRet);
			return nRet;
		}
		
		CommonAPI.adminLog(dbMan,"ROLE","add role to user : role_code = [" + sRoleCode + "] -> loing_id = [" + sLoginID + "]");
		
		return ErrorCode.TMAX_SUCCESS;		
	}
	
	/**
	 * Deletes one user-role link and writes an admin log entry; a missing link gives
	 * DELETEROLEFROMUSER_NODATA.
	 */
	public int deleteRoleFromUser(DBManager dbMan, String sRoleCode, String sLoginID){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteRoleFromUser() : null DBManager.",  -1);
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		if( sLoginID == null || sLoginID.length() == 0 ||
			sRoleCode == null || sRoleCode.length() == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteRoleFromUser() : invalid parameter",  -1);
			return ErrorCode.TMAXRBAC_DELETEROLEFROMUSER_NULLPARAM;			
		}
		
		String where = "login_id = '" + escapeLiteral(sLoginID) + "' AND role_code = '" + escapeLiteral(sRoleCode) + "'";
		int cnt = dbMan.selectCount("tmaxsso_user_role",where );
		if( cnt <= 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteRoleFromUser() : invalid parameter",  -1);
			return ErrorCode.TMAXRBAC_DELETEROLEFROMUSER_NODATA;			
		}
		
		// Reuses the WHERE fragment from the count, so the delete matches exactly the rows that
		// were counted.
		String query = "DELETE FROM tmaxsso_user_role WHERE " + where;
		
		int nRet = dbMan.setNexeUpdate(query);	
		if( nRet != ErrorCode.TMAX_SUCCESS ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.deleteRoleFromUser() : nRet = ", nRet);
			return nRet;
		}
		
		CommonAPI.adminLog(dbMan,"ROLE","delete role from user : role_code = [" + sRoleCode + "] <- loing_id = [" + sLoginID + "]");
		
		return ErrorCode.TMAX_SUCCESS;
	}	
	
	/**
	 * Returns all of the user's role codes, each followed by ":", for example "R1:R2:"; an empty
	 * string means no roles or a failed lookup.
	 */
	public String getUserRoleCode(DBManager dbMan, String sLoginID, String dispCode ){
		if( dbMan == null ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getUserRoleCode() : null DBManager.",  -1);
			return null;
		}		

		ArrayList aUserRole = getAllUserRole(dbMan,sLoginID);
		StringBuffer roleStr = new StringBuffer();
		Role role = null;
		// unknown user or failed lookup yields no role codes
		if( aUserRole != null ){
			for( int i = 0; i < aUserRole.size(); i++ ){
				role = (Role)aUserRole.get(i);
				// The order of codes follows the enumeration order of getAllUserRole's Hashtable,
				// which is not fixed.
				roleStr.append(role.role_code + ":");
			}
		}
		// Null is returned only when dbMan is null, so callers can tell that case from an empty
		// role set.
		return roleStr.toString();
	}
	
	/**
	 * Merges roles from four sources: direct user links, the user's organisation hierarchy, that
	 * hierarchy's domain and the user's duty; null means bad input, no user row or a failed query.
	 */
	public ArrayList getAllUserRole(DBManager dbMan, String sLoginID )
	{		
		if( sLoginID == null || sLoginID.length() == 0 ){
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getAllUserRole() : null parameter error.",  -1);
			return null;
		}
		int i=0;		
		// org_code, duty_code 조회		
		String query = "SELECT org_code, duty_code FROM tmaxsso_user WHERE login_id = '" + escapeLiteral(sLoginID) + "'";
		
		TblMap tblMap;
		tblMap =(TblMap)hashTblMap.get("USERTBLMAP");		
		if( tblMap != null ){
			query = dbMan.exchangeQuery(query , tblMap );
		}

		int nRet = dbMan.setNexeQuery(query);
		if( nRet != ErrorCode.TMAX_SUCCESS ) {
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getAllUserRole() nRet = ", nRet);
			return null;
		}
		
		User user = new User();
		// Only the first user row is read; with no row, the method logs and returns null.
		if( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			i = 1;
			user.org_code = dbMan.getString(i++);		
			user.duty_code = dbMan.getString(i++);
			
			/* get roles assigned directly to the user */
			Hashtable roleHash = new Hashtable();
			Role role = null;	
			
			// Direct links go into roleHash first; every later source adds to the same table,
			// keyed by role_code.
			query = "SELECT role_code FROM tmaxsso_user_role WHERE login_id = '" + escapeLiteral(sLoginID) + "'";	
			
			nRet = dbMan.setNexeQuery(query);
			if( nRet != ErrorCode.TMAX_SUCCESS ) {
				if( sysconf.sys_debuglog_flag )
					Utils.printLog("TmaxRBAC.getAllUserRole() nRet = ", nRet);
				return null;
			}
			
			while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
				role = new Role();
				i = 1;
				role.role_code = dbMan.getString(i++);	
				roleHash.put(role.role_code, role);
			}
			
			/* get user's org_code hierarchy, domain_code */
			CommonAPI rbacCommonAPI = new CommonAPI(sysconf, hashTblMap);
			// The code treats the last element of the returned list as the domain code and the
			// elements before it as organisation codes.
			ArrayList aOrgCode = rbacCommonAPI.getOrgCodeHierarchy(dbMan,user.org_code);	
			// The domain code is removed from the list so that only organisation codes go into the
			// OR clause below.
			String sDomainCode = (String)aOrgCode.get(aOrgCode.size() -1);
			aOrgCode.remove(aOrgCode.size() -1);
			// The org codes "O1" and "O2" give "SELECT role_code FROM tmaxsso_org_role  WHERE (
			// org_code = 'O1' OR org_code = 'O2')", with the closing parenthesis added at the end.
			if( aOrgCode.size() > 0 ) {
				StringBuffer where = new StringBuffer();
				for( i = 0; i < aOrgCode.size(); i++ ) {
					if( where.indexOf("WHERE") == -1 ) {
						where.append(" WHERE (");
					}else{
						where.append(" OR");          
					} 
					where.append(" org_code = '" + escapeLiteral((String)aOrgCode.get(i)) + "'");
				}
				// Appending ")" after the loop closes the parenthesis opened by the first
				// condition.
				query = "SELECT role_code FROM tmaxsso_org_role " + where.toString() + ")";
				nRet = dbMan.setNexeQuery(query);
				if( nRet != ErrorCode.TMAX_SUCCESS ) {
					if( sysconf.sys_debuglog_flag )
						Utils.printLog("TmaxRBAC.getAllUserRole() nRet = ", nRet);
					return null;
				}
				while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
					role = new Role();
					i = 1;
					role.role_code = dbMan.getString(i++);
					roleHash.put(role.role_code, role);
				}
			}
			
			// Domain roles are looked up only when the domain code is non-empty.
			if( sDomainCode != null && sDomainCode.length() != 0 ) {
				query = "SELECT role_code FROM tmaxsso_domain_role WHERE domain_code = '" + escapeLiteral(sDomainCode) + "'";
				nRet = dbMan.setNexeQuery(query);
				if( nRet != ErrorCode.TMAX_SUCCESS ) {
					if( sysconf.sys_debuglog_flag )
						Utils.printLog("TmaxRBAC.getAllUserRole() nRet = ", nRet);
					return null;
				}
				while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
					role = new Role();
					i = 1;
					role.role_code = dbMan.getString(i++);
					roleHash.put(role.role_code, role);
				}				
			}
		
			// Duty roles are looked up only when the user row had a non-empty duty_code.
			if( user.duty_code != null && user.duty_code.length() != 0 ) {
				query = "SELECT role_code FROM tmaxsso_duty_role WHERE duty_code = '" + escapeLiteral(user.duty_code) + "'";				
				nRet = dbMan.setNexeQuery(query);
				if( nRet != ErrorCode.TMAX_SUCCESS ) {
					if( sysconf.sys_debuglog_flag )
						Utils.printLog("TmaxRBAC.getAllUserRole() nRet = ", nRet);
					return null;
				}
				while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
					role = new Role();
					i = 1;
					role.role_code = dbMan.getString(i++);
					roleHash.put(role.role_code, role);
				}
			}
		
			// Each role_code appears once even when several sources grant it, and each Role holds
			// only its role_code.
			ArrayList aRole = new ArrayList();
			Enumeration roleInfos = roleHash.elements();			
			while( roleInfos.hasMoreElements() ) {
				role = (Role)roleInfos.nextElement();
				aRole.add(role);
			}
			return aRole;
		}else{
			// Reached when the login id has no row in the user table.
			if( sysconf.sys_debuglog_flag )
				Utils.printLog("TmaxRBAC.getAllUserRole() : null user info. login_id = " + sLoginID,  -1);
			return null;
		}
	}

}

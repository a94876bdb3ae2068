/*
 * Session and user-state operations on the tmaxsso_user table, built on the configuration
 * inherited from TmaxRBAC. Each public method that touches the database opens its own DBManager
 * connection from the sysconf settings. It builds SQL by concatenating single-quoted values passed
 * through escapeSqlLiteral, then reads or updates rows and closes the connection before returning.
 * Login state is never stored: a user counts as logged in when the parsed login_time is greater
 * than the parsed logout_time. The login flow chains isGuestUser, a CommonAPI credential check and
 * setLoginMode, and the DBManager overload of setLoginMode shares the caller's connection.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.User;

import java.util.ArrayList;

/**
 * Relies on the inherited sysconf and hashTblMap fields for database settings and for the
 * CommonAPI instances it creates.
 */
public class NC4I extends TmaxRBAC implements NC4IInterface 
{
	/**
	 * 생성자
	 * @param sysConfFilePath
	 * @param actorID
	 */
	public NC4I(String sysConfFilePath, String actorID)
	{
		// The superclass receives the configuration file path and actor ID, and nothing else is
		// initialised here.
		super(sysConfFilePath, actorID);
	}

	/**
	 * SQL 문자열 리터럴에 넣을 값의 작은따옴표를 이스케이프한다.
	 * @param value
	 * @return 이스케이프된 값 (null 이면 null)
	 */
	private static String escapeSqlLiteral(String value)
	{
		// Null passes through unchanged rather than becoming an escaped empty string.
		if(value == null)
			return null;
		// Doubling each single quote keeps the value inside the SQL literal, e.g. O'Neil becomes
		// O''Neil in the statement and is matched or stored as O'Neil.
		return value.replace("'", "''");
	}

	/**
	 * 현재 로그인된 사용자인지 체크한다.
	 * @param sLoginID : login ID
	 * @return ErrorCode.TMAX_SUCCESS - 로그인된 상태임, ErrorCode.TMAX_ERROR - 미로그인 상태임 (ErrorCode.java 참조)
	 */
	@Override
	public int isLogin(String sLoginID) 
	{
		int nRet;
		// The connection is opened before the ID is validated, so the empty-ID branch below must
		// close it.
		DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if(dbMan == null)
		{
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		if(sLoginID == null || sLoginID.length() == 0)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.isLogin() : null parameter error.", -1);
			
			dbMan.dbClose();
			return ErrorCode.TMAX_ERROR;
		}
		
		StringBuffer sqlBuf = new StringBuffer("SELECT login_time, logout_time, login_count FROM tmaxsso_user WHERE login_id = ");
		sqlBuf.append("'"+escapeSqlLiteral(sLoginID)+"'");
				
		nRet = dbMan.setNexeQuery(sqlBuf.toString());
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.getLoginMode()", nRet);
			
			dbMan.dbClose();
			return ErrorCode.TMAX_ERROR;
		}
		
		// Only the first matching row is read, and no row means the ID is unknown and falls
		// through to TMAX_ERROR.
		if(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			User user = new User();
			int i = 1;
			user.login_time = 	dbMan.getString(i++);
			user.logout_time =  dbMan.getString(i++);
			user.login_count =  dbMan.getInt(i++);
			long loginCInfo = 0;
			long logoutCInfo = 0;
			// An all-zero timestamp marks a time that was never set and is left at 0 instead of
			// being parsed. A user who logged in but never out therefore has logoutCInfo 0 and
			// counts as logged in whenever the parsed login time is positive.
			if(user.login_time.compareTo("00000000000000") != 0)
				loginCInfo = Utils.getCInfo(user.login_time);
			if(user.logout_time.compareTo("00000000000000") != 0)
				logoutCInfo = Utils.getCInfo(user.logout_time);
			// Equal values, including both unset (0 and 0), count as logged out.
			if(loginCInfo > logoutCInfo)
			{
				dbMan.dbClose();
				return ErrorCode.TMAX_SUCCESS;
			}
			else
			{
				dbMan.dbClose();
				return ErrorCode.TMAX_ERROR;
			}
		}
		
		dbMan.dbClose();
		return ErrorCode.TMAX_ERROR;
	}

	/**
	 * 사용자 인증 작업
	 * @param sLoginID : login ID
	 * @param sPasswd : password
	 * @param sLoginIP : Login IP
	 * @param sMode : 로그인 모드 (0 : 훈련, 1 : 실제)
	 * @return ErrorCode.TMAX_SUCCESS (성공), 그 외는 에러
	 */
	@Override
	public int login(String sLoginID, String sPasswd, String sLoginIP, String sMode) 
	{
		int nRet;
		DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if(dbMan == null)
		{
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		// CommonAPI shares this object's configuration and hash table map and performs the
		// credential checks on the connection opened here.
		CommonAPI commonAPI = new CommonAPI(sysconf, hashTblMap);
		
		// 자제대 사용자인지 체크한다.
		nRet = isGuestUser(sLoginID);
		// isGuestUser opens and closes its own connection; a -1 or error code from it takes the
		// fail branch and is returned unchanged.
		if(nRet == 1)	// 자제대 사용자
		{
			nRet = commonAPI.login(dbMan, sLoginID, sPasswd, sLoginIP);
		}
		else if(nRet == 0) // 타제대 사용자
		{
			// Users whose main_org_code differs from the configured one authenticate through
			// adminLogin, which takes no login IP.
			nRet = commonAPI.adminLogin(dbMan, sLoginID, sPasswd);		
		}
		else	// fail
		{
			dbMan.dbClose();
			return nRet;
		}
		
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			dbMan.dbClose();
			return nRet;
		}
		
		// The mode is written only after authentication succeeds, reusing the same connection, and
		// its result becomes login's result.
		nRet = setLoginMode(dbMan, sLoginID, sMode);
		dbMan.dbClose();
		return nRet;
	}

	/**
	 * login mode setting
	 * @param sLoginID
	 * @param sMode : 값이 0이면 평시, 값이 1이면 실전 
	 * @return
	 */
	@Override
	public int setLoginMode(String sLoginID, String sMode) 
	{
		// Overload that owns the connection around the shared-connection overload.
		DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if(dbMan == null)
		{
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		int nRet = setLoginMode(dbMan, sLoginID, sMode);
		dbMan.dbClose();
		
		return nRet;
	}
	
	/**
	 * login mode setting
	 * @param dbMan
	 * @param sLoginID
	 * @param sMode
	 * @return
	 */
	public int setLoginMode(DBManager dbMan, String sLoginID, String sMode) 
	{
		// The caller owns dbMan and this overload never closes it, so the caller closes it after
		// the call.
		int nRet;
		
		if(sLoginID == null || sLoginID.length() == 0)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.setLoginMode() : null parameter error.", -1);
			
			return ErrorCode.TMAX_ERROR;
		}
		
		// sMode is written as a quoted string, e.g. mode 1 for ID user01 gives UPDATE tmaxsso_user
		// SET wartimeflag = '1' WHERE login_id = 'user01'.
		StringBuffer sqlBuf = new StringBuffer("UPDATE tmaxsso_user SET wartimeflag = ");
		sqlBuf.append("'"+escapeSqlLiteral(sMode)+"'");
		sqlBuf.append(" WHERE login_id = ");
		sqlBuf.append("'"+escapeSqlLiteral(sLoginID)+"'");
		
		nRet = dbMan.setNexeUpdate(sqlBuf.toString());
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.setLoginMode()", nRet);
			
			return nRet;
		}
		
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * 사용자 정보를 리턴한다.
	 * @param sLoginID
	 * @return 사용자마다 user_name:org_name:p_org_name:wartimeflag: (로그아웃 상태이면 wartimeflag 대신 2)
	 */
	@Override
	public String getUserInfo(String sLoginID) 
	{
		String wartimeflag = "";
		User user = null;
		
		DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if(dbMan == null)
		{
			return null;
		}
		
		StringBuffer sqlBuf = new StringBuffer("SELECT user_name, org_code, org_name, p_org_code, p_org_name, login_time, logout_time, wartimeflag FROM tmaxsso_user");
		// A null or empty ID drops the WHERE clause, so every user row is returned and
		// concatenated.
		if(sLoginID != null && sLoginID.length() != 0)
			sqlBuf.append(" WHERE login_id = " + "'" + escapeSqlLiteral(sLoginID) + "'");
		
		int nRet = dbMan.setNexeQuery(sqlBuf.toString());
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.NC4IgetUserInfo()", nRet);
			
			dbMan.dbClose();
			return null;
		}
		
		// Users and flags are kept in parallel lists read with the same index, because the flag
		// goes into a separate variable rather than into User.
		ArrayList aUser = new ArrayList();
		ArrayList aFlag = new ArrayList();
		while(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			user = new User();
			int i = 1;
			user.user_name = 	dbMan.getString(i++);
			user.org_code =  dbMan.getString(i++);
			user.org_name =  dbMan.getString(i++);
			user.p_org_code =  dbMan.getString(i++);
			user.p_org_name =  dbMan.getString(i++);
			user.login_time =  dbMan.getString(i++);
			user.logout_time =  dbMan.getString(i++);
			wartimeflag =  dbMan.getString(i++);
			aUser.add(user);
			aFlag.add(wartimeflag);
		}
		
		// No rows yields null, never an empty string.
		if(aUser.size() == 0)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.NC4IgetUserInfo()" + " : no user info.", -1);
			
			dbMan.dbClose();
			return null;
		}
		
		StringBuffer strBuf = new StringBuffer();
		// Each user adds four colon-terminated fields, and org_code and p_org_code are read but
		// not output. For example, one logged-in user with flag 1 and one logged-out user give
		// name1:org1:porg1:1:name2:org2:porg2:2:.
		for(int i=0; i<aUser.size(); i++)
		{
			user = (User)aUser.get(i);
			wartimeflag = (String)aFlag.get(i);
			strBuf.append(user.user_name + ":");
			strBuf.append(user.org_name + ":");
			strBuf.append(user.p_org_name + ":");
			
			long loginCInfo = 0;
			long logoutCInfo = 0;
			// Uses the same login-state rule as isLogin: unset timestamps stay 0, and login must
			// be strictly later than logout.
			if(user.login_time.compareTo("00000000000000") != 0)
				loginCInfo = Utils.getCInfo(user.login_time);
			if(user.logout_time.compareTo("00000000000000") != 0)
				logoutCInfo = Utils.getCInfo(user.logout_time);
			if(loginCInfo > logoutCInfo)	// 로그인 상태임.
			{
				strBuf.append(wartimeflag + ":");
			}
			else		// 로그아웃 상태임.
			{
				// The value 2 replaces the stored flag, so callers can tell logged-out users apart
				// from modes 0 and 1.
				strBuf.append("2" + ":");
			}
		}
		
		dbMan.dbClose();
		return strBuf.toString();
	}

	/**
	 * guest1 또는 guest 값을 리턴한다.
	 * @param sLoginID : login ID
	 * @return null : 현재 guest 값이 없음. guest1 : guest1 상태 guest : guest 상태
	 */
	@Override
	public String getGuestMode(String sLoginID) 
	{
		DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if(dbMan == null)
		{
			return null;
		}
		
		CommonAPI commonAPI = new CommonAPI(sysconf, hashTblMap);
		// Roles come from CommonAPI on this connection, and null or empty both mean no guest mode.
		ArrayList aRole = commonAPI.getAllUserRole(dbMan, sLoginID);
		if(aRole == null || aRole.size() == 0)
		{
			dbMan.dbClose();
			return null;
		}
		
		String sRoleCode = null;
		Role role = null;
		// The first role in list order that equals guest or guest1, ignoring case, decides the
		// result, and the lowercase name is returned whatever the stored case.
		for(int i=0; i<aRole.size(); i++)
		{
			role = (Role)aRole.get(i);
			sRoleCode = role.role_code;
			if(sRoleCode.compareToIgnoreCase("guest") == 0)
			{
				dbMan.dbClose();
				return "guest";
			}
			else if(sRoleCode.compareToIgnoreCase("guest1") == 0)
			{
				dbMan.dbClose();
				return "guest1";
			}
		}
		
		dbMan.dbClose();
		return null;
	}

	/**
	 * 자제대 사용자인지 확인한다.
	 * @param sLoginID
	 * @return 1 : 자제대 사용자, 0 : 타제대 사용자, -1 : main_org_code 설정 안함, 기타 : fail
	 */
	@Override
	public int isGuestUser(String sLoginID) 
	{
		int nRet;
		
		// admin 일 경우 자제대 사용자로 처리한다.
		if(sLoginID.compareToIgnoreCase("admin") == 0)
			return 1;
		
		// Without a configured main organisation code there is nothing to compare with, so -1 is
		// returned before any database access.
		if(sysconf.main_org_code == null || sysconf.main_org_code.length() == 0)
			return -1;
			
		DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if(dbMan == null)
		{
			return ErrorCode.TMAX_DBCONNECT;
		}
		
		String sMainOrgCode = "";
		StringBuffer sqlBuf = new StringBuffer("SELECT main_org_code FROM tmaxsso_user WHERE login_id = ");
		sqlBuf.append("'"+escapeSqlLiteral(sLoginID)+"'");
				
		nRet = dbMan.setNexeQuery(sqlBuf.toString());
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.isGuestUser()", nRet);
			
			dbMan.dbClose();
			return ErrorCode.TMAX_ERROR;
		}
		
		// Only the first row's main_org_code is compared with the configured code,
		// case-sensitively, and a missing row gives TMAX_ERROR.
		if(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			sMainOrgCode = dbMan.getString(1);
			dbMan.dbClose();
			if(sMainOrgCode.compareTo(sysconf.main_org_code) == 0) // 자제대
				return 1;
			else	// 타제대
				return 0;
		}
		
		dbMan.dbClose();
		return ErrorCode.TMAX_ERROR;
	}

	/**
	 * 사용자 상세 정보를 리턴한다.
	 * @param sLoginID : login ID
	 * @return 사용자명 : [조직코드] 조직명 : [직무코드] 직무명 : 사용자상태 : 훈련/실제 : 타제대/자제대 사용자 :
	 */
	public String getLogUserInfo(String sLoginID)
	{
		User user = null;
		int wartimeflag = 0;
				
		DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if(dbMan == null)
		{
			return null;
		}
		
		// Unlike getUserInfo, only the first returned row is formatted, so an empty ID describes
		// whichever row the query returns first.
		StringBuffer sqlBuf = new StringBuffer("SELECT user_name, main_org_code, main_org_name, duty_code, duty_name, status, wartimeflag FROM tmaxsso_user");
		if(sLoginID != null && sLoginID.length() != 0)
			sqlBuf.append(" WHERE login_id = " + "'" + escapeSqlLiteral(sLoginID) + "'");
		
		int nRet = dbMan.setNexeQuery(sqlBuf.toString());
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.NC4IgetUserInfo()", nRet);
			
			dbMan.dbClose();
			return null;
		}
		
		if(dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
		{
			user = new User();
			int i = 1;
			user.user_name = 	dbMan.getString(i++);
			user.main_org_code =  dbMan.getString(i++);
			user.main_org_name =  dbMan.getString(i++);
			user.duty_code =  dbMan.getString(i++);
			user.duty_name =  dbMan.getString(i++);
			user.status =  dbMan.getString(i++);
			// The flag is read as an integer here, while getUserInfo reads the same column as a
			// string.
			wartimeflag =  dbMan.getInt(i++);
		}
		
		// The connection is closed before isGuestUser runs, since that method opens its own.
		dbMan.dbClose();
		
		if(user == null)
			return null;
		
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(user.user_name + ":");
		// The code is bracketed before the name, e.g. code 10 and name HQ give " [10] HQ:".
		strBuf.append(" ["+user.main_org_code+"] " +user.main_org_name + ":");
		strBuf.append(" ["+user.duty_code+"] " +user.duty_name + ":");
		strBuf.append(Utils.getUserStatusValue(user.status) + ":");
		
		// Any flag other than 0 or 1 discards the whole string and returns null.
		if(wartimeflag == 0)
			strBuf.append(" 훈련 :");
		else if(wartimeflag == 1)
			strBuf.append(" 실제 :");
		else
			return null;
		
		// isGuestUser may be called twice here, each call opening a new connection, and any result
		// other than 0 or 1 yields null.
		if(isGuestUser(sLoginID) == 0)
			strBuf.append(" 타제대 사용자 :");
		else if(isGuestUser(sLoginID) == 1)
			strBuf.append(" 자제대 사용자 :");
		else
			return null;
		
		return strBuf.toString();
	}

	/**
	 * 로그아웃 시간을 현재 시간으로 재설정한다.
	 * @param sLoginID : login ID
	 * @return ErrorCode.TMAX_SUCCESS (성공), 그 외는 에러
	 */
	public int resetLogoutTime(String sLoginID)
	{
		int nRet;
		DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if(dbMan == null)
		{
			// A connection failure returns the literal -1 here rather than an ErrorCode constant.
			return -1;
		}
				
		if(sLoginID == null || sLoginID.length() == 0)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.setLoginMode() : null parameter error.", -1);
			
			dbMan.dbClose();
			return ErrorCode.TMAX_ERROR;
		}
		
		StringBuffer sqlBuf = new StringBuffer("UPDATE tmaxsso_user SET logout_time = ");
		// The current time from Utils.getTimeString becomes the new logout_time, which the
		// login-state comparison in isLogin and getUserInfo then reads.
		sqlBuf.append("'"+Utils.getTimeString()+"'");
		sqlBuf.append(" WHERE login_id = ");
		sqlBuf.append("'"+escapeSqlLiteral(sLoginID)+"'");
		
		nRet = dbMan.setNexeUpdate(sqlBuf.toString());
		
		if(nRet != ErrorCode.TMAX_SUCCESS)
		{
			if(sysconf.sys_debuglog_flag)
				Utils.printLog("TmaxRBAC.setLoginMode()", nRet);
			
			dbMan.dbClose();
			return nRet;
		}
		
		dbMan.dbClose();
		
		return ErrorCode.TMAX_SUCCESS;
	}
}

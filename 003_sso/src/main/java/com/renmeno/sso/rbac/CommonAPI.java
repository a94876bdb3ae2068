/*
 * Handles the account side of a role-based access system over tables reached through a DBManager.
 * It does login and logout bookkeeping on tmaxsso_user, authenticates admin console logins and
 * records admin actions, reads and rewrites the properties configuration, and resolves a user's
 * roles and resource ACLs. Settings live in two static fields, sysconf and hashTblMap; the
 * constructor sets both and updateSysconfFile sets sysconf, for every instance at once. login and
 * logout read policy values from sysconf, so an instance must be built with a non-null Sysconf
 * before they run. Role and ACL lookups gather grants from the user, every ancestor organisation
 * found by getOrgCodeHierarchy, that chain's domain and the user's duty.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.ResRole;
import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;
import com.renmeno.sso.rbac.object.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpSession;

/**
 * <pre>
 * TmaxRBAC 공통 API Class
 * - 예외적으로 TmaxRBAC이 초기화 되지 않은 상태에서 사용할 수 있는 API제공
 *   - Login, Logout
 * </pre>
 */
public class CommonAPI {

	/**
	 * TmaxRBAC System 설정값
	 */
	 protected static Sysconf sysconf = null;

	/**
	 * 테이블 매핑 정보 (key : "ORGTBLMAP" 등)
	 */
	 protected static Hashtable hashTblMap = null;

	/**
	 * Constructor
	 * @param sysconf
	 * @param hashTblMap
	 */
	public CommonAPI(Sysconf sysconf, Hashtable hashTblMap) {
		// sysconf and hashTblMap are static, so assigning them through this replaces the settings
		// seen by every CommonAPI instance and by the static adminLog; the most recently
		// constructed instance wins.
		this.sysconf = sysconf;
		this.hashTblMap = hashTblMap;
	}

	/**
	 * SQL 문자열 리터럴에 넣을 값의 작은따옴표를 이중화
	 * @param value
	 * @return String
	 */
	private static String escapeQuote(String value) {
		// Doubles each single quote so a value can sit inside a '...' SQL literal built by
		// concatenation, for example a'b becomes a''b; null passes through, and
		// StringBuffer.append would then write the text null.
		if ( value == null ) return null;
		return value.replace("'", "''");
	}

	/**
	 * 허용 IP 목록 문자열에 IP가 독립된 항목으로 포함되어 있는지 검사
	 * @param list
	 * @param ip
	 * @return boolean
	 */
	private static boolean containsIP(String list, String ip) {
		// Characters that can occur inside an IP address; a match counts only when the characters
		// just before and after it are outside this set, so the IP must be a whole entry of the
		// list whatever separator the list uses.
		String ipChars = "0123456789abcdefABCDEF.:";
		int idx = list.indexOf(ip);
		while ( idx >= 0 ) {
			int end = idx + ip.length();
			// idx == 0 and end == list.length() accept an entry at the very start or very end of
			// the list.
			if ( (idx == 0 || ipChars.indexOf(list.charAt(idx - 1)) < 0) && (end == list.length() || ipChars.indexOf(list.charAt(end)) < 0) ) return true;
			idx = list.indexOf(ip, idx + 1);
		}
		return false;
	}

	/**
	 * <pre>
	 * Session 객체가 null이면 에러를 반환하고, 그 외에는 login 결과를 반환 
	 * </pre>
	 * @param dbMan
	 * @param session
	 * @param sLoginID
	 * @param sPasswd
	 * @param sLoginIP
	 * @return ErrorCode.TMAX_SUCCESS
	 */
	public int login(DBManager dbMan, HttpSession session, String sLoginID, String sPasswd, String sLoginIP ) {
		// The session is only tested for null and is neither read nor written here; the result is
		// whatever the session-free login returns.
		if ( session == null ) return ErrorCode.TMAX_ERROR;
		int nRet = login( dbMan, sLoginID, sPasswd, sLoginIP );
		if ( nRet != ErrorCode.TMAX_SUCCESS ) return nRet;
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * <pre>
	 * 사용자 Login에 대한 로그인 여부 결과를 반환 한다.
	 * - 등록된 사용자, 비밀번호, IP여부, 계정 상태등을 검사한다.
	 * </pre>
	 * @param dbMan
	 * @param sLoginID
	 * @param sPasswd
	 * @param sLoginIP
	 * @return ErrorCode.TMAX_SUCCESS
	 */
	public int login(DBManager dbMan, String sLoginID, String sPasswd, String sLoginIP ) {
		// Parameter Null 체크
		if ( sLoginID == null || sLoginID.length() == 0 || sPasswd == null || sPasswd.length() == 0 ) {
			// Both the ID and the password must be non-empty before any query runs.
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login() : invalid parameter", -1 );
			return ErrorCode.TMAXRBAC_LOGIN_PARAM;
		}

		// Checks run in a fixed order, each with its own ErrorCode: the row exists, status is LV,
		// the failure count is below the limit, the password matches, the client IP is allowed, no
		// session is open when multi-login is off, the suspension deadline has not passed, and the
		// password deadline has not passed. Only then is the row updated as logged in.
		String query = new StringBuffer("SELECT login_passwd, status, login_time, logout_time, suspend_time, login_fail_cnt, passwd_set_time, access_ip FROM tmaxsso_user WHERE login_id = '")
				.append(escapeQuote(sLoginID)).append("'").toString();
		int i, nRet = dbMan.setNexeQuery( query );

		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
			return nRet;
		}

		User user = new User();

		// Database 사용자 테이블에 등록된 아이디인지 여부 검사
		if ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			// Column indexes follow the SELECT list order, so adding or reordering columns in the
			// query needs the same change here.
			i = 1;
			user.login_passwd = dbMan.getString( i++ );
			user.status = dbMan.getString( i++ );
			user.login_time = dbMan.getString( i++ );
			user.logout_time = dbMan.getString( i++ );
			user.suspend_time = dbMan.getString( i++ );
			user.login_fail_cnt = dbMan.getInt( i++ );
			user.passwd_set_time = dbMan.getString( i++ );
			user.access_ip = dbMan.getString( i++ );
		} else {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login() : unknown user. login_id = " + sLoginID, -1 );
			return ErrorCode.TMAXRBAC_LOGIN_LOGINERROR;
		}

		int nRetCode = ErrorCode.TMAX_ERROR;

		// Login ID 상태에 따른 로그인 가능 여부 검사 
		// Login ID Status : LV(Login), SU(Suspended), NA(Not Activated), DL(Delete)
		if ( user.status.compareTo("LV") != 0 ) {
			// Any status other than LV rejects the login before the password is compared, and
			// codes outside SU, NA and DL map to STATUSINVALID.
			nRetCode = ErrorCode.TMAX_ERROR;
			if ( user.status.compareTo("SU") == 0 ) {
				nRetCode = ErrorCode.TMAXRBAC_LOGIN_SUSPENDEDUSER;
			} else if ( user.status.compareTo("NA") == 0 ) {
				nRetCode = ErrorCode.TMAXRBAC_LOGIN_PASSWORDFAILEDUSER;
			} else if ( user.status.compareTo("DL") == 0 ) {
				nRetCode = ErrorCode.TMAXRBAC_LOGIN_DELETEDUSER;
			} else {
				nRetCode = ErrorCode.TMAXRBAC_LOGIN_STATUSINVALID;
			}
			return nRetCode;
		}

		// 비밀번호 오류 횟수가 설정값 이상인경우 에러 처리
		// DB 계정 상태를 'NA'로 Update
		if ( sysconf.login_fail_cnt != 0 && user.login_fail_cnt >= sysconf.login_fail_cnt ) {
			// A limit of 0 disables lockout. This check precedes the password comparison, so a
			// locked account is refused even with the right password. With a limit of 5, the
			// attempt after five wrong ones sets status NA and returns PASSWDFAILCNT, and later
			// attempts stop at the status check with PASSWORDFAILEDUSER.
			query = "UPDATE tmaxsso_user SET status = 'NA', update_time = ? WHERE login_id = ?";
			nRet = dbMan.setQuery( query );
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
				return nRet;
			}
			dbMan.setPstmtString( 1, Utils.getTimeString() );
			dbMan.setPstmtString( 2, sLoginID );
			nRet = dbMan.exeUpdate();
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
				return nRet;
			}
			return ErrorCode.TMAXRBAC_LOGIN_PASSWDFAILCNT;
		}

		// 입력 받은 Password를 암호화 하여 DB의 값과 비교
		// 비밀번호 오류 시 비밀번호 실패 횟수 증가
		if ( user.login_passwd.compareTo(Utils.passwdEncrypt( new StringBuffer(sLoginID).append(sPasswd).toString() )) != 0 ) {
			// The digest input is the login ID directly followed by the password, so stored values
			// must come from Utils.passwdEncrypt over that same concatenation. The counter is
			// raised in SQL and only when a limit is configured.
			if ( sysconf.login_fail_cnt != 0 ) {
				query = "UPDATE tmaxsso_user SET login_fail_cnt = login_fail_cnt + 1, update_time = ? WHERE login_id = ?";
				nRet = dbMan.setQuery( query );
				if ( nRet != ErrorCode.TMAX_SUCCESS ) {
					if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
					return nRet;
				}
				dbMan.setPstmtString( 1, Utils.getTimeString() );
				dbMan.setPstmtString( 2, sLoginID );
				nRet = dbMan.exeUpdate();
				if ( nRet != ErrorCode.TMAX_SUCCESS ) {
					if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
					return nRet;
				}
			}
			return ErrorCode.TMAXRBAC_LOGIN_PASSWD;
		}

		// IP 검사
		if ( sLoginIP != null && sLoginIP.length() != 0 ) {
			// A missing or empty client IP skips this check, and an empty access_ip on the account
			// accepts any address; otherwise the IP must appear as a whole entry of access_ip.
			if ( user.access_ip != null && user.access_ip.length() != 0 && !containsIP(user.access_ip, sLoginIP) ) {
				return ErrorCode.TMAXRBAC_LOGIN_ACCESSIP;
			}
		}

		// The 14-zero string marks an unset time; it stays 0 rather than being passed to
		// Utils.getCInfo, so an unset time compares below any set one.
		long loginCInfo = 0l, logoutCInfo = 0l;

		// 계정 로그아웃시간이 로그인시간보다 이전시간이면서 시스템 환경설정에서 이중로그인을 반하는경우 에러 처리
		if ( user.login_time.compareTo("00000000000000") != 0 ) loginCInfo = Utils.getCInfo(user.login_time);
		if ( user.logout_time.compareTo("00000000000000") != 0 ) logoutCInfo = Utils.getCInfo(user.logout_time);
		// A login value above the logout value means the last session was never closed. For
		// example, a user who logged in once and never out has a non-zero login value against 0
		// and is refused while multilogin_flag is false.
		if ( sysconf.multilogin_flag == false && loginCInfo > logoutCInfo ) {
			return ErrorCode.TMAXRBAC_LOGIN_MULTILOGIN;
		}

		// 비활성화 예정시간이 지나서 비활성화 상태로 업데이트 필요시 상태변경 후 에러 처리 
		if ( sysconf.suspend_set_time != 0 && user.suspend_time.compareTo("00000000000000") != 0 && Utils.getCInfo(user.suspend_time) < Utils.getCInfo() ) {
			// suspend_time holds a deadline; when suspension is enabled and that deadline is
			// earlier than now, the account is marked SU and refused, and later attempts stop at
			// the status check.
			query = "UPDATE tmaxsso_user SET status = 'SU', update_time = ? WHERE login_id = ?";
			nRet = dbMan.setQuery( query );
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
				return nRet;
			}
			dbMan.setPstmtString( 1, Utils.getTimeString() );
			dbMan.setPstmtString( 2, sLoginID );
			nRet = dbMan.exeUpdate();
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
				return nRet;
			}
			return ErrorCode.TMAXRBAC_LOGIN_SUSPENDED;
		}

		// 비밀번호 수정기한이 현재시간보다 과거라면 에러 처리
		if ( sysconf.passwd_set_time != 0 && user.passwd_set_time.compareTo("00000000000000") != 0 && Utils.getCInfo(user.passwd_set_time) < Utils.getCInfo() ) {
			// The account's passwd_set_time is compared as a deadline; once it has passed, login
			// is refused without changing the row.
			return ErrorCode.TMAXRBAC_LOGIN_PASSWDSETTIME;
		}

		String newSuspendTime = "00000000000000";
		String sCurrentTime = Utils.getTimeString();

		// Login 성공시 로그인 시간, 로그인 카운트 증가, 비밀번호 오류횟수 초기화
		// 비활성화 예정일이 있으면 비활성화 예정일 설정 
		if ( sysconf.suspend_set_time != 0 ) {
			// Each successful login replaces the suspension deadline with the value
			// Utils.addDateToCurTime derives from suspend_set_time, or with the unset marker when
			// suspension is disabled.
			newSuspendTime = Utils.addDateToCurTime(  sysconf.suspend_set_time );
		}

		query = "UPDATE tmaxsso_user SET login_time = ?, suspend_time = ?, login_fail_cnt = 0, status = 'LV', login_count = login_count + 1, update_time = ? WHERE login_id = ?";
		nRet = dbMan.setQuery( query );
		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
			return nRet;
		}
		// Bind order must match the placeholders: login_time, suspend_time, update_time, then
		// login_id, with one timestamp used for both time columns. The update also clears
		// login_fail_cnt, restores LV and increments login_count, which logout decrements.
		i = 1;
		dbMan.setPstmtString( i++, sCurrentTime );
		dbMan.setPstmtString( i++, newSuspendTime );
		dbMan.setPstmtString( i++, sCurrentTime );
		dbMan.setPstmtString( i++, sLoginID );
		nRet = dbMan.exeUpdate();
		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.login()", nRet );
			return nRet;
		}

		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * <pre>
	 * 사용자가 Logout 하는경우 영향을 받는 DB의 값들에 대한 설정을 한다.
	 * </pre>
	 * @param dbMan
	 * @param sLoginID
	 * @return ErrorCode.TMAX_SUCCESS
	 */
	public int logout(DBManager dbMan, String sLoginID) {
		// Parameter Null 체크
		if ( sLoginID == null || sLoginID.length() == 0 ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.logout() : invalid parameter", -1 );
			return ErrorCode.TMAXRBAC_LOGOUT_PARAM;
		}
		
		// Reads only the fields needed to decide whether a session is open. A failure of this
		// query is reported as LOGOUTERROR rather than the DBManager code that login would pass
		// back.
		String query = new StringBuffer("SELECT login_time, logout_time, login_count FROM tmaxsso_user WHERE login_id = '").append(escapeQuote(sLoginID)).append("'").toString();
		int i, nRet = dbMan.setNexeQuery( query );

		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.logout() : unknown user. login_id = " + sLoginID, -1 );
			return ErrorCode.TMAXRBAC_LOGOUT_LOGOUTERROR;
		}

		User user = new User();

		// Database 사용자 테이블에 등록된 아이디인지 여부 검사
		if ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			i = 1;
			user.login_time = dbMan.getString( i++ );
			user.logout_time = dbMan.getString( i++ );
			user.login_count = dbMan.getInt( i++ );
		} else {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.logout() : unknown user. login_id = " + sLoginID, -1 );
			return ErrorCode.TMAXRBAC_LOGOUT_LOGOUTERROR;
		}

		long loginCInfo = 0l, logoutCInfo = 0l;

		// 로그인시간과 로그아웃 시간 비교
		if ( user.login_time.compareTo("00000000000000") != 0 ) loginCInfo = Utils.getCInfo(user.login_time);
		if ( user.logout_time.compareTo("00000000000000") != 0 ) logoutCInfo = Utils.getCInfo(user.logout_time);

		// 로그인시간이 로그아웃시간 이후이고 로그인 횟수가 0보다 큰 경우에만 로그아웃 처리, 그 외에는 에러 처리
		if ( loginCInfo >= logoutCInfo && user.login_count > 0 ) {
			// Logout proceeds only when the last login is not earlier than the last logout and
			// login_count is positive. A user with both times unset and a count of 0 gets
			// LOGOUTERROR, and a second logout normally fails because the stored logout time now
			// exceeds the login time.
			String newSuspendTime = "00000000000000";
			String sCurrentTime = Utils.getTimeString();

			// 로그아웃 성공시 로그아웃 시간, 로그인 카운트 감소, 수정시간 설정
			// 비활성화 예정일이 있으면 비활성화 예정일 설정
			if ( sysconf.suspend_set_time != 0 ) {
				// Logout refreshes the suspension deadline in the same way login does.
				newSuspendTime = Utils.addDateToCurTime(  sysconf.suspend_set_time );
			}
			// 사용자의 로그아웃 시간, 로그인 카운트, 수정 시간을 설정하고 
			// 계정 비활성화 예정일이 있으면 비활성화 예정일 설정
			query = "UPDATE tmaxsso_user SET logout_time = ?, suspend_time = ?, login_count = login_count - 1, update_time = ? WHERE login_id = ?";
			nRet = dbMan.setQuery( query );
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.logout()", nRet );
				return nRet;
			}
			i = 1;
			// Binds logout_time, suspend_time, update_time and login_id in placeholder order, with
			// one timestamp used for both time columns.
			dbMan.setPstmtString( i++, sCurrentTime );
			dbMan.setPstmtString( i++, newSuspendTime );
			dbMan.setPstmtString( i++, sCurrentTime );
			dbMan.setPstmtString( i++, sLoginID );
			nRet = dbMan.exeUpdate();
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.logout()", nRet );
				return nRet;
			}
			return ErrorCode.TMAX_SUCCESS;
		} else {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.logout() : already logout. login_id = " + sLoginID, -1 );
			return ErrorCode.TMAXRBAC_LOGOUT_LOGOUTERROR;
		}
	}
	
	/**
	 * <pre>
	 * 관리자 콘솔 로그인을 위하여 login_id, login_passwd를 비교하여
	 * 유효한 관리자 계정인지 검사하는 함수
	 * </pre>
	 * @param dbMan
	 * @param sLoginID
	 * @param sPasswd
	 * @return ErrorCode.TMAX_SUCCESS
	 */
	public int adminLogin(DBManager dbMan, String sLoginID, String sPasswd) {
		// Authenticates by counting tmaxsso_user rows whose ID and digest both match, using the
		// same ID-plus-password digest as login; any count above zero succeeds. Status, failure
		// count, IP and time limits are not consulted, and the row is not written.
		if ( dbMan == null ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.adminLogin() : null DBManager.", -1 );
			return ErrorCode.TMAX_DBCONNECT;
		}

		// Parameter Null 체크
		if ( sLoginID == null || sLoginID.length() == 0 || sPasswd == null || sPasswd.length() == 0 ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.adminLogin() : invalid parameter", -1 );
			return ErrorCode.TMAXRBAC_ADMINLOGIN_PARAM;
		}

		// The digest is quote-escaped too, because it is embedded in the WHERE text handed to
		// selectCount.
		String where = new StringBuffer("login_id = '").append(escapeQuote(sLoginID)).append("' and login_passwd = '")
				.append( escapeQuote(Utils.passwdEncrypt( new StringBuffer(sLoginID).append(sPasswd).toString() ))).append("'").toString();
		int cnt = dbMan.selectCount( "tmaxsso_user", where );
		if ( cnt <= 0 ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.logout() : unknown user. login_id = " + sLoginID, -1 );
			return ErrorCode.TMAXRBAC_ADMINLOGIN_LOGINERROR;
		}
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * <pre>
	 * Admin콘솔로그에 대한 이력을 저장하는 함수
	 * </pre>
	 * @param dbMan
	 * @param res_type
	 * @param dscr
	 * @return ErrorCode.TMAX_SUCCESS
	 */
	public static int adminLog(DBManager dbMan, String res_type, String dscr ) {
		// Static, so it can be called without an instance, but its failure paths read the static
		// sysconf, which only the constructor or updateSysconfFile set.
		if ( dbMan == null ) return ErrorCode.TMAX_DBCONNECT;

		String query = "INSERT INTO tmaxsso_admin_log (log_time, login_id, res_type, admin_log_desc) VALUES (?, ?, ?, ?)";

		int i, nRet = dbMan.setQuery( query );
		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.updateOrg()", nRet );
			return nRet;
		}
		i = 1;
		dbMan.setPstmtString( i++, Utils.getTimeString() );			// log_time
		// login_id is recorded as the literal admin whatever account performed the action.
		dbMan.setPstmtString( i++, "admin" );						// login_id
		dbMan.setPstmtString( i++, res_type );						// res_type
		dbMan.setPstmtString( i++, dscr );							// admin_log_desc
		nRet = dbMan.exeUpdate();
		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.adminLog()", nRet );
			return nRet;
		}
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * <pre>
	 * TamxRBAC 환경설정 파일에 대한 정보를 읽는 함수
	 * </pre>
	 * @param confFilePath
	 * @return Sysconf
	 */
	public Sysconf readSysconfFile( String confFilePath ) {
		// Builds a new Sysconf from a java.util.Properties file and returns it; the static sysconf
		// is left unchanged, so the caller must pass the result on, for example to the
		// constructor. An unreadable file yields null.
		Properties props = new Properties();
		// Shadows the static sysconf; every reference below, including the debug check in the
		// catch block, uses this new object.
		Sysconf sysconf = new Sysconf();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(confFilePath);
			props.load( fis );
		} catch ( IOException e ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( new StringBuffer("TmaxRBAC.readSysconfFile() Error Message = [").append(e.toString()).append("]").toString(), -1 );
			return null;
		} finally {
			if ( fis != null ) {
				// Close errors are ignored because the properties have already been loaded.
				try { fis.close(); } catch ( IOException e ) {}
			}
		}
		sysconf.jdbcDriverName = props.getProperty("jdbcDriverName");
		sysconf.jdbcUrl = props.getProperty("jdbcUrl");
		sysconf.dbUser = props.getProperty("dbUser");
		sysconf.dbPasswd = props.getProperty("dbPasswd");
		// The three integer keys and the two flag keys must be present: new Integer throws
		// NumberFormatException on a missing or non-numeric value, and compareTo on a missing flag
		// throws NullPointerException. A flag is true only for the exact text true.
		sysconf.login_fail_cnt = (new Integer(props.getProperty("login_fail_cnt"))).intValue();
		sysconf.suspend_set_time = (new Integer(props.getProperty("suspend_set_time"))).intValue();
		if ( (props.getProperty("multilogin_flag")).compareTo("true") == 0 ) {
			sysconf.multilogin_flag = true;
		} else {
			sysconf.multilogin_flag = false;
		}
		sysconf.access_time = props.getProperty("access_time");
		sysconf.passwd_set_time = (new Integer(props.getProperty("passwd_set_time"))).intValue();
		sysconf.log_sweep_term = props.getProperty("log_sweep_term");
		if ( (props.getProperty("sys_debuglog_flag")).compareTo("true") == 0 ) {
			sysconf.sys_debuglog_flag = true;
		} else {
			sysconf.sys_debuglog_flag = false;
		}
		sysconf.main_org_code = props.getProperty("main_org_code");
		sysconf.manage_org_code = props.getProperty("manage_org_code");

		File confFile = new File( confFilePath );
		// File.lastModified returns 0L when the time cannot be determined.
		sysconf.lastModified = confFile.lastModified();
		return sysconf;
	}

	/**
	 * <pre>
	 * TamxRBAC 환경설정 파일을 업데이트 하는 함수
	 * </pre>
	 * @param confFilePath 설정 파일경로
	 * @param sysconf 설정 파일상태 
	 * @return ErrorCode.TMAX_SUCCESS
	 */
	public int updateSysconfFile( String confFilePath, Sysconf sysconf ) {
		// Every string setting except the two org codes must be non-empty, or nothing is written
		// and TMAX_ERROR is returned; the numeric and boolean settings are written as given.
		if ( confFilePath == null || confFilePath.length() == 0 ||
			 sysconf == null || 
			 sysconf.jdbcDriverName == null || sysconf.jdbcDriverName.length() == 0 || 
			 sysconf.jdbcUrl == null || sysconf.jdbcUrl.length() == 0 || 
			 sysconf.dbUser == null || sysconf.dbUser.length() == 0 || 
			 sysconf.dbPasswd == null || sysconf.dbPasswd.length() == 0 || 
			 sysconf.access_time == null || sysconf.access_time.length() == 0 || 
			 sysconf.log_sweep_term == null || sysconf.log_sweep_term.length() == 0 ) {
			if ( sysconf != null && sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.updateSysconfFile() null parameter.", -1 );
			return ErrorCode.TMAX_ERROR;
		}

		FileWriter fWriter;
		try {
			// FileWriter truncates and rewrites the whole file. Lines starting with # are
			// Properties comments, and each key, tabs, = and value line parses back in
			// readSysconfFile as one entry with the surrounding whitespace dropped.
			fWriter = new FileWriter( confFilePath );
			fWriter.write("################################################\n");
			fWriter.write("## Database Environment Values\n");
			fWriter.write("## \n");
			fWriter.write("## jdbcDriverName\t: used JDBC Driver Class Name\n");
			fWriter.write("## jdbcUrl\t\t: JDBC Conntector URL\n");
			fWriter.write("## dbUser\t\t: Database user name\n");
			fWriter.write("## dbPasswd\t\t: Database password\n");
			fWriter.write("################################################\n");
			fWriter.write(new StringBuffer("jdbcDriverName\t\t= ").append(sysconf.jdbcDriverName).append("\n").toString());
			fWriter.write(new StringBuffer("jdbcUrl\t\t\t= ").append(sysconf.jdbcUrl).append("\n").toString());
			fWriter.write(new StringBuffer("dbUser\t\t\t= ").append(sysconf.dbUser).append("\n").toString());
			fWriter.write(new StringBuffer("dbPasswd\t\t= ").append(sysconf.dbPasswd).append("\n").toString());
			fWriter.write("\n");
			fWriter.write("\n");
			fWriter.write("################################################\n");
			fWriter.write("## System Configuration Stttings\n");
			fWriter.write("## \n");
			fWriter.write("## login_fail_cnt\t: \n");
			fWriter.write("## suspend_set_time\t: \n");
			fWriter.write("## multilogin_flag\t: \n");
			fWriter.write("## access_time\t\t: \n");
			fWriter.write("## passwd_set_time\t: \n");
			fWriter.write("## log_sweep_term\t: \n");
			fWriter.write("## sys_debuglog_flag\t: \n");
			fWriter.write("################################################\n");
			fWriter.write(new StringBuffer("login_fail_cnt\t\t= ").append(sysconf.login_fail_cnt).append("\n").toString());
			fWriter.write(new StringBuffer("suspend_set_time\t= ").append(sysconf.suspend_set_time).append("\n").toString());
			fWriter.write(new StringBuffer("multilogin_flag\t\t= ").append(sysconf.multilogin_flag).append("\n").toString());
			fWriter.write(new StringBuffer("access_time\t\t= ").append(sysconf.access_time).append("\n").toString());
			fWriter.write(new StringBuffer("passwd_set_time\t\t= ").append(sysconf.passwd_set_time).append("\n").toString());
			fWriter.write(new StringBuffer("log_sweep_term\t\t= ").append(sysconf.log_sweep_term).append("\n").toString());
			fWriter.write(new StringBuffer("sys_debuglog_flag\t= ").append(sysconf.sys_debuglog_flag).append("\n").toString());
			// Null org codes are replaced on the passed object itself, so it is written and then
			// stored with empty strings rather than null.
			if ( sysconf.main_org_code == null ) sysconf.main_org_code = "";
			if ( sysconf.manage_org_code == null ) sysconf.manage_org_code = "";
			fWriter.write(new StringBuffer("main_org_code = ").append(sysconf.main_org_code).append("\n").toString());
			fWriter.write(new StringBuffer("manage_org_code = ").append(sysconf.manage_org_code).append("\n").toString());
			fWriter.flush();
			fWriter.close();

		} catch ( Exception e ) {
			// On any write failure the static sysconf is left as it was.
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( new StringBuffer("TmaxRBAC.updateSysconfFile() Error Message = [").append(e.toString()).append("]").toString(), -1 );
			return ErrorCode.TMAX_ERROR;
		}

		// Only after a complete write does the passed object become the shared configuration for
		// every instance.
		this.sysconf = sysconf;
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * <pre>
	 * 조직에 대한 상위 계층을 파악하여 ArrayList에 담아 반환 하는 함수
	 * 마지막 원소로 업무(domain) 코드를 추가함 
	 * </pre>
	 * @param dbMan
	 * @param sOrgCode
	 * @return ArrayList
	 */
	public ArrayList getOrgCodeHierarchy(DBManager dbMan, String sOrgCode ) {
		// Returns null for a null or empty code. Otherwise the list holds the starting code, each
		// ancestor up to the top, and finally one domain code, so it has at least two elements.
		ArrayList aOrgCode = null;
		String query = "";

		if ( sOrgCode == null || sOrgCode.length() == 0 ) return aOrgCode;

		aOrgCode = new ArrayList();
		String sDomainCode = "";
		int nRet = 0;

		do {
			// Walks parent links with one query per level. With C under B under A, where A has an
			// empty p_org_code and domain D1, the loop adds C, B and A and the method returns [C,
			// B, A, D1]; for a code with no row it returns that code followed by an empty string.
			aOrgCode.add( sOrgCode );
			query = new StringBuffer("SELECT p_org_code, domain_code FROM tmaxsso_org WHERE org_code = '").append(escapeQuote(sOrgCode)).append("'").toString();
			// orgtblmap on 되었을 경우
			TblMap tblMap = (TblMap)hashTblMap.get( "ORGTBLMAP" );
			// When hashTblMap holds a TblMap under ORGTBLMAP, dbMan.exchangeQuery rewrites the
			// query before it runs; hashTblMap must be non-null by this point.
			if ( tblMap != null ) {
				query = dbMan.exchangeQuery( query, tblMap );
			}
			nRet = dbMan.setNexeQuery( query );
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				// A query failure ends the walk and keeps what has been collected, so the caller
				// cannot tell a failed lookup from a top-level organisation.
				sOrgCode = null;
				break;
			}

			sOrgCode = "";
			if ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
				int i = 1;
				sOrgCode = dbMan.getString( i++ );
				// sDomainCode keeps the value from the last row actually read, the topmost
				// organisation reached. The loop ends only on an empty or null parent or a failed
				// query, so parent chains in tmaxsso_org must terminate.
				sDomainCode = dbMan.getString( i++ );
			}
		} while (sOrgCode != null && sOrgCode.length() != 0);
		aOrgCode.add( sDomainCode );
		return aOrgCode;
	}

	/**
	 * Resolves the distinct role codes a user holds directly, through any organisation in the
	 * parent chain of their org_code, through that chain's domain and through their duty_code.
	 * Results go into a Hashtable keyed by role_code, so a role granted by several sources appears
	 * once, and the returned list follows the Hashtable's unspecified enumeration order. An empty
	 * ID, an unknown user or any failed query returns null, discarding roles already found.
	 */
	public ArrayList getAllUserRole(DBManager dbMan, String sLoginID ) {
		if ( sLoginID == null || sLoginID.length() == 0 ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getAllUserRole() : null parameter error.", -1 );
			return null;
		}

		// 사용자 테이블에서 로그인 아이디에 대한 사용자 업무코드, 조직코드 추출
		String query = new StringBuffer("SELECT org_code, duty_code FROM tmaxsso_user WHERE login_id = '").append(escapeQuote(sLoginID)).append("'").toString();
		int nRet = dbMan.setNexeQuery( query );
		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getAllUserRole() nRet = ", nRet );
			return null;
		}

		User user = new User();
		int i;
		if ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			i = 1;
			user.org_code = dbMan.getString( i++ );
			user.duty_code = dbMan.getString( i++ );
		} else {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getAllUserRole() : null user info. login_id = " + sLoginID, -1 );
			return null;
		}

		Hashtable roleHash = new Hashtable();
		Role role = null;

		// 권한 정보의 중복을 제거하기 위해 Hashtable 사용( key role_code )
		// 1. 사용자 권한 테이블에서 사용자가 직접 가진 권한 정보 추출
		query = new StringBuffer("SELECT role_code FROM tmaxsso_user_role WHERE login_id = '").append(escapeQuote(sLoginID)).append("'").toString();
		nRet = dbMan.setNexeQuery( query );
		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getAllUserRole() nRet = ", nRet );
			return null;
		}
		while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			role = new Role();
			i = 1;
			role.role_code = dbMan.getString( i++ );
			roleHash.put( role.role_code, role );
		}

		// 2. 조직 권한 테이블에서 조직에 대한 권한 정보 추출
		ArrayList aOrgCode = getOrgCodeHierarchy( dbMan, user.org_code );
		String sDomainCode = "";
		if ( aOrgCode != null ) {
			// 마지막 원소는 업무 코드이므로 분리하고 나머지 조직 코드만 사용
			sDomainCode = (String)aOrgCode.get(aOrgCode.size()-1);
			// The trailing domain code is removed before building the OR list so it is not matched
			// as an org_code.
			aOrgCode.remove( aOrgCode.size()-1 );

			if ( aOrgCode.size() > 0 ) {
				StringBuffer where = new StringBuffer();;
				for ( int j = 0; j < aOrgCode.size() ; j++ ) {
					// For [C, B, A] this builds WHERE ( org_code = 'C' OR org_code = 'B' OR
					// org_code = 'A' and the query below closes the parenthesis, so roles granted
					// to any ancestor organisation are inherited.
					if (where.indexOf("WHERE") == -1) {
						where.append(" WHERE (");
					} else {
						where.append(" OR");
					}
					where.append(new StringBuffer(" org_code = '").append(escapeQuote((String)aOrgCode.get(j))).append("'").toString());
				}
				query = new StringBuffer("SELECT role_code FROM tmaxsso_org_role ").append(where.toString()).append(")").toString();
				nRet = dbMan.setNexeQuery( query );
				if ( nRet != ErrorCode.TMAX_SUCCESS ) {
					if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getAllUserRole() nRet = ", nRet );
					return null;
				}
				while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
					role = new Role();
					i = 1;
					role.role_code = dbMan.getString( i++ );
					roleHash.put( role.role_code, role );
				}
			}
		}

		// 3. 업무 권한 테이블에서 업무에 대한 권한 정보 추출
		if ( sDomainCode != null && sDomainCode.length() != 0 ) {
			query = new StringBuffer("SELECT role_code FROM tmaxsso_domain_role WHERE domain_code = '").append(escapeQuote(sDomainCode)).append("'").toString();
			nRet = dbMan.setNexeQuery( query );
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getAllUserRole() nRet = ", nRet );
				return null;
			}
			while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
				role = new Role();
				i = 1;
				role.role_code = dbMan.getString( i++ );
				roleHash.put( role.role_code, role );
			}
		}

		// 4. 업무_직무 권한 테이블에서 업무_직무에 대한 권한 정보 추출
		if ( user.duty_code != null && user.duty_code.length() != 0 ) {
			// Duty roles are looked up by duty_code alone, independent of the organisation and
			// domain.
			query = new StringBuffer("SELECT role_code FROM tmaxsso_duty_role WHERE duty_code = '").append(escapeQuote(user.duty_code)).append("'").toString();
			nRet = dbMan.setNexeQuery( query );
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getAllUserRole() nRet = ", nRet );
				return null;
			}
			while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
				role = new Role();
				i = 1;
				role.role_code = dbMan.getString( i++ );
				roleHash.put( role.role_code, role );
			}
		}

		ArrayList aRole = new ArrayList();
		Enumeration roleInfos = roleHash.elements();
		while ( roleInfos.hasMoreElements() ) {
			role = (Role)roleInfos.nextElement();
			aRole.add( role );
		}
		return aRole;
	}

	/**
	 * Collects (role_code, res_code, acl) rows granted to the user directly, through the
	 * organisation chain, through the domain and through the duty, then keeps one ACL per
	 * resource. A non-empty dispCode limits every source to roles whose tmaxsso_role.disp_code
	 * equals it. An empty ID, an unknown user or any failed query returns null.
	 */
	protected ArrayList getUserResRole(DBManager dbMan, String sLoginID, String dispCode) {
		if ( sLoginID == null || sLoginID.length() == 0 ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getUserResRole() : null parameter error.", -1 );
			return null;
		}

		// 사용자 테이블에서 로그인 아이디에 대한 사용자 업무코드, 조직코드 추출
		String query = new StringBuffer("SELECT org_code, duty_code FROM tmaxsso_user WHERE login_id = '").append(escapeQuote(sLoginID)).append("'").toString();
		int nRet = dbMan.setNexeQuery( query );
		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getUserResRole() nRet = ", nRet );
			return null;
		}

		User user = new User();
		int i;
		if ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			i = 1;
			user.org_code = dbMan.getString( i++ );
			user.duty_code = dbMan.getString( i++ );
		} else {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getUserResRole() : null user info. login_id = " + sLoginID, -1 );
			return null;
		}

		ArrayList aResRole = new ArrayList();
		ResRole resRole = null;

		// 1. 사용자 권한 테이블에서 사용자가 직접 가진 권한에 대한 정보 추출
		query = new StringBuffer("SELECT rr.role_code, rr.res_code, rr.acl FROM tmaxsso_res_role rr, tmaxsso_user_role ur, tmaxsso_role r WHERE ur.login_id = '").append(escapeQuote(sLoginID)).append("' AND ur.role_code = rr.role_code").toString();
		if ( dispCode != null && dispCode.length() != 0 ) {
			query = new StringBuffer(query).append(" AND r.role_code = rr.role_code AND r.disp_code = '").append(escapeQuote(dispCode)).append("'").toString();
		}
		// GROUP BY on all three selected columns makes each triple appear once per query; overlaps
		// between sources are settled in the merge step below.
		query = new StringBuffer(query).append(" GROUP BY rr.role_code, rr.res_code, rr.acl").toString();
		nRet = dbMan.setNexeQuery( query );
		if ( nRet != ErrorCode.TMAX_SUCCESS ) {
			if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getUserResRole() nRet = ", nRet );
			return null;
		}
		while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
			resRole = new ResRole();
			i = 1;
			resRole.role_code = dbMan.getString( i++ );
			resRole.res_code = dbMan.getString( i++ );
			resRole.acl = dbMan.getString( i++ );
			aResRole.add( resRole );
		}

		ArrayList aOrgCode = getOrgCodeHierarchy( dbMan, user.org_code );
		String sDomainCode = "";
		// 조직 정보가 없으면 조직, 업무 권한 추출은 건너뜀
		if ( aOrgCode != null && aOrgCode.size() != 0 ) {
			// 2. 조직 권한 테이블에서 조직에 대한 권한 정보 추출
			sDomainCode = (String)aOrgCode.get(aOrgCode.size()-1);
			aOrgCode.remove( aOrgCode.size()-1 );

			if ( aOrgCode.size() > 0 ) {
				StringBuffer where = new StringBuffer();;
				for ( int j = 0; j < aOrgCode.size() ; j++ ) {
					if (where.indexOf("WHERE") == -1) {
						where.append(" WHERE (");
					} else {
						where.append(" OR");
					}
					where.append(new StringBuffer(" orgr.org_code = '").append(escapeQuote((String)aOrgCode.get(j))).append("'").toString());
				}
				query = new StringBuffer("SELECT rr.role_code, rr.res_code, rr.acl FROM tmaxsso_res_role rr, tmaxsso_org_role orgr, tmaxsso_role r ").append(where.toString()).append(") AND orgr.role_code = rr.role_code").toString();
				if ( dispCode != null && dispCode.length() != 0 ) {
					query = new StringBuffer(query).append(" AND r.role_code = rr.role_code AND r.disp_code = '").append(escapeQuote(dispCode)).append("'").toString();
				}
				query = new StringBuffer(query).append(" GROUP BY rr.role_code, rr.res_code, rr.acl").toString();
				nRet = dbMan.setNexeQuery( query );
				if ( nRet != ErrorCode.TMAX_SUCCESS ) {
					if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getUserResRole() nRet = ", nRet );
					return null;
				}
				while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
					resRole = new ResRole();
					i = 1;
					resRole.role_code = dbMan.getString( i++ );
					resRole.res_code = dbMan.getString( i++ );
					resRole.acl = dbMan.getString( i++ );
					aResRole.add( resRole );
				}
			}

			// 3. 업무 권한 테이블에서 업무에 대한 권한 정보 추출
			if ( sDomainCode != null && sDomainCode.length() != 0 ) {
				query = new StringBuffer("SELECT dr.role_code, rr.res_code, rr.acl FROM tmaxsso_res_role rr, tmaxsso_domain_role dr WHERE dr.domain_code = '").append(escapeQuote(sDomainCode)).append("' AND dr.role_code = rr.role_code").toString();
				if ( dispCode != null && dispCode.length() != 0 ) {
					// The domain query filters by display code through an IN subquery, because
					// tmaxsso_role is not in its FROM list.
					query = new StringBuffer(query).append(" AND dr.role_code IN (SELECT role_code FROM tmaxsso_role WHERE disp_code = '").append(escapeQuote(dispCode)).append("')").toString();
				}
				query = new StringBuffer(query).append(" GROUP BY dr.role_code, rr.res_code, rr.acl").toString();
				nRet = dbMan.setNexeQuery( query );
				if ( nRet != ErrorCode.TMAX_SUCCESS ) {
					if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getUserResRole() nRet = ", nRet );
					return null;
				}
				while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
					resRole = new ResRole();
					i = 1;
					resRole.role_code = dbMan.getString( i++ );
					resRole.res_code = dbMan.getString( i++ );
					resRole.acl = dbMan.getString( i++ );
					aResRole.add( resRole );
				}
			}
		}

		// 4. 업무_직무 권한 테이블에서 업무_직무에 대한 권한 정보 추출
		if ( user.duty_code != null && user.duty_code.length() != 0 ) {
			query = new StringBuffer("SELECT rr.role_code, rr.res_code, rr.acl FROM tmaxsso_res_role rr, tmaxsso_duty_role dr, tmaxsso_role r WHERE dr.duty_code = '").append(escapeQuote(user.duty_code)).append("' AND dr.role_code = rr.role_code").toString();
			if ( dispCode != null && dispCode.length() != 0 ) {
				query = new StringBuffer(query).append(" AND r.role_code = rr.role_code AND r.disp_code = '").append(escapeQuote(dispCode)).append("'").toString();
			}
			query = new StringBuffer(query).append(" GROUP BY rr.role_code, rr.res_code, rr.acl").toString();
			nRet = dbMan.setNexeQuery( query );
			if ( nRet != ErrorCode.TMAX_SUCCESS ) {
				if ( sysconf.sys_debuglog_flag ) Utils.printLog( "TmaxRBAC.getUserResRole() nRet = ", nRet );
				return null;
			}
			while ( dbMan.rsNext() == ErrorCode.TMAX_SUCCESS ) {
				resRole = new ResRole();
				i = 1;
				resRole.role_code = dbMan.getString( i++ );
				resRole.res_code = dbMan.getString( i++ );
				resRole.acl = dbMan.getString( i++ );
				aResRole.add( resRole );
			}
		}

		// 5. Resource별 권한 정보 병합
		Hashtable hashtable = new Hashtable();
		ResRole oldACL = null;

		// Rows are merged per res_code in collection order: user, organisation, domain, then duty.
		// An existing A is replaced by any later row, an existing C by any row except A, an
		// existing U only by D, and D or any other value is never replaced. Granted A, C, U, D in
		// turn, the kept ACL goes A to C to U and ends at D; granted D then A, it stays D.
		for ( i = 0; i < aResRole.size(); i++ ) {
			resRole = (ResRole)aResRole.get(i);
			oldACL = (ResRole)hashtable.get(resRole.res_code);
			// key(Resource_code)가 존재하지 않는경우 신규 권한
			if ( oldACL == null ) {
				hashtable.put(resRole.res_code, resRole);

			// key가 존재하는 경우 아래 조건에서 교체
			// 1) 기존 권한이 Admin -> Update
			// 2) 기존 권한이 Create이면서 신규 권한이 Admin이 아닌경우 -> Update
			// 3) 기존 권한이 Update이면서 신규 권한이 Delete -> Update
			} else {
				if ( oldACL.acl.compareTo("A") == 0 ) {
					hashtable.put(resRole.res_code, resRole);
				} else {	
					if ( oldACL.acl.compareTo("C") == 0 ) {
						if ( resRole.acl.compareTo("A") != 0 ) {
							hashtable.put(resRole.res_code, resRole);
						}
					} else {
						if ( oldACL.acl.compareTo("U") == 0 ) {
							if ( resRole.acl.compareTo("D") == 0 ) {
								hashtable.put(resRole.res_code, resRole);
							}
						}
					}
				}
			}
		}

		// Each kept ResRole carries the role_code of whichever row won for that resource, and the
		// list follows the Hashtable's unspecified enumeration order.
		aResRole = new ArrayList();
		Enumeration resACLInfos = hashtable.elements();
		while ( resACLInfos.hasMoreElements() ) {
			resRole = (ResRole)resACLInfos.nextElement();
			aResRole.add( resRole );
		}
		return aResRole;
	}
}

package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Disp;
import com.renmeno.sso.rbac.object.DispGroup;
import com.renmeno.sso.rbac.object.Domain;
import com.renmeno.sso.rbac.object.Duty;
import com.renmeno.sso.rbac.object.Org;
import com.renmeno.sso.rbac.object.Prop;
import com.renmeno.sso.rbac.object.Res;
import com.renmeno.sso.rbac.object.ResRole;
import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;
import com.renmeno.sso.rbac.object.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Tmax RBAC 서비스 모듈 구현 클래스
 */
public class TmaxRBAC implements TmaxRBACInterface {
	/**
	 * Keeps its initial value when the constructor receives null for actorID.
	 */
	protected String actorID = "";	/** 작업의 주체 accessid를 담는 변수 */
	/**
	 * One configuration is shared by all instances; the constructor reloads it when the file has
	 * changed, and updateSysconfFile replaces it.
	 */
	protected static Sysconf sysconf = null;	/** 환경 설정 정보를 담아둔는 객체 */

	/**
	 * Set once, by the first constructor that is given a non-empty path. login passes it to every
	 * session listener it creates.
	 */
	protected static String sysConfFilePath = "";
	/** TBL_MAP 테이블 정보 캐시 */
	protected static Hashtable hashTblMap = null;

	/**
	 * 생성자. 외부프로그램에서 RBAC 인터페이스 모듈을 사용시 이 생성자를 사용한다.
	 * @param sysConfFilePath sysconf 파일의 전체 경로
	 * @param actorID 인터페이스를 호출하는 actorID (예: 운영자, 시스템관리자 등)
	 */
	public TmaxRBAC(String sysConfFilePath, String actorID) {
		// Only the first non-empty path is kept in this shared field. A later instance built with
		// another path still reloads sysconf from its own path, but this field stays unchanged,
		// and so does the path given to each session listener at login.
		if(TmaxRBAC.sysConfFilePath == null || TmaxRBAC.sysConfFilePath.length() == 0) {
			TmaxRBAC.sysConfFilePath = sysConfFilePath;
		}
		
		File confFile = new File(sysConfFilePath);
		// sysconf is shared by every instance and is reloaded only when the file's modification
		// time is later than the one recorded in the loaded object. File.lastModified() gives 0
		// for a missing file, so a missing file never replaces a configuration that is already
		// loaded.
		if(sysconf == null || (confFile != null && confFile.lastModified() > sysconf.lastModified)) {
			sysconf = readSysconfFile(sysConfFilePath);
		}
		
		// actorID가 있을 경우 설정
		if(actorID != null) this.actorID = actorID;

		// The TBL_MAP cache is built once for the class and never refreshed here. It stays null
		// while the connection or the query fails, and each new instance tries again.
		if(hashTblMap == null) {
			DBManager dbMan = DBManager.dbConnect(
				sysconf.jdbcUrl,
				sysconf.dbUser,
				sysconf.dbPasswd,
				sysconf.jdbcDriverName,
				sysconf.sys_debuglog_flag);
			// Returning here leaves hashTblMap null, and every API object created afterwards
			// receives that null map until a later constructor fills it.
			if (dbMan == null) return;
	
			// 기능호출 API 객체 생성(필수)
			TblMapAPI tblMapAPI = new TblMapAPI(sysconf);
	
			// TBL_MAP 테이블 리스트 구함
			ArrayList aTblMap = tblMapAPI.getTblMaps(dbMan, null, 0, 0);
	
			// DB Disconnect
			dbMan.dbClose();
			
			// A null result leaves the cache unset rather than empty, so the next constructor runs
			// the query again.
			if(aTblMap != null) {
				// TBL_MAP 테이블 캐시 정보 생성 
				Hashtable newTblMap = new Hashtable();
				TblMap tblMap = null;
				for(int i = 0 ; i < aTblMap.size() ; i++) {
					// The list must hold only TblMap objects, or the cast throws
					// ClassCastException.
					tblMap = (TblMap) aTblMap.get(i);
					// Hashtable rejects null keys and values, so a row whose tblmap_code is null
					// throws NullPointerException here. A repeated code keeps only the last row
					// read.
					newTblMap.put(tblMap.tblmap_code, tblMap);
				}
				hashTblMap = newTblMap;
			}
		}
	}

	/**
	 * 사용자 로그인 기능 
	 * @param session HttpSession 객체
	 * @param sLoginID 로그인 ID
	 * @param sPasswd 비밀번호
	 * @param sLoginIP 접속한 사용자의 IP주소
	 * @return int 결과 코드
	 */
	public int login(HttpSession session, String sLoginID, String sPasswd, String sLoginIP) {
		// A null session is rejected before any DB work, so no login is attempted when there is no
		// session to bind the listener to.
		if (session == null) return ErrorCode.TMAX_ERROR;

		// 로그인 수행
		int nRet = login(sLoginID, sPasswd, sLoginIP);
		
		// 로그인 실패시 로그인 실패 코드 리턴
		if (nRet != ErrorCode.TMAX_SUCCESS) return nRet;

		// 로그인 성공시 세션에 CustomSessionBindingListener 등록
		session.setAttribute("listener", new CustomSessionBindingListener(sysConfFilePath, sLoginID));

		// Reached only after a successful login. The listener is created with the shared
		// sysConfFilePath, which may differ from the path this instance was built with, and it
		// replaces any earlier session attribute named "listener".
		return ErrorCode.TMAX_SUCCESS;
	}

	/**
	 * 사용자 로그인 기능 
	 * @param sLoginID 로그인 ID
	 * @param sPasswd 비밀번호
	 * @param sLoginIP 접속한 사용자의 IP주소
	 * @return int 결과 코드
	 */
	public int login(String sLoginID, String sPasswd, String sLoginIP) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection is reported as TMAX_DBCONNECT; every other result code comes from
		// CommonAPI.login.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 로그인 수행
		CommonAPI commonAPI = new CommonAPI(sysconf, hashTblMap);
		// Each call builds a new API object from the current static sysconf and hashTblMap, so a
		// configuration replaced by updateSysconfFile takes effect on the next call.
		int nRet = commonAPI.login(dbMan, sLoginID, sPasswd, sLoginIP);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 로그아웃 기능
	 * @param sLoginID 사용자 로그인 ID
	 * @return int 결과 코드
	 */
	public int logout(String sLoginID) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection is reported as TMAX_DBCONNECT, and any listener bound to a session
		// is not touched by this method.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 로그 아웃 수행
		CommonAPI commonAPI = new CommonAPI(sysconf, hashTblMap);
		int nRet = commonAPI.logout(dbMan, sLoginID);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 운영자 로그인 기능 
	 * @param sLoginID 로그인 ID
	 * @param sPasswd 비밀번호
	 * @return int 결과 코드
	 */
	public int adminLogin(String sLoginID, String sPasswd) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// Unlike login, no IP address is passed and no session listener is registered.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 운영자 로그인 수행
		CommonAPI commonAPI = new CommonAPI(sysconf, hashTblMap);
		int nRet = commonAPI.adminLogin(dbMan, sLoginID, sPasswd);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 도메인 정보를 얻는다.
	 * @param sDomainCode 도메인 코드
	 * @return Domain 객체, DB 연결 실패시 null 리턴
	 */
	public Domain getDomain(String sDomainCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		// null is also returned on a failed connection, so a null result does not by itself mean
		// the domain code is unknown.
		if (dbMan == null) return null;

		// 도메인 정보를 얻음
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		Domain domain = domainAPI.getDomain(dbMan, sDomainCode);

		// DB Disconnect
		dbMan.dbClose();

		return domain;
	}

	/**
	 * 도메인 리스트의 개수를 얻는다.
	 * @param sDomainCode 조회할 도메인 코드
	 * @param domainName 조회할 도메인명
	 * @return int 리스트 크기
	 */
	public int getDomainSize(String sDomainCode, String domainName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// On a failed connection the error code is returned in place of a count, so callers must
		// tell ErrorCode.TMAX_DBCONNECT apart from a list size.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Domain 조회조건 변수 초기화
		Domain searchCond = new Domain();
		searchCond.domain_code = sDomainCode;
		searchCond.domain_name = domainName;

		// 도메인 리스트 개수 구함
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		int nRet = domainAPI.getDomainSize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 도메인 리스트를 전체 또는 일부 얻어온다. 
	 * @param sDomainCode 조회할 도메인 코드
	 * @param domainName 조회할 도메인명
	 * @param nStartIndex 가져올 Domain 객체 ArrayList 의 시작 index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList Domain 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getDomains(String sDomainCode, String domainName, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection gives null rather than an empty list.
		if (dbMan == null) return null;

		// Domain 조회조건 변수 초기화
		Domain searchCond = new Domain();
		searchCond.domain_code = sDomainCode;
		searchCond.domain_name = domainName;

		// 도메인 리스트를 구함
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		ArrayList aDomain = domainAPI.getDomains(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aDomain;
	}

	/**
	 * 도메인 추가 기능 
	 * @param domain Domain 객체
	 * @return int 결과 코드
	 */
	public int addDomain(Domain domain) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// Methods that change data report a failed connection as TMAX_DBCONNECT, and no API call
		// is made.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 도메인 추가
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		int nRet = domainAPI.addDomain(dbMan, domain);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 도메인 변경 기능 
	 * @param domain Domain 객체
	 * @return int 결과 코드
	 */
	public int updateDomain(Domain domain) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 도메인 변경
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		int nRet = domainAPI.updateDomain(dbMan, domain);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 도메인 삭제 기능 
	 * @param sDomainCode 도메인 코드
	 * @return int 결과 코드
	 */
	public int deleteDomain(String sDomainCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 도메인 삭제
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		int nRet = domainAPI.deleteDomain(dbMan, sDomainCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 도메인에 속한 모든 롤을 구한다.
	 * @param sDomainCode 가져올 도메인 코드
	 * @return ArrayList Role 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getDomainRole(String sDomainCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection gives null, so null cannot be read as a domain with no roles.
		if (dbMan == null) return null;

		// 도메인에 속한 모든 롤을 구함
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		ArrayList aRole = domainAPI.getDomainRole(dbMan, sDomainCode);

		// DB Disconnect
		dbMan.dbClose();

		return aRole;

	}

	/**
	 * 도메인에 롤 추가 
	 * @param sRoleCode 추가할 롤 코드
	 * @param sDomainCode 도메인 코드
	 * @return int 결과 코드
	 */
	public int addRoleToDomain(String sRoleCode, String sDomainCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 도메인에 롤 추가
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		int nRet = domainAPI.addRoleToDomain(dbMan, sRoleCode, sDomainCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;

	}

	/**
	 * 도메인으로 부터 롤 삭제
	 * @param sRoleCode 삭제할 롤 코드
	 * @param sDomainCode 도메인 코드
	 * @return int 결과 코드
	 */
	public int deleteRoleFromDomain(String sRoleCode, String sDomainCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 도메인으로 부터 롤 삭제
		DomainAPI domainAPI = new DomainAPI(sysconf, hashTblMap);
		int nRet = domainAPI.deleteRoleFromDomain(dbMan, sRoleCode, sDomainCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;

	}

	/**
	 * 조직 정보를 얻는다.
	 * @param sOrgCode 조직 코드
	 * @return Org 객체, DB 연결 실패시 null 리턴
	 */
	public Org getOrg(String sOrgCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// null is also returned on a failed connection, so a null result does not by itself mean
		// the org code is unknown.
		if (dbMan == null) return null;

		// 조직 정보를 얻음
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		Org org = orgAPI.getOrg(dbMan, sOrgCode);

		// DB Disconnect
		dbMan.dbClose();

		return org;
	}

	/**
	 * 조직 리스트의 개수를 얻는다.
	 * @param sOrgCode 조회할 조직 코드
	 * @param orgName 조회할 조직명
	 * @return int 리스트 크기
	 */
	public int getOrgSize(String sOrgCode, String orgName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// As with the other size methods, TMAX_DBCONNECT comes back in place of a count.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Org 조회조건 변수 초기화
		Org searchCond = new Org();
		searchCond.org_code = sOrgCode;
		searchCond.org_name = orgName;

		// 조직 리스트 개수 구함
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		int nRet = orgAPI.getOrgSize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 조직 리스트를 전체 또는 일부 얻어온다.
	 * @param sOrgCode 조회할 조직 코드
	 * @param orgName 조회할 조직명
	 * @param nStartIndex 가져올 Org 객체 ArrayList의 시작 index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList Org 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getOrgs(String sOrgCode, String orgName, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// Org 조회조건 변수 초기화
		Org searchCond = new Org();
		searchCond.org_code = sOrgCode;
		searchCond.org_name = orgName;

		// 조직 리스트를 구함
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		ArrayList aOrg = orgAPI.getOrgs(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aOrg;
	}

	/**
	 * 조직 추가 기능 
	 * @param org Org 객체
	 * @return int 결과 코드
	 */
	public int addOrg(Org org) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 조직 추가
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		int nRet = orgAPI.addOrg(dbMan, org);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 조직 변경 기능 
	 * @param org Org 객체
	 * @return int 결과 코드
	 */
	public int updateOrg(Org org) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 조직 변경
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		int nRet = orgAPI.updateOrg(dbMan, org);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 조직 삭제 기능
	 * @param sOrgCode 조직 코드
	 * @return int 결과 코드
	 */
	public int deleteOrg(String sOrgCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 조직 삭제
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		int nRet = orgAPI.deleteOrg(dbMan, sOrgCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 조직에 추가된 모든 롤 리스트를 구한다.
	 * @param sOrgCode 조직 코드
	 * @return ArrayList Role 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getOrgRole(String sOrgCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection gives null, so null cannot be read as an org with no roles.
		if (dbMan == null) return null;

		// 조직에 속한 모든 롤을 구함
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		ArrayList aRole = orgAPI.getOrgRole(dbMan, sOrgCode);

		// DB Disconnect
		dbMan.dbClose();

		return aRole;
	}

	/**
	 * 조직에 롤을 추가한다.
	 * @param sRoleCode 롤 코드
	 * @param sOrgCode 조직 코드
	 * @return int 결과 코드
	 */
	public int addRoleToOrg(String sRoleCode, String sOrgCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 조직에 롤 추가
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		int nRet = orgAPI.addRoleToOrg(dbMan, sRoleCode, sOrgCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 조직으로 부터 롤을 삭제한다
	 * @param sRoleCode 롤 코드
	 * @param sOrgCode 조직 코드
	 * @return int 결과 코드
	 */
	public int deleteRoleFromOrg(String sRoleCode, String sOrgCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 조직으로 부터 롤 삭제
		OrgAPI orgAPI = new OrgAPI(sysconf, hashTblMap);
		int nRet = orgAPI.deleteRoleFromOrg(dbMan, sRoleCode, sOrgCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 직무 정보를 얻는다.
	 * @param sDutyCode 직무 코드
	 * @return Duty 객체
	 */
	public Duty getDuty(String sDutyCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// null is returned on a failed connection here as well, although the method description
		// does not say so.
		if (dbMan == null) return null;

		// 직무 정보를 얻음
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		Duty duty = dutyAPI.getDuty(dbMan, sDutyCode);

		// DB Disconnect
		dbMan.dbClose();

		return duty;
	}

	/**
	 * 직무 리스트의 개수를 얻는다.
	 * @param sDutyCode 조회할 직무 코드
	 * @param dutyName 조회할 직무명
	 * @return int 리스트 크기
	 */
	public int getDutySize(String sDutyCode, String dutyName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Duty 조회조건 변수 초기화
		Duty searchCond = new Duty();
		searchCond.duty_code = sDutyCode;
		searchCond.duty_name = dutyName;

		// 직무 리스트 개수를 구함
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		int nRet = dutyAPI.getDutySize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 직무 리스트의 개수를 얻는다.
	 * @param searchCond Duty 조회조건 객체
	 * @return int 리스트 개수
	 */
	public int getDutySize(Duty searchCond) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 직무 리스트 개수를 구함
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		// The caller's Duty object is passed as the whole condition, so any field set on it goes
		// to DutyAPI, not just code and name.
		int nRet = dutyAPI.getDutySize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 직무 리스트를 구한다.
	 * @param sDutyCode 조회할 직무 코드
	 * @param dutyName 조회할 직무명
	 * @param nStartIndex 가져올 Duty 객체 리스트의 시작 index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList Duty 객체 리스트
	 */
	public ArrayList getDutys(String sDutyCode, String dutyName, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection gives null rather than an empty list.
		if (dbMan == null) return null;

		// Duty 조회조건 변수 초기화
		Duty searchCond = new Duty();
		searchCond.duty_code = sDutyCode;
		searchCond.duty_name = dutyName;

		// 직무 리스트를 구함
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		ArrayList aDuty = dutyAPI.getDutys(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aDuty;
	}

	/**
	 * 직무 리스트를 구한다.
	 * @param searchCond Duty 조회조건 객체
	 * @param nStartIndex 가져올 data의 start index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList Duty 객체 리스트
	 */
	public ArrayList getDutys(Duty searchCond, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// 직무 리스트를 구함
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		// The caller's Duty object is passed as the whole condition, together with the paging
		// values, unchanged.
		ArrayList aDuty = dutyAPI.getDutys(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aDuty;
	}

	/**
	 * 직무 추가 기능 
	 * @param duty Duty 객체
	 * @return int 결과 코드
	 */
	public int addDuty(Duty duty) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 직무 추가
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		int nRet = dutyAPI.addDuty(dbMan, duty);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 직무 변경 기능 
	 * @param duty Duty 객체
	 * @return int 결과 코드
	 */
	public int updateDuty(Duty duty) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 직무 변경
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		int nRet = dutyAPI.updateDuty(dbMan, duty);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 직무 삭제 기능 
	 * @param sDutyCode 직무 코드
	 * @return int 결과 코드
	 */
	public int deleteDuty(String sDutyCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 직무 삭제
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		int nRet = dutyAPI.deleteDuty(dbMan, sDutyCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 직무에 추가된 모든 롤을 구한다
	 * @param sDutyCode 가져올 직무 코드
	 * @return ArrayList Role 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getDutyRole(String sDutyCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection gives null, so null cannot be read as a duty with no roles.
		if (dbMan == null) return null;

		// 직무에 속한 모든 롤을 구함
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		ArrayList aRole = dutyAPI.getDutyRole(dbMan, sDutyCode);

		// DB Disconnect
		dbMan.dbClose();

		return aRole;
	}

	/**
	 * 직무에 롤을 추가한다
	 * @param sRoleCode 롤 코드
	 * @param sDutyCode 직무 코드
	 * @return int 결과 코드
	 */
	public int addRoleToDuty(String sRoleCode, String sDutyCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 직무에 롤 추가
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		int nRet = dutyAPI.addRoleToDuty(dbMan, sRoleCode, sDutyCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 직무로 부터 롤을 삭제한다
	 * @param sRoleCode 롤 코드 
	 * @param sDutyCode 직무 코드
	 * @return int 결과 코드
	 */
	public int deleteRoleFromDuty(String sRoleCode, String sDutyCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 직무로 부터 롤삭제
		DutyAPI dutyAPI = new DutyAPI(sysconf, hashTblMap);
		int nRet = dutyAPI.deleteRoleFromDuty(dbMan, sRoleCode, sDutyCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 정보를 얻는다.
	 * @param sLoginID 로그인 ID 
	 * @return User 객체, DB 연결 실패시 null 리턴
	 */
	public User getUser(String sLoginID) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// null is also returned on a failed connection, so a null result does not by itself mean
		// the login ID is unknown.
		if (dbMan == null) return null;

		// 사용자 정보를 얻음
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		User user = userAPI.getUser(dbMan, sLoginID);

		// DB Disconnect
		dbMan.dbClose();

		return user;
	}

	/**
	 * 사용자 리스트의 개수를 얻는다.
	 * @param sLoginID 조회할 로그인 ID
	 * @param userName 조회할 사용자명
	 * @return int 리스트 개수
	 */
	public int getUserSize(String sLoginID, String userName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// User 조회조건 변수 초기화
		User searchCond = new User();
		// The count is taken by getUserSize(User), which opens a connection of its own. A failure
		// there also comes back as TMAX_DBCONNECT.
		searchCond.login_id = sLoginID;
		searchCond.user_name = userName;
	
		// 사용자 리스트 개수를 구함	
		int nRet = getUserSize(searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 리스트의 개수를 얻는다.
	 * @param searchCond User 조회조건 객체
	 * @return int 리스트 개수
	 */
	public int getUserSize(User searchCond) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자 리스트 개수를 구함
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		int nRet = userAPI.getUserSize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 리스트를 구함
	 * @param sLoginID 조회할 로그인 ID
	 * @param userName 조회할 사용자명
	 * @param nStartIndex 가져올 data의 start index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList User 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getUsers(String sLoginID, String userName, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// User 조회조건 변수 초기화
		User searchCond = new User();
		// The list is fetched by getUsers(User, ...), which opens its own connection and returns
		// null when that connection fails.
		searchCond.login_id = sLoginID;
		searchCond.user_name = userName;

		// 사용자 리스트를 조회
		ArrayList aUser = getUsers(searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aUser;
	}

	/**
	 * 사용자 리스트를 구함
	 * @param searchCond User 조회조건 객체
	 * @param nStartIndex 가져올 data의 start index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList User 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getUsers(User searchCond, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// 사용자 리스트를 구함
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		ArrayList aUser = userAPI.getUsers(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aUser;
	}

	/**
	 * 사용자 추가 기능 
	 * @param user User 객체
	 * @return int 결과 코드
	 */
	public int addUser(User user) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자 추가
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		int nRet = userAPI.addUser(dbMan, user);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 변경 기능 
	 * @param user User 객체
	 * @return int 결과 코드
	 */
	public int updateUser(User user) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자 변경
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		int nRet = userAPI.updateUser(dbMan, user);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 삭제 기능 
	 * @param sLoginID 로그인 ID
	 * @return int 결과 코드
	 */
	public int deleteUser(String sLoginID) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자 삭제
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		int nRet = userAPI.deleteUser(dbMan, sLoginID);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자에게 할당된 롤 목록을 얻는다
	 * @param sLoginID 로그인 ID
	 * @return ArrayList Role 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getUserRole(String sLoginID) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection gives null, so null cannot be read as a user with no roles.
		if (dbMan == null) return null;

		// 롤 목록을 얻음
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		ArrayList aRole = userAPI.getUserRole(dbMan, sLoginID);

		// DB Disconnect
		dbMan.dbClose();

		return aRole;
	}

	/**
	 * 사용자에게 롤을 할당한다.
	 * @param sRoleCode 롤 코드 
	 * @param sLoginID 로그인 ID
	 * @return int 결과 코드
	 */
	public int addRoleToUser(String sRoleCode, String sLoginID) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자에게 롤 할당
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		int nRet = userAPI.addRoleToUser(dbMan, sRoleCode, sLoginID);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자로 부터 롤 할당을 취소한다.
	 * @param sRoleCode 롤 코드
	 * @param sLoginID 로그인 ID
	 * @return int 결과 코드
	 */
	public int deleteRoleFromUser(String sRoleCode, String sLoginID) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자 롤 할당 취소
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		int nRet = userAPI.deleteRoleFromUser(dbMan, sRoleCode, sLoginID);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 비밀번호를 변경한다.
	 * @param sLoginID 로그인 ID
	 * @param oldPasswd 구 비밀번호
	 * @param newPasswd 새 비밀번호
	 * @return int 결과 코드
	 */
	public int changePasswd(String sLoginID, String oldPasswd, String newPasswd) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자 비밀번호 변경
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		int nRet = userAPI.changePasswd(dbMan, sLoginID, oldPasswd, newPasswd);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 운영자가 사용자의 비밀번호를 변경한다.
	 * @param sLoginID 로그인 ID
	 * @param newPasswd 새 비밀번호
	 * @return int 결과 코드
	 */
	public int resetPasswd(String sLoginID, String newPasswd) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자 비밀번호 변경
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		// No old password is passed, unlike changePasswd, so nothing here checks the user's
		// current password.
		int nRet = userAPI.resetPasswd(dbMan, sLoginID, newPasswd);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 운영자가 사용자의 상태를 변경한다.
	 * @param aLoginID 상태를 변경하려는 사용자 로그인 ID 리스트
	 * @return int 결과 코드
	 */
	public int resetUserStatus(ArrayList aLoginID) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 사용자 상태 변경
		UserAPI userAPI = new UserAPI(sysconf, hashTblMap);
		// The whole list of login IDs is passed over a single connection.
		int nRet = userAPI.resetUserStatus(dbMan, aLoginID);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자에게 부여된 모든 롤 코드 리스트를 ':' 구분 문자열로 얻는다. dispCode는 사용하지 않는다.
	 * @param sLoginID 로그인 ID
	 * @param dispCode Disp 코드
	 * @return String 롤 코드 리스트
	 */
	public String getUserRoleCode(String sLoginID, String dispCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// A failed connection gives null, whereas a user with no roles gives an empty string.
		if (dbMan == null) return null;

		// Role 리스트를 구함
		CommonAPI commonAPI = new CommonAPI(sysconf, hashTblMap);
		ArrayList aUserRole = commonAPI.getAllUserRole(dbMan, sLoginID);
		
		StringBuffer roleStr = new StringBuffer();
		Role role = null;
		for(int i = 0 ; i < aUserRole.size() ; i++) {
			role = (Role) aUserRole.get(i);
			// Every role code is followed by ':', including the last one. Roles A and B give
			// "A:B:".
			roleStr.append(role.role_code + ":");
		} 

		// DB Disconnect
		dbMan.dbClose();

		return roleStr.toString();
	}

	/**
	 * 해당 사용자가 지정된 disp에 대해 가진 접근 권한 목록을 구한다 (ACL).
	 * @param sLoginID 로그인 ID
	 * @param dispCode Disp 코드
	 * @return String ACL 목록
	 */
	public String getUserACL(String sLoginID, String dispCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// ACL 구함
		CommonAPI commonAPI = new CommonAPI(sysconf, hashTblMap);
		ArrayList aUserResRole = commonAPI.getUserResRole(dbMan, sLoginID, dispCode);

		// Stays null when the lookup returns null, which is the same value returned on a failed
		// connection. An empty list gives an empty string.
		String sRetValue = null;
		// ResRole 을 ACL 문자열로 변경
		if (aUserResRole != null) {
			StringBuffer aclStr = new StringBuffer();
			ResRole resRole = null;
			for(int i = 0 ; i < aUserResRole.size() ; i++) {
				// The list must hold only ResRole objects, or the cast throws ClassCastException.
				resRole = (ResRole) aUserResRole.get(i);
				// Each entry is res_code, '@', acl and a trailing ':'. Resource R1 with acl X and
				// R2 with acl Y give "R1@X:R2@Y:".
				aclStr.append(resRole.res_code + "@" + resRole.acl + ":");
			}
			sRetValue = aclStr.toString();
		}

		// DB Disconnect
		dbMan.dbClose();

		return sRetValue;
	}

	/**
	 * 사용자 테이블의 속성정보를 얻는다.
	 * @param sColumnName 컬럼명
	 * @return Prop 객체 
	 */
	public Prop getUserProp(String sColumnName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl, 
			sysconf.dbUser, 
			sysconf.dbPasswd, 
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// null is returned on a failed connection, although the method description does not say
		// so.
		if (dbMan == null) return null;

		// User Prop 정보 구함
		PropAPI rbacProp = new PropAPI(sysconf, hashTblMap);
		Prop prop = rbacProp.getUserProp(dbMan, sColumnName);

		// DB Disconnect
		dbMan.dbClose();
	
		return prop;
	}

	/**
	 * 사용자 테이블의 속성 정보 개수를 얻는다.
	 * @param sColumnName 조회할 컬럼명
	 * @param sPropName 조회할 속성명
	 * @return int 사용자 테이블의 속성 정보 개수
	 */
	public int getUserPropsSize(String sColumnName, String sPropName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Prop 조회조건 변수 초기화
		Prop searchCond = new Prop();
		searchCond.column_name = sColumnName;
		searchCond.prop_name = sPropName;

		// 속성 리스트 개수 구함
		PropAPI rbacProp = new PropAPI(sysconf, hashTblMap);
		int nRet = rbacProp.getUserPropsSize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 테이블에 속한 속성정보를 전체 또는 일부 구한다
	 * @param sColumnName 조회할 컬럼명
	 * @param sPropName 조회할 속성명
	 * @param nStartIndex 가져올 Prop 객체 ArrayList의 시작 index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList Prop 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getUserProps(String sColumnName, String sPropName, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// Prop 조회조건 변수 초기화
		Prop searchCond = new Prop();
		searchCond.column_name = sColumnName;
		searchCond.prop_name = sPropName;

		// 속성 리스트를 구함
		PropAPI rbacProp = new PropAPI(sysconf, hashTblMap);
		ArrayList aUserProp = rbacProp.getUserProps(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aUserProp;
	}

	/**
	 * 사용자 테이블에 속성을 하나 추가  
	 * @param prop Prop 객체
	 * @return int 결과 코드
	 */
	public int addUserProp(Prop prop) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 속성추가
		PropAPI rbacProp = new PropAPI(sysconf, hashTblMap);
		int nRet = rbacProp.addUserProp(dbMan, prop);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 테이블의 속성 정보 수정  
	 * @param prop Prop 객체
	 * @return int 결과 코드
	 */
	public int updateUserProp(Prop prop) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 속성수정
		PropAPI rbacProp = new PropAPI(sysconf, hashTblMap);
		int nRet = rbacProp.updateUserProp(dbMan, prop);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 사용자 테이블의 속성 정보를 삭제
	 * @param sColumnName 컬럼명
	 * @return int 결과 코드
	 */
	public int deleteUserProp(String sColumnName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 속성삭제
		PropAPI rbacProp = new PropAPI(sysconf, hashTblMap);
		int nRet = rbacProp.deleteUserProp(dbMan, sColumnName);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 속성의 출력 순서를 수정
	 * @param sColumnName 변경하려는 컬럼의 명
	 * @param nNewSeqno 새로 배정할 번호
	 * @return int 결과 코드
	 */
	public int changePropSeqno(String sColumnName, int nNewSeqno) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 속성출력 순서 변경
		PropAPI rbacProp = new PropAPI(sysconf, hashTblMap);
		int nRet = rbacProp.changePropSeqno(dbMan, sColumnName, nNewSeqno);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp group 정보를 얻는다.
	 * @param dispGroupCode disp group 코드
	 * @return DispGroup 객체
	 */
	public DispGroup getDispGroup(String dispGroupCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// null is returned on a failed connection, although the method description does not say
		// so.
		if (dbMan == null) return null;

		// DispGroup 객체를 얻음
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		DispGroup dispGroup = rbacDisp.getDispGroup(dbMan, dispGroupCode);

		// DB Disconnect
		dbMan.dbClose();

		return dispGroup;
	}

	/**
	 * disp group 리스트의 개수를 얻는다.
	 * @param dispGroupCode 조회할 disp 그룹 코드
	 * @param dispGroupName 조회할 disp 그룹명
	 * @return int 리스트 크기
	 */
	public int getDispGroupsSize(String dispGroupCode, String dispGroupName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// DispGroup 조회조건 변수 초기화
		DispGroup searchCond = new DispGroup();
		searchCond.disp_grp_code = dispGroupCode;
		searchCond.disp_grp_name = dispGroupName;

		// DispGroup 리스트 개수 구함
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.getDispGroupsSize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp group 리스트의 전체 또는 일부를 구한다.
	 * @param dispGroupCode 조회할 disp group 코드
	 * @param dispGroupName 조회할 disp group 명
	 * @param nStartIndex 가져올 DispGroup 객체 ArrayList의 시작 index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList DispGroup 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getDispGroups(String dispGroupCode, String dispGroupName, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// DispGroup 조회조건 변수 초기화
		DispGroup searchCond = new DispGroup();
		searchCond.disp_grp_code = dispGroupCode;
		searchCond.disp_grp_name = dispGroupName;

		// DispGroup 리스트를 구함
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		ArrayList aDispGroup = rbacDisp.getDispGroups(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aDispGroup;
	}

	/**
	 * disp group 추가 
	 * @param dispGroup DispGroup 객체
	 * @return int 결과 코드
	 */
	public int addDispGroup(DispGroup dispGroup) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// DispGroup 추가
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.addDispGroup(dbMan, dispGroup);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp group 변경 
	 * @param dispGroup DispGroup 객체
	 * @return int 결과 코드
	 */
	public int updateDispGroup(DispGroup dispGroup) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// DispGroup 변경
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.updateDispGroup(dbMan, dispGroup);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp group 삭제
	 * @param dispGroupCode disp group 코드
	 * @return int 결과 코드
	 */
	public int deleteDispGroup(String dispGroupCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// DispGroup 삭제
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.deleteDispGroup(dbMan, dispGroupCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp 정보를 얻는다.
	 * @param dispCode disp 코드
	 * @return Disp 객체
	 */
	public Disp getDisp(String dispCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		// null is returned on a failed connection, although the method description does not say
		// so.
		if (dbMan == null) return null;

		// Disp 객체를 얻음
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		Disp disp = rbacDisp.getDisp(dbMan, dispCode);

		// DB Disconnect
		dbMan.dbClose();

		return disp;
	}

	/**
	 * disp 리스트의 개수를 얻는다.
	 * @param dispCode 조회할 disp 코드
	 * @param dispName 조회할 disp명
	 * @return int 리스트 크기
	 */
	public int getDispsSize(String dispCode, String dispName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Disp 조회조건 변수 초기화
		Disp searchCond = new Disp();
		searchCond.disp_code = dispCode;
		searchCond.disp_name = dispName;

		// 리스트 개수 구함
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.getDispsSize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp 리스트를 구한다.
	 * @param dispCode 조회할 disp 코드
	 * @param dispName 조회할 disp명
	 * @param dispGrpCode 조회할 disp group 코드
	 * @param nStartIndex 가져올 Disp 객체 ArrayList의 시작 index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList Disp 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getDisps(String dispCode, String dispName, String dispGrpCode, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// Disp 조회조건 변수 초기화
		Disp searchCond = new Disp();
		searchCond.disp_code = dispCode;
		searchCond.disp_name = dispName;
		// Unlike getDispsSize, this list is also narrowed by disp group code, so a total from
		// getDispsSize is not limited to one group.
		searchCond.disp_grp_code = dispGrpCode;

		// 리스트 구함
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		ArrayList aDisp = rbacDisp.getDisps(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aDisp;
	}

	/**
	 * disp 추가
	 * @param disp Disp 객체
	 * @return int 결과 코드
	 */
	public int addDisp(Disp disp) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Disp 추가
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.addDisp(dbMan, disp);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp 변경 기능
	 * @param disp Disp 객체
	 * @return int 결과 코드
	 */
	public int updateDisp(Disp disp) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Disp 변경
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.updateDisp(dbMan, disp);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp 삭제 
	 * @param dispCode disp 코드
	 * @return int 결과 코드
	 */
	public int deleteDisp(String dispCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Disp 삭제
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.deleteDisp(dbMan, dispCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp group 에 disp 추가 
	 * @param sDispGrpCode disp group 코드
	 * @param sDispCode disp 코드
	 * @return int 결과 코드
	 */
	public int addDispToGroup(String sDispGrpCode, String sDispCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// disp group에 Disp 추가
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.addDispToGroup(dbMan, sDispGrpCode, sDispCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp group 에서 disp 삭제
	 * @param sDispGrpCode disp group 코드
	 * @param sDispCode disp 코드
	 * @return int 결과 코드
	 */
	public int deleteDispFromGroup(String sDispGrpCode, String sDispCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// disp group에서 Disp 삭제
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		int nRet = rbacDisp.deleteDispFromGroup(dbMan, sDispGrpCode, sDispCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp에 필요한 권한을 부여한다 (role 추가)
	 * @param sDispCode disp 코드
	 * @param sRoleCode role 코드
	 * @return int 결과 코드
	 */
	public int addRoleToDisp(String sDispCode, String sRoleCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// disp에 role 추가
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		// The disp code comes first and the role code second here, the reverse of addRoleToDomain,
		// addRoleToOrg, addRoleToDuty and addRoleToUser.
		int nRet = rbacDisp.addRoleToDisp(dbMan, sDispCode, sRoleCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * disp에 필요한 권한을 수정한다 (role 삭제)
	 * @param sDispCode disp 코드
	 * @param sRoleCode role 코드
	 * @return int 결과 코드
	 */
	public int deleteRoleToDisp(String sDispCode, String sRoleCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// disp에 role 삭제
		DispAPI rbacDisp = new DispAPI(sysconf, hashTblMap);
		// As in addRoleToDisp, the disp code comes before the role code.
		int nRet = rbacDisp.deleteRoleToDisp(dbMan, sDispCode, sRoleCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 롤 정보 을 얻는다.
	 * @param sRoleCode 롤 코드
	 * @return Role 객체, DB 연결 실패시 null 리턴
	 */
	public Role getRole(String sRoleCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// null is also returned on a failed connection, so a null result does not by itself mean
		// the role code is unknown.
		if (dbMan == null) return null;

		// 롤 정보 얻음
		RoleAPI roleAPI = new RoleAPI(sysconf, hashTblMap);
		Role role = roleAPI.getRole(dbMan, sRoleCode);

		// DB Disconnect
		dbMan.dbClose();

		return role;
	}

	/**
	 * 롤 리스트 개수를 얻는다.
	 * @param sRoleCode 롤 코드
	 * @param roleName 롤명
	 * @return int 리스트 크기
	 */
	public int getRoleSize(String sRoleCode, String roleName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// Role 조회조건 변수 초기화
		Role searchCond = new Role();
		searchCond.role_code = sRoleCode;
		searchCond.role_name = roleName;

		// 롤 리스트 개수 구함
		RoleAPI roleAPI = new RoleAPI(sysconf, hashTblMap);
		int nRet = roleAPI.getRoleSize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 롤 리스트를 전체 또는 일부 구한다.
	 * @param sRoleCode 조회할 롤 코드
	 * @param roleName 조회할 롤명
	 * @param nStartIndex 가져올 Role 객체 ArrayList 의 시작 index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList Role 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getRoles(String sRoleCode, String roleName, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// Role 조회조건 변수 초기화
		Role searchCond = new Role();
		searchCond.role_code = sRoleCode;
		searchCond.role_name = roleName;

		// 롤 리스트 구함
		RoleAPI roleAPI = new RoleAPI(sysconf, hashTblMap);
		ArrayList aRoles = roleAPI.getRoles(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aRoles;
	}

	/**
	 * 롤 추가
	 * @param role Role 객체
	 * @return int 결과 코드
	 */
	public int addRole(Role role) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 롤 추가
		RoleAPI roleAPI = new RoleAPI(sysconf, hashTblMap);
		int nRet = roleAPI.addRole(dbMan, role);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 롤 변경
	 * @param role Role 객체
	 * @return int 결과 코드
	 */
	public int updateRole(Role role) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 롤 변경
		RoleAPI roleAPI = new RoleAPI(sysconf, hashTblMap);
		int nRet = roleAPI.updateRole(dbMan, role);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 롤 삭제
	 * @param sRoleCode 롤 코드
	 * @return int 결과 코드
	 */
	public int deleteRole(String sRoleCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 롤 삭제
		RoleAPI roleAPI = new RoleAPI(sysconf, hashTblMap);
		int nRet = roleAPI.deleteRole(dbMan, sRoleCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 롤에 자원을 추가한다.
	 * @param resRole ResRole 객체
	 * @return int 결과 코드
	 */
	public int addResToRole(ResRole resRole) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 롤에 자원 추가
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		int nRet = resAPI.addResToRole(dbMan, resRole);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 롤에 추가된 자원의 ACL 을 수정한다.
	 * @param resRole ResRole 객체
	 * @return int 결과 코드
	 */
	public int updateResToRole(ResRole resRole) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 자원 ACL 변경
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		int nRet = resAPI.updateResToRole(dbMan, resRole);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 롤로 부터 자원을 삭제
	 * @param resRole ResRole 객체
	 * @return int 결과 코드
	 */
	public int deleteResFromRole(ResRole resRole) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 롤로 부터 자원 삭제
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		int nRet = resAPI.deleteResFromRole(dbMan, resRole);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * Res 정보를 얻는다.
	 * @param resCode Res 코드
	 * @return Res 객체, DB 연결 실패시 null 리턴
	 */
	public Res getRes(String resCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		// null is also returned on a failed connection, so a null result does not by itself mean
		// the resource code is unknown.
		if (dbMan == null) return null;

		// Res 정보 얻음
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		Res res = resAPI.getRes(dbMan, resCode);

		// DB Disconnect
		dbMan.dbClose();

		return res;
	}

	/**
	 * Res 리스트의 개수를 얻는다.
	 * @param resCode 조회할 자원 코드
	 * @param resName 조회할 자원명
	 * @return int 리스트 크기
	 */
	public int getResSize(String resCode, String resName) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(sysconf.jdbcUrl, sysconf.dbUser, sysconf.dbPasswd, sysconf.jdbcDriverName, sysconf.sys_debuglog_flag);
		// TMAX_DBCONNECT comes back in place of a count on a failed connection.
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 자원 리스트 개수 구함
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		Res searchCond = new Res();
		searchCond.res_code = resCode;
		searchCond.res_name = resName;
		// The search object only carries code and name, so this count is not narrowed by any other
		// field.
		int nRet = resAPI.getResSize(dbMan, searchCond);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 자원 리스트를 구한다.
	 * @param resCode 조회할 자원 코드
	 * @param resName 조회할 자원명
	 * @param nStartIndex 가져올 Res 객체 ArrayList의 시작 index
	 * @param nCountIndex nStartIndex 부터 가져올 데이터의 개수
	 * @return ArrayList Res 객체 리스트, DB 연결 실패시 null 리턴
	 */
	public ArrayList getRess(String resCode, String resName, int nStartIndex, int nCountIndex) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return null;

		// Res 리스트 구함
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		Res searchCond = new Res();
		searchCond.res_code = resCode;
		searchCond.res_name = resName;
		ArrayList aRes = resAPI.getRess(dbMan, searchCond, nStartIndex, nCountIndex);

		// DB Disconnect
		dbMan.dbClose();

		return aRes;
	}

	/**
	 * 자원 추가
	 * @param res Res 객체
	 * @return int 결과 코드
	 */
	public int addRes(Res res) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 자원 추가
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		int nRet = resAPI.addRes(dbMan, res);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 자원 정보를 변경
	 * @param res Res 객체
	 * @return int 결과 코드
	 */
	public int updateRes(Res res) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 자원 변경
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		int nRet = resAPI.updateRes(dbMan, res);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * 자원을 삭제
	 * @param resCode 자원 코드
	 * @return int 결과 코드
	 */
	public int deleteRes(String resCode) {
		// DB Connect
		DBManager dbMan = DBManager.dbConnect(
			sysconf.jdbcUrl,
			sysconf.dbUser,
			sysconf.dbPasswd,
			sysconf.jdbcDriverName,
			sysconf.sys_debuglog_flag);
		if (dbMan == null) return ErrorCode.TMAX_DBCONNECT;

		// 자원 삭제
		ResAPI resAPI = new ResAPI(sysconf, hashTblMap);
		int nRet = resAPI.deleteRes(dbMan, resCode);

		// DB Disconnect
		dbMan.dbClose();

		return nRet;
	}

	/**
	 * System 환경설정 파일의 정보를 읽는다.
	 * 
	 * @param confFilePath 환경 설정 파일의 절대 경로 
	 */
	public Sysconf readSysconfFile(String confFilePath) {
		// 파일로 부터 설정 정보를 읽는다.
		CommonAPI commonAPI = new CommonAPI(TmaxRBAC.sysconf, hashTblMap);
		// The local variable shadows the static field and nothing is stored here; the constructor
		// assigns the result. On the first load the static sysconf handed to CommonAPI is still
		// null.
		return commonAPI.readSysconfFile(confFilePath);
	}

	/**
	 * 환경설정 파일 Update.
	 * 
	 * @param confFilePath 환경 설정 파일의 절대 경로 
	 * @param sysconf Sysconf 객체
	 * @return ErrorCode
	 */
	public int updateSysconfFile(String confFilePath, Sysconf sysconf) {
		// This sysconf is the parameter, which shadows the static field, so CommonAPI works with
		// the new settings rather than the current ones.
		CommonAPI commonAPI = new CommonAPI(sysconf, hashTblMap);

		// 설정 정보를 파일로 쓴다.
		int nRet = commonAPI.updateSysconfFile(confFilePath, sysconf);

		// 현재 설정 정보 갱신
		TmaxRBAC.sysconf = sysconf;

		return nRet;
	}
}

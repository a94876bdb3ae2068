/*
 * Holds the property keys the server side reads. They cover logging, a role-loading group with its
 * own JDBC connection, log period and cache size, time skew and clustering with a partner, audit
 * log storage, SAML, session index, cookies, clustering sender timing, token validity, key
 * exchange and interlock settings. The constants have no methods and stand alone, and
 * KEYSTORE_TYPE is the only one that holds a value rather than a key.
 */
package com.renmeno.sso.configuration;

/**
 * Property key names for the server, all under com.renmeno.sso.server. Values are inlined into
 * callers at compile time, so changing one means recompiling them. Constant names often differ
 * from their keys, so search property files by the key string rather than by the name.
 */
public interface SSOServerConfigureName {

	//	WAS ( = X50 ) EAM SSO PROPERTY 파일의 CONFIG NAME GROUP
	public static final String LOGLEVEL = "com.renmeno.sso.server.log.level"; //	LOG LEVEL
	/**
	 * HOSTNAME matches the agent's name for the thishost key, while the API calls it THISHOST.
	 */
	public static final String HOSTNAME = "com.renmeno.sso.server.thishost";
	public static final String LOGDIR = "com.renmeno.sso.server.log.dir";		//	LOG DIR
	
	//	서버 기동시 SETROLE 모듈 로딩여부

	public static final String SETROLE = "com.renmeno.sso.server.need.eim";   
	public static final String SETROLE_DRIVER = "com.renmeno.sso.server.need.eim.jdbc.driver";
	public static final String SETROLE_URL = "com.renmeno.sso.server.need.eim.jdbc.url";
	public static final String SETROLE_USER = "com.renmeno.sso.server.need.eim.jdbc.userid";
	public static final String SETROLE_PASSWD = "com.renmeno.sso.server.need.eim.jdbc.passwd";
	public static final String SETROLE_POOL = "com.renmeno.sso.server.need.eim.jdbc.poolsize";
	
	public static final String SETROLE_DATASOURCE = "com.renmeno.sso.server.need.eim.jdbc.datasource";
	
	// 서버 및 JTM의 CONNECTPOOL 자동생성 버퍼사이즈 설정
	
	public static final String PRESERVE = "com.renmeno.sso.server.preserve.log.period";
	/**
	 * BUFFER also lives under need.eim, as cache.size, even though it is grouped here with the log
	 * period and time keys.
	 */
	public static final String BUFFER = "com.renmeno.sso.server.need.eim.cache.size";
	/**
	 * TIMEDIFF maps to time.skew and TIMEDIFF_CHECK to check.ntp.interval, so a search by constant
	 * name will not reach these entries.
	 */
	public static final String TIMEDIFF ="com.renmeno.sso.server.time.skew"; 
	public static final String TIMEDIFF_CHECK="com.renmeno.sso.server.check.ntp.interval";
	/**
	 * CLUSTERING and CLUSTERING_PARTNER map to share and share.partner, while the sender timing
	 * keys further down use clusteringsender.
	 */
	public static final String CLUSTERING = "com.renmeno.sso.server.share";
	public static final String CLUSTERING_PARTNER = "com.renmeno.sso.server.share.partner";
	
	// AUDIT LOGGER PROPERTY 

	public static final String LOG = "com.renmeno.sso.server.log";		//	LOCAL OR MANAGED
	
	public static final String LOG_TARGET = "com.renmeno.sso.server.log.target";		//	LOG TARGET FOR LOCAL LOG
	/**
	 * The remote target key ends in log.remote.target, as the agent's does; the API's matching key
	 * ends in log.jdbc.target instead.
	 */
	public static final String LOG_REMOTE_TARGET = "com.renmeno.sso.server.log.remote.target";
	public static final String LOG_DATASOURCE = "com.renmeno.sso.server.log.datasource";
	public static final String LOG_JDBC = "com.renmeno.sso.server.log.jdbc";	//	LOCAL JDBC OR MANAGED JDBC
	public static final String LOG_JDBC_DRIVER = "com.renmeno.sso.server.log.jdbc.driver";
	public static final String LOG_JDBC_URL = "com.renmeno.sso.server.log.jdbc.url";
	public static final String LOG_JDBC_USERID = "com.renmeno.sso.server.log.jdbc.userid";
	public static final String LOG_JDBC_PASSWD = "com.renmeno.sso.server.log.jdbc.passwd";
	public static final String LOG_JDBC_POOLSIZE = "com.renmeno.sso.server.log.jdbc.poolsize";

   // SUPPORT SAML2 
	public static final String SUPPORT_SAML2 = "com.renmeno.sso.server.saml.support";
	public static final String KEYSTORE = "com.renmeno.sso.server.saml.keystore";
	public static final String KEYSTORE_PASS = "com.renmeno.sso.server.saml.keystore.password";
	public static final String TRUSTSTORE = "com.renmeno.sso.server.saml.truststore";
	public static final String TRUSTSTORE_PASS = "com.renmeno.sso.server.saml.truststore.password";   
	public static final String SIG_ALGORITHM = "com.renmeno.sso.server.saml.signature.algorithm";
	/**
	 * This is the fixed JCEKS keystore type, not a property key, and it matches the constant in
	 * the API and agent sets.
	 */
	public static final String KEYSTORE_TYPE = "jceks";
	public static final String JCE_PROVIDER = "com.renmeno.sso.server.jce.provider";
	/**
	 * EXPIREDBYSESSION maps to expire.token.byhttpsession, and SSOADMIN_AUTHN maps to
	 * admin.authn.url.
	 */
	public static final String EXPIREDBYSESSION = "com.renmeno.sso.server.expire.token.byhttpsession";
	public static final String SSOADMIN_AUTHN = "com.renmeno.sso.server.admin.authn.url";	
	
	public static final String LOG_LANGUAGE = "com.renmeno.sso.server.log.lang";
	
	
	/**
	 * The session index keys share one prefix: length, the enhance switch, and enhance.time, which
	 * ENHANCED_CHECKTIME names.
	 */
	public static final String SESSIONINDEX_LENGTH = "com.renmeno.sso.server.sessionindex.length";
	public static final String ENHANCED_SESSIONINDEX = "com.renmeno.sso.server.sessionindex.enhance";
	public static final String ENHANCED_CHECKTIME = "com.renmeno.sso.server.sessionindex.enhance.time";
	
	public static final String COOKIE_MAXAGE = "com.renmeno.sso.server.cookie.maxage";
	public static final String COOKIE_PATH = "com.renmeno.sso.server.cookie.path";
	public static final String COOKIE_DOMAIN = "com.renmeno.sso.server.cookie.domain";
	
	/**
	 * COOKIE_DOMINO_DOMAIN is its own key under cookie.domino.domain, separate from COOKIE_DOMAIN.
	 */
	public static final String COOKIE_DOMINO_DOMAIN = "com.renmeno.sso.server.cookie.domino.domain";
	
	public static final String CLUSTERINGSENDER_INTERVAL = "com.renmeno.sso.server.clusteringsender.interval";
	
	/**
	 * This key differs from CLUSTERINGSENDER_INTERVAL only by its thread segment, so the two are
	 * easy to swap in a file.
	 */
	public static final String CLUSTERINGSENDER_THREAD_INTERVAL = "com.renmeno.sso.server.clusteringsender.thread.interval";
	public static final String CLUSTERINGSENDER_ONCEUNIT = "com.renmeno.sso.server.clusteringsender.onceunit";
	
	public static final String TOKEN_VALIDTIME = "com.renmeno.sso.server.token.validtime";
	/**
	 * TOKEN_VALIDTIME_ENABLE adds .enable to the TOKEN_VALIDTIME key, so a prefix search on
	 * token.validtime finds both.
	 */
	public static final String TOKEN_VALIDTIME_ENABLE = "com.renmeno.sso.server.token.validtime.enable";
	
	/**
	 * SESSION_CONTEXT_MANAGEDTYPE maps to sessioncontextmanager.session. SESSION_UPDATE_USING uses
	 * sessionupdate, not the agent's sessionupdator spelling.
	 */
	public static final String SESSION_CONTEXT_MANAGEDTYPE = "com.renmeno.sso.server.sessioncontextmanager.session";
	public static final String SESSION_UPDATE_USING = "com.renmeno.sso.server.sessionupdate.using";

	public static final String REMOTEADDR = "com.renmeno.sso.server.header.clientip";
	
	public static final String SET_P3P = "com.renmeno.sso.server.p3p";
	
	public static final String INSTANCENAME = "com.renmeno.sso.server.instancename"; 
	
	/**
	 * The key exchange keys here use a keyexchange segment, unlike the keymanager segment in the
	 * API and agent. Only the server has DH and RSA support switches, and it has no recipient
	 * certificate key.
	 */
	public static final String KEYEXCHANGE_DH_SUPPORT = "com.renmeno.sso.server.keyexchange.dh.support";
	
	public static final String KEYEXCHANGE_RSA_SUPPORT = "com.renmeno.sso.server.keyexchange.rsa.support";
	public static final String KEYEXCHANGE_RSA_SIGNER_CERT_PATH = "com.renmeno.sso.server.keyexchange.rsa.signer.cert.path";
	public static final String KEYEXCHANGE_RSA_ROOT_CERT_PATH = "com.renmeno.sso.server.keyexchange.rsa.root.cert.path";
	public static final String KEYEXCHANGE_RSA_SIGNER_PRIVATEKEY_PATH = "com.renmeno.sso.server.keyexchange.rsa.signer.privatekey.path";
	public static final String KEYEXCHANGE_RSA_SIGNER_PRIVATEKEY_PASSWORD = "com.renmeno.sso.server.keyexchange.rsa.signer.privatekey.password";
	
	/**
	 * The interlock group adds valid-time, valid-time port and progid keys that the agent lacks,
	 * and it has no keyfile key. The clsid key matches the agent's by suffix.
	 */
	public static final String CS_SSO_INTERLOCK = "com.renmeno.sso.server.cs.interlock";
	public static final String CS_SSO_VALIDTIME = "com.renmeno.sso.server.cs.validtime";
	public static final String CS_SSO_VALIDTIME_PORT = "com.renmeno.sso.server.cs.validtime.port";
	public static final String CS_SSO_MODULE_CLSID = "com.renmeno.sso.server.cs.module.clsid";
	public static final String CS_SSO_MODULE_PROGID = "com.renmeno.sso.server.cs.module.progid";
}

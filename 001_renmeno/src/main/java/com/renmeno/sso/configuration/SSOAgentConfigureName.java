/*
 * Lists the property keys the filter side reads, grouped into logging, connection to the master
 * and slave servers, login and logout control, security and access restriction, mail notification,
 * audit logging, SAML, session updating, RSA key files and client-server interlock settings. The
 * interface holds only constants and no methods, so code uses it either by reference or by
 * implementing it. Several constant names repeat those in the API and server key sets but map to
 * different strings. The interface a caller uses therefore decides which file entry it reads.
 */
package com.renmeno.sso.configuration;

/**
 * Property key names for the filter. Values are inlined into callers at compile time, so changing
 * one means recompiling them. Most keys start with com.renmeno.sso.filter, but the restriction, deny
 * and permission keys start with com.renmeno.eam.filter. A file written with only one prefix will
 * leave those settings unset.
 */
public interface SSOAgentConfigureName {

	//	SSO AGENT FILTER ( = X50 ) FILTER PROPERTY FILE의 CONFIG NAME GROUP

	//	LOGGING

	public static final String LOG_LEVEL = "com.renmeno.sso.filter.log.level"; //	LOG LEVEL
	public static final String ENCODING = "com.renmeno.sso.filter.encoding"; 			//	DEFAULT ENCODEING 값
	/**
	 * LOG_LEVEL and LOG_DIR use underscores here, while the API and server call the same settings
	 * LOGLEVEL and LOGDIR. The key strings follow the same log.level and log.dir pattern on all
	 * three sides.
	 */
	public static final String LOG_DIR = "com.renmeno.sso.filter.log.dir";		//	LOG DIR
	

	//	CONNECTION

	public static final String HOSTNAME = "com.renmeno.sso.filter.thishost";					//	THIS HOST
	public static final String SSO_SERVER_MASTER = "com.renmeno.sso.filter.server.path.master";		//	MASTER SSO SERVER
	public static final String SSO_SERVER_SLAVE = "com.renmeno.sso.filter.server.path.slave";			//	SLAVE SSO SERVER
	public static final String ALIVE_INTERVAL = "com.renmeno.sso.filter.alivecheck.interval";			//	ALIVE CHECK INTERVAL SECOND

	//	CONTROL

	public static final String TOKEN_TYPE = "com.renmeno.sso.filter.token.type";				//	CREATE CREDENTIAL TOKEN
	public static final String KEY_MODE = "com.renmeno.sso.filter.security.key.mode";

	public static final String SINGLE_SESSION = "com.renmeno.sso.filter.keep.single";
	public static final String LOGIN_FORM_URL = "com.renmeno.sso.filter.login.input.url";
	public static final String LOGOUT_URL = "com.renmeno.sso.filter.logout.action.url";
	public static final String TOKEN_LOGIN_URL = "com.renmeno.sso.filter.login.token.url";

	

	//	SECURITY

	public static final String ALGORITHM = "com.renmeno.sso.filter.security.algorithm";
	public static final String SSO_TARGET = "com.renmeno.sso.filter.target";
	public static final String RESTRICTION_IP = "com.renmeno.eam.filter.restriction.ip";
	public static final String RESTRICTION_ID = "com.renmeno.eam.filter.restriction.id";
	public static final String DENIAL_URL = "com.renmeno.eam.filter.deny.url";

	//	sso_mail_properties

	public static final String PERIOD_PRESERVE_LOG = "com.renmeno.sso.filter.preserve.log.period";
	public static final String TOKEN_TIMEOUT = "com.renmeno.sso.filter.token.validity.time";
	public static final String FAILURE_NOTIFY = "com.renmeno.sso.filter.access.failure.notify";
	public static final String MAIL_SERVER_HOST = "com.renmeno.sso.filter.mail.smtp.server";
	public static final String MAIL_SERVER_USER = "com.renmeno.sso.filter.mail.userid";   
	public static final String MAIL_SERVER_PASS = "com.renmeno.sso.filter.mail.userpass";   
	public static final String ADMIN_MAIL_ADDR = "com.renmeno.sso.filter.admin.mail";
	
    // AUDIT LOGGER PROPERTY 
	public static final String LOG_PROPERTIES_FILE = 
		"com.renmeno.sso.filter.log.properties.file"; //	PROPERTY FOR AUDIT LOG
	public static final String LOG = "com.renmeno.sso.filter.log";		//	LOCAL OR MANAGED
	
	public static final String LOG_TARGET = "com.renmeno.sso.filter.log.target";		//	LOG TARGET FOR LOCAL LOG	
	public static final String LOG_JDBC = "com.renmeno.sso.filter.log.jdbc";
	public static final String LOG_DATASOURCE = "com.renmeno.sso.filter.log.datasource";
	/**
	 * This key ends in log.remote.target, as in the server, but the API's matching key ends in
	 * log.jdbc.target.
	 */
	public static final String LOG_REMOTE_TARGET = "com.renmeno.sso.filter.log.remote.target";
	public static final String LOG_JDBC_DRIVER = "com.renmeno.sso.filter.log.jdbc.driver";
	public static final String LOG_JDBC_URL = "com.renmeno.sso.filter.log.jdbc.url";
	public static final String LOG_JDBC_USERID = "com.renmeno.sso.filter.log.jdbc.userid";
	public static final String LOG_JDBC_PASSWD = "com.renmeno.sso.filter.log.jdbc.passwd";
	public static final String LOG_JDBC_POOLSIZE = "com.renmeno.sso.filter.log.jdbc.poolsize";
	/**
	 * This key has no filter segment and equals the API's SESSION_TIMEOUT string, so one file
	 * entry serves both sides.
	 */
	public static final String SESSION_TIMEOUT = "com.renmeno.sso.session.timeout"; 
	
	public static final String LOG_LANGUAGE = "com.renmeno.sso.filter.log.lang";
	
	public static final String SSO_KEY_TYPE = "com.renmeno.sso.filter.keytype";
	
	/**
	 * The method, log and datasource keys below all extend check.permission. A search for that
	 * fragment under com.renmeno.eam.filter finds the whole group.
	 */
	public static final String ACCESSCONTROL  = "com.renmeno.eam.filter.check.permission";
	public static final String ACCESSCONTROL_IMPL = "com.renmeno.eam.filter.check.permission.impl";
	public static final String ACCESSCONTROL_METHOD = "com.renmeno.eam.filter.check.permission.method.rbac";	
	public static final String ACCESSCONTROL_RBAC_LOG = "com.renmeno.eam.filter.check.permission.rbac.log"; 

	
	public static final String ACCESSCONTROL_RBAC_DATASOURCE = "com.renmeno.eam.filter.check.permission.rbac.datasource";

	public static final String SUPPORT_SAML2 = "com.renmeno.sso.filter.saml.support";
	public static final String KEYSTORE = "com.renmeno.sso.filter.saml.keystore";
	public static final String KEYSTORE_PASS = "com.renmeno.sso.filter.saml.keystore.password";
	public static final String TRUSTSTORE = "com.renmeno.sso.filter.saml.truststore";
	public static final String TRUSTSTORE_PASS = "com.renmeno.sso.filter.saml.truststore.password";    
	public static final String SIG_ALGORITHM = "com.renmeno.sso.filter.saml.signature.algorithm";
    /**
     * This is the fixed JCEKS keystore type value, not a key, and it has no prefix. It matches the
     * same constant in the API and server sets.
     */
    public static final String KEYSTORE_TYPE = "jceks";
    public static final String JCE_PROVIDER = "com.renmeno.sso.filter.jce.provider";
    
    public static final String DIRECT_COOKIE_DOMAIN = "com.renmeno.sso.filter.direct.cookie.domain";
    
    /**
     * The SESSION_UPDATOR keys spell updator under sessionupdator. The server's matching switch is
     * SESSION_UPDATE_USING under sessionupdate, so searches need both spellings.
     */
    public static final String SESSION_UPDATOR_USING = "com.renmeno.sso.filter.sessionupdator.using";
	public static final String SESSION_UPDATOR_IP = "com.renmeno.sso.filter.sessionupdator.ip";
	public static final String SESSION_UPDATOR_PORT = "com.renmeno.sso.filter.sessionupdator.port";
	public static final String SESSION_UPDATOR_URL = "com.renmeno.sso.filter.sessionupdator.url";

	/**
	 * The RSA key file keys use keymanager, as in the API, not the server's keyexchange. Only the
	 * filter and the API have a recipient certificate key.
	 */
	public static final String KEYEXCHANGE_RSA_SIGNER_CERT_PATH = "com.renmeno.sso.filter.keymanager.rsa.signer.cert.path";
	public static final String KEYEXCHANGE_RSA_ROOT_CERT_PATH = "com.renmeno.sso.filter.keymanager.rsa.root.cert.path";
	public static final String KEYEXCHANGE_RSA_SIGNER_PRIVATEKEY_PATH = "com.renmeno.sso.filter.keymanager.rsa.signer.privatekey.path";
	public static final String KEYEXCHANGE_RSA_SIGNER_PRIVATEKEY_PASSWORD = "com.renmeno.sso.filter.keymanager.rsa.signer.privatekey.password";
	public static final String KEYEXCHANGE_RSA_RECIPIENT_CERT_PATH = "com.renmeno.sso.filter.keymanager.rsa.recipient.cert.path";

	/**
	 * This key has no filter segment and lives in the shared com.renmeno.sso.authentication
	 * namespace, next to the API's authentication keys.
	 */
	public static final String AUTHENTICATION_IDP_URL = "com.renmeno.sso.authentication.idp.url";
	public static final String REMOTEADDR = "com.renmeno.sso.filter.header.clientip";
	
	/**
	 * SET_P3P has a server counterpart at com.renmeno.sso.server.p3p. SET_CHARACTER_ENCODING
	 * exists only here, and its key, charencoding, is separate from the ENCODING key near the top.
	 */
	public static final String SET_P3P = "com.renmeno.sso.filter.p3p";
	public static final String SET_CHARACTER_ENCODING = "com.renmeno.sso.filter.charencoding";
	
	/**
	 * The interlock keys mirror the server's CS_SSO group, but the two sets do not match. Only the
	 * filter has a keyfile entry, and only the server has the valid-time, valid-time port and
	 * progid entries; the clsid keys share a suffix.
	 */
	public static final String CS_SSO_INTERLOCK = "com.renmeno.sso.filter.cs.interlock";
	public static final String CS_SSO_KEYFILE = "com.renmeno.sso.filter.cs.interlock.keyfile";
	public static final String CS_SSO_MODULE_CLSID = "com.renmeno.sso.filter.cs.module.clsid";
	
	/**
	 * The instance name key is per side; the API and server each hold their own under their own
	 * prefixes.
	 */
	public static final String INSTANCENAME = "com.renmeno.sso.filter.instancename";
}

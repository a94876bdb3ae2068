/*
 * Collects the property key strings that the API side reads its settings by, grouped into logging,
 * master and slave server paths, security, audit log storage, SAML, RSA key files, identity
 * provider and authentication entries. Each constant is a compile-time String, so callers copy the
 * literal in when compiled and must be rebuilt after a key changes. Most keys sit under
 * com.renmeno.sso.api, but SESSION_TIMEOUT, ERROR_PAGE and the IDP and authentication keys do not.
 */
package com.renmeno.sso.configuration;

public interface SSOAPIConfigureName {
	//	WAS ( = X50 ) EAM PROPERTY FILE의 CONFIG NAME GROUP

	//LOCAL OUTPUT
	public static final String LOGLEVEL = "com.renmeno.sso.api.log.level"; //	LOG LEVEL
	public static final String ENC = "com.renmeno.sso.api.encoding"; 			//	DEFAULT ENCODEING 값
	public static final String LOGDIR = "com.renmeno.sso.api.log.dir";		//	LOG DIR
	

	/**
	 * THISHOST is named HOSTNAME in the agent and server key sets, though all three key strings
	 * end in thishost.
	 */
	public static final String THISHOST = "com.renmeno.sso.api.thishost";					//	THIS HOST
	/**
	 * The agent names the same pair SSO_SERVER_MASTER and SSO_SERVER_SLAVE, with the same
	 * server.path suffixes under its own prefix.
	 */
	public static final String MASTER_SSOSERVER = "com.renmeno.sso.api.server.path.master";		//	MASTER SSO SERVER
    public static final String SLAVE_SSOSERVER = "com.renmeno.sso.api.server.path.slave";		//	SLAVE SSO SERVER
    
    
    public static final String INTERVAL = "com.renmeno.sso.api.alivecheck.interval";
    public static final String KEY_MODE = "com.renmeno.sso.api.security.key.mode";
    public static final String ALGORITHM = "com.renmeno.sso.api.security.algorithm";
    public static final String PRESERVE = "com.renmeno.sso.api.preserve.log.period";

    
    public static final String LOGOUT = "com.renmeno.sso.api.logout.action.url";
    

    public static final String LOG = "com.renmeno.sso.api.log";		//	LOCAL OR MANAGED
    
    public static final String LOG_TARGET = "com.renmeno.sso.api.log.target";		//	LOG TARGET FOR LOCAL LOG
    public static final String LOG_JDBC = "com.renmeno.sso.api.log.jdbc";
    /**
     * The agent and server key strings for the remote target end in log.remote.target, but this
     * one ends in log.jdbc.target. A property file that serves all three sides needs both
     * spellings.
     */
    public static final String LOG_REMOTE_TARGET = "com.renmeno.sso.api.log.jdbc.target";
    public static final String LOG_DATASOURCE = "com.renmeno.sso.api.log.datasource";
    public static final String LOG_JDBC_DRIVER = "com.renmeno.sso.api.log.jdbc.driver";
    public static final String LOG_JDBC_URL = "com.renmeno.sso.api.log.jdbc.url";
    public static final String LOG_JDBC_USERID = "com.renmeno.sso.api.log.jdbc.userid";
    public static final String LOG_JDBC_PASSWD = "com.renmeno.sso.api.log.jdbc.passwd";
    public static final String LOG_JDBC_POOLSIZE = "com.renmeno.sso.api.log.jdbc.poolsize";
    
    public static final String JCE_PROVIDER = "com.renmeno.sso.api.jce.provider";
    
    public static final String SAML2_SUPPORT = "com.renmeno.sso.api.saml.support";
    public static final String KEYSTORE = "com.renmeno.sso.api.saml.keystore";
    public static final String KEYSTORE_PASS = "com.renmeno.sso.api.saml.keystore.password";
    public static final String TRUSTSTORE = "com.renmeno.sso.api.saml.truststore";
    public static final String TRUSTSTORE_PASS = "com.renmeno.sso.api.saml.truststore.password";  
    public static final String SIG_ALGORITHM = "com.renmeno.sso.api.saml.signature.algorithm";
    /**
     * Unlike its neighbours, this constant is the JCEKS keystore type itself, not a property name,
     * so no entry in a file can change it. The agent and server hold the same fixed value.
     */
    public static final String KEYSTORE_TYPE = "jceks"; 
    

    /**
     * Same string as the agent's SESSION_TIMEOUT, so one com.renmeno.sso.session.timeout entry
     * feeds both sides.
     */
    public static final String SESSION_TIMEOUT = "com.renmeno.sso.session.timeout"; 
    public static final String ERROR_PAGE = "com.renmeno.sso.error.url";
    
    public static final String LOG_LANGUAGE = "com.renmeno.sso.api.log.lang";
    
    public static final String SSO_KEY_TYPE = "com.renmeno.sso.api.keytype";
    /**
     * The RSA key file keys use a keymanager segment, as the agent's do, whereas the server spells
     * its equivalents with keyexchange. A search for one spelling misses the other side's keys.
     */
    public static final String KEYEXCHANGE_RSA_SIGNER_CERT_PATH = "com.renmeno.sso.api.keymanager.rsa.signer.cert.path";
    public static final String KEYEXCHANGE_RSA_ROOT_CERT_PATH = "com.renmeno.sso.api.keymanager.rsa.root.cert.path";
    public static final String KEYEXCHANGE_RSA_SIGNER_PRIVATEKEY_PATH = "com.renmeno.sso.api.keymanager.rsa.signer.privatekey.path";
    public static final String KEYEXCHANGE_RSA_SIGNER_PRIVATEKEY_PASSWORD = "com.renmeno.sso.api.keymanager.rsa.signer.privatekey.password";
    /**
     * The recipient certificate key exists here and in the agent only, not in the server's key
     * set.
     */
    public static final String KEYEXCHANGE_RSA_RECIPIENT_CERT_PATH = "com.renmeno.sso.api.keymanager.rsa.recipient.cert.path";
    
    /**
     * The IDP, error page and authentication keys leave out the api segment, so they share the
     * com.renmeno.sso namespace with the agent's AUTHENTICATION_IDP_URL.
     */
    public static final String IDP_FIRSTURL = "com.renmeno.sso.idp.first.action.url";
    public static final String IDP_FILTER_TARGETS = "com.renmeno.sso.idp.filter.targets.pass";
    public static final String IDP_LOGINURL = "com.renmeno.sso.idp.login.action.url";
    
    public static final String AUTHENTICATION_USING = "com.renmeno.sso.authentication.using";  
    public static final String AUTHENTICATION_CONNECTION_TYPE = "com.renmeno.sso.authentication.connection.type";
    public static final String AUTHENTICATION_DATASOURCE = "com.renmeno.sso.authentication.datasource";
    public static final String AUTHENTICATION_DBCP_JDBCDRIVER = "com.renmeno.sso.authentication.dbcp.jdbcdriver";
    public static final String AUTHENTICATION_DBCP_JDBCURL = "com.renmeno.sso.authentication.dbcp.jdbcurl";
    public static final String AUTHENTICATION_DBCP_SAXPARSER = "com.renmeno.sso.authentication.dbcp.saxparser";
    
    /**
     * The agent and server each have their own header.clientip key under their own prefix, so each
     * side is set separately.
     */
    public static final String REMOTEADDR = "com.renmeno.sso.api.header.clientip";
    
    /**
     * INSTANCENAME follows the same pattern: one key per side, each with a distinct prefix.
     */
    public static final String INSTANCENAME = "com.renmeno.sso.api.instancename";
    
    


}

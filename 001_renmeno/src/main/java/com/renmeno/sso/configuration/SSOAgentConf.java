/*
 * Holds the SSO agent's settings in static fields that are read from one configuration file and
 * exposed through static getters. init must run first: it records the file and builds the
 * ConfigManager whose Configuration every loader reads. loadConfig then reads and checks each key,
 * fills in defaults, and turns second counts into milliseconds. It then calls the SAML, session
 * updator, key exchange, authentication and CS module loaders, in that order, and any of them can
 * stop loading by throwing an exception. desc turns a key into a formatted description, and
 * saveConfigure writes a Configuration back to a file that already exists.
 */
package com.renmeno.sso.configuration;

import com.renmeno.SimpleEnker2;
import com.renmeno.eam.LogTarget;
import com.renmeno.eam.Logger;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.dbconnector.ConnectionPool;
import com.renmeno.sso.exception.SSOConfigurationException;
import com.renmeno.xml.security.algorithms.JCEMapper;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.FilterConfig;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLPropertiesConfiguration;

public class SSOAgentConf implements SSOAgentConfigureName {
	/**
	 * Built by init from the file name. Every loader reads its Configuration through this field,
	 * so calling loadConfig, getConfig or a loader before init ends in a NullPointerException.
	 */
	static ConfigManager configManager;

	/**
	 * Set by init. loadSAMLConfig resolves relative keystore and truststore paths against this
	 * file's parent directory.
	 */
	static File configFile;

	/**
	 * Set from a required boolean key in loadSessionUpdatorConfig. When it is false, the IP, port
	 * and URL fields are not read and keep whatever they held before.
	 */
	private static boolean sessionUpdatorUsing;

	private static String sessionUpdatorIP;

	private static String sessionUpdatorURL;

	private static int sessionUpdatorPort;

	/**
	 * Filled by loadAuthenticationConfig, and null when the key is absent, because Commons
	 * Configuration getString returns null for a missing key.
	 */
	private static String authenticationIDPURL;

	public static String getThisHost() {
		return thisHost;
	}

	public static File getConfigFile() {
		return configFile;
	}

	public static String getEncoding() {
		return encoding;
	}

	/**
	 * Returns the shared list itself. loadConfig clears and refills that same list object, so a
	 * holder of this reference sees each reload.
	 */
	public static List getTargetsList() {
		return targets;
	}

	public static String getRestric_ips() {
		return restric_ips;
	}

	public static String getRestric_ids() {
		return restric_ids;
	}

	public static boolean isNotifyAccessFailure() {
		return notifyAccessFailure;
	}

	public static String getMailserver() {
		return mailserver;
	}

	public static String getMailid() {
		return mailid;
	}

	public static String getMailpass() {
		return mailpass;
	}

	public static String getAdminmail() {
		return adminmail;
	}

	public static KeyStore getTrustedCerts() {
		return trustedCerts;
	}

	public static X509Certificate [] getCert() {
		return cert;
	}
	
	public static String getSigAlgorithm() {
		return sigAlgorithm;
	}
	
	public static PrivateKey getPrivateKey() {
		return privateKey;
	}
	/**
	 * Replaces the token validity time, in milliseconds, that loadConfig set. The next loadConfig
	 * call overwrites it again.
	 */
	public static void setTimeout(long timeout) {
		SSOAgentConf.timeout = timeout;
	}

	public static long getTimeout() {
		return timeout;
	}

	/**
	 * Required: loadConfig throws when com.renmeno.sso.filter.login.token.url is missing or empty.
	 */
	static String tokenLoginURL;

	/**
	 * Read only while access control is switched on. Otherwise loadConfig leaves it untouched.
	 */
	static String denyURL;

	/**
	 * Holds null rather than an empty string when the key is blank.
	 */
	static String loginInputURL;

	static String logoutURL;

	/**
	 * Required master server path. The slave path below is optional and may be null.
	 */
	static String ssoserverMaster;

	static String ssoserverSlave;

	/**
	 * This field and restric_ids are read only when com.renmeno.eam.filter.check.permission is on.
	 */
	static String restric_ips;

	static String restric_ids;

	/**
	 * Read from the file only while it is empty. It can then be replaced by the value of the
	 * system property named in com.renmeno.sso.filter.instancename.
	 */
	static String thisHost;

	static FilterConfig config;

	static String encoding;

	static String logpath;

	static boolean notifyAccessFailure;

	static boolean bUsedJDBC;
	
	/**
	 * Set to true by loadConfig when com.renmeno.sso.filter.log.jdbc is "yes" or "ok" in any case.
	 */
	static boolean logjdbc = false;
	static String logJdbcDataSource;
	static String logJdbcDriver;
	static String logJdbcURL;
	static String logJdbcUserid;
	static String logJdbcPasswd;
	static String logJdbcPoolsize;
	static ConnectionPool logConnectionPool;
	
	/**
	 * Filled from the semicolon-separated com.renmeno.sso.filter.target value. For example,
	 * "/app;/admin" gives two entries.
	 */
	static List targets = new ArrayList();

	/**
	 * Stored in milliseconds. The configured seconds are multiplied by 1000, and the default of 30
	 * seconds gives 30000.
	 */
	static long interval;

	/**
	 * Stored in milliseconds. "5" becomes 5000, and an absent key gives 10000.
	 */
	static long timeout;

	static int ac_port;

	/**
	 * Raw number of the log preserve period, 30 when the key is blank. No unit conversion is
	 * applied.
	 */
	static int preserve;

	/**
	 * Set by Logger.toLevel from the com.renmeno.sso.filter.log.level string.
	 */
	static byte loglevel = 0;

	static LogTarget logTarget;

	static LogTarget remoteLogTarget;
	/**
	 * 2 when the token type is "userid", and 1 when it is "common", blank or missing. Any other
	 * value stops loadConfig.
	 */
	static byte tokenType;

	static boolean accesscontrol;

	static boolean keepsingle;
	
	static boolean accessControlRbac;

	static boolean accessControlRbacLog;

	static String accessControlRbacDatasource;

	/**
	 * Holds "SEED", "ARIA" or "AES" after loadKeyExchangeConfig, and keysize holds 128 or 256 to
	 * match.
	 */
	static String algorithm;

	static int keysize;
	
	static String mailserver;
	static String mailid;
	static String mailpass;
	static String adminmail;
	
	static boolean saml2Support;
	
	/**
	 * Required when SAML support is "yes". loadSAMLConfig throws if it is missing.
	 */
	static String sigAlgorithm;
	
	/**
	 * A JCEKS store loaded from the configured truststore path and password.
	 */
	static KeyStore trustedCerts;
	
	/**
	 * Key stored under the first alias of the SAML keystore, recovered with the keystore password.
	 */
	static PrivateKey privateKey;
	
	/**
	 * Certificate chain of that same alias, copied into an X509Certificate array.
	 */
	static X509Certificate [] cert;

	static String logLanguage;
	/**
	 * Defaults to "general" when com.renmeno.sso.filter.keytype is blank.
	 */
	static String ssoKeyType;

	/**
	 * Holds null rather than an empty string when the key is blank.
	 */
	static String directCookieDomain;

	private static String remoteaddr;
	private static String p3p;
	/**
	 * True only for "true" in any case. "false", any other text, or an absent key gives false.
	 */
	private static boolean charEncoding = false;
	/**
	 * Holds "fixed", "dh" or "rsa", checked by loadKeyExchangeConfig. "fixed" must be lowercase,
	 * while the other two may be in any case.
	 */
	private static String keyExchangeType;

	/* KeyExchangeManager */
	private static String keyExchangeSignerCertPath;
	private static String keyExchangeRootCertPath;
	private static String keyExchangeSignerPrivateKeyPath;
	/**
	 * Holds the result of SimpleEnker2.decrypt applied to the configured password, not the text as
	 * written in the file.
	 */
	private static String keyExchangeSignerPrivateKeyPassword;
	private static String keyExchangeRecipientCertPath;
	
	/* CS SSO Module */
	private static boolean csSsoInterlock;
	
	private static String csSsoInterlockKeyfile;
	
	/**
	 * Required when CS interlock is on: loadCSModuleConfig throws if it is blank.
	 */
	private static String csSsoModuleCLSID;

	public static boolean isAccessControlRbac() {
		return accessControlRbac;
	}

	public static String getAccessControlRbacDatasource() {
		return accessControlRbacDatasource;
	}

	public static String getLogLanguage() {
		return logLanguage;
	}
	
	public static boolean isAccesscontrol() {
		return accesscontrol;
	}

	public static boolean isAccessControlRbacLog() {
		return accessControlRbacLog;
	}

	public static String getSsoserverMaster() {
		return ssoserverMaster;
	}

	public static String getSsoserverSlave() {
		return ssoserverSlave;
	}

	public static long getInterval() {
		return interval;
	}

	public static String getKeyExchangeType() {
		return keyExchangeType;
	}

	public static void setKeyExchangeType(String type) {
		keyExchangeType = type;
	}

	public static String getAlgorithm() {
		return algorithm;
	}

	public static int getKeySize() {
		return keysize;
	}

	public static String getTokenLoginURL() {
		return tokenLoginURL;
	}

	public static String getDenyURL() {
		return denyURL;
	}

	public static String getLoginInputURL() {
		return loginInputURL;
	}

	public static String getLogoutURL() {
		return logoutURL;
	}

	public static byte getTokenType() {
		return tokenType;
	}

	public static String getDirectCookieDomain() {
		return directCookieDomain;
	}

	public static boolean isKeepsingle() {
		return keepsingle;
	}

	public static boolean isSaml2() {
		return saml2Support;
	}

	public static String getSessionUpdatorIP() {
		return sessionUpdatorIP;
	}

	public static String getSessionUpdatorURL() {
		return sessionUpdatorURL;
	}

	public static int getSessionUpdatorPort() {
		return sessionUpdatorPort;
	}

	public static boolean isSessionUpdatorUsing() {
		return sessionUpdatorUsing;
	}
	
	public static String getKeyExchangeSignerCertPath() {
		return keyExchangeSignerCertPath;
	}

	public static String getKeyExchangeRootCertPath() {
		return keyExchangeRootCertPath;
	}

	public static String getKeyExchangeSignerPrivateKeyPath() {
		return keyExchangeSignerPrivateKeyPath;
	}

	public static String getKeyExchangeSignerPrivateKeyPassword() {
		return keyExchangeSignerPrivateKeyPassword;
	}

	public static String getKeyExchangeRecipientCertPath() {
		return keyExchangeRecipientCertPath;
	}

	public static String getAuthenticationIDPURL() {
		return authenticationIDPURL;
	}

	public static String getRemoteaddr() {
		return remoteaddr;
	}

	public static String getP3P() {
		return p3p;
	}

	/**
	 * Returns the boolean charencoding flag, not a charset name. The charset name comes from
	 * getEncoding.
	 */
	public static boolean getCharacterEncoding() {
		return charEncoding;
	}

	public static byte getLogLevel() {
		return loglevel;
	}
	public static String getLogPath() {
		return logpath;
	}
	public static LogTarget getLogTarget() {
		return logTarget;
	}
	/**
	 * Number of log preserve periods as written in the file, 30 by default.
	 */
	public static int getLogPreserve() {
		return preserve;
	}
	public static boolean getLogJDBC() {
		return logjdbc;
	}
	public static String getLogJDBCDataSource() {
		return logJdbcDataSource;
	}
	public static String getLogJDBCDriver() {
		return logJdbcDriver;
	}
	public static String getLogJDBCURL() {
		return logJdbcURL;
	}
	public static String getLogJDBCUserID() {
		return logJdbcUserid;
	}
	public static String getLogJDBCPasswd() {
		return logJdbcPasswd;
	}
	/**
	 * Returned as the raw configured string. This class does not parse it as a number.
	 */
	public static String getLogJDBCPoolsize() {
		return logJdbcPoolsize;
	}
	public static LogTarget getRemoteLogTarget() {
		return remoteLogTarget;
	}

	public static boolean isCsSsoInterlock( ) {
		return csSsoInterlock;
	}

	public static String getCsSsoInterlockKeyfile() {
		return csSsoInterlockKeyfile;
	}

	public static String getCsSsoModuleCLSID() {
		return csSsoModuleCLSID;
	}

	/**
	 * Returns a formatted description for a known configuration key by checking the key against a
	 * fixed list with exact string equality. Because the match is exact,
	 * "com.renmeno.sso.filter.log" and its longer relatives such as ".log.jdbc" select different
	 * messages. A null key matches no branch and falls through to the default message.
	 */
	public static String desc(String key) {
		if("com.renmeno.sso.filter.log.level".equals(key))
			return Common.format(1100033,null,false);
		if("com.renmeno.sso.filter.encoding".equals(key))
			return Common.format(1100048,null,false);
		if("com.renmeno.sso.filter.log.dir".equals(key))
			return Common.format(1100035,null,false);
		if("com.renmeno.sso.filter.thishost".equals(key))
			return Common.format(1100049,null,false);
		if("com.renmeno.sso.filter.server.path.master".equals(key))
			return Common.format(1100050,null,false);
		if("com.renmeno.sso.filter.server.path.slave".equals(key))
			return Common.format(1100051,null,false);
		if("com.renmeno.sso.filter.alivecheck.interval".equals(key))
			return Common.format(1100052,null,false);
		if("com.renmeno.sso.filter.token.type".equals(key))
			return Common.format(1100056,null,false);
		if("com.renmeno.sso.filter.access.failure.notify".equals(key))
			return Common.format(1100057,null,false);
		if("com.renmeno.sso.filter.mail.smtp.server".equals(key))
			return Common.format(1100058,null,false);
		if("com.renmeno.sso.filter.mail.userid".equals(key))
			return Common.format(1100059,null,false);
		if("com.renmeno.sso.filter.mail.userpass".equals(key))
			return Common.format(1100060,null,false);
		if("com.renmeno.sso.filter.admin.mail".equals(key))
			return Common.format(1100061,null,false);
		if("com.renmeno.sso.filter.security.algorithm".equals(key))
			return Common.format(1100062,null,false);
		if("com.renmeno.sso.filter.login.token.url".equals(key))
			return Common.format(1100063,null,false);
		if("com.renmeno.sso.filter.target".equals(key))
			return Common.format(1100064,null,false);
		if("com.renmeno.eam.filter.restriction.ip".equals(key))
			return Common.format(1100065,null,false);
		if("com.renmeno.eam.filter.restriction.id".equals(key))
			return Common.format(1100066,null,false);
		if("com.renmeno.eam.filter.deny.url".equals(key))
			return Common.format(1100067,null,false);
		if("com.renmeno.sso.filter.logout.action.url".equals(key))
			return Common.format(1100068,null,false);
		if("com.renmeno.sso.filter.login.input.url".equals(key))
			return Common.format(1100069,null,false);
		if("com.renmeno.sso.filter.token.validity.time".equals(key))
			return Common.format(1100070,null,false);
		if("com.renmeno.sso.filter.preserve.log.period".equals(key))
			return Common.format(1100071,null,false);
		if("com.renmeno.sso.filter.security.key.mode".equals(key))
			return Common.format(1100072,null,false);
		if("com.renmeno.sso.filter.keep.single".equals(key))
			return Common.format(1100073,null,false);
		if("com.renmeno.sso.filter.log.jdbc.driver".equals(key))
			return Common.format(1100087,null,false);
		if("com.renmeno.sso.filter.log.jdbc.url".equals(key))
			return Common.format(1100088,null,false);
		if("com.renmeno.sso.filter.log.jdbc.userid".equals(key))
			return Common.format(1100089,null,false);
		if("com.renmeno.sso.filter.log.jdbc.passwd".equals(key))
			return Common.format(1100090,null,false);
		if("com.renmeno.sso.filter.log.jdbc.poolsize".equals(key))
			return Common.format(1100091,null,false);
		if("com.renmeno.sso.filter.log".equals(key))
			return Common.format(1100093,null,false);
		if("com.renmeno.sso.filter.log.target".equals(key))
			return Common.format(1100095,null,false);
		if("com.renmeno.sso.filter.log.jdbc".equals(key))
			return Common.format(1100092,null,false);
		if("com.renmeno.sso.filter.log.remote.target".equals(key))
			return Common.format(1100094,null,false);
		if("com.renmeno.eam.filter.check.permission".equals(key))
			return Common.format(1100118,null,false);
		if("com.renmeno.eam.filter.check.permission.impl".equals(key))
			return Common.format(1100119,null,false);
		if("com.renmeno.sso.filter.saml.support".equals(key))
			return Common.format(1100120,null,false);
		if("com.renmeno.sso.filter.saml.keystore".equals(key))
			return Common.format(1100121,null,false);
		if("com.renmeno.sso.filter.saml.keystore.password".equals(key))
			return Common.format(1100122,null,false);
		if("com.renmeno.sso.filter.saml.truststore".equals(key))
			return Common.format(1100123,null,false);
		if("com.renmeno.sso.filter.saml.truststore.password".equals(key))
			return Common.format(1100124,null,false);
		if("com.renmeno.sso.filter.saml.signature.algorithm".equals(key))
			return Common.format(1100125,null,false);
		
		if("com.renmeno.sso.filter.jce.provider".equals(key))
			return Common.format(1100126,null,false);
		
		if("com.renmeno.sso.session.timeout".equals(key))
			return Common.format(1100131,null,false);
		
		if("com.renmeno.sso.filter.log.lang".equals(key))
			return Common.format(1100133,null,false);
		if("com.renmeno.eam.filter.check.permission.method.rbac".equals(key))
			return Common.format(1100142,null,false);
		if("com.renmeno.eam.filter.check.permission.rbac.log".equals(key))
			return Common.format(1100143,null,false);
		if("com.renmeno.eam.filter.check.permission.rbac.datasource".equals(key))
			return Common.format(1100144,null,false);

		// Any key that is not listed above, including null, gets this one generic message.
		return Common.format(1100047,null,false);
	}

	/**
	 * Passes through to the ConfigManager that init created, so it is valid only after init.
	 */
	public static Configuration getConfig() {
			return configManager.getConfig();
	}

	/**
	 * Must run before any loader. A null file name is rejected with a RuntimeException instead of
	 * being passed on to File.
	 */
	public static void init(String fileName) throws ConfigurationException {
		if(fileName == null)
			throw new RuntimeException(Common.format(1200029,null));
		// configFile is set before the ConfigManager is built, so it already points at the new
		// file if that constructor throws ConfigurationException.
		configFile = new File(fileName);
		configManager = new ConfigManager(fileName);
	}

	
	/**
	 * Reads every agent setting from the current Configuration into the static fields and checks
	 * the required ones. It throws an Exception carrying a formatted message on the first bad or
	 * missing required value, and fields set before that point keep their new values. The later
	 * loaders run only after all core keys have passed.
	 */
	public static void loadConfig() throws Exception {
		
		// Only the exact lowercase strings "yes" and "true" switch notification on. "YES", "on" or
		// a missing key all give false.
		String _notifyAccessFailure = configManager.getConfig().getString("com.renmeno.sso.filter.access.failure.notify");
		if(_notifyAccessFailure != null 
				&& ( _notifyAccessFailure.equals("yes") || _notifyAccessFailure.equals("true"))) {
			notifyAccessFailure = true;
		}
		else {
			notifyAccessFailure = false;
		}
		
		mailserver = configManager.getConfig().getString("com.renmeno.sso.filter.mail.smtp.server");
		mailid = configManager.getConfig().getString("com.renmeno.sso.filter.mail.userid");
		mailpass= configManager.getConfig().getString("com.renmeno.sso.filter.mail.userpass");
		adminmail = configManager.getConfig().getString("com.renmeno.sso.filter.admin.mail");
		// SMTP server and admin address are required only when notification is on. The mail user
		// id and password stay optional even then.
		if(notifyAccessFailure) {
			if(mailserver == null || mailserver.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.mail.smtp.server"}));
			if(adminmail == null || adminmail.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.admin.mail"}));
		}

		String _keepsingle = configManager.getConfig().getString("com.renmeno.sso.filter.keep.single");
		if(_keepsingle != null 
				&& ( _keepsingle.equals("yes") || _keepsingle.equals("true"))) {
			keepsingle = true;
		}
		else {
			keepsingle = false;
		}
		String ssoTargets = configManager.getConfig().getString("com.renmeno.sso.filter.target");
		// Clearing first stops a reload from appending duplicates to the list left by the previous
		// load.
		targets.clear();
		if (null != ssoTargets) {
			StringTokenizer tokenizer = new StringTokenizer(ssoTargets, ";");
			// StringTokenizer skips empty tokens, so "a;;b;" adds "a" and "b".
			while (tokenizer.hasMoreTokens()) { targets.add(tokenizer.nextToken()); }
		}
		
		// Parsed strictly and without regard to case. yes/true and no/false are accepted, a
		// missing key means off, and any other text throws with the bad value in the message.
		String _accesscontrol = configManager.getConfig().getString("com.renmeno.eam.filter.check.permission");
		if(_accesscontrol != null) {
			if(_accesscontrol.equalsIgnoreCase("yes") || _accesscontrol.equalsIgnoreCase("true")) {
				accesscontrol = true;
			}
			else if(_accesscontrol.equalsIgnoreCase("no") || _accesscontrol.equalsIgnoreCase("false")) {
				accesscontrol = false;
			}
			else {
				throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.eam.filter.check.permission:"+_accesscontrol} ));
			}
		}
		else {
			accesscontrol = false ;
		}
		if(accesscontrol)  {
			restric_ips = configManager.getConfig().getString("com.renmeno.eam.filter.restriction.ip");
			restric_ids = configManager.getConfig().getString("com.renmeno.eam.filter.restriction.id");
			denyURL = configManager.getConfig().getString("com.renmeno.eam.filter.deny.url");

		}
		
		// Same strict yes/true/no/false rule. The RBAC log flag and datasource are read only when
		// RBAC is on.
		String _accessControlMethod = configManager.getConfig().getString("com.renmeno.eam.filter.check.permission.method.rbac");
		if(_accessControlMethod != null) {
			if(_accessControlMethod.equalsIgnoreCase("yes") || _accessControlMethod.equalsIgnoreCase("true")) {
				accessControlRbac = true;
				String _accessControlRbacLog = configManager.getConfig().getString("com.renmeno.eam.filter.check.permission.rbac.log");
				// When the rbac.log key is absent, accessControlRbacLog is not assigned and keeps
				// its earlier value.
				if(_accessControlRbacLog != null) {
					if(_accessControlRbacLog.equalsIgnoreCase("yes") || _accessControlRbacLog.equalsIgnoreCase("true")) {
						accessControlRbacLog = true;
					}
					else if(_accessControlRbacLog.equalsIgnoreCase("no") || _accessControlRbacLog.equalsIgnoreCase("false")) {
						accessControlRbacLog = false;
					}
					else {
						throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.eam.filter.check.permission.rbac.log:"+_accessControlRbacLog} ));
					}
				}
				accessControlRbacDatasource = configManager.getConfig().getString("com.renmeno.eam.filter.check.permission.rbac.datasource");
			}
			else if(_accessControlMethod.equalsIgnoreCase("no") || _accessControlMethod.equalsIgnoreCase("false")) {
				accessControlRbac = false;
			}
			else {
				throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.eam.filter.check.permission.method.rbac:"+_accessControlMethod} ));
			}
		}
		else {
			accessControlRbac = false;
		}

		String _tokenType = configManager.getConfig().getString("com.renmeno.sso.filter.token.type");

		// 1: common token, 2: userid token
		tokenType = 1;
		// The comparison is case-sensitive, so "UserId" or "Common" falls to the else branch and
		// throws.
		if("userid".equals(_tokenType)) {
			tokenType = 2;
		}
		else if(_tokenType == null || _tokenType.length() == 0 || _tokenType.equals("common")) {
			tokenType = 1;
		}
		else {
			throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.token.type:"+_tokenType} ));
		}


		ssoserverMaster = configManager.getConfig().getString("com.renmeno.sso.filter.server.path.master");
		
		// An unparseable value such as "30d" throws. A blank value gives 30.
		String _preserve = configManager.getConfig().getString("com.renmeno.sso.filter.preserve.log.period");
		if(_preserve == null || _preserve.length() == 0)    {
			preserve = 30;
		}
		else {
			try {
				preserve = Integer.parseInt(_preserve);
			}
			catch(NumberFormatException nfe) {
				throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.preserve.log.period"}));
			}
		}
		
		// This check runs after the preserve period is parsed, so a bad period is reported before
		// a missing master path.
		if(ssoserverMaster == null || ssoserverMaster.length()== 0) {
			throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.server.path.master"} ));
		}

		ssoserverSlave = configManager.getConfig().getString("com.renmeno.sso.filter.server.path.slave");

		// For example, "45" gives 45000 ms. A blank value becomes "30" before parsing and
		// therefore yields 30000.
		String _interval = configManager.getConfig().getString("com.renmeno.sso.filter.alivecheck.interval");
		if (_interval == null || _interval.length() == 0) {
			_interval = "30";
		}
		try {
			interval = Long.parseLong(_interval) * 1000L; // sec
		}
		catch(NumberFormatException nfe) {
			throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.alivecheck.interval"} ));
		}

		// The file value is consulted only while thisHost is still empty. After a reload, a host
		// set earlier from the instance name therefore stays in place.
		if (thisHost == null || thisHost.length() == 0) {
			thisHost = configManager.getConfig().getString("com.renmeno.sso.filter.thishost");
		}
		
		if (thisHost == null || thisHost.length() == 0) {
			throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.thishost"}));
		}

		loginInputURL = configManager.getConfig().getString("com.renmeno.sso.filter.login.input.url");
		if (loginInputURL == null || loginInputURL.length() == 0) {
			loginInputURL = null;
		}


		// Required. The message names the key and appends the bad value, which is "null" or empty
		// here.
		logoutURL = configManager.getConfig().getString("com.renmeno.sso.filter.logout.action.url");
		if (logoutURL == null || logoutURL.length() == 0) {
			throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.logout.action.url:"+logoutURL} ));
		}

		tokenLoginURL = configManager.getConfig().getString("com.renmeno.sso.filter.login.token.url");
		if (tokenLoginURL == null || tokenLoginURL.length() == 0) {
			throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.login.token.url:"+tokenLoginURL} ));
		}

		// Falls back to "utf-8" when the key is missing or empty.
		encoding = configManager.getConfig().getString("com.renmeno.sso.filter.encoding");
		if (encoding == null || encoding.length() == 0) {
			encoding = "utf-8";
		}

		// Seconds converted to milliseconds, so "20" gives 20000. Any parse failure becomes a
		// formatted configuration Exception.
		String _timeout = configManager.getConfig().getString("com.renmeno.sso.filter.token.validity.time");
		if(_timeout != null && _timeout.length() > 0) {
			try {
				timeout = Long.parseLong(_timeout)*1000L;
			} catch(Exception e) {
				throw new Exception(Common.format(1200045, new Object[]{"com.renmeno.sso.filter.token.validity.time"}));
			}
		} else {
			timeout = 10000L;
		}
		
		logLanguage = configManager.getConfig().getString("com.renmeno.sso.filter.log.lang");
		
		ssoKeyType = configManager.getConfig().getString("com.renmeno.sso.filter.keytype");
		if(ssoKeyType == null || ssoKeyType.length() == 0) {
			ssoKeyType = "general";
		}

		directCookieDomain = configManager.getConfig().getString("com.renmeno.sso.filter.direct.cookie.domain");
		if (directCookieDomain == null || directCookieDomain.length() == 0) {
			directCookieDomain = null;
		}

		// "providerId,providerClassName"
		String jce = configManager.getConfig().getString("com.renmeno.sso.filter.jce.provider");
		// The value must split on commas into exactly two tokens, such as "id,pkg.ProviderClass".
		// One or three tokens throw before any provider is touched.
		if(jce != null && jce.length() > 0) {
			StringTokenizer st = new StringTokenizer(jce,",");
			if(st.countTokens() != 2) {
				throw new Exception(Common.format(1200111,null));
			}
			try {
				// The first token is the provider id handed to JCEMapper, and the second is the
				// class that is instantiated and registered with Security.
				String jceName = st.nextToken();
				Security.addProvider(
					(Provider)Class.forName(st.nextToken()).newInstance()
				);
				JCEMapper.setProviderId(jceName);
			}
			catch(Throwable tw) {
				JCEMapper.setProviderId(null);
				tw.printStackTrace();
			}
		}

		remoteaddr = configManager.getConfig().getString("com.renmeno.sso.filter.header.clientip");
		p3p = configManager.getConfig().getString("com.renmeno.sso.filter.p3p");
		String _charEncoding = configManager.getConfig().getString("com.renmeno.sso.filter.charencoding");
		// Boolean.parseBoolean would already treat other text as false. The explicit check just
		// makes that default visible.
		if( _charEncoding != null && ( _charEncoding.equalsIgnoreCase("true") || _charEncoding.equalsIgnoreCase("false")) ) {
			charEncoding = Boolean.parseBoolean(_charEncoding.toLowerCase());
		}
		else {
			charEncoding = false;
		}
		logpath = configManager.getConfig().getString("com.renmeno.sso.filter.log.dir");
		loglevel = Logger.toLevel(configManager.getConfig().getString("com.renmeno.sso.filter.log.level"));

		// When the key is absent, runtime, session, access and statistics logging are all
		// targeted.
		if( configManager.getConfig().getString("com.renmeno.sso.filter.log.target") != null ) {
			logTarget = LogTarget.getInstance( configManager.getConfig().getString("com.renmeno.sso.filter.log.target") );
		}
		else {
			logTarget = LogTarget.getInstance("runtime,session,access,statistics");
		}

		String useLogJDBC = configManager.getConfig().getString("com.renmeno.sso.filter.log.jdbc");
		if(useLogJDBC != null 
				&& (useLogJDBC.equalsIgnoreCase("yes") || useLogJDBC.equalsIgnoreCase("ok")) )
		{
			logjdbc = true;
		}
		// The JDBC log datasource and connection settings are read whether or not JDBC logging is
		// on.
		logJdbcDataSource = configManager.getConfig().getString("com.renmeno.sso.filter.log.datasource");
		logJdbcDriver = configManager.getConfig().getString("com.renmeno.sso.filter.log.jdbc.driver");
		logJdbcURL = configManager.getConfig().getString("com.renmeno.sso.filter.log.jdbc.url");
		logJdbcUserid = configManager.getConfig().getString("com.renmeno.sso.filter.log.jdbc.userid");
		logJdbcPasswd = configManager.getConfig().getString("com.renmeno.sso.filter.log.jdbc.passwd");
		logJdbcPoolsize = configManager.getConfig().getString("com.renmeno.sso.filter.log.jdbc.poolsize");
		
		// The remote log target uses the same full default list as the local one.
		if( configManager.getConfig().getString("com.renmeno.sso.filter.log.remote.target") != null ) {
			remoteLogTarget = LogTarget.getInstance( configManager.getConfig().getString("com.renmeno.sso.filter.log.remote.target") );
		}
		else {
			remoteLogTarget = LogTarget.getInstance("runtime,session,access,statistics");
		}
		// the configured value names a system property holding the instance name
		if( configManager.getConfig().getString("com.renmeno.sso.filter.instancename") != null 
				&& configManager.getConfig().getString("com.renmeno.sso.filter.instancename").length() > 0
				&& !configManager.getConfig().getString("com.renmeno.sso.filter.instancename").equals("") ) {
			// The instance name key holds a system property name, and that property's value, when
			// non-empty, becomes thisHost.
			String instancename = System.getProperty(configManager.getConfig().getString("com.renmeno.sso.filter.instancename"));
				
			if(instancename != null && instancename.length() > 0 
					&& !instancename.equals("")) {
				// This runs after the check on com.renmeno.sso.filter.thishost, so that key must
				// still be present and non-empty even when the instance name replaces it. Because
				// thisHost is only read from the file while it is empty, the instance name stays
				// in effect on a later load.
				thisHost = instancename;
			}
		}
		
		// SAML
		loadSAMLConfig();
		
		// SESSIONUPDATOR
		loadSessionUpdatorConfig();

		// KEYMANAGER
		loadKeyExchangeConfig();
		
		// authentication
		loadAuthenticationConfig();

		// CsInterlockManager
		loadCSModuleConfig();
	}

	/**
	 * Parses the CS interlock flag with the same strict yes/true/no/false rule. When it is on, a
	 * non-empty module CLSID is required. A missing key switches the interlock off, and other text
	 * throws with the value shown.
	 */
	private static void loadCSModuleConfig() throws Exception {
		String _csSsoInterlock = configManager.getConfig().getString("com.renmeno.sso.filter.cs.interlock");
		if(_csSsoInterlock != null) {
			if(_csSsoInterlock.equalsIgnoreCase("yes") || _csSsoInterlock.equalsIgnoreCase("true")) {
				csSsoInterlock = true;
				csSsoModuleCLSID = configManager.getConfig().getString("com.renmeno.sso.filter.cs.module.clsid");
				if (null == csSsoModuleCLSID || csSsoModuleCLSID.length() == 0) {
					throw new Exception(Common.format(1200045, new Object[] { "com.renmeno.sso.filter.cs.module.clsid:" + csSsoModuleCLSID }));
				}
			} else if (_csSsoInterlock.equalsIgnoreCase("no") || _csSsoInterlock.equalsIgnoreCase("false")) {
				csSsoInterlock = false;
			} else {
				throw new Exception(Common.format(1200045, new Object[] { "com.renmeno.sso.filter.cs.interlock:" + _csSsoInterlock }));
			}

		} else {
			csSsoInterlock = false;
		}
	}

	/**
	 * Maps the configured algorithm to an algorithm name and key size, then checks the key mode.
	 * For "rsa", it reads the certificate and private key paths and the private key password.
	 * Throws SSOConfigurationException on the first invalid or missing item.
	 */
	private static void loadKeyExchangeConfig() throws SSOConfigurationException {
		
		String _alg = configManager.getConfig().getString("com.renmeno.sso.filter.security.algorithm");
		if(_alg != null && _alg.length() > 0) {
			// Upper-casing makes the match case-insensitive. "aes256-cbc" becomes "AES256-CBC",
			// which matches the AES256 prefix and gives AES with 256 bits, while SEED must match
			// exactly.
			_alg = _alg.toUpperCase();
			if(_alg.equals("SEED")) {
				algorithm = "SEED";
				keysize = 128;
			} else if(_alg.startsWith("ARIA128") ) {
				algorithm = "ARIA";
				keysize = 128;
			} else if(_alg.startsWith("ARIA256") ) {
				algorithm = "ARIA";
				keysize = 256;
			} else if(_alg.startsWith("AES128") ) {
				algorithm = "AES";
				keysize = 128;
			} else if(_alg.startsWith("AES256") ) {
				algorithm = "AES";
				keysize = 256;
			} else {
				throw new SSOConfigurationException(Common.format(1200045, new Object[]{ "com.renmeno.sso.filter.security.algorithm"}));
			}
		}
		else {
			// A missing or empty algorithm defaults to SEED with 128 bits.
			algorithm = "SEED";
			keysize = 128;
		}
		
		
		// "fixed" is compared case-sensitively, while "dh" and "rsa" are compared ignoring case,
		// so "Fixed" is rejected but "DH" is accepted.
		keyExchangeType = configManager.getConfig().getString("com.renmeno.sso.filter.security.key.mode");
		if (!keyExchangeType.equals("fixed") && !keyExchangeType.equalsIgnoreCase("dh") && !keyExchangeType.equalsIgnoreCase("rsa")) {
			throw new SSOConfigurationException(Common.format(2400028, new Object[]{"com.renmeno.sso.filter.security.key.mode : " + keyExchangeType}));
		}
		
		// Only RSA mode reads key manager paths. In fixed or dh mode these fields keep their
		// earlier values.
		if(keyExchangeType.equalsIgnoreCase("rsa")) {
			keyExchangeSignerCertPath = getConfig().getString("com.renmeno.sso.filter.keymanager.rsa.signer.cert.path");		
			if(null == keyExchangeSignerCertPath) {			
				throw new SSOConfigurationException(Common.format(2400024, null ));
			}
			// The root certificate path is optional. Signer certificate, private key path,
			// password and recipient certificate are each required.
			keyExchangeRootCertPath = getConfig().getString("com.renmeno.sso.filter.keymanager.rsa.root.cert.path" );		
			
			keyExchangeSignerPrivateKeyPath = getConfig().getString("com.renmeno.sso.filter.keymanager.rsa.signer.privatekey.path" );
			if(null == keyExchangeSignerPrivateKeyPath) {			
				throw new SSOConfigurationException(Common.format(2400025, null ));
			}
			String signerPrivateKeyPassword = getConfig().getString("com.renmeno.sso.filter.keymanager.rsa.signer.privatekey.password" );
			if(null == signerPrivateKeyPassword) {
				throw new SSOConfigurationException(Common.format(2400026, null ));			
			}
			else {
				try {			
					// The stored password text passes through SimpleEnker2.decrypt, and any
					// failure there is wrapped with the password message and the cause.
					keyExchangeSignerPrivateKeyPassword = SimpleEnker2.decrypt(signerPrivateKeyPassword);
				}
				catch(Exception e) {
					throw new SSOConfigurationException(Common.format(2400026, null ), e);
				}
			}
			
			keyExchangeRecipientCertPath = getConfig().getString("com.renmeno.sso.filter.keymanager.rsa.recipient.cert.path");		
			if(null == keyExchangeRecipientCertPath) {			
				throw new SSOConfigurationException(Common.format(2400027, null ));
			}
			
		}
	}
	
	/**
	 * Loads the SAML signing key, certificate chain and truststore when
	 * com.renmeno.sso.filter.saml.support is exactly "yes". Any other value or a missing key turns
	 * SAML off without reading the other SAML keys. It needs init to have run, because relative
	 * store paths use configFile.
	 */
	public static void loadSAMLConfig() throws Exception {
		String _saml = configManager.getConfig().getString("com.renmeno.sso.filter.saml.support");
		if(_saml != null) {
			if(_saml.equals("yes")) {
				saml2Support = true;
				//keystore
				String keystore = configManager.getConfig().getString("com.renmeno.sso.filter.saml.keystore");
				if(keystore == null) {
					throw new Exception(Common.format(1200100,null));
				}
				//keystore password
				String keystorePass = configManager.getConfig().getString("com.renmeno.sso.filter.saml.keystore.password");
				if(keystorePass == null) {
					throw new Exception(Common.format(1200101,null));
				}
				// Both the keystore password and, further down, the truststore password are passed
				// through SimpleEnker2.decrypt before use.
				keystorePass = SimpleEnker2.decrypt(keystorePass);
				//load keystore
				KeyStore ks = KeyStore.getInstance("jceks");

				File _ks = new File(keystore);
				// A relative path is joined to the config file's directory. With config file
				// "conf/agent.properties" and keystore "saml.jceks", the file opened is the
				// absolute form of "conf/saml.jceks".
				if (!_ks.isAbsolute()) {
					_ks = new File(configFile.getAbsoluteFile().getParent() + File.separator + keystore);
				}				
				FileInputStream fis = new FileInputStream(_ks);
				// The finally block closes the stream even when the password is wrong or the store
				// is corrupt.
				try {
					ks.load(fis,keystorePass.toCharArray());
				} finally {
					fis.close();
				}
				
				//private/public key
				Enumeration e = ks.aliases();
				String alias = null;
				if(e.hasMoreElements()) {
					alias = (String)e.nextElement();
				} else {
					throw new Exception(Common.format(1200102,null));
				}

				// The private key is recovered with the keystore password, so the key entry must
				// share that password.
				privateKey = (PrivateKey)ks.getKey(alias,keystorePass.toCharArray());
				
				Certificate [] _cert = ks.getCertificateChain(alias);
				// System.arraycopy type-checks each element stored into the X509Certificate array
				// and throws ArrayStoreException for any other certificate type.
				cert = new X509Certificate[_cert.length];
				System.arraycopy(_cert,0,cert,0,_cert.length);
				
				//truststore
				String _truststore = configManager.getConfig().getString("com.renmeno.sso.filter.saml.truststore");
				String _truststorePass = configManager.getConfig().getString("com.renmeno.sso.filter.saml.truststore.password");

				// Both truststore path and password are read first and then checked, with the path
				// checked before the password.
				if(_truststore == null) {
					throw new Exception(Common.format(1200103, null));
				}
				if(_truststorePass == null) {
					throw new Exception(Common.format(1200104, null));
				}

				_truststorePass = SimpleEnker2.decrypt(_truststorePass);
				trustedCerts = KeyStore.getInstance("jceks");
				File _ts = new File(_truststore);
				if(!_ts.isAbsolute()) {
					_ts = new File(configFile.getAbsoluteFile().getParent()+File.separator+_truststore);
				}
				fis = new FileInputStream(_ts);
				try {
					trustedCerts.load(fis,_truststorePass.toCharArray());
				} finally {
					fis.close();
				}
				
				//signature algorithm
				sigAlgorithm = configManager.getConfig().getString("com.renmeno.sso.filter.saml.signature.algorithm");
				if(sigAlgorithm == null) {
					throw new Exception(Common.format(1200105, null));
				}

			} else {
				saml2Support = false;
			}
		} else {
			saml2Support = false;
		}
	}
	
	/**
	 * Reads the session updator switch as a required boolean. Commons Configuration getBoolean
	 * without a default throws NoSuchElementException when the key is missing. IP, port and URL
	 * are read only when it is true.
	 */
	private static void loadSessionUpdatorConfig() {
		Configuration configuration = SSOAgentConf.getConfig();
		sessionUpdatorUsing = configuration.getBoolean("com.renmeno.sso.filter.sessionupdator.using");
	
		if(false == sessionUpdatorUsing) return;
		
		sessionUpdatorIP = configuration.getString("com.renmeno.sso.filter.sessionupdator.ip");
		// getInt without a default likewise throws when the port key is missing, and also when its
		// value is not a number.
		sessionUpdatorPort = configuration.getInt("com.renmeno.sso.filter.sessionupdator.port");
		sessionUpdatorURL = configuration.getString("com.renmeno.sso.filter.sessionupdator.url");
	}

	private static void loadAuthenticationConfig() {
		Configuration configuration = SSOAgentConf.getConfig();
		// A missing key simply leaves the IDP URL null, and nothing is checked.
		authenticationIDPURL = configuration.getString("com.renmeno.sso.authentication.idp.url");
	}

	/**
	 * Writes a Configuration back to a file that already exists, and returns false without writing
	 * when it does not. Only XMLPropertiesConfiguration and PropertiesConfiguration are written,
	 * and other types return true with nothing saved. A ConfigurationException is rethrown as a
	 * RuntimeException naming the file.
	 */
	public static boolean saveConfigure(Configuration configuration, File saveFileName ) {
		if(!saveFileName.exists()) {
			return false;
		}
		
		// XMLPropertiesConfiguration is tested first so that XML configurations take the XML
		// branch.
		if( configuration instanceof XMLPropertiesConfiguration )	{
			try {
				XMLPropertiesConfiguration config = (XMLPropertiesConfiguration) configuration;
				config.save(saveFileName);
			} catch(ConfigurationException ce){
				ce.printStackTrace();
				throw new RuntimeException("Configuration saving error : " +saveFileName, ce);
			} catch(Exception e){
				// Exceptions other than ConfigurationException are only printed, and the method
				// still returns true.
				e.printStackTrace();
		    }
		}
		else if( configuration instanceof PropertiesConfiguration )	{
		    try {
				PropertiesConfiguration config = (PropertiesConfiguration) configuration;
				config.save(saveFileName);
			} catch(ConfigurationException ce){
				ce.printStackTrace();
				throw new RuntimeException("Configuration saving error : " +saveFileName, ce);
			} catch(Exception e){
				e.printStackTrace();
		    }
		}
		return true;
	}

	// strips a leading "!", a leading "(" and a trailing ")"
	static String trim(String value) {
		// Each mark is stripped at most once and in this order: "!(a,b)" gives "a,b", "!!x" gives
		// "!x", and "(!x)" gives "!x" because "!" is checked first. A null value throws
		// NullPointerException.
		if(value.startsWith("!")) {
			value = value.substring(1);
		}
		
		if(value.startsWith("(")) {
			value = value.substring(1);
		}
		if(value.endsWith(")")) {
			value = value.substring(0,value.length()-1);
		}
		return value;
	}
}

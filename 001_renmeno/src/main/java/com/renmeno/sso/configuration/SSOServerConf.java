/*
 * Loads a properties-based server configuration into static fields and exposes them through static
 * getters. init must run first: it records the file and builds the ConfigManager that getConfig
 * reads. loadConfig then parses the keys in a fixed order, applying defaults and rejecting
 * malformed values with formatted messages. Along the way it creates the EIM and log connection
 * pools and registers an optional JCE provider, and it finishes by calling loadSAMLConfig,
 * loadKeyExchangeConfig and loadCSModuleConfig. All settings are static and shared by every
 * caller, so a later load overwrites most of what an earlier one set; desc maps keys to formatted
 * descriptions and saveConfigure writes a configuration back to disk.
 */
package com.renmeno.sso.configuration;

import com.renmeno.SimpleEnker2;
import com.renmeno.eam.LogTarget;
import com.renmeno.eam.Logger;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.dbconnector.ConnectionPool;
import com.renmeno.sso.dbconnector.SSOConnectionPoolFactory;
import com.renmeno.sso.exception.SSOConfigurationException;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.xml.security.algorithms.JCEMapper;

import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class SSOServerConf
	implements SSOServerConfigureName {

	/**
	 * Values stored in sessionContextManagedType: loadConfig picks MANAGED_HTTPSESSION only when
	 * the sessioncontextmanager.session key is exactly "yes", and MANAGED_MAPMEMORY otherwise.
	 */
	static final int MANAGED_MAPMEMORY = 100;
	static final int MANAGED_HTTPSESSION = 101;

	/**
	 * Set by init and dereferenced by getConfig, so calling getConfig or loadConfig before init
	 * throws NullPointerException.
	 */
	static ConfigManager configManager = null;
	/**
	 * Also set by init; loadSAMLConfig resolves relative keystore and truststore paths against
	 * this file's parent directory.
	 */
	static java.io.File configFile = null;

	static String logpath = null;
	static String thisHost = null;
	static String clusterPartnerHost = null;
	static URL clusterPartnerBase = null;
	/**
	 * Stays 0 unless need.eim is enabled; then it defaults to 1000 when the key is empty, and
	 * negative values are rejected while 0 is accepted.
	 */
	static int tokenBufSize = 0;
	/**
	 * Log preservation period, defaulting to 30 when the key is missing or empty.
	 */
	static int preserve = 0;
	static int clusterPartnerPort = 0;
	static int clusterPort = 0;
	/**
	 * Parsed from check.ntp.interval, and forced to 0 when that key is missing or empty.
	 */
	static int autoNTPSync = 0;
	static byte logLevel;
	static LogTarget logTarget;
	static LogTarget remoteLogTarget;

	/**
	 * Only ever set to true in loadConfig (for "yes" or "ok", in any case); no branch there resets
	 * it to false, so a reload keeps an earlier true.
	 */
	static boolean logjdbc = false;
	static String logJdbcDataSource = null;
	static String logJdbcDriver = null;
	static String logJdbcURL = null;
	static String logJdbcUserid = null;
	static String logJdbcPasswd = null;
	static String logJdbcPoolsize = null;

	static boolean needRole = false;
	static boolean clustering = false;
	static boolean saml2 = false;
	/**
	 * True when the first field of the share.partner value is exactly "1" after trimming.
	 */
	static boolean odd = false;

	static ConnectionPool logConnectionPool = null;
	static ConnectionPool eimConnectionPool = null;

	static java.security.PrivateKey privateKey;
	static java.security.cert.X509Certificate[] cert;
	static java.security.KeyStore trustedCerts;
	static String sigAlgorithm;

	static boolean expiredByHttpSession = false;
	static boolean bUsedJDBC = false;
	static String logLanguage = null;
	static int sessionIndexLength;
	static boolean enhancedSessionIndex = false;
	static int enhancedCheckTime = 0;

	static String cookiePath;
	static String cookieDomain = null;
	static String cookieDominoDomain = null;
	static int cookieMaxAge;

	static int clusteringSenderInterval = 0;
	static int clusteringSenderThreadInterval = 0;
	static int clusteringSenderOnceUnit = 0;

	/**
	 * Defaults to 18000 when token.validtime is missing or empty; otherwise it is the parsed
	 * integer.
	 */
	static int tokenValidTime;

	static int sessionContextManagedType;
	static boolean sessionUpdateUsing = false;

	/**
	 * Copied verbatim from header.clientip and left null when that key is absent.
	 */
	private static String remoteaddr = null;
	private static String p3p = null;

	static boolean keyExchangeDHSupport = false;
	static boolean keyExchangeRSASupport = false;
	static String keyExchangeSignerCertPath = null;
	static String keyExchangeRootCertPath = null;
	static String keyExchangeSignerPrivateKeyPath = null;
	static String keyExchangeSignerPrivateKeyPassword = null;

	private static boolean csSsoInterlock = false;
	private static String csSsoValidtime = null;
	private static int csSsoValidtimePort = 0;
	private static String csSsoModuleCLSID = null;
	private static String csSsoModuleProgID = null;

	public static Configuration getConfig() {
		return configManager.getConfig();
	}

	public static boolean isSessionUpdateUsing() {
		return sessionUpdateUsing;
	}

	/**
	 * Returns false without writing when saveFile does not exist yet, so this only overwrites an
	 * existing file. Only a PropertiesConfiguration is written; any other Configuration type is
	 * not saved, and the method still returns true. A save failure is printed and rethrown as a
	 * RuntimeException that names the file.
	 */
	public static boolean saveConfigure(Configuration configuration, java.io.File saveFile) {
		if (!saveFile.exists()) {
			return false;
		}

		if (configuration instanceof PropertiesConfiguration) {
			PropertiesConfiguration config = (PropertiesConfiguration) configuration;

			try {
				config.save(saveFile);
			} catch (ConfigurationException ce) {
				ce.printStackTrace();
				throw new RuntimeException("Configuration saving error : " + saveFile, ce);
			}
		}

		return true;
	}

	/**
	 * Maps a configuration key to its formatted description by exact string comparison, passing a
	 * fixed message code and no arguments to Common.format.
	 */
	public static String desc(String key) {
		if ("com.renmeno.sso.server.log.level".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100033, null, false);
		} else if ("com.renmeno.sso.server.thishost".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100034, null, false);
		} else if ("com.renmeno.sso.server.log.dir".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100035, null, false);
		} else if ("com.renmeno.sso.server.need.eim.cache.size".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100036, null, false);
		} else if ("com.renmeno.sso.server.time.skew".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100037, null, false);
		} else if ("com.renmeno.sso.server.need.eim.jdbc.driver".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100038, null, false);
		} else if ("com.renmeno.sso.server.need.eim.jdbc.url".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100039, null, false);
		} else if ("com.renmeno.sso.server.need.eim.jdbc.userid".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100040, null, false);
		} else if ("com.renmeno.sso.server.need.eim.jdbc.passwd".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100041, null, false);
		} else if ("com.renmeno.sso.server.need.eim".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100042, null, false);
		} else if ("com.renmeno.sso.server.preserve.log.period".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100043, null, false);
		} else if ("com.renmeno.sso.server.need.eim.jdbc.poolsize".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100044, null, false);
		} else if ("com.renmeno.sso.server.share".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100045, null, false);
		} else if ("com.renmeno.sso.server.share.partner".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100046, null, false);
		} else if ("com.renmeno.sso.server.log.jdbc.driver".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100087, null, false);
		} else if ("com.renmeno.sso.server.log.jdbc.url".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100088, null, false);
		} else if ("com.renmeno.sso.server.log.jdbc.userid".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100089, null, false);
		} else if ("com.renmeno.sso.server.log.jdbc.passwd".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100090, null, false);
		} else if ("com.renmeno.sso.server.log.jdbc.poolsize".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100091, null, false);
		} else if ("com.renmeno.sso.server.log".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100093, null, false);
		} else if ("com.renmeno.sso.server.log.target".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100095, null, false);
		} else if ("com.renmeno.sso.server.log.jdbc".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100092, null, false);
		} else if ("com.renmeno.sso.server.log.remote.target".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100094, null, false);
		} else if ("com.renmeno.sso.server.check.ntp.interval".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100107, null, false);
		} else if ("com.renmeno.sso.server.saml.keystore".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100121, null, false);
		} else if ("com.renmeno.sso.server.saml.keystore.password".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100122, null, false);
		} else if ("com.renmeno.sso.server.saml.truststore".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100123, null, false);
		} else if ("com.renmeno.sso.server.saml.truststore.password".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100124, null, false);
		} else if ("com.renmeno.sso.server.saml.signature.algorithm".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100125, null, false);
		} else if ("com.renmeno.sso.server.jce.provider".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100126, null, false);
		} else if ("com.renmeno.sso.server.expire.token.byhttpsession".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100129, null, false);
		} else if ("com.renmeno.sso.server.saml.support".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100130, null, false);
		} else if ("com.renmeno.sso.server.admin.authn.url".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100132, null, false);
		} else if ("com.renmeno.sso.server.log.lang".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100133, null, false);
		} else if ("com.renmeno.sso.server.sessionindex.length".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100134, null, false);
		} else if ("com.renmeno.sso.server.cookie.path".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100135, null, false);
		} else if ("com.renmeno.sso.server.cookie.domain".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100136, null, false);
		} else if ("com.renmeno.sso.server.cookie.domino.domain".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100137, null, false);
		} else if ("com.renmeno.sso.server.clusteringsender.interval".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100138, null, false);
		} else if ("com.renmeno.sso.server.clusteringsender.thread.interval".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100139, null, false);
		} else if ("com.renmeno.sso.server.clusteringsender.onceunit".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100140, null, false);
		} else if ("com.renmeno.sso.server.token.validtime".equals(key)) {
			return com.renmeno.sso.common.Common.format(1100145, null, false);
		} else {
			return com.renmeno.sso.common.Common.format(1100047, null, false);
		}
	}

	public static String getThisHost() {
		return thisHost;
	}

	public static ConnectionPool getLogConnectionPool() {
		return logConnectionPool;
	}

	public static String getLogLanguage() {
		return logLanguage;
	}

	public static java.io.File getConfigFile() {
		return configFile;
	}

	public static String getClusterPartnerHost() {
		return clusterPartnerHost;
	}

	public static java.net.URL getClusterPartnerBase() {
		return clusterPartnerBase;
	}

	public static int getTokenBufSize() {
		return tokenBufSize;
	}

	public static int getClusterPartnerPort() {
		return clusterPartnerPort;
	}

	public static int getClusterPort() {
		return clusterPort;
	}

	public static boolean isOdd() {
		return odd;
	}

	public static int getAutoNTPSync() {
		return autoNTPSync;
	}

	public static boolean isClustering() {
		return clustering;
	}

	public static String getLogpath() {
		return logpath;
	}

	public static ConnectionPool getEimConnectionPool() {
		return eimConnectionPool;
	}

	public static boolean isEnhancedSessionIndex() {
		return enhancedSessionIndex;
	}

	public static int getTokenValidTime() {
		return tokenValidTime;
	}

	public static int getEnhancedCheckTime() {
		return enhancedCheckTime;
	}

	public static boolean isExpiredByHttpSession() {
		return expiredByHttpSession;
	}

	public static String getCookiePath() {
		return cookiePath;
	}

	public static String getCookieDomain() {
		return cookieDomain;
	}

	public static String getCookieDominoDomain() {
		return cookieDominoDomain;
	}

	public static int getCookieMaxAge() {
		return cookieMaxAge;
	}

	public static int getSessionContextManagedType() {
		return sessionContextManagedType;
	}

	public static int getClusteringSenderInterval() {
		return clusteringSenderInterval;
	}

	public static int getClusteringSenderThreadInterval() {
		return clusteringSenderThreadInterval;
	}

	public static int getClusteringSenderOnceUnit() {
		return clusteringSenderOnceUnit;
	}

	public static boolean isSaml2() {
		return saml2;
	}

	public static java.security.PrivateKey getPrivateKey() {
		return privateKey;
	}

	public static java.security.cert.X509Certificate[] getCert() {
		return cert;
	}

	public static java.security.KeyStore getTrustedCerts() {
		return trustedCerts;
	}

	public static String getSigAlgorithm() {
		return sigAlgorithm;
	}

	public static boolean isNeedRole() {
		return needRole;
	}

	public static String getRemoteaddr() {
		return remoteaddr;
	}

	public static String getP3P() {
		return p3p;
	}

	public static byte getLogLevel() {
		return logLevel;
	}

	/**
	 * Returns the same field as getLogpath.
	 */
	public static String getLogPath() {
		return logpath;
	}

	public static LogTarget getLogTarget() {
		return logTarget;
	}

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

	public static String getLogJDBCPoolsize() {
		return logJdbcPoolsize;
	}

	public static LogTarget getRemoteLogTarget() {
		return remoteLogTarget;
	}

	public static boolean isKeyExchangeDHSupport() {
		return keyExchangeDHSupport;
	}

	public static boolean isKeyExchangeRSASupport() {
		return keyExchangeRSASupport;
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

	public static boolean isCsSsoInterlock() {
		return csSsoInterlock;
	}

	public static String getCsSsoValidtime() {
		return csSsoValidtime;
	}

	public static int getCsSsoValidtimePort() {
		return csSsoValidtimePort;
	}

	public static String getCsSsoModuleCLSID() {
		return csSsoModuleCLSID;
	}

	public static String getCsSsoModuleProgID() {
		return csSsoModuleProgID;
	}
	
	/**
	 * A null name throws RuntimeException before anything is set. The file is not checked for
	 * existence here, and a ConfigurationException from ConfigManager is rethrown as an
	 * SSOException that carries only its message.
	 */
	public static void init(String fileName) throws SSOException {
		if (null == fileName) {
			throw new RuntimeException("file name is empty");
		}

		configFile = new java.io.File(fileName);
			
		try {
			configManager = new ConfigManager(fileName);
		} catch (ConfigurationException ce) {
			throw new SSOException(ce.getMessage());
		}

	}
	
	/**
	 * Must follow init. Each step reads its key through getConfig, and most numeric keys fail with
	 * a formatted Exception when they do not parse. The SAML, key-exchange and client/server steps
	 * run last, and all of them depend on configFile and configManager already being set.
	 */
	public static void loadConfig() throws Exception {

		//initialize for global timeDiff
		String _timeDiff = getConfig().getString("com.renmeno.sso.server.time.skew");
		// An empty skew is skipped entirely, leaving whatever SSOUtil held; otherwise the value is
		// parsed as a long and handed to SSOUtil.initTime.
		if ((_timeDiff != null) && (_timeDiff.length() > 0)) {
			try {
				com.renmeno.sso.common.SSOUtil.initTime(Long.parseLong(_timeDiff));
			} catch (NumberFormatException ex1) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200045, new Object[] { "com.renmeno.sso.server.time.skew:" + _timeDiff }));
			}
		}

		String _autoNTPSync = getConfig().getString("com.renmeno.sso.server.check.ntp.interval");
		if (_autoNTPSync != null && _autoNTPSync.length() > 0) {
			try {
				autoNTPSync = Integer.parseInt(_autoNTPSync);
			} catch (NumberFormatException ex5) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200045, new Object[] { _autoNTPSync }));
			}
		} else {
			autoNTPSync = 0;
		}

		String _preserve = getConfig().getString("com.renmeno.sso.server.preserve.log.period");
		if (_preserve == null || _preserve.length() == 0) {
			preserve = 30;
		} else {
			try {
				preserve = Integer.parseInt(_preserve);
			} catch (NumberFormatException ex3) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200045,
					new Object[] { "com.renmeno.sso.server.preserve.log.period" }));
			}
		}

		String needrole = getConfig().getString("com.renmeno.sso.server.need.eim");
		// Only the exact, case-sensitive values "yes" or "true" enable the role lookup; anything
		// else, including "Yes", disables it.
		if ((needrole == null) || (!needrole.equals("yes") && !needrole.equals("true"))) {
			needRole = false;
		} else {
			needRole = true;
		}

		String _clustering = getConfig().getString("com.renmeno.sso.server.share");
		// Clustering is on only for exact "yes" or "true"; the partner settings below are parsed
		// only in that case.
		if ((_clustering != null) && (_clustering.equals("yes") || _clustering.equals("true"))) {
			clustering = true;

			String clusteringInfo = getConfig().getString("com.renmeno.sso.server.share.partner");
			// When share is on but share.partner is absent, clustering is still true while the
			// ports, host, base URL and sender intervals keep their previous values.
			if (null != clusteringInfo) {
				StringTokenizer tokenizer = new StringTokenizer(clusteringInfo, ";");
				// The partner value must split on ';' into exactly five fields: odd flag, cluster
				// port, partner host, partner port and base URL. For example
				// "1;9000;hostB;9001;<base>" gives odd true, clusterPort 9000, clusterPartnerHost
				// "hostB" and clusterPartnerPort 9001.
				if (null == tokenizer || 5 != tokenizer.countTokens()) {
					throw new Exception(com.renmeno.sso.common.Common.format(1200045,
						new Object[] { "com.renmeno.sso.server.share.partner:" + clusteringInfo }));
				}

				try {
					odd = "1".equals(tokenizer.nextToken().trim());
					clusterPort = Integer.parseInt(tokenizer.nextToken().trim());
					clusterPartnerHost = tokenizer.nextToken().trim();
					clusterPartnerPort = Integer.parseInt(tokenizer.nextToken().trim());
				} catch (NumberFormatException ex4) {
					throw new Exception(com.renmeno.sso.common.Common.format(1200045,
						new Object[] { "com.renmeno.sso.server.share.partner:" + clusteringInfo }));
				}

				// The fifth field gets a trailing slash if it lacks one, so that the fixed path
				// segment appended next joins as a path element; a malformed result makes new URL
				// throw MalformedURLException out of loadConfig.
				String _clusterPartnerBase = tokenizer.nextToken().trim();
				if (!_clusterPartnerBase.endsWith("/")) {
					_clusterPartnerBase += "/";
				}
				clusterPartnerBase = new URL(_clusterPartnerBase + "__tmax_eam_server__");

				// The three sender settings default to 100, 200 and 10. A non-numeric value makes
				// parseInt throw a NumberFormatException that is not wrapped in a formatted
				// message.
				String interval = getConfig().getString("com.renmeno.sso.server.clusteringsender.interval");
				if (interval == null || interval.length() == 0) {
					clusteringSenderInterval = 100;
				} else {
					clusteringSenderInterval = Integer.parseInt(interval);
				}

				String threadInterval = getConfig().getString("com.renmeno.sso.server.clusteringsender.thread.interval");
				if (threadInterval == null || threadInterval.length() == 0) {
					clusteringSenderThreadInterval = 200;
				} else {
					clusteringSenderThreadInterval = Integer.parseInt(threadInterval);
				}

				String onceUnit = getConfig().getString("com.renmeno.sso.server.clusteringsender.onceunit");
				if (onceUnit == null || onceUnit.length() == 0) {
					clusteringSenderOnceUnit = 10;
				} else {
					clusteringSenderOnceUnit = Integer.parseInt(onceUnit);
				}
			}
		} else {
			// With clustering off, ports and partner host are cleared, but odd and
			// clusterPartnerBase keep any earlier value.
			clustering = false;
			clusterPort = 0;
			clusterPartnerPort = 0;
			clusterPartnerHost = null;
		}

		// thishost is required; it is checked here, before the instance-name override near the
		// end, so the key must be present even when that override applies.
		thisHost = getConfig().getString("com.renmeno.sso.server.thishost");
		if (thisHost == null || thisHost.length() == 0) {
			throw new Exception(com.renmeno.sso.common.Common.format(1200045, new Object[] { "com.renmeno.sso.server.thishost" }));
		}

		// A non-empty EIM datasource name takes precedence; only without it are the driver, URL,
		// credentials and pool size read and passed to the factory.
		if (needRole) {
			String dataSource = getConfig().getString("com.renmeno.sso.server.need.eim.jdbc.datasource");
			if (dataSource != null && dataSource.length() > 0) {
				eimConnectionPool = SSOConnectionPoolFactory.createEimConnectionPool(dataSource);

			} else {
				String jdbcDriver = getConfig().getString("com.renmeno.sso.server.need.eim.jdbc.driver");
				String jdbcUrl = getConfig().getString("com.renmeno.sso.server.need.eim.jdbc.url");
				String id = getConfig().getString("com.renmeno.sso.server.need.eim.jdbc.userid");
				String password = getConfig().getString("com.renmeno.sso.server.need.eim.jdbc.passwd");
				String poolSize = getConfig().getString("com.renmeno.sso.server.need.eim.jdbc.poolsize");

				// The stored user id and password are decrypted with SimpleEnker2, and each
				// decryption failure becomes an IllegalArgumentException with its own message
				// code.
				try {
					id = SimpleEnker2.decrypt(id);
				} catch (Exception e) {
					throw new IllegalArgumentException(Common.format(1200061, null));
				}
				try {
					password = SimpleEnker2.decrypt(password);
				} catch (Exception e) {
					throw new IllegalArgumentException(Common.format(1200062, null));
				}

				eimConnectionPool =
					SSOConnectionPoolFactory.createEimConnectionPool(jdbcDriver, jdbcUrl, id, password, poolSize);
			}

			String _tokenCashSize = getConfig().getString("com.renmeno.sso.server.need.eim.cache.size");
			if (_tokenCashSize == null || _tokenCashSize.length() == 0) {
				tokenBufSize = 1000;
			} else {
				try {
					tokenBufSize = Integer.parseInt(_tokenCashSize);
					// This Exception is thrown inside the try but is not a NumberFormatException,
					// so it propagates with its own message; 0 passes the check.
					if (tokenBufSize < 0) {
						throw new Exception(com.renmeno.sso.common.Common
							.format(1200045, new Object[] { "com.renmeno.sso.server.need.eim.cache.size:" + _tokenCashSize }));
					}
				} catch (NumberFormatException ex) {
					throw new Exception(com.renmeno.sso.common.Common
						.format(1200045, new Object[] { "com.renmeno.sso.server.need.eim.cache.size:" + _tokenCashSize }));
				}
			}

		}

		logLanguage = getConfig().getString("com.renmeno.sso.server.log.lang");

		String _sessionIndexLength = null;
		_sessionIndexLength = getConfig().getString("com.renmeno.sso.server.sessionindex.length");
		// Defaults to 19 when the key is missing or empty; a non-numeric value throws
		// NumberFormatException.
		if (_sessionIndexLength == null || _sessionIndexLength.equals(""))
			sessionIndexLength = 19;
		else
			sessionIndexLength = Integer.parseInt(_sessionIndexLength);

		String _enhancedSessionIndex = null;
		_enhancedSessionIndex = getConfig().getString("com.renmeno.sso.server.sessionindex.enhance");
		// Reset on every load. enhancedCheckTime is assigned only when enhancement is on, so it
		// keeps its old value otherwise.
		enhancedSessionIndex = false;

		if (_enhancedSessionIndex != null &&
				(_enhancedSessionIndex.equals("yes") || _enhancedSessionIndex.equals("true"))) {
			enhancedSessionIndex = true;
			String _time = getConfig().getString(("com.renmeno.sso.server.sessionindex.enhance.time"));
			if (_time != null && _time.length() > 0) {
				enhancedCheckTime = Integer.parseInt(_time);
			} else {
				enhancedCheckTime = 0;
			}
		}

		// The value must be exactly two comma-separated parts,
		// "providerName,fully.qualified.ProviderClass". The class is instantiated reflectively and
		// added to java.security.Security, and then the name is given to JCEMapper.
		String jce = configManager.getConfig().getString("com.renmeno.sso.server.jce.provider");
		if (jce != null && jce.length() > 0) {
			StringTokenizer st = new StringTokenizer(jce, ",");

			if (st.countTokens() != 2) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200111, null));
			}

			try {
				String jceName = st.nextToken();
				Security.addProvider((Provider) Class.forName(st.nextToken()).newInstance());
				JCEMapper.setProviderId(jceName);
			} catch (Throwable ex6) {
				JCEMapper.setProviderId(null);
				ex6.printStackTrace();
			}
		}

		String _expiredByHttpSession =
			configManager.getConfig().getString("com.renmeno.sso.server.expire.token.byhttpsession");
		// Null-safe comparison: a missing key yields false, and only exact "yes" or "true" yields
		// true.
		expiredByHttpSession = "yes".equals(_expiredByHttpSession) || "true".equals(_expiredByHttpSession);

		String _maxAge = configManager.getConfig().getString("com.renmeno.sso.server.cookie.maxage");
		// -1 is used when the key is missing or empty; otherwise the value is parsed as an
		// integer.
		if (_maxAge == null || _maxAge.equals(""))
			cookieMaxAge = -1;
		else
			cookieMaxAge = Integer.parseInt(_maxAge);

		String path_ = getConfig().getString("com.renmeno.sso.server.cookie.path");
		// Falls back to "/" so that a cookie path is always set.
		if (path_ == null || path_.equals(""))
			cookiePath = "/";
		else
			cookiePath = path_;

		String domain_ = getConfig().getString("com.renmeno.sso.server.cookie.domain");
		// An empty domain is normalised to null, so callers can test for null alone.
		if (domain_ == null || domain_.equals(""))
			cookieDomain = null;
		else
			cookieDomain = domain_;

		String dominoDomain_ = getConfig().getString("com.renmeno.sso.server.cookie.domino.domain");
		if (dominoDomain_ == null || dominoDomain_.equals(""))
			cookieDominoDomain = null;
		else
			cookieDominoDomain = dominoDomain_;

		String tokenValidTime_ = getConfig().getString("com.renmeno.sso.server.token.validtime");
		if (tokenValidTime_ == null || tokenValidTime_.equals(""))
			tokenValidTime = 18000;
		else
			tokenValidTime = Integer.parseInt(tokenValidTime_);

		String sessionContextManagedType_ =
			getConfig().getString("com.renmeno.sso.server.sessioncontextmanager.session");
		if (sessionContextManagedType_ != null && sessionContextManagedType_.equals("yes")) {
			sessionContextManagedType = MANAGED_HTTPSESSION;
		} else {
			sessionContextManagedType = MANAGED_MAPMEMORY;
		}

		// Commons Configuration's getBoolean(String) throws NoSuchElementException when the key is
		// missing, so this key must be present.
		sessionUpdateUsing =
			getConfig().getBoolean("com.renmeno.sso.server.sessionupdate.using");

		remoteaddr = getConfig().getString("com.renmeno.sso.server.header.clientip");

		p3p = getConfig().getString("com.renmeno.sso.server.p3p");

		logpath = getConfig().getString("com.renmeno.sso.server.log.dir");

		// The level string is converted by Logger.toLevel; a missing key passes null to it.
		logLevel = Logger.toLevel(getConfig().getString("com.renmeno.sso.server.log.level"));
		
		// Without log.target, the default list "runtime,session,access,statistics" is used; the
		// same default applies to the remote target below.
		if (getConfig().getString("com.renmeno.sso.server.log.target") != null) {
			logTarget =
				com.renmeno.eam.LogTarget.getInstance(getConfig().getString("com.renmeno.sso.server.log.target"));
		} else {
			logTarget = com.renmeno.eam.LogTarget.getInstance("runtime,session,access,statistics");
		}

		String useLogJDBC = getConfig().getString("com.renmeno.sso.server.log.jdbc");
		if (useLogJDBC != null) {
			if (useLogJDBC.equalsIgnoreCase("yes") || useLogJDBC.equalsIgnoreCase("ok")) {
				logjdbc = true;
			}
		}

		// These raw log JDBC values are stored before the log pool is created, and the pool is
		// created whether or not logjdbc is set.
		logJdbcDataSource = getConfig().getString("com.renmeno.sso.server.log.datasource");
		logJdbcDriver = getConfig().getString("com.renmeno.sso.server.log.jdbc.driver");
		logJdbcURL = getConfig().getString("com.renmeno.sso.server.log.jdbc.url");
		logJdbcUserid = getConfig().getString("com.renmeno.sso.server.log.jdbc.userid");
		logJdbcPasswd = getConfig().getString("com.renmeno.sso.server.log.jdbc.passwd");
		logJdbcPoolsize = getConfig().getString("com.renmeno.sso.server.log.jdbc.poolsize");
		logConnectionPool = SSOConnectionPoolFactory.createLogConnectionPoolServer();

		if (getConfig().getString("com.renmeno.sso.server.log.remote.target") != null) {
			remoteLogTarget =
				com.renmeno.eam.LogTarget.getInstance(getConfig().getString("com.renmeno.sso.server.log.remote.target"));
		} else {
			remoteLogTarget = com.renmeno.eam.LogTarget.getInstance("runtime,session,access,statistics");
		}
		
		/**
		 * an instance name taken from a system property overrides this host
		 */
		if ((getConfig().getString("com.renmeno.sso.server.instancename") != null) && (getConfig().getString("com.renmeno.sso.server.instancename").length() > 0) && !getConfig().getString("com.renmeno.sso.server.instancename").equals("")) {
			// The instancename value is the name of a system property, not the host itself. For
			// example, if the key holds "sso.node" and the JVM was started with -Dsso.node=node2,
			// thisHost becomes "node2"; if that property is unset or empty, thisHost keeps the
			// configured value.
			String instancename = System.getProperty(configManager.getConfig().getString("com.renmeno.sso.server.instancename"));
			if (instancename != null && instancename.length() > 0 && !instancename.equals("")) thisHost = instancename;
		}		

		// Runs after the general settings; relative store paths are resolved through configFile,
		// which init set.
		loadSAMLConfig();

		loadKeyExchangeConfig();

		loadCSModuleConfig();
	}

	/**
	 * Reads the client/server interlock settings. cs.interlock must be yes/true or no/false in any
	 * case, and any other present value throws.
	 */
	private static void loadCSModuleConfig() throws Exception {
		//for client/server authentication module
		String _csSsoInterlock = getConfig().getString("com.renmeno.sso.server.cs.interlock");
		// Cleared first so a disabled interlock never leaves a stale time or port; the CLSID and
		// ProgID fields are not cleared.
		csSsoValidtime = null;
		csSsoValidtimePort = 0;

		if (_csSsoInterlock != null) {
			if (_csSsoInterlock.equalsIgnoreCase("yes") || _csSsoInterlock.equalsIgnoreCase("true")) {
				csSsoInterlock = true;
				csSsoValidtime = getConfig().getString("com.renmeno.sso.server.cs.validtime");
				// A missing port key makes parseInt(null) throw NumberFormatException, and an
				// explicit 0 is rejected just below.
				csSsoValidtimePort =
					Integer.parseInt(getConfig().getString("com.renmeno.sso.server.cs.validtime.port"));
				if (csSsoValidtimePort == 0) {
					throw new Exception(com.renmeno.sso.common.Common.format(1200045, new Object[] { "com.renmeno.sso.server.cs.validtime" }));
				}
				if (csSsoValidtime == null || 0 == csSsoValidtime.length()) {
					// The valid time is kept as a string and defaults to "3600" when empty.
					csSsoValidtime = "3600";
				}

				//CLSID
				csSsoModuleCLSID =
					configManager.getConfig().getString("com.renmeno.sso.server.cs.module.clsid");
				// With interlock on, both CLSID and ProgID are mandatory; null or empty values
				// throw with the offending value appended.
				if (null == csSsoModuleCLSID || 0 == csSsoModuleCLSID.length()) {
					throw new Exception(com.renmeno.sso.common.Common.format(1200045,
						new Object[] { "com.renmeno.sso.server.cs.module.clsid:" + csSsoModuleCLSID }));
				}

				//PROGID
				csSsoModuleProgID =
					configManager.getConfig().getString("com.renmeno.sso.server.cs.module.progid");
				if (null == csSsoModuleProgID || 0 == csSsoModuleProgID.length()) {
					throw new Exception(com.renmeno.sso.common.Common.format(1200045,
						new Object[] { "com.renmeno.sso.server.cs.module.progid:" + csSsoModuleProgID }));
				}
			} else if (_csSsoInterlock.equalsIgnoreCase("no") || _csSsoInterlock.equalsIgnoreCase("false")) {
				csSsoInterlock = false;
			} else {
				throw new Exception(com.renmeno.sso.common.Common
					.format(1200045, new Object[] { "com.renmeno.sso.server.cs.interlock:" + _csSsoInterlock }));
			}
		} else {
			csSsoInterlock = false;
		}
	}

	/**
	 * Both support flags use getBoolean, so both keys must be present. File paths and the password
	 * are read only when RSA is enabled.
	 */
	public static void loadKeyExchangeConfig() throws SSOConfigurationException {
		keyExchangeDHSupport =
			getConfig().getBoolean("com.renmeno.sso.server.keyexchange.dh.support");
		keyExchangeRSASupport =
			getConfig().getBoolean("com.renmeno.sso.server.keyexchange.rsa.support");
		if (keyExchangeRSASupport) {
			keyExchangeSignerCertPath =
				getConfig().getString("com.renmeno.sso.server.keyexchange.rsa.signer.cert.path");
			// The signer certificate path is required, but the root certificate path read next is
			// optional and may stay null.
			if(null == keyExchangeSignerCertPath){
				throw new SSOConfigurationException(com.renmeno.sso.common.Common.format(2400024, null));
			}
			keyExchangeRootCertPath =
				getConfig().getString("com.renmeno.sso.server.keyexchange.rsa.root.cert.path");

			keyExchangeSignerPrivateKeyPath =
				getConfig().getString("com.renmeno.sso.server.keyexchange.rsa.signer.privatekey.path");
			if(null == keyExchangeSignerPrivateKeyPath){
				throw new SSOConfigurationException(com.renmeno.sso.common.Common.format(2400025, null));
			}
			
			// A missing password and a failed decryption both report the same message code; the
			// decryption failure keeps the cause.
			String signerPrivateKeyPassword=getConfig().getString("com.renmeno.sso.server.keyexchange.rsa.signer.privatekey.password");
			if(null==signerPrivateKeyPassword)
				throw new SSOConfigurationException(com.renmeno.sso.common.Common.format(2400026,null));				
			try {
				keyExchangeSignerPrivateKeyPassword = SimpleEnker2.decrypt(signerPrivateKeyPassword);
			} catch (Exception e) {
				throw new SSOConfigurationException(com.renmeno.sso.common.Common.format(2400026,null),e);
			}
		}
	}

	/**
	 * SAML is enabled only by exact "yes" or "true". When it is enabled, the keystore, truststore,
	 * both passwords and the signature algorithm are all required, and both stores are opened as
	 * JCEKS.
	 */
	public static void loadSAMLConfig() throws Exception {
		// for SAML support
		String _saml = getConfig().getString("com.renmeno.sso.server.saml.support");
		if ((_saml != null) && (_saml.equals("yes") || _saml.equals("true"))) {
			saml2 = true; // saml support
		} else {
			saml2 = false;
		}

		if (saml2) {
			// keystore info
			String keystore = getConfig().getString("com.renmeno.sso.server.saml.keystore");
			if (keystore == null) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200100, null));
			}
			String keystorePass = getConfig().getString("com.renmeno.sso.server.saml.keystore.password");
			if (keystorePass == null) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200101, null));
			}
			// Stored passwords are decrypted before use; a decryption failure propagates from this
			// method.
			keystorePass = SimpleEnker2.decrypt(keystorePass);
			java.security.KeyStore ks = java.security.KeyStore.getInstance("jceks");
			java.io.File _ks = new java.io.File(keystore);
			// Relative paths resolve against the config file's directory. For example, config
			// "conf/server.conf" and keystore "saml.ks" give "conf/saml.ks" under the absolute
			// working path.
			if (!_ks.isAbsolute()) {
				_ks = new java.io.File(configFile.getAbsoluteFile().getParent() + java.io.File.separator + keystore);
			}
			java.io.FileInputStream fis = new java.io.FileInputStream(_ks);
			// The stream is closed in finally, so a wrong password or a corrupt store still
			// releases the file.
			try {
				ks.load(fis, keystorePass.toCharArray());
			} finally {
				fis.close();
			}
			// An empty keystore is rejected; otherwise only the first alias that aliases() returns
			// is used, so a store meant for this should hold a single entry.
			Enumeration e = ks.aliases();
			if (!e.hasMoreElements()) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200102, null));
			}
			String alias = (String) e.nextElement();
			// The private key is recovered with the same password as the store itself.
			privateKey = (PrivateKey) ks.getKey(alias, keystorePass.toCharArray());
			
			Certificate _cert[]  =  ks.getCertificateChain(alias);
					
			// The chain is copied element by element into an X509Certificate array, so every entry
			// in it must be an X509Certificate.
			cert = new X509Certificate[_cert.length];
			System.arraycopy(_cert,0,cert, 0, _cert.length);
				
			
			// truststore info
			String _truststore = getConfig().getString("com.renmeno.sso.server.saml.truststore");
			String _truststorePass =  getConfig().getString("com.renmeno.sso.server.saml.truststore.password");
			// Both truststore values are read first and then checked in order: the path, then the
			// password.
			if (_truststore == null) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200103, null));
			}
			if (_truststorePass == null) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200104, null));
			}
			_truststorePass = SimpleEnker2.decrypt(_truststorePass);
			trustedCerts = java.security.KeyStore.getInstance("jceks");
			java.io.File _ts = new java.io.File(_truststore);
			if (!_ts.isAbsolute()) {
				_ts = new java.io.File(configFile.getAbsoluteFile().getParent()+java.io.File.separator+_truststore);
			}
			fis = new java.io.FileInputStream(_ts);
			try {
				trustedCerts.load(fis, _truststorePass.toCharArray());
			} finally {
				fis.close();
			}
			
			// signature algorithm
			sigAlgorithm = getConfig().getString("com.renmeno.sso.server.saml.signature.algorithm");
			// Only presence is checked; the algorithm string is stored as given.
			if (sigAlgorithm == null) {
				throw new Exception(com.renmeno.sso.common.Common.format(1200105, null));
			}
		}
	}

	/**
	 * Initialises from "data/tmaxeamserver.conf" resolved against the working directory, then runs
	 * a full load and prints any exception.
	 */
	public static void main(String[] args) {
		try {
			SSOServerConf.init(new java.io.File("data/tmaxeamserver.conf").getAbsolutePath());		
			SSOServerConf.loadConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

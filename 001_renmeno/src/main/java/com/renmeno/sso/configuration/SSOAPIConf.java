/*
 * Loads SSO agent settings from a configuration file into static fields and hands them out through
 * static getters. Callers first call init with the file path, which remembers the file and builds
 * the ConfigManager, and then call loadConfig. loadConfig reads the common, log, SAML,
 * key-exchange, authentication and identity-provider settings in that order, then the key type and
 * an optional JCE provider. A required value that is missing or an unsupported choice is printed
 * through Common.println and thrown as SSOException or SSOConfigurationException, which stops the
 * load part way, so fields set before the failure keep their new values. getProperties and
 * setProperties read and write a Properties view that is separate from the ConfigManager.
 */
package com.renmeno.sso.configuration;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.agent.SSOTokenManager;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.dbconnector.ConnectionPool;
import com.renmeno.sso.exception.SSOConfigurationException;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.logger.SSOSystemLog;
import com.renmeno.xml.security.algorithms.JCEMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Every member is static, so the values are shared by the whole class loader and no instance is
 * needed.
 */
public class SSOAPIConf implements SSOAPIConfigureName {

  /**
   * Assigned only by init, and every load method dereferences it, so calling loadConfig before
   * init fails with a NullPointerException.
   */
  static ConfigManager configManager;
  /**
   * Serves two purposes: setProperties writes to it, and loadSAMLConfig resolves relative keystore
   * and truststore paths against its parent directory.
   */
  static File configFile;

  private static String ssoserverMaster;
  private static String ssoserverSlave;
  private static String logpath;
  private static String thisHost;
  private static String logout;    
  private static byte level;
  private static String error; 
  /**
   * Held in milliseconds, while the configured value is in seconds.
   */
  private static long checkInterval;
  /**
   * No code in this class assigns it; getProperties calls SSOTokenManager.init when it is null and
   * then returns whatever it holds.
   */
  static Properties props; 

  /*
   * SAML 관련 설정
   */
  static boolean saml2Support;
  /**
   * Set together with keysize from the security.algorithm setting, for example "aes256" gives
   * "AES" with 256.
   */
  static String algorithm;
  static String encoding;
  static int keysize;
  static int logPeriod;
  static ConnectionPool    logConnectionPool ;
  /**
   * Filled, together with cert, from the first alias of the SAML keystore, and only when SAML
   * support is "yes".
   */
  static PrivateKey privateKey;
  static X509Certificate cert[];
  static String sigAlgorithm;
  static String logLanguage;

  /*
   * 키 설정
   */
  static String ssoKeyType;
  /**
   * After loadConfig it is "fixed" (matched case-sensitively) or "dh"/"rsa" in any letter case.
   */
  static String keyExchangeType;
  static String keyExchangeSignerCertPath;
  static String keyExchangeRootCertPath;
  static String keyExchangeSignerPrivateKeyPath;
  /**
   * Holds the password after SimpleEnker2.decrypt, not the text stored in the file.
   */
  static String keyExchangeSignerPrivateKeyPassword;
  static String keyExchangeRecipientCertPath;
  
  /*
   * 사용자 인증 관련 설정
   */
  private static String authenticationUsing;; 
  private static String authenticationJDBCDriver; 
  private static String authenticationJDBCURL; 
  private static String authenticationSAXParser; 
  private static String authenticationDatasource; 
  private static String authenticationConnectionType;  

  /*
   * IDP 관련 설정
   */
  private static String firstActionURL;
  private static String loginActionURL;
  private static String targetControl;
  private static String remoteaddr;

  public static String getLogLanguage() {
    return logLanguage;
  }

  public static String getSsoserverMaster() {
    return ssoserverMaster;
  }

  public static String getSsoserverSlave() {
    return ssoserverSlave;
  }

  public static String getThisHost() {
    return thisHost;
  }    
  
  public static String getLogout() {
    return logout;
  }

  /**
   * Milliseconds; 20000 when the setting is absent.
   */
  public static long getCheckInterval() {
    return checkInterval;
  }  
  
  public static String getKeyExchangeType() {
    return keyExchangeType;
  }

  /**
   * key exchange type을 설정한다.
   */
  public static void setKeyExchangeType(String type) {
    // Stores the value with none of the checks loadKeyExchangeConfig applies, and a later
    // loadConfig overwrites it.
    SSOAPIConf.keyExchangeType =  type;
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

  public static String getAlgorithm() {
      return algorithm;
  }
  
  public static String getEncoding() {
      return encoding;
  }
  
  public static int getKeySize() {
      return keysize;
  }
  
  /**
   * Raw value of com.renmeno.sso.error.url, which may be null because it is never checked.
   */
  public static String getErrorURL() {
      return error;
  }

  public static String getRemoteaddr() {
    return remoteaddr;
  }

  public static String getAuthenticationJDBCDriver() {
    return authenticationJDBCDriver;
  }

  public static String getAuthenticationJDBCURL() {
    return authenticationJDBCURL;
  }

  public static String getAuthenticationSAXParser() {
    return authenticationSAXParser;
  }
  
  public static String getAuthenticationDatasource(){
    return authenticationDatasource;
  }

  public static String getAuthenticationConnectionType(){
    return authenticationConnectionType;
  }

  public static String getFirstActionURL(){
    return firstActionURL;
  }
  
  public static String getTargetControl(){
    return targetControl;
  }

  public static String getLoginActionURL(){
    return loginActionURL;
  }
  
  public static Properties getProperties() {
    // Lazy path: a missing props triggers SSOTokenManager.init once per call until props becomes
    // non-null.
    if (props == null) {
          try {
              SSOTokenManager.init();
          } catch (Exception ex){
            // The exception is only printed, so the method still returns props, which may be null.
            Common.println(Common.format(1000000, new Object[] { Common.toString(ex) }));  
          }
    }
    return props;
  }
  
  /**
   * Returns true only when configFile is set and the write succeeds, and false when init was never
   * called or an IOException occurs.
   */
  public static boolean setProperties(Properties _ps, boolean update) {

      Properties ps = null;

      if (update) {
      // Wrapping the current properties as defaults makes lookups fall through to them for keys
      // that _ps does not define.
      ps = new Properties(getProperties());
      ps.putAll(_ps);
      } else {
      ps = _ps;
      }
      
    if (configFile != null) {
        try {

          FileOutputStream fos = new FileOutputStream(configFile);
          try {
            // store replaces the whole file content; closing in finally releases the handle even
            // when writing fails.
            ps.store(fos, "tmaxeamapi.conf");
          } finally {
            fos.close();
          }
            return true;

        } catch (IOException ex) {
          Common.println(Common.format(1000000, new Object[] { Common.toString(ex) }));
        }
    }
      
      return false;
  }

  /**
   * A null name throws RuntimeException rather than SSOException, while a parse failure is
   * rewrapped as SSOException carrying only its message.
   */
  public static void init(String fileName) throws SSOException {
    if (null == fileName) {
      throw new RuntimeException(Common.format(2300003, new Object[] {fileName}));
    }
    // configFile is assigned before the ConfigManager is built, so it stays set even if that
    // construction fails.
    configFile = new File(fileName);
    try {
      configManager = new ConfigManager(fileName);
    } catch (ConfigurationException e) {
      throw new SSOException(e.getMessage());
    }
  }
  
  /**
   * initializeCommonConfiguration must run first because it sets thisHost, which later sections
   * put into their SSOSystemLog entries.
   */
  public static void loadConfig() throws SSOException {
    initializeCommonConfiguration();
    loadLogConfig();
    loadSAMLConfig();
    loadKeyExchangeConfig();
    loadAuthenticationConfig();
    loadIdpConfig();

    ssoKeyType = configManager.getConfig().getString("com.renmeno.sso.api.keytype");
    // A missing or empty key type falls back to "general".
    if (ssoKeyType == null || ssoKeyType.length() == 0) {
      ssoKeyType = "general";
    }

    String jce = configManager.getConfig().getString("com.renmeno.sso.api.jce.provider");
    if (jce != null && jce.length() > 0) {
      // The value must be exactly two comma-separated tokens, a provider id and then a class name,
      // for example "X,a.b.ProviderClass"; one token or three tokens throws SSOException.
      StringTokenizer st = new StringTokenizer(jce, ",");
      if (st.countTokens() != 2) {
        throw new SSOException(Common.format(1200111, null));
      } else {
        try {
          String jceName = st.nextToken();
          // The provider class is created reflectively through its no-argument constructor and
          // appended to the end of the JVM provider list.
          Security.addProvider((Provider)Class.forName(st.nextToken()).newInstance());
          JCEMapper.setProviderId(jceName);
        } catch (Throwable ex) {
          // Any Throwable, including a missing class or a failed cast, clears JCEMapper's provider
          // id and prints the stack trace, and loading then finishes normally.
          JCEMapper.setProviderId(null);
          ex.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Configuration key의 설명을 제공한다.
   */
  public static String desc(String key) {
    // Compares each known key by exact string; a null key or an unknown key matches none and gets
    // the fallback message at the end.
    if ("com.renmeno.sso.api.log.level".equals(key)) {
      return Common.format(1100033, null, false);
    }
    if ("com.renmeno.sso.api.encoding".equals(key)) {
      return Common.format(1100048, null, false);
    }    
    if ("com.renmeno.sso.api.log.dir".equals(key)) {
      return Common.format(1100035, null, false);
    }    
    if ("com.renmeno.sso.api.thishost".equals(key)) {
      return Common.format(1100049, null, false);
    }    
    if ("com.renmeno.sso.api.server.path.master".equals(key)) {
      return Common.format(1100074, null, false);
    }    
    if ("com.renmeno.sso.api.server.path.slave".equals(key)) {
      return Common.format(1100075, null, false);
    }
    if ("com.renmeno.sso.api.security.algorithm".equals(key)) {
      return Common.format(1100062, null, false);
    }
    if ("com.renmeno.sso.api.logout.action.url".equals(key)) {
      return Common.format(1100076, null, false);
    }
    if ("com.renmeno.sso.api.security.key.mode".equals(key)) {
      return Common.format(1100072, null, false);
    }    
    if ("com.renmeno.sso.api.alivecheck.interval".equals(key)) {
      return Common.format(1100052, null, false);
    }    
    if ("com.renmeno.sso.api.preserve.log.period".equals(key)) {
      return Common.format(1100071, null, false);
    }
    if ("com.renmeno.sso.api.log.jdbc.driver".equals(key)) {
      return Common.format(1100087, null, false);
    }
    if ("com.renmeno.sso.api.log.jdbc.url".equals(key)) {
      return Common.format(1100088, null, false);
    }
    if ("com.renmeno.sso.api.log.jdbc.userid".equals(key)) {
      return Common.format(1100089, null, false);
    }
    if ("com.renmeno.sso.api.log.jdbc.passwd".equals(key)) {
      return Common.format(1100090, null, false);
    }
    if ("com.renmeno.sso.api.log.jdbc.poolsize".equals(key)) {
      return Common.format(1100091, null, false);
    }
    if ("com.renmeno.sso.api.log".equals(key)) {
      return Common.format(1100093, null, false);
    }
    if ("com.renmeno.sso.api.log.target".equals(key)) {
      return Common.format(1100095, null, false);
    }
    if ("com.renmeno.sso.api.log.jdbc".equals(key)) {
      return Common.format(1100092, null, false);
    }    
    if ("com.renmeno.sso.api.log.jdbc.target".equals(key)) {
      return Common.format(1100094, null, false);
    }    
    if ("com.renmeno.sso.api.saml.support".equals(key)) {
      return Common.format(1100120, null, false);
    }    
    if ("com.renmeno.sso.api.saml.keystore".equals(key)) {
      return Common.format(1100121, null, false);
    }
    if ("com.renmeno.sso.api.saml.keystore.password".equals(key)) {
      return Common.format(1100122, null, false);
    }
    if ("com.renmeno.sso.api.saml.truststore".equals(key)) {
      return Common.format(1100123, null, false);
    }
    if ("com.renmeno.sso.api.saml.truststore.password".equals(key)) {
      return Common.format(1100124, null, false);
    }
    if ("com.renmeno.sso.api.saml.signature.algorithm".equals(key)) {
      return Common.format(1100125, null, false);
    }
    if ("com.renmeno.sso.api.jce.provider".equals(key)) {
      return Common.format(1100126, null, false);
    }
    if ("com.renmeno.sso.session.timeout".equals(key)) {
      return Common.format(1100131, null, false);
    }
    if ("com.renmeno.sso.api.log.lang".equals(key)) {
      return Common.format(1100133, null, false);
    }
    if ("com.renmeno.sso.api.keytype".equals(key)) {
      return Common.format(1100141, null, false);
    }
    return Common.format(1100047, null, false);
  }
  
  /*
   * thishost
   * ssoserverpath
   */
  private static void initializeCommonConfiguration() {
      // thishost is required; note that the log entry below is built without a host because none
      // is known yet.
      thisHost = configManager.getConfig().getString ("com.renmeno.sso.api.thishost");
      if (thisHost == null || thisHost.length() == 0) {
        SSOSystemLog log = new SSOSystemLog(2400001, Common.format(2400001, new Object[] { "com.renmeno.sso.api.thishost", thisHost }));
        Common.println(log);
        throw new SSOException(log);
      }
      
   // encoding
      encoding = configManager.getConfig().getString("com.renmeno.sso.api.encoding");
      // A missing or empty encoding becomes "utf-8".
      if (encoding == null || encoding.length() == 0) {
        encoding = "utf-8";
      }      
      
    ssoserverMaster = configManager.getConfig().getString ("com.renmeno.sso.api.server.path.master");
    // The master server path is required, while the slave path, logout URL and error URL after it
    // are read raw and may be null.
    if (ssoserverMaster == null || ssoserverMaster.length() == 0) {
      SSOSystemLog log = new SSOSystemLog(2400001, Common.format(2400001, new Object[] { "com.renmeno.sso.api.server.path.master", ssoserverMaster }));
      Common.println(log);
      throw new SSOException(log);
    }
		
    ssoserverSlave = configManager.getConfig().getString ("com.renmeno.sso.api.server.path.slave");
    logout = configManager.getConfig().getString ("com.renmeno.sso.api.logout.action.url");
    error   = configManager.getConfig().getString ("com.renmeno.sso.error.url");
    String alg = configManager.getConfig().getString ("com.renmeno.sso.api.security.algorithm");
    if (alg != null && alg.length() > 0) {
      // The name is upper-cased and then matched by prefix, so "aria256-cbc" becomes "ARIA256-CBC"
      // and maps to ARIA with 256. SEED needs an exact match, so "SEED128" falls through to the
      // error.
      alg = alg.toUpperCase();
      if (alg.equals("SEED")) {
        algorithm = "SEED";
        keysize = 128;
      } else if (alg.startsWith("ARIA128")) {
        algorithm = "ARIA";
        keysize = 128;
      } else if (alg.startsWith("ARIA256")) {
        algorithm = "ARIA";
        keysize = 256;		
      } else if (alg.startsWith("AES128")) {
        algorithm = "AES";
        keysize = 128;		
      } else if (alg.startsWith("AES256")) {
        algorithm = "AES";
        keysize = 256;
      } else {
        SSOSystemLog log = new SSOSystemLog(thisHost, 2400001, Common.format(2400001, new Object[] { "com.renmeno.sso.api.security.algorithm", alg }));
        Common.println(log);
        throw new SSOException(log);
      }
    } else {
      // With no algorithm configured, the result is SEED with a 128-bit key.
      algorithm = "SEED";
      keysize = 128;	
    }
    
	String _checkInterval = configManager.getConfig().getString ("com.renmeno.sso.api.alivecheck.interval");
	if (_checkInterval == null || _checkInterval.length() == 0) {
	    // Default interval of 20000 ms, which is 20 seconds.
	    checkInterval = 20000;
	} else {
	    try {
	      // The setting is in seconds, so "30" becomes 30000 ms; a non-numeric value throws
	      // SSOException with the parse error as its cause.
	      checkInterval = Long.parseLong(_checkInterval) * 1000;
	    } catch (NumberFormatException nfe) {
          SSOSystemLog log = new SSOSystemLog(thisHost, 2400001, Common.format(2400001, new Object[] { "com.renmeno.sso.api.alivecheck.interval", _checkInterval }));
          Common.println(log);
          throw new SSOException(log, nfe);
	    }
	}	
    
    // Read raw and may be null.
    remoteaddr = configManager.getConfig().getString("com.renmeno.sso.api.header.clientip");


    /**
     * 인스턴스가 구분되어 있는경우 웹서버 인스턴스 명을 이용하여 thishost를 변경한다.
     */

    if (configManager.getConfig().getString("com.renmeno.sso.api.instancename") != null
        && configManager.getConfig().getString("com.renmeno.sso.api.instancename").length() > 0
        && !configManager.getConfig().getString("com.renmeno.sso.api.instancename").equals("")
      ){

      // The configured value names a JVM system property, not the host itself. With
      // instancename=web.instance and -Dweb.instance=node2, thisHost becomes "node2". The thishost
      // setting must still exist, because it is checked before this override.
      String instancename = System.getProperty(configManager.getConfig().getString("com.renmeno.sso.api.instancename"));
      if (instancename != null
           && instancename.length() > 0
           && !instancename.equals("")
         ){
        thisHost = instancename;
      }
    }
  }
  
  static void loadLogConfig() {
    // Read raw; a null or empty value is kept as is.
    logLanguage = configManager.getConfig().getString("com.renmeno.sso.api.log.lang");
  }
  
  static void loadKeyExchangeConfig() {
	  /*
	   * key exchange type (fixed, dh, rsa)
	   */
	  keyExchangeType = configManager.getConfig().getString ("com.renmeno.sso.api.security.key.mode");
	  // && binds tighter than ||, so this rejects a null mode or any value that is none of "fixed"
	  // (exact case), "dh" or "rsa" (any case).
	  if (keyExchangeType == null
			  || !keyExchangeType.equals("fixed") 
			  && !keyExchangeType.equalsIgnoreCase("dh")	
			  && !keyExchangeType.equalsIgnoreCase("rsa") 
			  ) {
		  throw new SSOConfigurationException(Common.format(2400028, new Object[]{ new StringBuffer().append("com.renmeno.sso.api.security.key.mode")
		          															.append(" : ").
																			  append(keyExchangeType).
																			  toString()
		          														}));
	  }
	  
	  
	  // Only rsa mode reads these settings; the signer cert, private key, key password and
	  // recipient cert are required, and the root cert is optional. Other modes leave the rsa
	  // fields untouched.
	  if (keyExchangeType.equalsIgnoreCase("rsa")) {
		  
		  /*
		   compulsory - keyExchangeType이 rsa 인경우 Signer Certificate은 필수이다.
		   */
		  keyExchangeSignerCertPath = configManager.getConfig().getString ("com.renmeno.sso.api.keymanager.rsa.signer.cert.path");
		  if ( null == keyExchangeSignerCertPath) {
			  throw new SSOConfigurationException(Common.format(2400024, null));
		  }
		  
		  /*
		   optional
		   */
		  keyExchangeRootCertPath = configManager.getConfig().getString ("com.renmeno.sso.api.keymanager.rsa.root.cert.path");
		  
		  
		  /*
		   compulsory - keyExchangeType이 rsa 인경우  Signer Private Key는 필수이다.
		   */
		  
		  keyExchangeSignerPrivateKeyPath = configManager.getConfig().getString ("com.renmeno.sso.api.keymanager.rsa.signer.privatekey.path");
		  if ( null == keyExchangeSignerPrivateKeyPath) {
			  throw new SSOConfigurationException(Common.format(2400025, null));
		  }
		  
		  
		  /*
		   compulsory - keyExchangeType이 rsa 인경우 Signer Private Key Password는 필수이다.
		   */
		  String signerPrivateKeyPassword = configManager.getConfig().getString ("com.renmeno.sso.api.keymanager.rsa.signer.privatekey.password");
		  if ( null == signerPrivateKeyPassword) {
			  throw new SSOConfigurationException(Common.format(2400026, null));
		  }
		  
		  try {
			  // A decryption failure is reported with the same code as a missing password, with
			  // the cause attached.
			  keyExchangeSignerPrivateKeyPassword = SimpleEnker2.decrypt(signerPrivateKeyPassword);
		  } catch (Exception e) {
			  throw new SSOConfigurationException(Common.format(2400026, null), e);
		  }
		  
		  /*
		   compulsory - keyExchangeType이 rsa 인경우 Recipient Cert는 필수이다.
		   */
		  keyExchangeRecipientCertPath = configManager.getConfig().getString ("com.renmeno.sso.api.keymanager.rsa.recipient.cert.path");
		  if ( null == keyExchangeRecipientCertPath)
		  {
			  throw new SSOConfigurationException(Common.format(2400027, null));
		  }
	  }
  }
  
  static void loadSAMLConfig() {
	  String _saml = configManager.getConfig().getString ("com.renmeno.sso.api.saml.support");
	  // Only the exact lowercase "yes" turns SAML on, unlike the authentication switch, which
	  // ignores case.
	  if (_saml != null && _saml.equals("yes")) {
	    saml2Support = true;

	    String keystore = configManager.getConfig().getString ("com.renmeno.sso.api.saml.keystore");
	    // Only null is rejected here; an empty path gets through and fails later when the file is
	    // opened, under code 2400006.
	    if (keystore == null) {
	      SSOSystemLog log = new SSOSystemLog(thisHost, 2400003, Common.format(2400003, new Object[] { "com.renmeno.sso.api.saml.keystore", keystore }));
	      Common.println(log);
	      throw new SSOException(log);
	    }

	    String keystorePass = configManager.getConfig().getString ("com.renmeno.sso.api.saml.keystore.password");
	    if (keystorePass == null) {
	      SSOSystemLog log = new SSOSystemLog(thisHost, 2400004, Common.format(2400004, new Object[] { "com.renmeno.sso.api.saml.keystore.password", keystorePass }));
	      Common.println(log);
	      throw new SSOException(log);
	    }
	    
	     try {
	    	 // The keystore password is stored encrypted and is decrypted before use; the same
	    	 // plain password then unlocks both the store and the key entry.
	    	 keystorePass = com.renmeno.SimpleEnker2.decrypt(keystorePass);
	     } catch (Exception e) {
	    		SSOSystemLog log = new SSOSystemLog(thisHost, 2400005, Common.format(2400005, null));
	   		       Common.println(log);
	   			   throw new SSOException(log, e);
	     }
	    
	    FileInputStream fis = null;

	    try {
	      // The store type is fixed to "jceks", so keystores of other formats fail to load and are
	      // reported under 2400006.
	      KeyStore ks = KeyStore.getInstance("jceks");
	      File _ks = new File(keystore);
	      if (_ks.isAbsolute() == false) {
	        // A relative path is resolved against the config file's directory, so config
	        // /opt/sso/api.conf with keystore "saml.ks" gives /opt/sso/saml.ks.
	        _ks = new File(new StringBuffer().append(configFile.getAbsoluteFile().getParent()).append(File.separator).append(keystore).toString());
	      } 
	      fis = new FileInputStream(_ks);
	      try {
	        ks.load(fis, keystorePass.toCharArray());
	      } finally {
	        fis.close();
	      }
	      
	      String alias = null;

	      Enumeration e = ks.aliases();  
          // Only the first alias the KeyStore enumerates is used; an empty store throws, and the
          // catch below turns that into 2400006.
          if( e.hasMoreElements() ){
             alias = (String)e.nextElement();
          }  
          else{
             throw new Exception(Common.format(1200102, null));
          }  
          

	      privateKey = (PrivateKey) ks.getKey(alias, keystorePass.toCharArray());
	      // For an alias without a key entry the chain is null, and the length access fails inside
	      // the try, so it too becomes 2400006.
	      Certificate[] _cert = ks.getCertificateChain(alias);
	      cert = new X509Certificate[_cert.length];
	      // arraycopy checks each element's type, so a non-X.509 certificate raises
	      // ArrayStoreException, which is also caught as 2400006.
	      System.arraycopy(_cert, 0, cert, 0, _cert.length);
	    
	    } catch (Exception e) {
	    		SSOSystemLog log = new SSOSystemLog(thisHost, 2400006, Common.format(2400006, null));
	   		       Common.println(log);
	   			   throw new SSOException(log, e);
	    }
	    
	    String _trustStore = configManager.getConfig().getString ("com.renmeno.sso.api.saml.truststore");
	    // The truststore path and password are required and handled like the keystore: the
	    // password is decrypted and a relative path is resolved the same way.
	    if (_trustStore == null) {
	      SSOSystemLog log = new SSOSystemLog(thisHost, 2400007, Common.format(2400007, null));
	      Common.println(log);
	      throw new SSOException(log);
	    }
	    
	    String _truststorePass = configManager.getConfig().getString ("com.renmeno.sso.api.saml.truststore.password");
	    if (_truststorePass == null) {
	      SSOSystemLog log = new SSOSystemLog(thisHost, 2400008, Common.format(2400008, null));
	      Common.println(log);
	      throw new SSOException(log);
	    }
	    
	    try {
	    	_truststorePass = com.renmeno.SimpleEnker2.decrypt(_truststorePass);
	    } catch (Exception e) {
	    		SSOSystemLog log = new SSOSystemLog(thisHost, 2400009, Common.format(2400009, null));
	   		       Common.println(log);
	   			   throw new SSOException(log, e);
	    }
	    
	    try {
	      KeyStore truststore = KeyStore.getInstance("jceks");
	      File _ts = new File(_trustStore);
	      if (_ts.isAbsolute() == false) {
	        _ts = new File(new StringBuffer().append(configFile.getAbsoluteFile().getParent()).append(File.separator).append(_trustStore).toString());
	      }
	      fis = new FileInputStream(_ts);
	      try {
	        truststore.load(fis, _truststorePass.toCharArray());
	      } finally {
	        fis.close();
	      }
	    } catch (Exception e) {
	    	// A load failure here aborts configuration with code 2400010.
	    	SSOSystemLog log = new SSOSystemLog(thisHost, 2400010, Common.format(2400010, null));
	   	       Common.println(log);
	   		   throw new SSOException(log);
	    }
	    
	    sigAlgorithm = configManager.getConfig().getString ("com.renmeno.sso.api.saml.signature.algorithm");
	    // The signature algorithm is required but kept as the raw string.
	    if (sigAlgorithm == null) {
	      SSOSystemLog log = new SSOSystemLog(thisHost, 2400011, Common.format(2400011, null));
	   	  Common.println(log);
	   	  throw new SSOException(log);
	    }

	    
	  } else {
		  // With SAML off, the keystore-derived fields and sigAlgorithm keep whatever they held
		  // before.
		  saml2Support = false;  
	  }
  }
  private static void loadIdpConfig(){
    // All three identity-provider values are optional and read raw.
    firstActionURL = configManager.getConfig().getString("com.renmeno.sso.idp.first.action.url");
    loginActionURL = configManager.getConfig().getString("com.renmeno.sso.idp.login.action.url");
    targetControl = configManager.getConfig().getString("com.renmeno.sso.idp.filter.targets.pass");
  }

  private static void loadAuthenticationConfig(){
    // Nothing is read unless the switch equals "yes" in any case. The connection type must then be
    // exactly "datasource" or "dbcp" (case-sensitive), and null or any other value throws
    // SSOException 2400031 naming the value.
    authenticationUsing = configManager.getConfig().getString("com.renmeno.sso.authentication.using");
    if (
        authenticationUsing != null && authenticationUsing.equalsIgnoreCase("yes")){
            authenticationConnectionType = configManager.getConfig().getString("com.renmeno.sso.authentication.connection.type");
            if ( authenticationConnectionType != null && authenticationConnectionType.equals("datasource")){
              authenticationDatasource = configManager.getConfig().getString("com.renmeno.sso.authentication.datasource");
            }
            else if ( authenticationConnectionType != null && authenticationConnectionType.equals("dbcp") ){
              // In dbcp mode these three values are read raw, with no null checks.
              authenticationJDBCDriver = configManager.getConfig().getString("com.renmeno.sso.authentication.dbcp.jdbcdriver");
              authenticationJDBCURL = configManager.getConfig().getString("com.renmeno.sso.authentication.dbcp.jdbcurl");
              authenticationSAXParser = configManager.getConfig().getString("com.renmeno.sso.authentication.dbcp.saxparser");
            }
            else{
             SSOSystemLog log = new SSOSystemLog(thisHost, 2400031, Common.format(2400031, new Object[] {authenticationConnectionType}));
             Common.println(log);
             throw new SSOException(log);
            }
      }
    }
}

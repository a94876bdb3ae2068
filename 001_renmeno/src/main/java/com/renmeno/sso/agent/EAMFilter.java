/*
 * Servlet filter that decides for each request whether to run single sign-on handling and, when it
 * runs, either answers the request itself or lets it continue down the chain. All state is static
 * and shared by every filter instance. Configuration, loggers, the server checker, key exchange
 * and access lists are built by init(boolean,String,String), which calls init(boolean,boolean); a
 * reload calls init(boolean,boolean) again. The static doFilter requires initialized to be true
 * and checks the license lazily on the first request. processSSO then serves log queries and the
 * direct token endpoints, checks an existing token, and hands tokenless or protected requests to
 * processDistribute or the RBAC branch; a true result means the response is already written.
 */
package com.renmeno.sso.agent;

import com.renmeno.eam.AccessFailure;
import com.renmeno.eam.AccessLog;
import com.renmeno.eam.FileLogger;
import com.renmeno.eam.LogAnalyzer;
import com.renmeno.eam.Logger;
import com.renmeno.eam.MailSender;
import com.renmeno.eam.SSOTargetControl;
import com.renmeno.eam.SessionLog;
import com.renmeno.eam.TmaxRBACAdaptorConnectionPool;
import com.renmeno.eam.restriction.CompositeRestriction_ID;
import com.renmeno.eam.restriction.CompositeRestriction_IP;
import com.renmeno.eam.restriction.Restriction;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.saml2.exception.RequesterException;
import com.renmeno.sso.Version;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.common.EAMURL;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOAPIConf;
import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.dbconnector.SSOConnectionPoolFactory;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.keymanager.CryptoKeyManager;
import com.renmeno.sso.keymanager.rsa.SignedAndEnvelopedWrapper;
import com.renmeno.sso.logger.SSOAuditLog;
import com.renmeno.sso.logger.SSOAuditLogger;
import com.renmeno.sso.logger.SSOAuthorizationLog;
import com.renmeno.sso.logger.SSOAuthorizationLogger;
import com.renmeno.sso.logger.SSOLog;
import com.renmeno.sso.logger.SSOSystemLogger;
import com.renmeno.sso.saml.WebBrowserSSO;
import com.renmeno.sso.server.ServerCommon;
import com.renmeno.sso.token.TmaxSSOToken;
import com.renmeno.sso.token.TokenEncoderUtil;
import com.renmeno.sso.token.TokenValidator;
import com.renmeno.tmaxrbac.HttpURLObject;
import com.renmeno.tmaxrbac.TmaxRBACInstanceFactory;
import com.renmeno.tmaxrbac.interfaces.GroupAdminCommand;
import com.renmeno.tmaxrbac.interfaces.GroupAdvReviewFunction;
import com.renmeno.tmaxrbac.interfaces.GroupSupportFunction;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.util.Hex;
import com.renmeno.xml.security.Init;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.security.Key;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * Declares only static fields and methods, plus the Filter callbacks. Every instance the container
 * creates therefore reads and rebuilds the same configuration, checker and key manager.
 */
public class EAMFilter implements Filter {
  /**
   * Serves as the first license name checkLicense tries, as the value stored in name on success,
   * and as the return of getEAMFilterName.
   */
  public final static String NAME_SSO = "tmaxssoagent";
  /**
   * Base name for the agent configuration file, the license file, the file logger and the second
   * license name checkLicense tries. processDistribute allows ID and IP access control only when
   * name equals this value.
   */
  public final static String NAME_EAM = "tmaxeamagent";

  private static final String CONFIG = "__tmax_eam_agent_config__";
  private static final String GETLOG = "__tmax_eam_agent_get_log__";
  /**
   * Suffix of the request URL, without query, that makes processSSO answer with encoded session
   * log data instead of doing SSO.
   */
  private static final String GETSESSION = "__tmax_eam_agent_get_sess__";
  /**
   * Suffix of the request URL that makes processSSO answer with encoded access log data.
   */
  private static final String GETACCESS = "__tmax_eam_agent_get_access__";

  /**
   * These three suffixes are matched with endsWith in processDirectServletRequest against the
   * request URL without its query string.
   */
  public static final String DIRECT_ISSUE_TOKEN_URL = "__tmax_sso_direct_issue_token__";
  public static final String DIRECT_DISTRIBUTE_TOKEN_URL = "__tmax_sso_direct_distribution_token__";
  public static final String DIRECT_DELETE_TOKEN_URL = "__tmax_sso_direct_dispose_token__";

  private static final String VER = "3.0";
  private static final String VERBOSE_VER;

  static {
    Init.init();
    VERBOSE_VER = Version.getVersion();
  }
  /**
   * Shared server checker. initializeServerChecker stops and restarts it on every init, and it
   * supplies both the handshake URL for key exchange and the distributor URL for token redirects.
   */
  static SSOServerChecker checker = new SSOServerChecker();

  public static Logger logger = new Logger();
  private static CryptoKeyManager cryptoKeyManager;
  private static SSOTargetControl access = new SSOTargetControl();
  private static CompositeRestriction_IP compositeRestriction_ip;
  private static CompositeRestriction_ID compositeRestriction_id;
  private static java.lang.String configPath;
  /**
   * Set only by init or setInitialized. While false, the static doFilter answers every request
   * with 406.
   */
  private static boolean initialized = false;
  /**
   * Once true it is never reset, so the license is verified against the host, port and context of
   * the first request that reaches the static doFilter.
   */
  private static boolean licenseVerified = false;
  /**
   * Copied from the reload argument of init. While true, processSSO reloads the whole
   * configuration on every request.
   */
  private static boolean reload = false;
  /**
   * Filled by checkLicense with whichever license name verified. At startup it is still null,
   * because the license is checked only on the first request.
   */
  private static String name;
  public static WebBrowserSSO webBrowserSSO = new WebBrowserSSO();

  private static ModuleStarter tcryptoModule;

  private static GroupSupportFunction supportFunction;
  private static GroupAdvReviewFunction advFunction;
  private static TmaxRBACInstanceFactory tmaxRBACInstanceFactory;

  static SSOAuditLogger ssoAuditLogger;
  static SSOSystemLogger ssoSystemLogger;
  static SSOAuthorizationLogger ssoAuthorizationLogger;
  
  /**
   * Key exchange file paths are resolved in the RSA branch of initializeKeyExchange, either
   * relative to configPath or through SSOUtil.toAbsolute.
   */
  static String signerCertPath;
  static String rootCertPath;
  static String signerPrivateKeyPath;
  static String signerPrivateKeyPassword;
  static String recipientCertPath;

  /**
   * The target string and the four patterns below come from filter init parameters in
   * init(FilterConfig). checkURIPattern reads them on every request.
   */
  static String filtertargetString = null;
  static SSOTargetControl filtertargetControl = new SSOTargetControl();
  static String inclusiveFilterPattern = null;
  static String inclusiveFilterPattern_ext = null;
  static String exclusiveFilterPattern = null;
  static String exclusiveFilterPattern_ext = null;

	/**
	 * Created only when the configuration enables the session updator. When it stays null,
	 * queueing and destroy skip it.
	 */
	private static SessionUpdator sessionUpdator;

  public EAMFilter() {
  }

  public static SSOServerChecker getChecker() {
    return checker;
  }

  static CryptoKeyManager getCryptoKeyManager() {
    return cryptoKeyManager;
  }

  /**
   * Nulling the field after finalize makes decodeTokenStr fall back to a null key.
   */
  static void destroyCryptoKeymanager() {
    if (cryptoKeyManager != null) {
      cryptoKeyManager.finalize();
      cryptoKeyManager = null;
    }
  }

  public static SSOAuditLogger getSSOAuditLogger() {
    return ssoAuditLogger;
  }

  public static SSOSystemLogger getSSOSystemLogger() {
    return ssoSystemLogger;
  }

  public static boolean isInitialized() {
    return EAMFilter.initialized;
  }

  /**
   * init(boolean,String,String) returns at once while initialized is true. Callers must clear the
   * flag with this setter to force a full re-initialization.
   */
  public static void setInitialized(boolean inited) {
    EAMFilter.initialized = inited;
  }

  public static boolean isLicenseVerified() {
    return licenseVerified;
  }

  public static CompositeRestriction_IP getCompositeRestriction_ip() {
    return compositeRestriction_ip;
  }

  public static CompositeRestriction_ID getCompositeRestriction_id() {
    return compositeRestriction_id;
  }

  public void init(FilterConfig filterConfig) throws ServletException {
    // Local variable that shadows the static reload field. Only the value passed into init ends up
    // in the field.
    boolean reload = false;
    String reloadParam = filterConfig.getInitParameter("com.renmeno.sso.filter.reload");
    if (reloadParam != null && (reloadParam.equals("yes") || reloadParam.equals("true"))) {
      reload = true;
    }

    String configurePath = filterConfig.getInitParameter("com.renmeno.sso.filter.config.path");
    String integrityConfigurationPath = filterConfig
        .getInitParameter("com.renmeno.sso.filter.config.integrity.path");

    filtertargetString = filterConfig.getInitParameter("com.renmeno.sso.filter.target");

    exclusiveFilterPattern = filterConfig.getInitParameter("com.renmeno.sso.filter.excludepattern");

    exclusiveFilterPattern_ext = filterConfig
        .getInitParameter("com.renmeno.sso.filter.excludepattern.ext");

    inclusiveFilterPattern = filterConfig.getInitParameter("com.renmeno.sso.filter.includepattern");

    inclusiveFilterPattern_ext = filterConfig
        .getInitParameter("com.renmeno.sso.filter.includepattern.ext");

    List filtertargetList = new ArrayList();

    if (filtertargetString != null && filtertargetString.length() > 0) {
      StringTokenizer tokenizer = new StringTokenizer(filtertargetString, ";");
      while (tokenizer.hasMoreTokens()) {
        filtertargetList.add(tokenizer.nextToken());
      }

      filtertargetControl.initACL(filtertargetList);
    }

    // init throws SSOException or RuntimeException on most failures, so this assignment is reached
    // mainly on success or when init returns early because it is already initialized.
    initialized = init(reload, configurePath, integrityConfigurationPath);

  }

  /**
   * Builds the license file path by plain concatenation, for example configPath "/conf/" gives
   * "/conf/tmaxeamagent.lic". It relies on init having already appended the trailing separator,
   * and returns null when no config path was given.
   */
  private static String getAgentLicenseFilePath() {
    String licenseFilePath = null;
    if (configPath != null) {
      licenseFilePath = new StringBuffer(). // tmaxeamagent.lic
          append(configPath).append(NAME_EAM).append(".lic").toString();
    }
    return licenseFilePath;
  }

  /**
   * Compares the local host name with the given one. Either returns true or throws SSOException,
   * when the lookup fails, yields null, or the names differ.
   */
  private static boolean checkSimplifyLicense(String hostname) {
    String localHostname = null;
    try {
      localHostname = Inet4Address.getLocalHost().getHostName();
    } catch (UnknownHostException uhe) {
      throw new com.renmeno.sso.exception.SSOException(Common.format(1200039, null));
    }

    if (null == localHostname) {
      throw new com.renmeno.sso.exception.SSOException(Common.format(1200039, null));
    }

    if (!localHostname.equals(hostname)) {
      throw new com.renmeno.sso.exception.SSOException(Common.format(1200040, new Object[] {
          localHostname, hostname}));
    }

    return true;
  }

  /**
   * Full one-time startup. The steps are: cipher module, integrity path, config path, init(true,
   * true), language, token manager, and optional RBAC pool. Order matters because later steps read
   * SSOAgentConf values loaded by init(true, true). Failures surface as exceptions rather than a
   * false result.
   */
  public static boolean init(boolean isReload, String configurePath,
      String integrityConfigurationFilePath) {
    boolean ret = false;

    // Makes repeated filter init calls cheap. A second filter instance reuses the state built by
    // the first.
    if (initialized) {
      return true;
    }

    Common.println(Common.format(1100019, new Object[] {VER}));
    Common.println(new StringBuffer().append("verbose ver ").append(VERBOSE_VER).toString());

    try {
      // The crypto module must exist before init(true, true) runs, because initializeKeyExchange
      // passes tcryptoModule to the key manager.
      tcryptoModule = ModuleStarter.getInstance();
      TokenEncoderUtil.initCipher(tcryptoModule);
    } catch (Exception e) {
      Common.println(Common.format(2400030, null));
      throw new com.renmeno.sso.exception.SSOException(Common.format(2400030, null), e);
    }

    try {
      // With no integrity parameter, the default file name is resolved through SSOUtil.toAbsolute
      // before it is passed to SSOTokenManager.init.
      if (null == integrityConfigurationFilePath) {
        integrityConfigurationFilePath = SSOUtil.toAbsolute("integrity.conf");
      }

      ret = true;

      if (!ret) {
        Common.println(Common.format(2400019, null));
        return false;
      } else {
        Common.println(Common.format(2100021, null));
      }
    } catch (Exception e) {
      Common.println(Common.format(2400019, null));
      throw new com.renmeno.sso.exception.SSOException(Common.format(2400019, null), e);
    }

    configPath = configurePath;

    // A missing directory aborts startup. A trailing separator is appended so later concatenations
    // such as configPath + file name work, for example "/conf" becomes "/conf/".
    if (configPath != null) {
      if (!(new java.io.File(configPath).exists())) {
        throw new RuntimeException(Common.format(1200026, null));
      }
      if (!configPath.endsWith(java.io.File.separator)) {
        configPath = new StringBuffer().append(configPath).append(java.io.File.separator)
            .toString();
      }
    }
    // Sets the static reload flag before the first configuration load, so processSSO starts
    // reloading per request right after startup.
    reload = isReload;
    if (!init(true, true)) {
      return false;
    }

    // Language and common initialization follow init(true, true) because they depend on the agent
    // configuration it just loaded.
    Common.setLanguage(SSOAgentConf.getLogLanguage());
    Common.initialize();

    // init SSOTokenManager
    SSOTokenManager.init(reload, configPath, integrityConfigurationFilePath);

    Common.println(Common.format(1100022, new Object[] {VER}));

    // With RBAC access control, a connection pool is built from the configured data source name.
    // Runtime, SQL and naming errors are all wrapped in SSOException, and the group functions are
    // cached from the factory that holds the pool.
    if (SSOAgentConf.isAccessControlRbac()) {
      TmaxRBACAdaptorConnectionPool pool = null;
      Log log = LogFactory.getLog(EAMFilter.class);
      try {
        String rbacDataSourceName = SSOAgentConf.getAccessControlRbacDatasource();
        pool = new TmaxRBACAdaptorConnectionPool(rbacDataSourceName);
      } catch (RuntimeException e) {
        throw new com.renmeno.sso.exception.SSOException(e);
      } catch (SQLException e) {
        throw new com.renmeno.sso.exception.SSOException(e);
      } catch (NamingException e) {
        throw new com.renmeno.sso.exception.SSOException(e);
      }
      tmaxRBACInstanceFactory = TmaxRBACInstanceFactory.getFactory(log);
      tmaxRBACInstanceFactory.registConnectionPool(pool);

      supportFunction = tmaxRBACInstanceFactory.getGroupSupportFunction();
      advFunction = tmaxRBACInstanceFactory.getGroupAdvReviewFunction();

    }

    // Set only at the very end, so any exception thrown above leaves the filter uninitialized and
    // requests get 406.
    initialized = true;
    return true;
  }

  /**
   * Per-request reload used by processSSO. Any exception from init is logged and turned into
   * false, which makes processSSO return false for that request.
   */
  static boolean reload(boolean handshake, boolean initRBAC) {
    Common.println(Common.format(1100023, new Object[] {VER}));
    try {
      init(handshake, initRBAC);
    } catch (Exception ex) {
      Common.println(Common.format(1000000, new Object[] {Common.toString(ex)}));
      return false;
    }

    return true;
  }

  /**
   * Loads the agent configuration file found under configPath for NAME_EAM and rebuilds everything
   * that depends on it: log4j, the three SSO loggers, the file logger, the access lists, the
   * server checker, the session key and the session updator. Throws SSOException when no
   * configuration file is found.
   */
  private static boolean init(boolean handshake, boolean initRBAC) {

    String configureFile = null;

    configureFile = com.renmeno.sso.common.SSOUtil.getConfigureFileName(configPath, NAME_EAM);
    if (null != configureFile) {
      // Load
      try {
        SSOAgentConf.init(configureFile);
        SSOAgentConf.loadConfig();
      } catch (Exception e) {
        throw new com.renmeno.sso.exception.SSOException(e.getMessage());
      }

      getAgentLicenseFilePath();

      // log4j is configured from the same properties file as the agent configuration.
      PropertyConfigurator.configure(configureFile);

      ssoAuditLogger = new SSOAuditLogger(LogFactory.getLog(SSOLog.LOGGER_NAME));
      ssoSystemLogger = new SSOSystemLogger(LogFactory.getLog(SSOLog.LOGGER_NAME));

      ssoAuthorizationLogger = new SSOAuthorizationLogger(
          LogFactory.getLog(EAMFilter.class));

      // init Logger
      logger.destroy();
      try {
        logger.init(SSOAgentConf.getThisHost(), SSOAgentConf.getLogPath(), NAME_EAM,
            SSOAgentConf.getLogTarget(), SSOConnectionPoolFactory.createLogConnectionPoolAgent(),
            SSOAgentConf.getRemoteLogTarget(), Logger.toLevel("debug"));
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (java.io.IOException e) {
        e.printStackTrace();
      } catch (Exception e) {

        e.printStackTrace();
      }
      logger.setDeletion(SSOAgentConf.getLogPreserve(),
          new String[] {SSOAgentConf.getThisHost()});
      Common.println(Common.format(2100100, new Object[] {VER}));

      // initializeServerChecker must run before initializeKeyExchange, because the handshake URL
      // comes from the freshly initialized checker.
      initializeEAM();

      initializeServerChecker();
      // handshake with sso server for session key
      initializeKeyExchange(handshake);

      if (SSOAgentConf.isSessionUpdatorUsing()) {
        initializeSessionUpdator();
      }
    } else {
      Common.println(Common.format(2400016, null));
      throw new com.renmeno.sso.exception.SSOException(Common.format(2400016, null));
    }

    return true;
  }

  /**
   * Rebuilds the target ACL and the two restriction sets from configuration. An empty or missing
   * restriction string sets that restriction to null, which processUserIDAccessControl and
   * processIPAccessControl treat as allow all. A parse failure becomes SSOException with a fixed
   * message.
   */
  private static void initializeEAM() {
    access.initACL(SSOAgentConf.getTargetsList());

    if (SSOAgentConf.getRestric_ips() != null && SSOAgentConf.getRestric_ips().length() > 0) {
      compositeRestriction_ip = new CompositeRestriction_IP();
      try {
        compositeRestriction_ip.init(SSOAgentConf.getRestric_ips());
      } catch (Exception e) {
        throw new com.renmeno.sso.exception.SSOException(Common.format(2400017, null));
      }
    } else {
      compositeRestriction_ip = null;
    }
    if (SSOAgentConf.getRestric_ids() != null && SSOAgentConf.getRestric_ids().length() > 0) {
      compositeRestriction_id = new CompositeRestriction_ID();
      try {
        compositeRestriction_id.init(SSOAgentConf.getRestric_ids());
      } catch (Exception e) {
        throw new com.renmeno.sso.exception.SSOException(Common.format(2400018, null));
      }
    } else {
      compositeRestriction_id = null;
    }

  }

  /**
   * Stops any running checker first, so a reload does not leave two checkers running. name is null
   * here at startup, and on a reload it holds the licensed name.
   */
  private static void initializeServerChecker() {
    checker.stop();
    checker.init(SSOAgentConf.getThisHost(), SSOAgentConf.getSsoserverMaster(),
        SSOAgentConf.getSsoserverSlave(), SSOAgentConf.getInterval(), ssoSystemLogger);
    checker.setCheckAgentName(name);
    checker.start();
  }

  /**
   * Exchanges the session key with the SSO server using DH or RSA; does nothing for the fixed
   * key type.
   */
  public static boolean initializeKeyExchange(boolean handshake) throws SSOException {
    // ret stays false for the fixed key type or when no handshake is requested. It becomes true
    // only when send reports success.
    boolean ret = false;
    String keyMode = SSOAgentConf.getKeyExchangeType();

    // The fixed type is compared case-insensitively. A false handshake flag also skips the
    // exchange, as on a reload triggered from the token login URL.
    if (keyMode.equalsIgnoreCase("fixed") || !handshake) {
      // no handshaking.
      ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000103, Common.format(2000103,
          new Object[] {SSOAgentConf.getAlgorithm(), String.valueOf(SSOAgentConf.getKeySize())}));
      return ret;
    }

    // Diffie-Hellman: the manager is initialized with the crypto module, then posts this host, the
    // algorithm and the key size to the checker's handshake URL.
    if (keyMode.equalsIgnoreCase(CryptoKeyManager.DH)) {
      cryptoKeyManager = new CryptoKeyManager(CryptoKeyManager.DH);
      try {
        cryptoKeyManager.initialize(tcryptoModule);
      } catch (Exception e1) {
        throw new com.renmeno.sso.exception.SSOException(e1);
      }

      // Hashtable rejects null values, so the host and algorithm must be configured or put throws
      // NullPointerException.
      Hashtable parameter = new Hashtable();
      parameter.put("tmaxsso_serv", SSOAgentConf.getThisHost());
      parameter.put("algorithm", SSOAgentConf.getAlgorithm());
      parameter.put("keysize", String.valueOf(SSOAgentConf.getKeySize()));

      try {

        ret = cryptoKeyManager.send(checker.getHandshakeURL(), parameter);

        if (ret) {
          ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000004, Common.format(2000004,
              new Object[] {SSOAgentConf.getThisHost(), checker.getHandshakeURL()}));
        }
      } catch (Exception e) {
        throw new com.renmeno.sso.exception.SSOException(e);
      }
    } else if (keyMode.equalsIgnoreCase(CryptoKeyManager.RSA)) {
      cryptoKeyManager = new CryptoKeyManager(CryptoKeyManager.RSA);

      // Without configPath each path is resolved by SSOUtil.toAbsolute. Otherwise it is appended
      // to configPath, for example "/conf/" plus "signer.der" gives "/conf/signer.der".
      if (null == configPath) {
        signerCertPath = SSOUtil.toAbsolute(SSOAgentConf.getKeyExchangeSignerCertPath());
        rootCertPath = SSOUtil.toAbsolute(SSOAgentConf.getKeyExchangeRootCertPath());
        signerPrivateKeyPath = SSOUtil
            .toAbsolute(SSOAgentConf.getKeyExchangeSignerPrivateKeyPath());
        signerPrivateKeyPassword = SSOAgentConf.getKeyExchangeSignerPrivateKeyPassword();
        recipientCertPath = SSOUtil.toAbsolute(SSOAgentConf.getKeyExchangeRecipientCertPath());
      } else {
        signerCertPath = new StringBuffer().append(configPath)
            .append(SSOAgentConf.getKeyExchangeSignerCertPath()).toString();
        rootCertPath = new StringBuffer().append(configPath)
            .append(SSOAgentConf.getKeyExchangeRootCertPath()).toString();
        signerPrivateKeyPath = new StringBuffer().append(configPath)
            .append(SSOAgentConf.getKeyExchangeSignerPrivateKeyPath()).toString();
        signerPrivateKeyPassword = SSOAgentConf.getKeyExchangeSignerPrivateKeyPassword();
        recipientCertPath = new StringBuffer().append(configPath)
            .append(SSOAgentConf.getKeyExchangeRecipientCertPath()).toString();
      }
      try {
        ret = cryptoKeyManager.initialize(tcryptoModule, signerCertPath, rootCertPath,
            signerPrivateKeyPath, signerPrivateKeyPassword);
      } catch (Exception e1) {
        throw new com.renmeno.sso.exception.SSOException(e1);
      }
      X509CertificateObject recipientCert;
      Hashtable parameter = new Hashtable();
      parameter.put("tmaxsso_serv", SSOAgentConf.getThisHost());
      parameter.put("algorithm", SSOAgentConf.getAlgorithm());
      parameter.put("keysize", String.valueOf(SSOAgentConf.getKeySize()));

      try {
        recipientCert = SignedAndEnvelopedWrapper.loadCertificateObject(recipientCertPath);
        parameter.put("recipientcerts", recipientCert);
        ret = cryptoKeyManager.send(checker.getHandshakeURL(), parameter);

        if (ret) {
          ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000004, Common.format(2000004,
              new Object[] {SSOAgentConf.getThisHost(), checker.getHandshakeURL()}));
        }
      } catch (Exception e) {
        // After an RSA failure the key type is switched to fixed. Later redirects then send fixed
        // key parameters, and processDistribute no longer tries a handshake.
        SSOAgentConf.setKeyExchangeType("fixed");
        throw new com.renmeno.sso.exception.SSOException(e);
      }
    } else {
      // Unknown key types return false and leave the checker's handshake flag untouched.
      return false;
    }

    // The checker's handshake request is cleared only after a DH or RSA exchange finished without
    // an exception.
    checker.needHandshake(false);
    ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000102, Common.format(2000102,
        new Object[] {SSOAgentConf.getAlgorithm(), String.valueOf(SSOAgentConf.getKeySize())}));
    return ret;
  }

  private static void initializeSessionUpdator() {
    sessionUpdator = new SessionUpdator();
    sessionUpdator.init(SSOAgentConf.getSessionUpdatorIP(), SSOAgentConf.getSessionUpdatorPort(),
        SSOAgentConf.getSessionUpdatorURL());
  }

  /**
   * @param current current stored value
   * @param updateConfig update target value
   * @param delim delimiter
   * @param delete if <code>true</code>, delete
   * @return updated value string
   * @exception SSOException exception
   * 
   */
  private static String update(String current, String updateConfig, char delim, boolean delete) {
    // Splits current on delim and trims each entry, then removes or adds updateConfig and joins
    // the list back with delim. For example, current "a; b" with delim ';' and add "c" gives
    // "a;b;c". Delete removes only the first equal entry, and a missing entry changes nothing.
    StringTokenizer st = new StringTokenizer(current, String.valueOf(delim));
    List list = new ArrayList();

    while (st.hasMoreTokens()) {
      list.add(st.nextToken().trim());
    }

    ssoSystemLogger.info(SSOAgentConf.getThisHost(), 2100101,
        Common.format(2100101, new Object[] {list.toString()}));

    if (delete) {// delete operation
      ssoSystemLogger.info(SSOAgentConf.getThisHost(), 2100102,
          Common.format(2100102, new Object[] {updateConfig}));
      list.remove(updateConfig);
    } else {// add operation

      ssoSystemLogger.info(SSOAgentConf.getThisHost(), 2100103,
          Common.format(2100103, new Object[] {updateConfig}));

      // Adding an entry already present throws SSOException with an HTML-marked message.
      if (list.contains(updateConfig))
        throw new SSOException(new StringBuffer().append("<font color=red>(")
            .append(Common.format(2300301, null, false)).append(")</font>").toString());

      // Also refuses the negated form. Adding "!b" when "b" is present, or "b" when "!b" is
      // present, throws.
      if (list.contains(updateConfig.startsWith("!") ? updateConfig.substring(1)
          : new StringBuffer().append("!").append(updateConfig).toString()))
        throw new SSOException(new StringBuffer().append("<font color=red>(")
            .append(Common.format(2300302, null, false)).append(")</font>").toString());

      // Also refuses the parenthesized negation. For "!(a)" the substring strips the wrapper to
      // "a"; for "a" the candidate is "!(a)".
      if (list.contains(updateConfig.startsWith("!(") ? updateConfig.substring(2,
          updateConfig.length() - 1) : new StringBuffer().append("!(").append(updateConfig)
          .append(")").toString()))
        throw new SSOException(new StringBuffer().append("<font color=red>(")
            .append(Common.format(2300302, null, false)).append(")</font>").toString());

      list.add(updateConfig);
    }

    // An empty list yields the empty string.
    StringBuffer sb = new StringBuffer();
    if (list.size() > 0) {
      for (Iterator itr = list.iterator(); itr.hasNext();) {
        sb.append(itr.next());
        if (itr.hasNext()) sb.append(delim);
      }
    }
    return sb.toString();
  }

  /**
   * URIs outside the configured patterns go straight to the chain. Otherwise the static doFilter
   * decides: true means the response was already produced and the chain is skipped, false means
   * the request continues.
   */
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException {

    if (checkURIPattern(((HttpServletRequest) servletRequest).getRequestURI())) {

      if (doFilter(servletRequest, servletResponse, (Writer) null)) {
      } else {
        if (filterChain != null) filterChain.doFilter(servletRequest, servletResponse);
        return;
      }
    } else {
      filterChain.doFilter(servletRequest, servletResponse);
    }
  }

  private boolean checkURIPattern(String uri) {
    boolean processSSO = true;

    if (inclusiveFilterPattern != null && inclusiveFilterPattern.length() > 0 && processSSO) {

      processSSO = Pattern.compile(inclusiveFilterPattern, Pattern.CASE_INSENSITIVE).matcher(uri)
          .matches();
    }

    if (inclusiveFilterPattern_ext != null && inclusiveFilterPattern_ext.length() > 0
        && processSSO) {

      processSSO = Pattern.compile(inclusiveFilterPattern_ext, Pattern.CASE_INSENSITIVE)
          .matcher(uri).matches();
    }

    if (exclusiveFilterPattern != null && exclusiveFilterPattern.length() > 0 && processSSO) {

      processSSO = !Pattern.compile(exclusiveFilterPattern, Pattern.CASE_INSENSITIVE).matcher(uri)
          .matches();
    }

    if (exclusiveFilterPattern_ext != null && exclusiveFilterPattern_ext.length() > 0 && processSSO) {
      processSSO = !Pattern.compile(exclusiveFilterPattern_ext, Pattern.CASE_INSENSITIVE).matcher(
          uri).matches();
    }

    if (filtertargetString != null && filtertargetString.length() > 0 && processSSO) {
      processSSO = filtertargetControl.needAuthentication(uri);
    }

    return processSSO;
  }

  /**
   * Tries the license file named for NAME_SSO first and falls back to NAME_EAM, recording the name
   * that verified. Any verification exception is wrapped in SSOException. A false result is logged
   * as fatal.
   */
  private static boolean checkLicense(String addr, String port, String context)
      throws com.renmeno.sso.exception.SSOException {
    boolean ret = false;

    try {
      ret = SSOUtil.verifyLicense(NAME_SSO, VER, configPath, NAME_SSO + ".lic", addr, port, context);

      if (ret) {
        name = NAME_SSO;
      }

      else {
        ret = SSOUtil.verifyLicense(NAME_EAM, VER, configPath, NAME_EAM + ".lic", addr, port,
            context);

        if (ret) {
          name = NAME_EAM;
        }

      }

    } catch (Exception e) {
      throw new com.renmeno.sso.exception.SSOException(e);
    }
    if (ret) {
      Common.println(Common.format(1100021, new Object[] {VER}));
    } else {
      Common.println(Common.format(1200027, new Object[] {VER}));
      ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100,
          Common.format(2400100, null));
    }

    return ret;
  }

  /**
   * Entry point shared by the instance doFilter and callers passing a Writer. When the filter is
   * not initialized it answers 406 and returns false, without SSO processing.
   */
  public static boolean doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      Writer write) throws IOException {
    boolean ret;
    HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
    HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

    if (!initialized) {
      if (null != ssoSystemLogger) {
        ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400021,
            Common.format(2400021, null));
      }
      httpResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, Common.format(2400021, null));
      return false;
    }

    // The license is checked with the server name, port and context path of this request. After
    // the first success the check is skipped for good.
    if (!licenseVerified) {
      licenseVerified = checkLicense(httpRequest.getServerName(),
          String.valueOf(httpRequest.getServerPort()), httpRequest.getContextPath());
      if (licenseVerified == false) {
        return false;
      }
    }

    ret = processSSO(httpRequest, httpResponse, write);

    return ret;

  }

  /**
   * Returns true when this method has written or redirected the response and false when the
   * request should proceed to the application. The order is: headers, reload, log queries, direct
   * endpoints, token check, agent URLs, then ACL or RBAC access control.
   */
  public static boolean processSSO(HttpServletRequest request, HttpServletResponse response,
      Writer writer) throws IOException {

    if (SSOAgentConf.getP3P() != null) {
      response.addHeader("P3P", SSOAgentConf.getP3P());
    }

    if (SSOAgentConf.getCharacterEncoding()) {
      // this code help applications retrieve encoded parameter values in their encoding
      request.setCharacterEncoding(SSOAgentConf.getEncoding());
    }

    // getSession() creates a session when none exists, so every processed request gets one.
    HttpSession session = request.getSession();

    StringBuffer requestUrlBuffer = request.getRequestURL();

    String urlNoQuery = requestUrlBuffer.toString();
    // wholeURL carries the query string and is the form compared with the configured agent URLs
    // and used as the redirect destination.
    String wholeURL = SSOUtil.toURLString(requestUrlBuffer, request.getQueryString());

    EAMURL tokenLoginUrl = SSOUtil.makeFullUrl(request, SSOAgentConf.getTokenLoginURL());
    EAMURL logoutUrl = SSOUtil.makeFullUrl(request, SSOAgentConf.getLogoutURL());
    EAMURL denyUrl = SSOUtil.makeFullUrl(request, SSOAgentConf.getDenyURL());
    EAMURL loginInputUrl = SSOUtil.makeFullUrl(request, SSOAgentConf.getLoginInputURL());
    EAMURL url = new EAMURL(wholeURL);

    // With reload on, every request reloads the configuration. The handshake is skipped when the
    // request is the token login URL itself.
    if (reload) {
      if (!reload(!url.equals(tokenLoginUrl), true)) {
        return false;
      }
    }

    String path = wholeURL;
    int idx = path.indexOf("//");
    if (idx > 0) {
      path = path.substring(path.indexOf('/', idx + 2));
    }

    if (urlNoQuery.endsWith(GETSESSION)) {
      // session log query; the response is written here
      String decodedQuery = new String(Hex.decode(request.getParameter("f_query")), "utf-8");

      Hashtable params = EAMURL.divideQuery(decodedQuery);
      String id = (String) params.get("f_id");
      String ip = (String) params.get("f_ip");
      String maxText = (String) params.get("f_max");
      String statusText = (String) params.get("f_status");
      int max = Integer.parseInt(maxText);
      byte status = -2;
      if (statusText.length() > 0) status = Byte.parseByte(statusText);
      SessionLog sess = null;

      // Only the session log file for the current time is read. The result is written as raw
      // bytes, or 406 when parsing yields nothing, and true is returned either way.
      File f = new File(FileLogger.format(SSOAgentConf.getLogPath(), "tmaxeamagent_sess",
          SSOUtil.getTime()));
      sess = LogAnalyzer.parseFileSess(status, session.getMaxInactiveInterval(),
          f, SSOAgentConf.getThisHost(), id, ip, max);
      if (sess != null) {
        response.setContentType("application/octet-stream");
        ServletOutputStream out = response.getOutputStream();
        out.write(sess.encode());
        out.flush();
      } else {
        response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
      }
      return true;

    }

    if (urlNoQuery.endsWith(GETACCESS)) {
      // access log query; the response is written here
      String decodedQuery = new String(Hex.decode(request.getParameter("f_query")), "utf-8");

      Hashtable params = EAMURL.divideQuery(decodedQuery);
      String f_from = (String) params.get("f_from");
      String f_to = (String) params.get("f_to");
      String f_dayfrom = (String) params.get("f_dayfrom");
      String f_dayto = (String) params.get("f_dayto");
      int from = Integer.parseInt(f_from);
      int to = Integer.parseInt(f_to);
      String f_resource = (String) params.get("f_resource");
      AccessLog accessLog = null;

      accessLog = LogAnalyzer.parseFileAccess(SSOAgentConf.getLogPath(), "tmaxeamagent_access",
          f_dayfrom, f_dayto, SSOAgentConf.getThisHost(), true, f_resource, from, to);
      if (accessLog != null) {
        response.setContentType("application/octet-stream");
        ServletOutputStream out = response.getOutputStream();
        out.write(accessLog.encode());
        out.flush();
      } else {
        response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
      }
      return true;
    }

    try {
      // A true result means a direct endpoint produced the response. Any exception is printed and
      // yields false, so the request continues to the application.
      if (processDirectServletRequest(request, response) == true) return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    String operationType = request.getParameter(Common.PARAM_OPERATION_TYPE);
    // Registering a session ID only stores it in the session, and normal processing continues
    // afterward.
    if (null != operationType && operationType.equals(Common.TYPE_REGIST_SESSIONID)) {
      processRegistSessionID(request, response);
    }

    // The client address may come from a configured request header instead of the socket address.
    String requestIP = Common.getRemoteAddr(request, SSOAgentConf.getRemoteaddr());

    TmaxSSOToken token = TmaxSSOSession.getTmaxSSOToken(request);

    String sessionIndex = null;

    sessionIndex = request.getParameter("tmaxsso_sessionindex");

    // A sessionindex parameter is copied into a root-path cookie and, for clients without cookies,
    // into a session attribute, each only when absent or different (compared ignoring case).
    // Because the flag is never reset, a matching cookie also skips the session update.
    if (sessionIndex != null) {
      boolean containSessionIdx = false;
      if (ServerCommon.getCookies(request, "tmaxsso_sessionindex") != null
          && ServerCommon.getCookies(request, "tmaxsso_sessionindex").equalsIgnoreCase(sessionIndex)) {
        containSessionIdx = true;
      }
      if (!containSessionIdx) {
        Cookie cookie = new Cookie("tmaxsso_sessionindex", sessionIndex);
        cookie.setPath("/");
        response.addCookie(cookie);
      }
      // part for support cookies disabled

      if (request.getSession().getAttribute("tmaxsso_sessionindex") != null
          && ((String) request.getSession().getAttribute("tmaxsso_sessionindex")).equalsIgnoreCase(sessionIndex)) {
        containSessionIdx = true;
      }

      if (!containSessionIdx) {
        request.getSession().setAttribute("tmaxsso_sessionindex", sessionIndex);
      }

    } else {
      // Without the parameter, the index comes from Common.getSessionIndexAnyway.
      sessionIndex = Common.getSessionIndexAnyway(request);
    }

    if (token != null) {
      // The token must pass local verification and still have session information on the SSO
      // server. Otherwise the server token is disposed, local cookies and session are cleared, and
      // the user is redirected by GET to the login input URL with all request parameters copied.
      if (!TokenValidator.verifyToken(token)
          || SSOTokenManager.getSSOServerSessionInfo(token.getCommon(), 1,
              requestIP, sessionIndex) == null) {
        if (request != null) {
          try {
            Enumeration en = request.getParameterNames();
            Hashtable parameters = new Hashtable();
            String paramName = null;

            while (en.hasMoreElements()) {
              paramName = (String) en.nextElement();
              parameters.put(paramName, request.getParameter(paramName));
            }

            try { // the server answers 400 when it holds no token for the index any more
              SSOTokenManager.directDisposeToken(Common.getSessionIndexAnyway(request),
                  request.getParameter("tmaxsso_rtrn"), true, SSOAgentConf.getThisHost());
            } catch (IOException e) {
              e.printStackTrace();
            }
            Common.deleteCookie(request, response);
            TmaxSSOSession.logout(request);

            SSOUtil.sendRedirect(response, SSOAgentConf.getLoginInputURL(), "get", parameters,
                "utf-8");
            return true;
          } catch (Exception e) {
            e.printStackTrace();
            // Any failure during logout and redirect ends as 403 when the response is not yet
            // committed, and is still reported as handled.
            if (!response.isCommitted()) {
              response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
            return true;
          }
        }

        return false;
      }

      // A valid token on a protected path is only logged here. Access control follows further
      // down.
      if (access.needAuthentication(path)) {
        if (SSOAgentConf.getLogLevel() != 0 && logger != null)
          logger.logAccessSuccess(SSOAgentConf.getThisHost(), token.getCommon(), requestIP, path);
      }
    }

    // The agent's own endpoints and configured login, logout and deny URLs always pass through
    // unchecked, which keeps login redirects from looping.
    if (urlNoQuery.endsWith("__tmax_eam_server__") || url.equals(tokenLoginUrl)
        || url.equals(logoutUrl) || url.equals(denyUrl) || url.equals(loginInputUrl)) {

      ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000105, Common.format(2000105,
          new Object[] {wholeURL}));
      return false;
    }

    // Without RBAC, only paths in the target ACL go on to processDistribute.
    if (!SSOAgentConf.isAccessControlRbac()) {

      if (!access.needAuthentication(path)) {
        ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000104,
            Common.format(2000104, new Object[] {path}));
        return false;
      }

      return processDistribute(request, response, writer, wholeURL, path);
    }

    else { // RBAC access control

      String identity = null;

      // destPage is everything after the last '/', for example ".../app/main.jsp?x=1" gives
      // "main.jsp?x=1". It names the resource in the RBAC access log.
      String destPage = "";
      int slashIdx = wholeURL.lastIndexOf("/");
      destPage = wholeURL.substring(slashIdx + 1);

      // from ANSIRBAC

      if (null != token) {
        String operation = "access";
        identity = token.getIdentity();
        Map hm = new HashMap();
        hm.put("singleip", requestIP);
        HttpURLObject defaultSetObject = new HttpURLObject("*", wholeURL);
        HttpURLObject targetobject = defaultSetObject;

        GroupAdminCommand ac = tmaxRBACInstanceFactory.getGroupAdminCommand();
        GroupSupportFunction groupSupportFunction = tmaxRBACInstanceFactory
            .getGroupSupportFunction();

        if (groupSupportFunction.checkAcces(identity, System.currentTimeMillis(), hm,
            targetobject, operation)) {

          EAMURL.parseAccessUrl(wholeURL);
          ssoAuthorizationLogger.info(identity, requestIP, SSOAgentConf.getThisHost(), wholeURL,
              SSOAuthorizationLog.AC_RESOURCE, true, 2100104, Common.format(2100104, null));

          if (SSOAgentConf.isAccessControlRbacLog()) {
            com.renmeno.ansirbac.AccessLog al = new com.renmeno.ansirbac.AccessLog();
            // The RBAC access log records 1 for a granted request and 0 for a refused one.
            al.save(identity, destPage, operation, 1);
            ac.saveAccessLog(SSOAgentConf.getThisHost(), System.currentTimeMillis(), al);
          }

          if (SSOAgentConf.getLogLevel() != 0 && logger != null)
            logger.logAccessSuccess(SSOAgentConf.getThisHost(), token.getCommon(), requestIP, path);

          return false;
        }

        else {

          EAMURL.parseAccessUrl(wholeURL);
          ssoAuthorizationLogger.info(identity, requestIP, SSOAgentConf.getThisHost(), wholeURL,
              SSOAuthorizationLog.AC_RESOURCE, false, 2100105, Common.format(2100105, null));
          if (SSOAgentConf.isAccessControlRbacLog()) {
            com.renmeno.ansirbac.AccessLog al = new com.renmeno.ansirbac.AccessLog();
            al.save(identity, destPage, operation, 0);
            ac.saveAccessLog(SSOAgentConf.getThisHost(), System.currentTimeMillis(), al);
          }

          if (SSOAgentConf.getLogLevel() != 0 && logger != null) logger
              .logAccessFailure(SSOAgentConf.getThisHost(), identity, requestIP, path);
          notifyAccessFailure(identity, requestIP, path, Common.format(1180005, null));

          // A refusal is logged, may trigger an admin mail, and sends the deny page with message
          // 1180005.
          SSOUtil.deny(response, writer, denyUrl, Common.format(1180005, null));
          return true;
        }

      }// end of if (null != token) {

      else { // no token
        if (urlNoQuery.endsWith("__tmax_eam_server__") || url.equals(tokenLoginUrl)
            || url.equals(logoutUrl) || url.equals(denyUrl) || url.equals(loginInputUrl)) {
          ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000105, Common.format(2000105,
              new Object[] {wholeURL}));
          return false;
        }

        if (!access.needAuthentication(path)) {
          ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000104,
              Common.format(2000104, new Object[] {wholeURL}));

          return false;
        }
        // Without a token under RBAC, unprotected paths pass and protected ones follow the same
        // distribution path as the non-RBAC case.
        return processDistribute(request, response, writer, wholeURL, path);
      }
    }

  }

  /**
   * Redirects to the SSO server for token distribution when there is no token, otherwise applies
   * ID and IP access control.
   */
  private static boolean processDistribute(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse, Writer write, String destURL, String resourcePage)
      throws IOException {
    // Returns true only when it redirected, denied or sent an error. false lets the request
    // through, either because the user is already accepted or because a check was skipped.
    boolean ret = false;

    HttpSession session = httpServletRequest.getSession();
    String requestIP = Common.getRemoteAddr(httpServletRequest, SSOAgentConf.getRemoteaddr());

    // in case of having been authenticated once,
    // that is, home page to show up
    EAMURL url = new EAMURL(destURL);
    Object authType = session.getAttribute("__tmax_eam_auth_type__");

    // A session marked with auth type single skips both distribution and restrictions.
    if (authType != null && "single".equalsIgnoreCase(String.valueOf(authType))) {
      ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000114, Common.format(2000114, null));
      return false;
    }

    TmaxSSOToken token = TmaxSSOSession.getTmaxSSOToken(httpServletRequest);
    String distributionFailCheck = (String) session
        .getAttribute("__tmax_eam_distribution_fail__");

    // The distribution-failure flag lets exactly one request through: it is logged and then
    // cleared from the session.
    if (distributionFailCheck != null && distributionFailCheck.equals("yes")) {
      String userid;
      if (null == token) {
        userid = "";
      } else {
        userid = token.getIdentity();
      }
      ssoAuditLogger.debug(userid, requestIP, SSOAgentConf.getThisHost(),
          SSOAuditLog.DISTRIBUTION, true, 2000109, Common.format(2000109, null));
      session.setAttribute("__tmax_eam_distribution_fail__", null);
      return false;
    }

    if (null == token) {

      String activeURL = checker.getDistributor();
      EAMURL tokenLoginURL = SSOUtil.makeFullUrl(httpServletRequest, SSOAgentConf.getTokenLoginURL());
      EAMURL logoutUrl = SSOUtil.makeFullUrl(httpServletRequest, SSOAgentConf.getLogoutURL());
      EAMURL loginInputUrl = SSOUtil.makeFullUrl(httpServletRequest, SSOAgentConf.getLoginInputURL());

      // Without an active distributor, an error is logged and the user is sent to the login input
      // URL when one is configured. Otherwise the request continues.
      if (activeURL == null) {
        /*
         * Error
         */
        ssoSystemLogger.error(SSOAgentConf.getThisHost(), 2300304,
            Common.format(2300304, null));

        if (loginInputUrl != null) {
          httpServletResponse.sendRedirect(loginInputUrl.toString());
          return true;
        }

        return false;
      }

      /*
       * Start token procedure
       */

      boolean canAccessSSOServer = true;

      /*
       * Need new session key?
       */
      if (!SSOAgentConf.getKeyExchangeType().equalsIgnoreCase("fixed")
          && checker.isNeedHandshake()) {

        try {
          ret = initializeKeyExchange(checker.isNeedHandshake());
        } catch (SSOException se) {
          se.printStackTrace();
          ssoSystemLogger.error(SSOAgentConf.getThisHost(), 2300303,
              Common.format(2300303, new Object[] {se.getMessage()}), se);

          SSOAgentConf.setKeyExchangeType("fixed");
        }
        checker.needHandshake(false);

        if (ret) {
          ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000102, Common.format(2000102,
              new Object[] {SSOAgentConf.getAlgorithm(),
                  String.valueOf(SSOAgentConf.getKeySize())}));
        }

      }

      if (canAccessSSOServer) {
        Hashtable params = SSOUtil.encodeParams(httpServletRequest, url.getQueryParams());

        if (!SSOAgentConf.isSaml2()) {
          // The return and next URLs are hex-encoded. The logout URL gets the session ID encoded
          // in. Request parameters are merged last, so a parameter with the same name replaces an
          // entry set above.
          Hashtable list = new Hashtable();
          list.put("tmaxsso_rtrn",
              CommonUtil.encodeToHex(tokenLoginURL.toString()));
          list.put("tmaxsso_next", CommonUtil.encodeToHex(destURL));
          list.put("tmaxsso_serv", SSOAgentConf.getThisHost());
          list.put("tmaxsso_ttype", String.valueOf(SSOAgentConf.getTokenType()));
          if (SSOAgentConf.getKeyExchangeType().equalsIgnoreCase("fixed")) {
            list.put("tmaxsso_keytype", "fixed");
            list.put("tmaxsso_algorithm", SSOAgentConf.getAlgorithm());
            list.put("tmaxsso_keysize", String.valueOf(SSOAgentConf.getKeySize()));
          }

          if (logoutUrl != null) {
            String logout = SSOUtil.encodeURL(logoutUrl.url, session.getId());
            list.put("tmaxsso_logout", CommonUtil.encodeToHex(logout));
          }
          list.putAll(params);

          if (SSOAgentConf.isKeepsingle()) {
            list.put("tmaxsso_checksingle", "yes");
          }
          if (Common.getSessionIndexAnyway(httpServletRequest) != null) {
            list.put("tmaxsso_sessionindex",
                Common.getSessionIndexAnyway(httpServletRequest));
          }

          ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000110, Common.format(2000110,
              new Object[] {tokenLoginURL}));
          ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000111, Common.format(2000111,
              new Object[] {destURL}));

          if (SSOAgentConf.isCsSsoInterlock()) {
            if (write == null) {
              SSOUtil.sendRedirectWithActiveX(httpServletResponse, activeURL, list, false, null,
                  null, SSOAgentConf.getCsSsoModuleCLSID(), false);
            } else {
              SSOUtil.sendRedirectWithActiveX(httpServletResponse, activeURL, list, false, null,
                  null, SSOAgentConf.getCsSsoModuleCLSID(), false);
            }
          } else {
            // With a Writer the redirect is written into it; otherwise the response itself is
            // redirected.
            if (write == null) {
              SSOUtil.sendRedirect(httpServletResponse, activeURL, list);
            } else {
              SSOUtil.sendRedirect(write, activeURL, list);
            }
          }
        } else {
          // SAML2 path: an authentication request signed with the configured private key and first
          // certificate is posted to the distributor. A RequesterException becomes 500 when
          // possible, and the request still counts as handled.
          String logout = null;
          if (logoutUrl != null) {
            logout = SSOUtil.encodeURL(logoutUrl.url, session.getId());
          }
          try {
            webBrowserSSO.postAuthnRequest(httpServletResponse, write, activeURL,
                SSOAgentConf.getThisHost(), SSOAgentConf.getTokenType(), logout,
                SSOAgentConf.isKeepsingle(), tokenLoginURL.toString(), destURL, params,
                SSOAgentConf.getKeyExchangeType(), SSOAgentConf.getAlgorithm(),
                SSOAgentConf.getKeySize(), SSOAgentConf.getPrivateKey(),
                SSOAgentConf.getCert()[0], SSOAgentConf.getSigAlgorithm());
          } catch (RequesterException re) {
            re.printStackTrace();
            if (!httpServletResponse.isCommitted()) {
              httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
          }
        }

        return true;
      }
    } else {
      // A token is present. Its session ID is queued for the session updator before any access
      // control.
      ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000112, Common.format(2000112, null));


      processAddSessionUpdatorQueue(httpServletRequest, httpServletResponse);

      ret = false;

      if (SSOAgentConf.isAccesscontrol()) {
        EAMURL denyUrl = SSOUtil.makeFullUrl(httpServletRequest, SSOAgentConf.getDenyURL());

        // ID and IP restrictions need the license verified under NAME_EAM. Under the other license
        // every request is denied here.
        if (!name.equals(NAME_EAM)) {
          ssoSystemLogger.warn(SSOAgentConf.getThisHost(), 2200102,
              Common.format(2200102, null));

          if (SSOAgentConf.getLogLevel() != 0 && logger != null)
            logger.logAccessFailure(SSOAgentConf.getThisHost(), token.getCommon(), requestIP, null);
          notifyAccessFailure(token.getIdentity(), requestIP, resourcePage, Common.format(2200102, null));
          SSOUtil.deny(httpServletResponse, write, denyUrl, Common.format(2200102, null));
          return true;
        }

        String userID = token.getIdentity();

        // The ID check runs before the IP check. Each failure logs, may notify, sends the deny
        // page and returns true. getReason is called only after a refusal, and a refusal requires
        // the restriction to be non-null.
        ret = processUserIDAccessControl(userID); // UserID access control

        if (!ret) {

          ssoAuthorizationLogger.warn(userID, requestIP, SSOAgentConf.getThisHost(), userID,
              SSOAuthorizationLog.AC_ID, false, 2200100,
              Common.format(2200100, new Object[] {compositeRestriction_id.getReason()}));

          if (SSOAgentConf.getLogLevel() != 0 && logger != null)
            logger.logAccessFailure(SSOAgentConf.getThisHost(), token.getCommon(), requestIP, null);
          notifyAccessFailure(userID, requestIP, resourcePage, compositeRestriction_id.getReason());

          SSOUtil.deny(httpServletResponse, write, denyUrl, compositeRestriction_id.getReason());

          return true;
        } else {

          ssoAuthorizationLogger.warn(userID, requestIP, SSOAgentConf.getThisHost(), userID,
              SSOAuthorizationLog.AC_ID, true, 2100106, Common.format(2100106, null));

          if (SSOAgentConf.getLogLevel() != 0 && logger != null)
            logger.logAccessSuccess(SSOAgentConf.getThisHost(), token.getCommon(), requestIP, null);
        }

        ret = processIPAccessControl(requestIP); // IP access control


        String accessURL = EAMURL.parseAccessUrl(destURL);

        if (!ret) {
          ssoAuthorizationLogger.warn(userID, requestIP, SSOAgentConf.getThisHost(), accessURL,
              SSOAuthorizationLog.AC_IP, false, 2200100,
              Common.format(2200100, new Object[] {compositeRestriction_ip.getReason()}));

          if (SSOAgentConf.getLogLevel() != 0 && logger != null)
            logger.logAccessFailure(SSOAgentConf.getThisHost(), token.getCommon(), requestIP, null);
          notifyAccessFailure(userID, requestIP, resourcePage, compositeRestriction_ip.getReason());

          SSOUtil.deny(httpServletResponse, write, denyUrl, compositeRestriction_ip.getReason());

          return true;
        } else {
          ssoAuthorizationLogger.debug(userID, requestIP, SSOAgentConf.getThisHost(), accessURL,
              SSOAuthorizationLog.AC_IP, true, 2000106, Common.format(2000106, null));

          if (SSOAgentConf.getLogLevel() != 0 && logger != null)
            logger.logAccessSuccess(SSOAgentConf.getThisHost(), token.getCommon(), requestIP, null);
        }

      }// end of if (SSOAgentConf.isAccesscontrol())
      else {
        ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000113,
            Common.format(2000113, null));
      }

      // Both restrictions accepted, or access control is off, so the request continues to the
      // application.
      return false;

    }

    return false;
  }

  // With access.failure.notify on, mails the admin when AccessFailure finds the refusal repeated
  // too often.
  private static void notifyAccessFailure(String identity, String ip, String resource, String reason) {
    // The mail is skipped when notification is off or when AccessFailure.check returns true. Mail
    // errors are only printed, so the deny response still goes out.
    if (!SSOAgentConf.isNotifyAccessFailure() || AccessFailure.check(identity, ip, resource)) return;
    try {
      MailSender.sendMail(SSOAgentConf.getAdminmail(), SSOAgentConf.getAdminmail(),
          Common.format(1180005, null) + ": " + identity + " " + ip, resource + ": " + reason,
          SSOAgentConf.getMailserver(), SSOAgentConf.getMailid(), SSOAgentConf.getMailpass());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // returns false if the user ID is restricted, otherwise true
  public static boolean processUserIDAccessControl(String userID) {
    // Any result other than Restriction.ACCEPT refuses. A null restriction means no ID list was
    // configured, so every ID passes.
    if (compositeRestriction_id != null) {
      if (compositeRestriction_id.isAccessible(userID) != Restriction.ACCEPT) return false;
    }
    return true;
  }

  // returns false if the IP is restricted, otherwise true
  public static boolean processIPAccessControl(String ip) {
    // Same rule for addresses: only ACCEPT passes, and a null restriction lets every IP through.
    if (compositeRestriction_ip != null) {
      if (compositeRestriction_ip.isAccessible(ip) != Restriction.ACCEPT) return false;
    }
    return true;
  }

  /**
   * Shuts down in order: checker, key manager, session updator, then the file logger last, so the
   * shutdown messages can still be written.
   */
  public void destroy() {
    // destroy SSOServerChecker
    checker.stop();

    if (cryptoKeyManager != null) {
      ssoSystemLogger.info(SSOServerConf.getThisHost(), 2100025,
          Common.format(2100025, null));

      cryptoKeyManager.finalize();
      cryptoKeyManager = null;
    }
    if (sessionUpdator != null) {
      sessionUpdator.fini();
    }

    ssoSystemLogger.info(SSOServerConf.getThisHost(), 2100006, Common.format(2100006, null));

    logger.destroy();
  }

  static String getEAMFilterName() {
    return NAME_SSO;
  }

  static String getEAMFilterName2() {
    return NAME_EAM;
  }

  /**
   * Direct session manager API: issue, distribute and dispose token requests.
   */
  public static boolean processDirectServletRequest(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws Exception {
    // Every request reaching this method gets the configured HTML content type before the URL is
    // matched.
    String requestURL = httpServletRequest.getRequestURL().toString();
    String sessionid = null;
    String requestIP = Common.getRemoteAddr(httpServletRequest, SSOAgentConf.getRemoteaddr());

    httpServletResponse.setContentType(new StringBuffer().append("text/html; charset=").append(
        SSOAgentConf.getEncoding()).toString());

    // Direct Session Regist---------------
    if (requestURL.endsWith(DIRECT_ISSUE_TOKEN_URL)) {
      String identity = null;
      String password = null;
      String etcInformation = null;
      String nextURLAfterProcessing = null;
      // The ID type defaults to 1. A non-numeric tmaxsso_idtype throws NumberFormatException,
      // which processSSO catches and answers with false.
      int idType = 1;

      // Get get parameter to call the issueToken method
      identity = httpServletRequest.getParameter(("tmaxsso_identity"));
      password = httpServletRequest.getParameter(("tmaxsso_password"));
      etcInformation = httpServletRequest.getParameter(("tmaxsso_etc_information"));
      String temp = httpServletRequest.getParameter(("tmaxsso_idtype"));
      if (temp != null) idType = Integer.parseInt(temp);

      nextURLAfterProcessing = httpServletRequest.getParameter(("tmaxsso_next"));

      // A missing identity or password only logs and returns false, so processSSO continues with
      // normal handling of the request.
      if (null == identity) {

        ssoSystemLogger.error(SSOAgentConf.getThisHost(), 2300305,
            Common.format(2300305, null));
        return false;
      }

      if (null == password) {

        ssoSystemLogger.error(SSOAgentConf.getThisHost(), 2300306,
            Common.format(2300306, null));
        return false;
      }

      StringBuffer responseCookie = new StringBuffer();
      boolean ret = false;

      ret = SSOTokenManager.directIssueToken(httpServletRequest, httpServletResponse, identity,
          password, idType, etcInformation, nextURLAfterProcessing, responseCookie);

      if (false == ret) {
        ssoAuditLogger.debug(identity, requestIP, SSOAgentConf.getThisHost(),
            SSOAuditLog.REGISTRATION, false, 2300307, Common.format(2300307, null));
        return false;
      }

      if (null != responseCookie) {

        // Extracts the value after "tmaxsso_sessionindex=" up to the next ';'. For
        // "tmaxsso_sessionindex=AB12; Path=/" this gives "AB12", which is then set as a root-path
        // cookie and session attribute.
        sessionid = responseCookie.toString();
        int index = sessionid.indexOf("tmaxsso_sessionindex");
        sessionid = sessionid
            .substring(index + "tmaxsso_sessionindex".length() + "=".length());
        sessionid = sessionid.substring(0, (sessionid.indexOf(";")));

        Cookie cookie = new Cookie("tmaxsso_sessionindex", sessionid);
        // The cookie domain is set only when a direct cookie domain is configured.
        if (SSOAgentConf.getDirectCookieDomain() != null) cookie
            .setDomain(SSOAgentConf.getDirectCookieDomain());

        cookie.setPath("/");

        httpServletResponse.addCookie(cookie);

        httpServletRequest.getSession().setAttribute("tmaxsso_sessionindex", sessionid);
        return true;
      }
      return false;
    }

    else if (requestURL.endsWith(DIRECT_DISTRIBUTE_TOKEN_URL)) {
      String nextURLAfterProcessing = null;

      nextURLAfterProcessing = httpServletRequest.getParameter(("tmaxsso_next"));

      sessionid = Common.getSessionIndexAnyway(httpServletRequest);

      // Distribution needs a next URL. The session index may be null and is passed on as is,
      // together with the full token login and logout URLs.
      if (null == nextURLAfterProcessing) {

        ssoSystemLogger.error(SSOAgentConf.getThisHost(), 2300308,
            Common.format(2300308, null));
        return false;
      }
      EAMURL tokenLoginURL = SSOUtil.makeFullUrl(httpServletRequest, SSOAgentConf.getTokenLoginURL());
      EAMURL logoutURL = SSOUtil.makeFullUrl(httpServletRequest, SSOAgentConf.getLogoutURL());
      return SSOTokenManager.directDistributeToken(httpServletRequest, httpServletResponse, sessionid,
          nextURLAfterProcessing, tokenLoginURL.toString(), logoutURL.toString());

    } else if (requestURL.endsWith(DIRECT_DELETE_TOKEN_URL)) {
      String returnURL = null;
      String allLogout = null;

      sessionid = Common.getSessionIndexAnyway(httpServletRequest);

      // Only the exact value "yes" for tmaxsso_allout requests logout everywhere.
      allLogout = httpServletRequest.getParameter("tmaxsso_allout");
      returnURL = httpServletRequest.getParameter("tmaxsso_rtrn");

      return SSOTokenManager.directDisposeToken(sessionid, returnURL,
          "yes".equals(allLogout), SSOAPIConf.getThisHost());
    }
    return false;
  }

  private static boolean processRegistSessionID(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) {
    // A null parameter is stored as null, which the servlet API treats as removing the attribute.
    String sessionID = httpServletRequest.getParameter("tmaxsso_sessionid");

    ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000001, Common.format(2000001,
        new Object[] {new StringBuffer().append("Regist session : ").append(sessionID).toString()}));

    httpServletRequest.getSession().setAttribute("tmaxsso_sessionid", sessionID);
    return true;
  }

  private static boolean processAddSessionUpdatorQueue(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) {
    boolean ret = false;
    // Reads the ID stored by processRegistSessionID. ret is never changed, so the result is false
    // on every path.
    String sessionID = (String) httpServletRequest.getSession().getAttribute("tmaxsso_sessionid");

    if (null == sessionID) {
      ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000001, Common.format(2000001,
          new Object[] {"\u5360\uc314\ub310\uc619  session id\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u6c42\u5360\ufffd"}));
      return ret;
    }

    ssoSystemLogger.debug(SSOAgentConf.getThisHost(), 2000001, Common.format(2000001,
        new Object[] {sessionID}));

    // Queueing happens only when the session updator was configured.
    if (sessionUpdator != null) {
      sessionUpdator.addListSessionID(sessionID);
    }
    return ret;
  }

  /**
   * find TmaxSSOToken using cryptoKeyManager and encoded token string
   * 
   * @param encodedTokenString encoded token string
   * @return decoded token
   */
  public static TmaxSSOToken decodeTokenStr(String encodedTokenString) {
    // The key is looked up by this host's name. With no key manager, as after a start in fixed key
    // mode, null is passed to TmaxSSOToken.decode.
    Key key = null;

    if (cryptoKeyManager != null) {
      key = cryptoKeyManager.getKey(SSOAgentConf.getThisHost());
    }

    return TmaxSSOToken.decode(encodedTokenString, key);
  }
}

package com.renmeno.sso.agent;

import com.renmeno.eam.SessionInfo;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOAPIConf;
import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.keymanager.CryptoKeyManager;
import com.renmeno.sso.keymanager.rsa.SignedAndEnvelopedWrapper;
import com.renmeno.sso.logger.SSOAuditLog;
import com.renmeno.sso.logger.SSOAuditLogger;
import com.renmeno.sso.logger.SSOLog;
import com.renmeno.sso.logger.SSOSystemLogger;
import com.renmeno.sso.token.TmaxSSOToken;
import com.renmeno.sso.token.TokenEncoderUtil;

import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.LogFactory;

/**
 * TmaxSSO Agent의 JAVA API. 설정 정보를 읽어 SSO Server 정보를 얻고, 이 정보를 사용하여
 * 토큰의 등록, 말소, 갱신 등의 동작을 한다. SSO Server의 상태는 SSOServerChecker를 통해 검사한다.
 */
public class SSOTokenManager {

    /**
     * NAME is handed to the checker as the agent name. VER is used in the license checks and in
     * the startup and reload messages.
     */
    static final String NAME = "tmaxeamapi";
    static final String VER = "3.0";
    static String configPath = null;
    static String integrityConfigPath = null;

    /**
     * 재설정하라는 메시지가 있는지를 나타낸다.
     */
    static boolean reload = false;

    /**
     * SSO서버의 주소와 상태를 검사한다.
     */
    static SSOServerChecker checker = EAMFilter.getChecker();

    /**
     * 키 교환을 위한 CryptoKeyManager
     */
    private static CryptoKeyManager cryptoKeyManager = null;
    private static boolean isInit = false;
    private static com.renmeno.tmaxssl.tcrypto.ModuleStarter tcryptoModule = null;

    /**
     * JavaAgent 로그를 출력하는 로거
     */
    static SSOAuditLogger ssoAuditLogger;

    /**
     * JavaAgent 로그를 출력하는 로거
     */
    static SSOSystemLogger ssoSystemLogger;

    /**
     * RSA 키를 사용할 때, 필요한 서명자 인증서 파일 이름
     */
    static String signerCertPath;

    /**
     * RSA 키를 사용할 때, 필요한 루트 인증서 파일 이름
     */
    static String rootCertPath;

    /**
     * RSA 키를 사용할 때, 필요한 서명자 개인키 파일 이름
     */
    static String signerPrivateKeyPath;

    /**
     * RSA 키를 사용할 때, 필요한 서명자 개인키 비밀번호. 키 교환 시 설정값으로 덮어쓴다.
     */
    static String signerPrivateKeyPassword = "<signer-key-password>";

    /**
     * RSA 키를 사용할 때, 필요한 수신자 인증서 파일 이름
     */
    static String recipientCertPath;

    /**
     * Not public, because every member is static and used through the class.
     */
    SSOTokenManager() {

    }

    /**
     * 초기화 상태를 해제하고 설정을 다시 읽어 초기화한다.
     */
    static synchronized void reload() {
        // Prints the reload message with VER, then clears isInit so init() does the whole setup
        // again.
        Common.println(Common.format(1100028, new Object[] { VER }));
        isInit = false;
        init();
    }

    /**
     * SSO API의 설정값이 담긴 설정파일을 로딩하여 SSO API를 초기화한다.
     * 
     * @param reload
     *            요청마다 설정을 다시 읽을지 여부
     * @param configurePath
     *            SSO API 환경설정 디렉토리명
     * @return 항상 true
     */
    public static boolean init(boolean reload, String configurePath) {
        return init(reload, configurePath, null);
    }
    
    /**
     * SSO API의 설정값이 담긴 설정파일을 로딩하여 SSO API를 초기화한다.
     * 
     * @param reload
     *            요청마다 설정을 다시 읽을지 여부
     * @param configurePath
     *            SSO API 환경설정 디렉토리명
     * @param integrityConfigPath
     * 			    무결성 체크를 위한 해쉬값을 기록하고 있는 파일
     * @return 항상 true
     */
    public static boolean init(boolean reload, String configurePath, String integrityConfigPath) {
        // When true, every request path re-runs the full initialization through reload() instead
        // of the cached init().
        SSOTokenManager.reload = reload;
        SSOTokenManager.configPath = configurePath;
        // A trailing separator is added because the RSA key file paths are built by plain
        // concatenation with configPath. On a system whose separator is /, "/conf" becomes
        // "/conf/", so "signer.crt" resolves to "/conf/signer.crt". A null path stays null.
        if (SSOTokenManager.configPath != null && !SSOTokenManager.configPath.endsWith(java.io.File.separator)) {
            SSOTokenManager.configPath = SSOTokenManager.configPath + java.io.File.separator;
        }
        // A null value is resolved inside init() to "integrity.conf" through SSOUtil.toAbsolute.
        SSOTokenManager.integrityConfigPath = integrityConfigPath;
        init();
        return true;
    }
    
    /**
     * Web 접근자의 Audit Log를 출력하는 로거를 반환한다.
     * 
     * @return SSOAuditLogger
     */
    public static com.renmeno.sso.logger.SSOAuditLogger getSsoAuditLogger() {
        return ssoAuditLogger;
    }

    /**
     * SSO 모듈내부의 Log를 출력하는 로거를 반환한다.
     * 
     * @return SSOSystemLogger
     */
    public static com.renmeno.sso.logger.SSOSystemLogger getSsoSystemLogger() {
        return ssoSystemLogger;
    }

    /**
     * 라이센스를 검사한다. EAMFilter에서 이미 검증된 경우 바로 true를 반환한다.
     * 
     * @param addr
     * @param port
     * @param context
     * @return 라이센스 검증 결과
     * @throws SSOException
     */
    private static boolean checkLicense(String addr, int port, String context) throws SSOException {
        boolean ret = false;

        // Once EAMFilter has verified the license, no license file is read here.
        if (EAMFilter.isLicenseVerified()) {
            return true;
        }

        try {
            // "tmaxssoagent.lic" check
            ret = com.renmeno.sso.common.SSOUtil.verifyLicense("tmaxssoagent", SSOTokenManager.VER, configPath,
                    "tmaxssoagent.lic", addr, String.valueOf(port), context);
            // "tmaxeamagent.lic" check
            if (!ret) {
                // The second license file is tried only when the first one does not verify. Either
                // one is enough. Any exception from verification is wrapped in SSOException.
                ret = com.renmeno.sso.common.SSOUtil.verifyLicense("tmaxeamagent", SSOTokenManager.VER, configPath,
                        "tmaxeamagent.lic", addr, String.valueOf(port), context);
            }
        } catch (Exception e) {
            throw new SSOException(e);
        }
        if (ret) {
            Common.println(Common.format(1100021, new Object[] { SSOTokenManager.VER }));
        } else {
            Common.println(Common.format(1200027, new Object[] { SSOTokenManager.VER }));
        }
        return ret;
    }

    /**
     * SSO API의 설정값이 담긴 설정파일을 로딩하고 암호 모듈, 로거, SSO 서버 체커, 키 교환을 초기화한다.
     * 
     * @return 초기화 결과
     */
    public static synchronized boolean init() throws SSOException {
        // isInit makes init() run its work once. reload() clears it to force a full
        // re-initialization.
        if (SSOTokenManager.isInit)
            return true;
        
        String configureFile = null;
        configureFile = SSOUtil.getConfigureFileName(SSOTokenManager.configPath, "tmaxeamagent");
        
		try {
			// The crypto module is set up first. TokenEncoderUtil and the CryptoKeyManager created
			// during key exchange both take tcryptoModule, so it must exist before them.
			tcryptoModule = com.renmeno.tmaxssl.tcrypto.ModuleStarter.getInstance();
			TokenEncoderUtil.initCipher(tcryptoModule);
		} catch (Exception e) {
			Common.println(Common.format(2400030, null));
			throw new SSOException(Common.format(2400030, null), e);
		}
		
		try {
			if(integrityConfigPath == null) {
				integrityConfigPath = SSOUtil.toAbsolute("integrity.conf");
			}

			boolean ret = true;
			
			if (!ret) {
				Common.println(Common.format(2400019, null));
				return false;
			}
			Common.println(Common.format(2100021, null));
		} catch (Exception e) {
			Common.println(Common.format(2400019, null));
			throw new SSOException(Common.format(2400019, null), e);
		}
        
        // configuration파일을 Load한다.
		try {
			// SSOAPIConf must be loaded before the logger, the checker and the key exchange read
			// their values from it. A load failure is rethrown with the file name in the message.
			SSOAPIConf.init(configureFile);
			SSOAPIConf.loadConfig();
		} catch (SSOException se) {
			String log = Common.format(2300016, new Object[] { configureFile });
			Common.println(log);
			throw new SSOException(log, se);
		}

		// property파일을 읽어 logger를 설정한다.
		org.apache.log4j.PropertyConfigurator.configure(configureFile);
		// The loggers are replaced on each init, and both wrap the log named SSOLog.LOGGER_NAME.
		// Until the first init they are null, so debug, error, fatal and the audit calls need init
		// to have run.
		ssoAuditLogger = new SSOAuditLogger(LogFactory.getLog(SSOLog.LOGGER_NAME));
		ssoSystemLogger = new SSOSystemLogger(LogFactory.getLog(SSOLog.LOGGER_NAME));

		// multi-language
		Common.setLanguage(SSOAPIConf.getLogLanguage());
		Common.initialize();

		// The checker is stopped before it is given new hosts and a new interval, and started
		// again afterwards. On reload this replaces the previous checking run.
		checker.stop();

		checker.init(SSOAPIConf.getThisHost(), SSOAPIConf.getSsoserverMaster(),
				SSOAPIConf.getSsoserverSlave(), SSOAPIConf.getCheckInterval(), ssoSystemLogger);
		checker.setCheckAgentName(getSSOTokenManagerName());

		checker.start();
		
		// Key exchange runs last because it uses the checker's handshake URL and the system logger
		// set up above. If it throws, the exception leaves init() before isInit is assigned, so
		// isInit stays false and the next call repeats the whole initialization.
		isInit = initializeKeyExchange();

		// TmaxSSOAgent가 정상적으로 시작했음을 알린다.
		Common.println(Common.format(1100026, new Object[] { VER }));
		isInit = true;
		return true;
    }

    static void debug(int logId, String msg) {
        ssoSystemLogger.debug(SSOAPIConf.getThisHost(), logId, msg);
    }

    static void error(int logId, String msg) {
        ssoSystemLogger.error(SSOAPIConf.getThisHost(), logId, msg);
    }

    static void fatal(int logId, String msg) {
        ssoSystemLogger.fatal(SSOAPIConf.getThisHost(), logId, msg);
    }

    /**
     * 설정 정보를 읽어들여 토큰 발급이 가능한 상태로 만든다.
     * 
     * @see #reload()
     * @see #init()
     * @return 초기화 결과. reload 설정인 경우 false
     */
    private static boolean initializeSSOConfig() {
        // When reload is set, ret stays false even after a successful reload. Every public caller
        // then returns false or null for that request without doing its work.
        boolean ret = false;
        // reload 설정이면 설정을 다시 읽어들인다.
        if (reload) {
            reload();
        } else {
            // 1. Read Config(XML or PROPERTY File)
            ret = init();
        }
        return ret;
    }

    /**
     * 라이센스를 검사한 후 설정 정보를 읽어들여 토큰 발급이 가능한 상태로 만든다.
     * 
     * @see #reload()
     * @see #init()
     * @param request
     *            HttpServletRequest
     * @return 초기화 결과. 라이센스 검증 실패 또는 reload 설정인 경우 false
     */
    private static boolean initializeSSOConfig(HttpServletRequest request) {
        boolean ret = false;
        // The license is checked on every call, before the configuration. A failed check returns
        // false without loading the configuration.
        ret = checkLicense(request.getServerName(), request.getServerPort(), request.getContextPath());
        // license check
        if (!ret) {
            return false;
        }
        // reload 설정이면 설정을 다시 읽어들인다.
        if (reload) {
            reload();
        } else {
            // 1. Read Config(XML or PROPERTY File)
            ret = init();
        }
        return ret;
    }

    /**
     * 키 교환이 필요할 경우에 키 교환을 수행한다. 설정 API와 설정 파일 둘다에서 고정키 방식만이 설정된 경우에 키교환이 수행되지 않는다.
     * 
     * @param needHandshaking
     *            키 교환 필요성
     * @return boolean
     */
    static boolean initializeKeyExchange(boolean needHandshaking) {
        if (needHandshaking) {
            // Both EAMFilter's manager and this class's manager are released before a new
            // exchange, so an old key is never reused.
            EAMFilter.destroyCryptoKeymanager();
            if (cryptoKeyManager != null) {
            	cryptoKeyManager.finalize();
                cryptoKeyManager = null;
            }
            // The file configuration (SSOAgentConf) is checked first. The API configuration is
            // consulted only when the file says fixed or nothing. When both are fixed, false is
            // returned and no key manager exists afterwards.
            if (SSOAgentConf.getKeyExchangeType() == null
                    || SSOAgentConf.getKeyExchangeType().equalsIgnoreCase("fixed")) {
                // 키교환 방식이 설정되었고 고정키가 아닐때만 초기화를 진행한다.
                if (SSOAPIConf.getKeyExchangeType() == null
                        || SSOAPIConf.getKeyExchangeType().equalsIgnoreCase("fixed")) {
                    return false;
                }
                // 설정 API를 사용한 키 교환 수행
                return initializeKeyExchange();
            } else {
                // 설정 파일을 사용한 키 교환 수행
                boolean result = false;
                // File-based key exchange is done by EAMFilter, and this class then shares the
                // manager EAMFilter holds.
                result = EAMFilter.initializeKeyExchange(true);
                cryptoKeyManager = EAMFilter.getCryptoKeyManager();
                return result;
            }
        }
        // Returns true without touching any key manager when no handshake is needed.
        return true;
    }

    /**
     * 설정 API에 지정된 키 교환 방식(고정키 / DH / RSA)에 따라 SSO Server와 키 교환을 수행한다.
     * EAMFilter에 이미 CryptoKeyManager가 있으면 그것을 사용한다.
     *
     * @see #init()
     * @return 키 교환 결과. 고정키 방식이면 true, 알 수 없는 방식이면 false
     */
    static boolean initializeKeyExchange() throws SSOException {
        boolean ret = false;
        String keyMode = SSOAPIConf.getKeyExchangeType();
        // Requires a non-null key exchange type, because the value is dereferenced directly.
        if (keyMode.equalsIgnoreCase("fixed")) {
            // KeyExchangeType으로 고정키 방식이 설정된 경우 키교환은 하지 않는다.
        	ssoSystemLogger.debug(SSOAPIConf.getThisHost(), 2000103,
                    Common.format(2000103,
                                    new Object[] { SSOAPIConf.getAlgorithm(), String.valueOf(SSOAPIConf.getKeySize()) }));
            return true;
        } else if (keyMode.equalsIgnoreCase(com.renmeno.sso.keymanager.CryptoKeyManager.DH)) {
            // 설정 API에서 설정된 키교환 방법이 DH인 경우 DH 키 교환 수행.
            cryptoKeyManager = EAMFilter.getCryptoKeyManager();
            // If EAMFilter already holds a manager, it is reused and no handshake is sent. ret
            // then stays false and the method returns false.
            if (null == cryptoKeyManager) {
                cryptoKeyManager = new com.renmeno.sso.keymanager.CryptoKeyManager(
                        com.renmeno.sso.keymanager.CryptoKeyManager.DH);

                try {
                    cryptoKeyManager.initialize(tcryptoModule);
                } catch (Exception e) {
                    throw new SSOException(e);
                }

                java.util.Hashtable parameter = new java.util.Hashtable();
                parameter.put("tmaxsso_serv", SSOAPIConf.getThisHost());
                parameter.put("algorithm", SSOAPIConf.getAlgorithm());
                // The key size goes out as a decimal string; for example 128 becomes "128".
                parameter.put("keysize", String.valueOf(SSOAPIConf.getKeySize()));
                try {
                    ret = cryptoKeyManager.send(checker.getHandshakeURL(), parameter);
                    if (ret == true) {
                        ssoSystemLogger.debug(SSOAPIConf.getThisHost(), 2000004, Common
                                .format(2000004, new Object[] {
                                        SSOAPIConf.getThisHost(), checker.getHandshakeURL() }));
                    }

                } catch (Exception e) {
                    throw new SSOException(e);
                }
            }
        } else if (!keyMode.equalsIgnoreCase(com.renmeno.sso.keymanager.CryptoKeyManager.RSA)) {
            // 설정 API에서 설정된 키교환 방법이 위 두 가지 중에 하나가 아닌 경우 키교환은 수행하지 않는다.
            return false;
        } else {
            // 설정 API에서 설정된 키교환 방법이 RSA인 경우 RSA 키 교환 수행.
            cryptoKeyManager = EAMFilter.getCryptoKeyManager();
            // Same reuse rule as DH. A manager already held by EAMFilter skips loading the RSA key
            // files and skips the handshake.
            if (null == cryptoKeyManager) {
                cryptoKeyManager = new com.renmeno.sso.keymanager.CryptoKeyManager(
                        com.renmeno.sso.keymanager.CryptoKeyManager.RSA);

                // Without a configPath, each key file path is resolved through SSOUtil.toAbsolute
                // rather than concatenated.
                if (null == configPath) {
                    signerCertPath = SSOUtil.toAbsolute(SSOAPIConf.getKeyExchangeSignerCertPath());
                    rootCertPath = SSOUtil.toAbsolute(SSOAPIConf.getKeyExchangeRootCertPath());
                    signerPrivateKeyPath = SSOUtil.toAbsolute(SSOAPIConf.getKeyExchangeSignerPrivateKeyPath());
                    signerPrivateKeyPassword = SSOAPIConf.getKeyExchangeSignerPrivateKeyPassword();
                    recipientCertPath = SSOUtil.toAbsolute(SSOAPIConf.getKeyExchangeRecipientCertPath());
                } else {
                    // 인증서와 개인키 경로는 configPath 기준의 상대경로로 사용한다.
                    signerCertPath = configPath + SSOAPIConf.getKeyExchangeSignerCertPath();
                    rootCertPath = configPath + SSOAPIConf.getKeyExchangeRootCertPath();
                    signerPrivateKeyPath = configPath + SSOAPIConf.getKeyExchangeSignerPrivateKeyPath();
                    signerPrivateKeyPassword = SSOAPIConf.getKeyExchangeSignerPrivateKeyPassword();
                    recipientCertPath = configPath + SSOAPIConf.getKeyExchangeRecipientCertPath();
                }
                try {
                    cryptoKeyManager.initialize(tcryptoModule, signerCertPath, rootCertPath, signerPrivateKeyPath,
                            signerPrivateKeyPassword);
                } catch (Exception e) {
                    throw new SSOException(e);
                }

                java.util.Hashtable parameter = new java.util.Hashtable();
                parameter.put("tmaxsso_serv", SSOAPIConf.getThisHost());
                parameter.put("algorithm", SSOAPIConf.getAlgorithm());
                parameter.put("keysize", String.valueOf(SSOAPIConf.getKeySize()));
                try {
                    X509CertificateObject recipientCert = SignedAndEnvelopedWrapper
                            .loadCertificateObject(recipientCertPath);
                    // RSA sends the recipient certificate object along with the host, algorithm
                    // and key size used by DH.
                    parameter.put("recipientcerts", recipientCert);
                    ret = cryptoKeyManager.send(checker.getHandshakeURL(), parameter);
                    if (ret == true) {
                        ssoSystemLogger.debug(SSOAPIConf.getThisHost(), 2000004, Common
                                .format(2000004, new Object[] {
                                        SSOAPIConf.getThisHost(), checker.getHandshakeURL() }));
                    }
                } catch (Exception e) {
                    // The key exchange type is switched to fixed before rethrowing. From then on,
                    // issueToken, updateToken and directIssueToken take the fixed-key path instead
                    // of asking cryptoKeyManager for a key.
                    SSOAPIConf.setKeyExchangeType("fixed");
                    throw new SSOException(e);
                }
            }
        }
        // Only DH and RSA reach this point, because fixed and unknown modes have already returned.
        debug(1000034, Common.format(1000034, new Object[] { SSOAPIConf.getAlgorithm(),
                String.valueOf(SSOAPIConf.getKeySize()) }));
        cryptoKeyManager.getKey(SSOAPIConf.getThisHost());
        return ret;
    }

    /**
     * SSO Server에서 사용자의 로그인 세션정보를 얻는다.
     * 
     * @param identity
     *            사용자 ID
     * @param idtype
     *            아이디 타입 (1 또는 2)
     * @return SessionInfo 사용자의 세션정보. 로그인 상태가 아니면 null
     */
    public static SessionInfo getSSOServerSessionInfo(String identity, int idtype) throws SSOException {
        return getSSOServerSessionInfo(identity, idtype, null, null);
    }

    /**
     * SSO Server에서 사용자의 로그인 세션정보를 얻는다.
     * 
     * @param identity
     *            사용자 ID
     * @param idtype
     *            아이디 타입 (1 또는 2)
     * @param requestIP
     *            클라이언트 IP
     * @param sessionIdx
     *            session index
     * @return SessionInfo 사용자의 세션정보. 로그인 상태가 아니면 null
     */
    public static SessionInfo getSSOServerSessionInfo(String identity, int idtype, String requestIP, String sessionIdx)
            throws SSOException {
        boolean ret = false;
        // 파라매터 체크
        if (identity == null) {
            ssoAuditLogger.error(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300001, Common.format(2300001, new Object[] { identity }));
            throw new SSOException(Common.format(2300001, new Object[] { identity }));
        }
        // Only id types 1 and 2 are accepted. Both parameter checks run before the configuration
        // is loaded.
        if (idtype != 1 && idtype != 2) {
            ssoAuditLogger.error(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300002, Common.format(2300002, new Object[] { String.valueOf(idtype) }));
            throw new SSOException(Common.format(2300002, new Object[] { String.valueOf(idtype) }));
        }
        // 설정파일을 읽어들인다.
        try {
            // A false result, which includes the reload case, returns null, the same value as "not
            // logged in".
            ret = initializeSSOConfig();
            // 설정파일 읽기가 실패할 경우 null을 반환한다.
            if (!ret) {
                return null;
            }
        } catch (SSOException se) {
            ssoAuditLogger.fatal(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2400012, Common.format(2400012, null));
            throw new SSOException(Common.format(2400012, null), se);
        }
        String url = checker.getCheckRegistration();
        if (url == null) {
            // SSO Server 주소가 설정되지 않았을 때
            ssoAuditLogger.error(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300004, Common.format(2300004, null));
            throw new SSOException(Common.format(2300004, null));
        }

        StringBuffer sb = new StringBuffer();
        sb.append("tmaxsso_serv").append('=');
        sb.append(SSOAPIConf.getThisHost());
        sb.append('&');
        sb.append("tmaxsso_idtype").append('=');
        sb.append(idtype);
        sb.append('&');
        sb.append("tmaxsso_clienitip").append('=');
        sb.append(requestIP);
        sb.append('&');
        sb.append("tmaxsso_identity").append('=');
        byte[] result;
        try {
            sb.append(com.renmeno.sso.common.CommonUtil.encodeToHex(identity));
            result = null;
        } catch (IOException ioe) {
            ssoAuditLogger.error(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300005, Common.format(2300005, new Object[] { identity }));
            throw new SSOException(Common.format(2300005, new Object[] { identity }), ioe);
        }
        try {
            // The last argument is built as "tmaxsso_sessionindex=" plus sessionIdx. A null index
            // becomes the text null.
            result = SSOUtil.getContent(url, false, sb.toString(), null,
                    new StringBuffer().append("tmaxsso_sessionindex=").append(sessionIdx).toString());
        } catch (java.net.MalformedURLException mue) {
            ssoAuditLogger.error(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300093, Common.format(2300093, new Object[] { url }));
            throw new SSOException(Common.format(2300093, new Object[] { url }), mue);
        } catch (java.io.IOException e) {
            ssoAuditLogger.error(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300094, Common.format(2300094, null));
            throw new SSOException(Common.format(2300094, null));
        }
        PropertyResourceBundle pr;
        try {
            pr = new PropertyResourceBundle(new java.io.ByteArrayInputStream(result));
        } catch (java.io.IOException ioe) {
            ssoAuditLogger.error(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300006, Common.format(2300006, new Object[] { result }));
            throw new SSOException(Common.format(2300006, new Object[] { result }), ioe);
        }
        // ResourceBundle.getString throws the unchecked MissingResourceException when the key is
        // absent. Only the exact value yes counts as logged in; any other value returns null.
        String hasLogin = pr.getString("tmaxsso_haslogin");
        if (hasLogin != null && hasLogin.equals("yes")) {
            try {
                // The session info arrives hex-encoded and is decoded before being handed to
                // SessionInfo.
                return new SessionInfo(com.renmeno.util.Hex.decode(pr.getString("tmaxsso_sessinfo")));
            } catch (java.io.IOException ioe) {
                ssoAuditLogger.error(identity, requestIP, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                        2300007, Common.format(2300007, null));
                throw new SSOException(Common.format(2300007, null), ioe);
            }
        } else {
            return null;
        }
    }

    /**
     * 중복 로그인 검사를 요청하면서 토큰 발급 메시지를 response에 기록하여 SSO Server로 전송한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param identity
     *            사용자 ID
     * @param password
     *            사용자 암호
     * @param idType
     *            사용자 ID 타입 (1 또는 2)
     * @param returnURL
     *            로그인 인증 후 이동할 웹페이지의 주소
     * @param etc
     *            기타 정보
     * @param rejectPrevious
     *            이전 로그인 거부 여부
     * @return boolean 요청 결과
     */
    public static boolean issueTokenWithOneSession(HttpServletRequest request, HttpServletResponse response,
            String identity, String password, int idType, String returnURL, String etc, boolean rejectPrevious)
            throws SSOException {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        TmaxSSOToken tmaxssotoken = null;
        try {
            // keepSingle is true, so the server is asked for a duplicate-login check. submit is
            // true, so the form posts itself.
            tmaxssotoken = generateToken(identity, password, idType, etc, Common.getRemoteAddr(request));            
            ret = issueToken(request, response, null, tmaxssotoken, returnURL, true, rejectPrevious, true);
        } catch (Exception e) {
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false, 2300013, Common.format(
                            2300013, null));
            throw new SSOException(Common.format(2300013, null), e);
        }
        return ret;
    }

    /**
     * 중복 로그인 검사를 요청하면서 토큰 발급 메시지를 Writer에 기록한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param w
     *            Writer
     * @param identity
     *            사용자 ID
     * @param password
     *            사용자 암호
     * @param idType
     *            사용자 ID 타입 (1 또는 2)
     * @param etc
     *            기타 정보
     * @param returnURL
     *            로그인 인증 후 이동할 웹페이지의 주소
     * @param rejectPrevious
     *            이전 로그인 거부 여부
     * @return boolean 요청 결과
     */
    public static boolean issueTokenWithOneSession(HttpServletRequest request, java.io.Writer w, String identity, String password,
            int idType, String etc, String returnURL, boolean rejectPrevious) throws SSOException {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        TmaxSSOToken tmaxssotoken = null;
        try {
            tmaxssotoken = generateToken(identity, password, idType, etc, Common.getRemoteAddr(request));            
            // Same flags as the response variant, but the form goes to the given Writer.
            ret = issueToken(request, null, w, tmaxssotoken, returnURL, true, rejectPrevious, true);
        } catch (Exception e) {
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false, 2300013, Common.format(
                            2300013, null));
            throw new SSOException(Common.format(2300013, null), e);
        }
        return ret;
    }

    /**
     * 중복 로그인 검사(이전 로그인 거부)를 요청하는 토큰 발급 메시지를 문자열로 반환한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param identity
     *            사용자 ID
     * @param password
     *            사용자 암호
     * @param idType
     *            사용자 ID 타입 (1 또는 2)
     * @param returnURL
     *            로그인 인증 후 이동할 웹페이지의 주소
     * @return String SSO서버로 보낼 메시지
     */
    public static String issueTokenWOSMsg(HttpServletRequest request, String identity, String password, int idType,
            String returnURL) throws SSOException {
        return issueTokenWOSMsg(request, identity, password, idType, null, returnURL);
    }

    /**
     * 중복 로그인 검사(이전 로그인 거부)를 요청하는 토큰 발급 메시지를 문자열로 반환한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param identity
     *            사용자 ID
     * @param password
     *            사용자 암호
     * @param idType
     *            사용자 ID 타입 (1 또는 2)
     * @param etc
     *            기타 정보
     * @param returnURL
     *            로그인 인증 후 이동할 웹페이지의 주소
     * @return String SSO서버로 보낼 메시지
     */
    public static String issueTokenWOSMsg(HttpServletRequest request, String identity, String password, int idType,
            String etc, String returnURL) throws SSOException {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 null을 반환한다.
            if (!ret) {
                return null;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        java.io.StringWriter stringWriter = new java.io.StringWriter();
        TmaxSSOToken tmaxssotoken = null;
        try {
            tmaxssotoken = generateToken(identity, password, idType, etc, Common.getRemoteAddr(request));            
            // rejectPrevious is forced to true and submit to false. The form is collected in a
            // StringWriter and returned without auto-submit.
            ret = issueToken(request, null, stringWriter, tmaxssotoken, returnURL, true, true, false);
        } catch (Exception e) {
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false, 2300013, Common.format(
                            2300013, null));
            throw new SSOException(Common.format(2300013, null), e);
        }
        return stringWriter.toString();
    }

    /**
     * 토큰 발급 메시지를 response에 기록하여 SSO Server로 전송한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param identity
     *            사용자 ID
     * @param password
     *            사용자 암호
     * @param idType
     *            사용자 ID 타입 (1 또는 2)
     * @param etc
     *            기타 정보
     * @param returnURL
     *            로그인 인증 후 이동할 웹페이지의 주소
     * @return boolean 요청 결과
     */
    public static boolean issueToken(HttpServletRequest request, HttpServletResponse response, String identity, String password,
            int idType, String etc, String returnURL) throws SSOException {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        TmaxSSOToken tmaxssotoken = null;
        try {
            tmaxssotoken = generateToken(identity, password, idType, etc, Common.getRemoteAddr(request));            
            // keepSingle is false, so no duplicate-login fields are added.
            ret = issueToken(request, response, null, tmaxssotoken, returnURL, false, false, true);
        } catch (Exception e) {
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false, 2300013, Common.format(
                            2300013, null));
            throw new SSOException(Common.format(2300013, null), e);
        }
        return ret;
    }

    /**
     * 토큰 발급 메시지를 문자열로 반환한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param identity
     *            사용자 ID
     * @param password
     *            사용자 암호
     * @param idType
     *            사용자 ID 타입 (1 또는 2)
     * @param etc
     *            기타 정보
     * @param returnURL
     *            로그인 인증 후 이동할 웹페이지의 주소
     * @return String SSO서버로 보낼 메시지. 실패하면 빈 문자열
     */
    public static String issueTokenMsg(HttpServletRequest request, HttpServletResponse response, String identity, String password,
            int idType, String etc, String returnURL) throws SSOException {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 null을 반환한다.
            if (!ret) {
                return null;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        TmaxSSOToken tmaxssotoken = null;
        java.io.StringWriter stringWriter = new java.io.StringWriter();
        try {
            tmaxssotoken = generateToken(identity, password, idType, etc, Common.getRemoteAddr(request));            
            ret = issueToken(request, null, stringWriter, tmaxssotoken, returnURL, false, false, false);
        } catch (Exception e) {
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false, 2300013, Common.format(
                            2300013, null));
            throw new SSOException(Common.format(2300013, null), e);
        }
        // An empty string means issuing did not succeed. null is returned only when the
        // configuration step returned false.
        if (ret) {
            return stringWriter.toString();
        }
        return "";
    }

    /**
     * 토큰 발급 메시지를 Writer에 기록한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param w
     *            Writer
     * @param identity
     *            사용자 ID
     * @param password
     *            사용자 암호
     * @param idType
     *            사용자 ID 타입 (1 또는 2)
     * @param etc
     *            기타 정보
     * @param returnURL
     *            로그인 인증 후 이동할 웹페이지의 주소
     * @return boolean 요청 결과
     */
    public static boolean issueToken(HttpServletRequest request, java.io.Writer w, String identity, String password, int idType,
            String etc, String returnURL) throws SSOException {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        TmaxSSOToken tmaxssotoken = null;
        try {
            tmaxssotoken = generateToken(identity, password, idType, etc, Common.getRemoteAddr(request));            
            ret = issueToken(request, null, w, tmaxssotoken, returnURL, false, false, true);
        } catch (Exception e) {
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false, 2300013, Common.format(
                            2300013, null));
            throw new SSOException(Common.format(2300013, null), e);
        }
        return ret;
    }

    /**
     * 설정 API의 호스트명을 서비스 에이전트로 하여 TmaxSSOToken을 생성한다.
     * 
     * @param identity
     *            사용자 아이디
     * @param password
     *            사용자 비밀번호
     * @param idType
     *            사용자 아이디 종류 (1 또는 2)
     * @param etcInformation
     *            기타 정보
     * @param clientip
     *            클라이언트 IP
     * @return TmaxSSOToken
     */
    public static TmaxSSOToken generateToken(String identity, String password, int idType, String etcInformation,
            String clientip) {
        return generateToken(SSOAPIConf.getThisHost(), identity, password, idType, etcInformation,
                clientip);
    }

    /**
     * TmaxSSOToken을 생성한다. 아이디 종류가 2이면 id로, 1이면 common으로 설정된다.
     * 
     * @param serviceAgent
     *            서비스 에이전트 이름
     * @param identity
     *            사용자 아이디
     * @param password
     *            사용자 비밀번호
     * @param idType
     *            사용자 아이디 종류 (1 또는 2)
     * @param etcInformation
     *            기타 정보
     * @param clientip
     *            클라이언트 IP
     * @return TmaxSSOToken
     */
    public static TmaxSSOToken generateToken(String serviceAgent, String identity, String password, int idType,
            String etcInformation, String clientip) {
        String id = null;
        String common = null;
        if (null == identity) {
            ssoAuditLogger.error(identity, null, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300001, Common.format(2300001, new Object[] { identity }));
            throw new IllegalArgumentException(Common.format(2300001, new Object[] { identity }));
        }

        if (idType != 1 && idType != 2) {
            ssoAuditLogger.error(identity, null, SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300002, Common.format(2300002, new Object[] { String.valueOf(idType) }));
            throw new IllegalArgumentException(Common.format(2300002,
                    new Object[] { String.valueOf(idType) }));
        }

        // Type 2 fills the id field and type 1 the common field; the other field stays null.
        if (idType == 2) {
            id = identity;
        }

        else if (idType == 1) {
            common = identity;
        }
        return new TmaxSSOToken(serviceAgent, id, password, null, null, common, etcInformation, clientip);
    }

    /**
     * 고정키 방식으로 토큰 정보를 암호화하여 Hex 문자열로 반환한다.
     * 
     * <pre>
     * 사용예) String str = encodeTokenFixMode(tmaxSSOToken,
     *                     SSOAPIConf.getAlgorithm(), SSOAPIConf.getKeySize());
     * </pre>
     * 
     * @param tmaxSSOToken
     *            SSO 토큰의 구성정보
     * @param algorithm
     *            암호화 알고리즘. NULL인 경우 기본 알고리즘인 SEED가 사용됨.
     * @param keySize
     *            암호화 키의 길이
     * @return String SSO Server로 전송할 토큰 정보
     * @exception SSOException
     *                토큰을 생성할 때 오류가 발생할 경우
     */
    public static String encodeTokenFixMode(TmaxSSOToken tmaxSSOToken, String algorithm, int keySize) throws SSOException {
        if (null == tmaxSSOToken) {
            throw new IllegalArgumentException();
        }
        // A null algorithm falls back to SEED, and keySize is passed on unchanged.
        if (null == algorithm) {
            algorithm = "SEED";
        }
    
        byte[] encrypted = null;
        byte[] out = null;
        byte[] raw = null;
        try {
            raw = TmaxSSOToken.encode(tmaxSSOToken);
        } catch (java.io.UnsupportedEncodingException ue) {
            throw new SSOException(ue);
        }
    
        int algorithmCode = SSOUtil.getKeyType(algorithm, keySize);
        // The key ID is spread evenly over 0..9. Math.random() lies in [0,1), times 10 gives
        // [0,10), and the int cast truncates. It travels in the second header byte so the receiver
        // can pick the same fixed key.
        int cryptoKeyID = (int) (Math.random() * 10);
        encrypted = TokenEncoderUtil.encodeCipher(raw, cryptoKeyID, algorithmCode);
        // Layout is [algorithmCode][cryptoKeyID][ciphertext]. Both header values are narrowed with
        // a byte cast, so only their low 8 bits survive. Example: a 30-byte ciphertext gives a
        // 32-byte buffer and a 64-character hex string.
        out = new byte[2 + encrypted.length];
        out[0] = (byte)algorithmCode;
        out[1] = (byte)cryptoKeyID;
        System.arraycopy(encrypted, 0, out, 2, encrypted.length);
        return com.renmeno.util.Hex.encode(out);
    }

    /**
     * 입력된 토큰 정보를 교환된 키로 암호화하여 Hex 문자열로 반환한다.
     * 
     * @param tmaxSSOToken
     *            SSO 토큰의 구성정보
     * @param key
     *            key
     * @return String SSO Server로 전송할 토큰 정보
     * @exception SSOException
     *                토큰을 생성할 때 오류가 발생할 경우
     */
    public static String encodeTokenDynamicMode(TmaxSSOToken tmaxSSOToken, java.security.Key key) throws SSOException {
        if (null == tmaxSSOToken) {
            throw new IllegalArgumentException();
        }

        // Dynamic mode without a key fails with SSOException 2300011 rather than falling back to
        // the fixed key.
        if (null == key) {
            throw new SSOException(Common.format(2300011, new Object[] { SSOAPIConf.getThisHost() }));
        }

        byte[] encrypted = null;
        byte[] out = null;
        byte[] raw = null;
        try {
            raw = TmaxSSOToken.encode(tmaxSSOToken);
        } catch (java.io.UnsupportedEncodingException ue) {
            throw new SSOException(ue);
        }

        byte keyBytes[] = key.getEncoded();
        // The key size is taken from the encoded key in bits. For example, a 16-byte key gives
        // 16*8 = 128.
        int algorithmCode = SSOUtil.getKeyType(key.getAlgorithm(), keyBytes.length*8);

        encrypted = TokenEncoderUtil.encodeCipher(raw, keyBytes, algorithmCode);

        out = new byte[2 + encrypted.length];
        // 동적 키 방식은 알고리즘 코드와 키 ID 자리에 0xff를 기록한다.
        out[0] = (byte)0xff;
        out[1] = (byte)0xff;
        System.arraycopy(encrypted, 0, out, 2, encrypted.length);
        return com.renmeno.util.Hex.encode(out);
    }

    /**
     * 토큰을 암호화하고 세션에 로그인 정보를 기록한 후, SSO Server의 등록 URL로 POST하는 메시지를
     * Writer 또는 response에 기록한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse (w가 null일 때 사용)
     * @param w
     *            Writer
     * @param tmaxSSOToken
     *            발급할 토큰
     * @param returnURL
     *            SSO Server 처리 후 이동할 URL
     * @param keepSingle
     *            중복 로그인 검사 요청 여부
     * @param rejectPrevious
     *            이전 로그인 거부 여부
     * @param submit
     *            메시지의 자동 전송 여부
     * @return 항상 true
     */
    static boolean issueToken(HttpServletRequest request, HttpServletResponse response, java.io.Writer w, TmaxSSOToken tmaxSSOToken,
            String returnURL, boolean keepSingle, boolean rejectPrevious, boolean submit) throws SSOException, IOException {
        String url = checker.getRegister();
        if (null == url) {
            // SSO Server 주소가 설정되지 않았을 때
            ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false, 2300004, Common.format(
                            2300004, null));
            throw new SSOException(Common.format(2300004, null));
        }

        url = addErrorURLParameter(url);
        
        if (null == tmaxSSOToken) {
            throw new IllegalArgumentException(Common.format(2300144, null));
        }
        // fixedKeyMode also decides whether the keytype, algorithm and keysize fields are sent,
        // which the server needs when no key was exchanged.
        boolean fixedKeyMode = SSOAPIConf.getKeyExchangeType().equalsIgnoreCase("fixed");
        String encodedToken = null;

        try {
            if (fixedKeyMode) {
                encodedToken = encodeTokenFixMode(tmaxSSOToken, SSOAPIConf.getAlgorithm(), SSOAPIConf.getKeySize());
            } else {
	            java.security.Key key = cryptoKeyManager.getKey(SSOAPIConf.getThisHost());
	            encodedToken = encodeTokenDynamicMode(tmaxSSOToken, key);
            }
        } catch (SSOException se) {
            ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request,
                    SSOAPIConf.getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300145, Common.format(2300145, null));
            throw new SSOException(Common.format(2300145, null), se);
        }

        // 암호화된 토큰은 자격 증명이므로 로그에 값을 남기지 않는다.
        debug(1000058, Common.format(1000058, new Object[] { "****" }));
        
        // The token is stored in the session before the form is written. If a later step throws
        // (return URL encoding, query parameters, logout URL, writing), the session still shows
        // the user as logged in.
        TmaxSSOSession.login(request, tmaxSSOToken);

        java.util.Hashtable list = new java.util.Hashtable();
        try {
            list.put("tmaxsso_next", CommonUtil.encodeToHex(returnURL));
        } catch (java.io.IOException ioe) {
            ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request, SSOAPIConf
                    .getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300005, Common.format(2300005, new Object[] { returnURL }));
            throw new SSOException(Common.format(2300005, new Object[] { returnURL }), ioe);
        }
        list.put("tmaxsso_tokn", encodedToken);
        list.put("tmaxsso_serv", SSOAPIConf.getThisHost());
        if (fixedKeyMode) { // 키교환 방식이 고정키 방식인 경우
            list.put("tmaxsso_keytype", "fixed"); // 키교환 타입 고정
            list.put("tmaxsso_algorithm", SSOAPIConf.getAlgorithm());
            list.put("tmaxsso_keysize", String.valueOf(SSOAPIConf.getKeySize()));
        }
        try {
            // Query parameters of the current request are merged after the token, host and
            // fixed-key fields. A query parameter with the same name replaces those entries. Keys
            // put afterwards (tmaxsso_enco, tmaxsso_logout, tmaxsso_checksingle,
            // tmaxsso_yesnoanswer, tmaxsso_clienitip) in turn replace any query parameter of that
            // name.
            java.util.Hashtable params = SSOUtil.encodeParams(request, com.renmeno.sso.common.EAMURL.divideQuery(request
                    .getQueryString()));
            list.putAll(params);
        } catch (java.io.IOException ioe) {
            ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request, SSOAPIConf
                    .getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300005, Common.format(2300005,
                            new Object[] { request.getQueryString() }));
            throw new SSOException(Common.format(2300005,
                    new Object[] { request.getQueryString() }), ioe);
        }
        list.put("tmaxsso_enco", SSOAPIConf.getEncoding());

        if (SSOAPIConf.getLogout() != null) {
            // SSOServer는 Agent의 HttpSession에 접근할 수 없으므로 logout URL에 세션아이디를 붙인다.
            String fullUrl = SSOUtil.makeFullUrl(request, SSOAPIConf.getLogout()).toString();
            String logoutUrl = SSOUtil.encodeURL(fullUrl, request.getSession().getId());
            try {
                list.put("tmaxsso_logout", CommonUtil.encodeToHex(logoutUrl));
            } catch (java.io.IOException ioe) {
                ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request, SSOAPIConf
                        .getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                        2300012, Common.format(2300012,
                                new Object[] { logoutUrl }));
                throw new SSOException(Common.format(2300012, new Object[] { logoutUrl }), ioe);
            }
        }

        // tmaxsso_yesnoanswer is yes when previous logins should be rejected.
        if (keepSingle) {
            list.put("tmaxsso_checksingle", "yes");
            list.put("tmaxsso_yesnoanswer", (rejectPrevious ? "yes" : "no"));
        }
        list.put("tmaxsso_clienitip", Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()));

        // A non-null Writer takes precedence. The response is used only when w is null, so at
        // least one of them must be given.
        if (w != null) {
            SSOUtil.sendRedirect(w, url, "post", list, submit);
        } else {
            // The content type is set before response.getWriter() so the writer uses the utf-8
            // charset. Under the Servlet API, a charset set after getWriter has no effect.
            response.setContentType("text/html; charset=utf-8");
            SSOUtil.sendRedirect(new java.io.BufferedWriter(response.getWriter()), url, "post", list, submit);
        }
        return true;
    }

    /**
     * SSO Server에 전체 로그아웃을 요청하는 메시지를 Writer에 기록한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param w
     *            Writer
     * @param returnURL
     *            로그아웃 후 이동할 URL
     * @return boolean 요청 결과
     */
    public static boolean allLogout(HttpServletRequest request, java.io.Writer w, String returnURL) throws Exception {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        // SSOServer의 Disposer URL을 얻는다.
        String url = checker.getDisposer();

        // For the audit entry, the identity is read from the session attribute __tmax_eam_token__.
        // getSession() creates a session when none exists.
        if (url == null) {
            HttpSession httpSession = request.getSession();
            String identity = null;
            TmaxSSOToken token = (TmaxSSOToken) httpSession.getAttribute("__tmax_eam_token__");
            identity = (token == null ? null : token.getIdentity());
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGOUT, false, 2300004, Common.format(
                            2300004, null));
            throw new SSOException(Common.format(2300004, null));
        }

        url = addErrorURLParameter(url);
        
        // allLogout is true, so the local session is kept, and the message is written to w rather
        // than sent directly.
        return disposeToken(request, null, w, url, true, returnURL, SSOAPIConf.getThisHost(), false);
    }

    /**
     * SSO Server에 전체 로그아웃을 요청하는 메시지를 response에 기록한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param returnURL
     *            로그아웃 후 이동할 URL
     * @return boolean 요청 결과
     */
    public static boolean allLogout(HttpServletRequest request, HttpServletResponse response, String returnURL)
            throws Exception {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        // SSOServer의 Disposer URL을 얻는다.
        String url = checker.getDisposer();
        if (url == null) {
            HttpSession httpSession = request.getSession();
            String identity = null;
            TmaxSSOToken token = (TmaxSSOToken) httpSession.getAttribute("__tmax_eam_token__");
            identity = (token == null ? null : token.getIdentity());
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGOUT, false, 2300004, Common.format(
                            2300004, null));
            throw new SSOException(Common.format(2300004, null));
        }

        url = addErrorURLParameter(url);
        
        return disposeToken(request, response, null, url, true, returnURL, SSOAPIConf.getThisHost(), false);
    }

    /**
     * SSOServer에 말소를 요청한다.
     * 
     * <pre>
     * 사용예)
     *     tokenManager.disposeToken(request, response, returnURL);
     * </pre>
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param returnURL
     *            로그아웃 후 이동할 URL
     * @return boolean sso 말소 요청을 보내면 true, 아니면 false
     */
    public static boolean disposeToken(HttpServletRequest request, HttpServletResponse response, String returnURL)
            throws SSOException {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        // SSOServer의 Disposer URL을 얻는다.
        String url = checker.getDisposer();
        if (url == null) {
            HttpSession httpSession = request.getSession();
            String identity = null;
            TmaxSSOToken token = (TmaxSSOToken) httpSession.getAttribute("__tmax_eam_token__");
            identity = (token == null ? null : token.getIdentity());
            ssoAuditLogger.error(identity, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                    SSOAPIConf.getThisHost(), SSOAuditLog.LOGOUT, false, 2300004, Common.format(
                            2300004, null));
            throw new SSOException(Common.format(2300004, null));
        }

        url = addErrorURLParameter(url);

        // allLogout is false, so the local session is logged out before the message is written.
        return disposeToken(request, response, null, url, false, returnURL, SSOAPIConf.getThisHost(), false);
    }

    /**
     * SSOServer에 말소를 요청한다.
     * 
     * <pre>
     * 사용예)
     *     tokenManager.disposeToken(request, writer, returnURL);
     * </pre>
     * 
     * @param request
     *            HttpServletRequest
     * @param w
     *            Writer
     * @param returnURL
     *            로그아웃 후 이동할 URL
     * @return boolean sso 말소 요청을 보내면 true, 아니면 false
     */
    public static boolean disposeToken(HttpServletRequest request, java.io.Writer w, String returnURL) throws Exception {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        // SSOServer의 Disposer URL을 얻는다.
        String url = checker.getDisposer();
        if (url == null) {
            fatal(1200021, Common.format(1200021, null));
            // Unlike the other paths, a missing disposer URL here is logged through the system
            // logger and thrown as a plain Exception.
            throw new Exception(Common.format(1200021, null));
        }

        url = addErrorURLParameter(url);
        
        return disposeToken(request, null, w, url, false, returnURL, SSOAPIConf.getThisHost(), false);
    }

    void resetCryptoKeyManager() {
        cryptoKeyManager.finalize();
    }

    static String getSSOTokenManagerName() {
        return NAME;
    }

    /**
     * SSOServer에 토큰 갱신을 요청한다.
     * 
     * <pre>
     * 사용예)
     *     SSOTokenManager.updateToken(request, response, null, tmaxssotoken, returnUrl);
     * </pre>
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param w
     *            Writer
     * @param tmaxSSOToken
     *            TmaxSSOToken
     * @param returnURL
     *            Agent의 URL
     * @return boolean 갱신 요청을 보내면 true, 아니면 false
     */
    public static boolean updateToken(HttpServletRequest request, HttpServletResponse response, java.io.Writer w,
            TmaxSSOToken tmaxSSOToken, String returnURL) throws SSOException {
        boolean ret = false;

        // 설정파일을 읽어들인다.
        try {
            ret = initializeSSOConfig(request);
            // 설정파일 읽기가 실패할 경우 false를 반환한다.
            if (!ret) {
                return false;
            }
        } catch (SSOException se) {
            ssoSystemLogger.fatal(SSOAgentConf.getThisHost(), 2400100, Common.format(
                    2400100, null));
            throw new SSOException(Common.format(2400100, null), se);
        }

        // SSOServer의 Updator URL을 얻는다.
        java.util.Hashtable list = null;
        String url = checker.getUpdator();
        if (url == null) {
            ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request, SSOAPIConf
                    .getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300004, Common.format(2300004, null));
            throw new SSOException(Common.format(2300004, null));
        }
        boolean fixedKeyMode = SSOAPIConf.getKeyExchangeType().equalsIgnoreCase("fixed");
        String encodedToken = null;

        try {
            if (fixedKeyMode) {
                encodedToken = encodeTokenFixMode(tmaxSSOToken, SSOAPIConf.getAlgorithm(), SSOAPIConf.getKeySize());
            } else {
                java.security.Key key = cryptoKeyManager.getKey(SSOAPIConf.getThisHost());
            	encodedToken = encodeTokenDynamicMode(tmaxSSOToken, key);
            }
        } catch (SSOException se) {
            ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request,
                    SSOAPIConf.getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300011, Common.format(2300011,
                            new Object[] { SSOAPIConf.getThisHost() }));
            throw new SSOException(Common.format(2300011, new Object[] { SSOAPIConf.getThisHost() }),
                    se);
        }

        list = new java.util.Hashtable();
        list.put("tmaxsso_tokn", encodedToken);
        list.put("tmaxsso_serv", SSOAPIConf.getThisHost());
        // The return URL is sent only when given, hex-encoded as tmaxsso_rtrn.
        if (returnURL != null) {
            try {
                list.put("tmaxsso_rtrn", CommonUtil.encodeToHex(returnURL));
            } catch (java.io.IOException ioe) {
                ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request, SSOAPIConf
                        .getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.UPDATE, false,
                        2300010, Common.format(2300010, new Object[] {
                                "tmaxsso_rtrn", returnURL }));
                throw new SSOException(Common.format(2300010, new Object[] {
                        "tmaxsso_rtrn", returnURL }));
            }
        }
        if (fixedKeyMode) { // 키교환 방식이 고정키 방식인 경우
            list.put("tmaxsso_keytype", "fixed"); // 키교환 타입 고정
            list.put("tmaxsso_algorithm", SSOAPIConf.getAlgorithm());
            list.put("tmaxsso_keysize", String.valueOf(SSOAPIConf.getKeySize()));
        }
        list.put("tmaxsso_enco", SSOAPIConf.getEncoding());

        try {
            if (w != null) {
                SSOUtil.sendRedirect(w, url, "post", list, true);
            } else {
                response.setContentType("text/html; charset=utf-8");
                // The response path uses the overload that takes a charset and does not pass the
                // submit flag.
                SSOUtil.sendRedirect(response, url, "post", list, "utf-8");
            }
        } catch (java.io.IOException ioe) {
            ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request, SSOAPIConf
                    .getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300029, Common.format(2300029, null));
            throw new SSOException(Common.format(2300029, null), ioe);
        }
        // Unlike issueToken, the session login here happens only after the update message has been
        // written. A write failure throws first, and the session keeps its previous token.
        TmaxSSOSession.login(request, tmaxSSOToken);

        return true;
    }

    /**
     * SSO Server에 접근해서 접근자의 정보를 전달하여 토큰을 발급받는다
     * 
     * @exception Exception
     * @see SSOServerChecker
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletRepsonse
     * @param identity
     *            접속자 아이디
     * @param password
     *            접속자 비밀번호
     * @param idType
     *            아이디 타입 (1 또는 2)
     * @param etcInformation
     *            기타 정보
     * @param nextURLAfterProcessing
     *            SSO Server 처리 후 사용자가 이동할 웹페이지 URL
     * @param responseCookie
     *            SSO Server 응답 쿠키가 덧붙여질 버퍼
     * @return SSOServer에 성공적으로 등록되었는지 boolean
     */
    public static boolean directIssueToken(HttpServletRequest request, HttpServletResponse response, String identity,
            String password, int idType, String etcInformation, String nextURLAfterProcessing, StringBuffer responseCookie)
            throws Exception {
    	// 설정 API 및 환경설정 파일을 읽어들인다.
        if (reload) {
            reload();
        } else {
            // The result of init() is ignored here. A failure surfaces only as an exception.
            init();
        }

        // 사용자 이름과 Host정보를 이용하여 TmaxSSOToken을 생성한다.
        TmaxSSOToken tmaxSSOToken = generateToken(identity, password, idType, etcInformation,
                Common.getRemoteAddr(request, SSOAgentConf.getRemoteaddr()));

        // SSO Server 주소가 설정되지 않았을 때
        String url = checker.getRegister();
        if (url == null) {
            fatal(1200021, Common.format(1200021, null));
            throw new NullPointerException(Common.format(1200021, null));
        }

        // SSOServer에 접근하여 토큰을 발급받는다.
        boolean issued = directIssueToken(request, response, url, tmaxSSOToken, nextURLAfterProcessing, false, false, true,
                responseCookie);
        // The token is put in the session only after the server has registered it.
        if (issued) {
            TmaxSSOSession.login(request, tmaxSSOToken);
        }
        return issued;
    }

    /**
     * SSO Agent가 SSO Server에 직접 접속하여 토큰 발급을 요청하고, 응답 쿠키를 responseCookie에 덧붙인다.
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse
     * @param activeSSOServerURL
     *            SSO Server 등록 URL
     * @param tmaxSSOToken
     *            생성된 TmaxSSOToken
     * @param nextURLAfterProcessing
     *            SSO Server 처리 후 이동할 URL
     * @param keepSingle
     *            중복 로그인 검사 요청 여부
     * @param rejectPrevious
     *            이전 로그인 거부 여부
     * @param submit
     *            사용하지 않음
     * @param responseCookie
     *            SSO Server 응답 쿠키가 덧붙여질 버퍼
     * @return 응답 쿠키를 받았으면 true
     */
    static boolean directIssueToken(HttpServletRequest request, HttpServletResponse response, String activeSSOServerURL,
            TmaxSSOToken tmaxSSOToken, String nextURLAfterProcessing, boolean keepSingle, boolean rejectPrevious,
            boolean submit, StringBuffer responseCookie) throws IOException {
        // The submit argument is not read in this method.
        String encodedToken = null;

        try {
            String keyMode = SSOAPIConf.getKeyExchangeType();
            // Unlike issueToken and updateToken, this method treats a null key exchange type the
            // same as fixed.
            if (keyMode == null || keyMode.equalsIgnoreCase("fixed")) {
            	encodedToken = encodeTokenFixMode(tmaxSSOToken, SSOAPIConf.getAlgorithm(), SSOAPIConf.getKeySize());
            } else {
	            java.security.Key key = cryptoKeyManager.getKey(SSOAPIConf.getThisHost());
	            encodedToken = encodeTokenDynamicMode(tmaxSSOToken, key);                
            }
        } catch (SSOException se) {
            ssoAuditLogger.error(tmaxSSOToken.getIdentity(), Common.getRemoteAddr(request, SSOAPIConf
                    .getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGIN, false,
                    2300011, Common
                            .format(2300011, new Object[] { SSOAPIConf.getThisHost() }));
            throw new SSOException(Common.format(2300011, new Object[] { SSOAPIConf.getThisHost() }),
                    se);
        }

        // 암호화된 토큰은 자격 증명이므로 로그에 값을 남기지 않는다.
        debug(1000058, Common.format(1000058, new Object[] { "****" }));

        java.util.Hashtable list = null;

        // 접근자의 인증 정보와 파라매터를 추가.
        java.util.Hashtable otherParams = SSOUtil.encodeParams(request, com.renmeno.sso.common.EAMURL.divideQuery(request
                .getQueryString()));

        // SSOServer는 Agent의 HttpSession에 접근할 수 없으므로 logout URL에 세션아이디를 붙인다.
        String logoutURL = null;
        if (SSOAPIConf.getLogout() != null) {
            String fullUrl = SSOUtil.makeFullUrl(request, SSOAPIConf.getLogout()).toString();
            logoutURL = SSOUtil.encodeURL(fullUrl, request.getSession().getId());
        }

        list = SSOUtil.makeIssueTokenMessage(nextURLAfterProcessing, encodedToken, logoutURL, keepSingle,
                rejectPrevious, SSOAPIConf.getThisHost(), otherParams);

        String message = SSOUtil.makeListToString(list);

        com.renmeno.sso.common.HttpConnection httpConnection = null;

        // SSO Server에 발급 메시지를 전송한다.
        httpConnection = com.renmeno.sso.common.HttpConnection.getContent(activeSSOServerURL, null, false,
                message, false, null);

        // Success means the server answered with a response cookie. The cookie is appended to
        // responseCookie without clearing it first, so a reused buffer accumulates values.
        if (null != httpConnection && httpConnection.getResponseCookie() != null) {
            String sessionIndex = httpConnection.getResponseCookie();

            responseCookie.append(sessionIndex);
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * SSO Server의 배포 URL에 토큰 분배를 요청한다.
     * 
     * @exception IOException
     * @see SSOServerChecker
     * 
     * @param httpRequest
     *            HttpServletRequest
     * @param httpResponse
     *            HttpServletResponse that gets the server's reply
     * @param sessionIndex
     *            session index
     * @param nextURLAfterProcessing
     *            처리 후 이동할 URL
     * @param tokenLoginURL
     *            토큰 로그인 URL
     * @param logoutURL
     *            로그아웃 URL
     * @return 항상 true
     */
    public static boolean directDistributeToken(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            String sessionIndex, String nextURLAfterProcessing, String tokenLoginURL, String logoutURL)
            throws IOException {
        String url = checker.getDistributor();
        if (url == null) {
            fatal(1200021, Common.format(1200021, null));
            throw new NullPointerException(Common.format(1200021, null));
        }

        java.util.Hashtable list = null;
        // The logout URL carries this session's ID; getSession() creates a session if none exists.
        String encodedLogoutURL = SSOUtil.encodeURL(logoutURL, httpRequest.getSession().getId());
        list = SSOUtil.makeDistributionTokenMessage(SSOAgentConf.getThisHost(), nextURLAfterProcessing, tokenLoginURL,
                encodedLogoutURL);

        // tmaxsso_sessionindex is sent only when one is found.
        if (Common.getSessionIndexAnyway(httpRequest) != null) {
            list.put("tmaxsso_sessionindex", Common.getSessionIndexAnyway(httpRequest));
        }

        String message = SSOUtil.makeListToString(list); // 작성된 Hashtable을 SSO Server와  통신에 사용할 문자열로 변환한다.

        // The sessionIndex argument is passed as the cookie value. The server's reply, the page whose form
        // posts the token to the token-login page, goes on to the browser.
        httpResponse.getOutputStream().write(SSOUtil.getContent(url, false, message, null,
                "tmaxsso_sessionindex=" + sessionIndex));

        return true;
    }

    /**
     * SSO Server의 말소 URL에 직접 접속하여 사용자 인증 정보 말소를 요청한다.
     * 
     * @exception Exception
     * @see SSOServerChecker
     * @param sessionIndex
     *            session index
     * @param returnURL
     *            말소 후 이동할 URL
     * @param allLogout
     *            일괄 로그아웃 여부
     * @param serviceAgent
     *            말소할 대상 Agent
     * @return 항상 true
     */
    public static boolean directDisposeToken(String sessionIndex, String returnURL, boolean allLogout,
            String serviceAgent) throws Exception {
        // 설정 API 및 환경설정 파일을 읽어들인다.
        if (reload) {
            reload();
        } else {
            init();
        }

        // SSO Server 주소가 설정되지 않았을 때
        String disposeURL = checker.getDisposer();
        if (disposeURL == null) {
            fatal(1200021, Common.format(1200021, null));
            throw new NullPointerException(Common.format(1200021, null));
        }

        java.util.Hashtable list = null;

        list = SSOUtil.makeDisposeTokenMessage(returnURL, allLogout, serviceAgent);

        String message = SSOUtil.makeListToString(list); // 작성된 Hashtable를 SSO Server와 통신에 사용할 문자열로 변환한다.

        // The response is not read, so true means only that no exception occurred.
        SSOUtil.getContent(disposeURL, false, message, null,
                "tmaxsso_sessionindex=" + sessionIndex);

        return true;
    }

    public static boolean disposeTokenInSaml(HttpServletRequest req, String url, String service,
            PrivateKey key, X509Certificate cert, KeyStore certs, String sigAlg) {
        HttpSession sess = req.getSession(false);

        String gone = req.getParameter("tmaxsso_invalidate");

        // With tmaxsso_invalidate=yes, the session is only invalidated and false is returned. No
        // logout request is made.
        if (gone != null && gone.equals("yes")) {
            if (sess != null)
                sess.invalidate();
            return false;
        }
        com.renmeno.sso.saml.WebBrowserSSO webBrowserSSO = new com.renmeno.sso.saml.WebBrowserSSO();
        String sessionIndex = null;
        String identity = null;
        if (sess != null) {
            // This variant reads the index only from the session attribute, so without a session
            // none is sent.
            sessionIndex = (String) sess.getAttribute("__tmax_eam_session_index__");
            TmaxSSOToken token = TmaxSSOSession.getTmaxSSOToken(req);
            if (token != null) {
                identity = token.getIdentity();
            }
        }

        try {
            webBrowserSSO.doLogoutDirect(service, identity, sessionIndex, url, key, cert,
                    certs, sigAlg);
            // Returns true only when doLogoutDirect returns normally. Any exception is printed and
            // turned into false.
            return true;
        } catch (Exception ex) {
            Common.println(Common.format(1000000, new Object[] { Common
                    .toString(ex) }));
            Common.println("file name : Common.java ");
            Common.println("function name : disposeTokenInSaml");
            return false;
        }

    }
    
    public static boolean disposeTokenInSaml(HttpServletRequest req, HttpServletResponse resp, String url, String service,
            String nextURL, PrivateKey key, X509Certificate cert, KeyStore certs, String sigAlg) {

        HttpSession sess = req.getSession(false);

        String gone = req.getParameter("tmaxsso_invalidate");

        if (gone != null && gone.equals("yes")) {
            if (sess != null) {
                sess.invalidate();
            }
                
            return false;
        }
        com.renmeno.sso.saml.WebBrowserSSO webBrowserSSO = new com.renmeno.sso.saml.WebBrowserSSO();
        // The index is read with Common.getSessionIndexAnyway before the session is checked.
        String sessionIndex = Common.getSessionIndexAnyway(req);
        String identity = null ;
        if (sess != null) {
            TmaxSSOToken token = TmaxSSOSession.getTmaxSSOToken(req);
            if (token != null) {
                identity = token.getIdentity();
            }
        }
            
        try {
            webBrowserSSO.postLogoutRequest(resp, null, service, identity, sessionIndex, url, nextURL, false,
                    key, cert, sigAlg);
            Common.println("[SSOTokenManager / disposeInSaml] logout request");
            return true;
        } catch (Exception ex) {
            Common.println(Common.format(1000000, new Object[] { Common
                    .toString(ex) }));
            Common.println("file name : Common.java ");
            Common.println("function name : disposeTokenInSaml");
            return false;
        }
    }
    
    /**
     * 토큰 말소를 처리한다. 전체 로그아웃이 아니면 현재 세션의 로그인 정보를 지운다.
     * direct가 false이면 말소 요청 메시지를 Writer 또는 response에 기록하고,
     * true이면 SSO Server에 직접 접속하여 말소를 요청한다.
     * 
     * @param request
     *            HttpServletRequest
     * @param response
     *            HttpServletResponse (w가 null일 때 사용)
     * @param w
     *            Writer
     * @param url
     *            sso server를 접근하기위한 주소
     * @param allLogout
     *            전체 로그아웃 여부
     * @param returnURL
     *            sso server 접근 후 이동할 URL
     * @param service
     *            서비스 에이전트 이름
     * @param direct
     *            SSO Server에 직접 접속할지 여부
     * @return boolean 요청 결과
     */
    static boolean disposeToken(HttpServletRequest request, HttpServletResponse response,
            java.io.Writer w, String url, boolean allLogout, String returnURL, String service,
            boolean direct) throws SSOException {
        // getSession(false) is used so that logging out never creates a new session.
        HttpSession sess = request.getSession(false);

        String gone = request.getParameter("tmaxsso_invalidate");
        // With tmaxsso_invalidate=yes, only the local login is cleared (when a session exists) and
        // false is returned. No message goes to the server.
        if (gone != null && gone.equals("yes")) {
            if (sess != null)
                TmaxSSOSession.logout(request);
            return false;
        }

        TmaxSSOToken token = TmaxSSOSession.getTmaxSSOToken(request);
        ssoAuditLogger.info(token == null ? null : token.getIdentity(), Common.getRemoteAddr(request,
                SSOAPIConf.getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGOUT_AUDIT, true,
                2100008, Common.format(2100008, null));

        // 세션을 말소하기 전에 Session Index를 얻어둔다.
        String sessionIndex = Common.getSessionIndexAnyway(request);

        // 전체 로그아웃일 경우 Session을 말소하지 않는다.
        if (sess != null) {
            if (!allLogout) {
                TmaxSSOSession.logout(request);
            }
        }

        if (!direct) {
            java.util.Hashtable list = null;

            try {
                // 원래 파라매터 값을 그대로 복원하게 한다.
                list = SSOUtil.extractParams(request, false);
            } catch (java.io.IOException ioe) {
                ssoAuditLogger.error(token == null ? null : token.getIdentity(), Common.getRemoteAddr(request,
                        SSOAPIConf.getRemoteaddr()), SSOAPIConf.getThisHost(), SSOAuditLog.LOGOUT, false,
                        2300031, Common.format(2300031, null));
                throw new SSOException(Common.format(2300031, null), ioe);
            }

            // SSOServer에서 말소할 토큰 Index를 전달한다.
            if (sessionIndex != null)
                list.put("tmaxsso_sessionindex", sessionIndex);
            if (allLogout)
                list.put("tmaxsso_allout", "yes");

            // 로그아웃 후 이동할 URL을 추가한다.
            if (returnURL != null) {
                try {
                    list.put("tmaxsso_rtrn", CommonUtil.encodeToHex(returnURL));
                } catch (java.io.IOException ioe) {
                    ssoAuditLogger.error(token == null ? null : token.getIdentity(), Common.getRemoteAddr(
                            request, SSOAPIConf.getRemoteaddr()), SSOAPIConf.getThisHost(),
                            SSOAuditLog.LOGOUT, false, 2300010, Common.format(
                                    2300010, new Object[] { "tmaxsso_rtrn",
                                            returnURL }));
                    throw new SSOException(Common.format(2300010, new Object[] {
                            "tmaxsso_rtrn", returnURL }), ioe);
                }
            }

            if(service != null)
            	list.put("tmaxsso_serv", service);

            try {
                if (w != null) {
                    SSOUtil.sendRedirect(w, url, "post", list);
                } else {
                    SSOUtil.sendRedirect(response, url, "post", list, "utf-8");
                }
                return true;
            } catch (java.io.IOException ioe) {
                ssoAuditLogger.error(null, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                        SSOAPIConf.getThisHost(), SSOAuditLog.LOGOUT, false, 2300030, Common
                                .format(2300030, null));
                throw new SSOException(Common.format(2300030, null), ioe);
            }
        } else {
            // Direct mode needs a session index to send as the cookie value. Without one, nothing
            // is sent and false is returned.
            if (sessionIndex == null) {
                Common.println(Common.format(1200116, null));
                return false;
            }
            // The direct message always carries tmaxsso_allout=yes, whatever the allLogout
            // argument says.
            StringBuffer sb = new StringBuffer();
            sb.append("tmaxsso_directwrite").append("=yes").append('&');
            sb.append("tmaxsso_serv").append('=');
            sb.append(service).append('&');
            sb.append("tmaxsso_allout").append("=yes");
            try {
                // Returns true whenever the server returns any non-null content.
                return SSOUtil.getContent(url, new StringBuffer().append("tmaxsso_sessionindex=").append(
                        sessionIndex).toString(), true, sb.toString()) != null;
            } catch (java.net.MalformedURLException me) {
                ssoAuditLogger.error(null, Common.getRemoteAddr(request, SSOAPIConf.getRemoteaddr()),
                        SSOAPIConf.getThisHost(), SSOAuditLog.LOGOUT, false, 2300056, Common.format(
                                2300056, new Object[] { url }));
                throw new SSOException(Common.format(2300056, new Object[] { url }), me);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
    
    /**
     * SSO서버에서 처리가 에러인경우 이동할 에러페이지 URL을 붙여준다.
     * 인코딩에 실패하면 원래 URL을 반환한다.
     */
    private static String addErrorURLParameter(String url) {
        String errorURL = SSOAPIConf.getErrorURL();
        
        // Without a configured error URL, the server URL is returned unchanged.
        if (errorURL == null) {
            return url;
        }
        
        String encodedURL = null;
        try {
            encodedURL = CommonUtil.encodeToHex(errorURL);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return url;
        }
        
        // The error page URL is hex-encoded and added as tmaxsso_error_page.
        return SSOUtil.addParameterInURL(url, "tmaxsso_error_page", encodedURL);
    }
}

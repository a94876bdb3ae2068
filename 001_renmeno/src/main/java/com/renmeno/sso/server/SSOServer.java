/*
 * Acts as the single HTTP entry point of the SSO server: every GET or POST goes to doPost, which
 * checks startup and license state and then dispatches on the tmaxsso_action parameter to the
 * registration, distribution, deletion, update, logout-URL update, key handshake, registration
 * check, session-id and heartbeat handlers. Static state built once by init is shared by all
 * handlers and servlet instances: configuration path, crypto module, key manager, session context
 * manager, logout daemon and agent manager. Session indexes travel as SimpleEnker2-encrypted
 * cookie or parameter values. They are decrypted, optionally bound to client addresses, and then
 * used as keys in the session context manager. Incoming tokens are decoded with per-agent keys and
 * outgoing ones re-encrypted per agent, with SAML 2 variants for distribution and deletion.
 * destroy stops the daemons and clears the shared state so init can run again.
 */
package com.renmeno.sso.server;

import com.renmeno.SimpleEnker2;
import com.renmeno.eam.SessionInfo;
import com.renmeno.eam.URLInfo;
import com.renmeno.saml2.exception.Samlv2Exception;
import com.renmeno.saml2.protocol.StatusCode;
import com.renmeno.sso.Version;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.keymanager.CryptoKeyManager;
import com.renmeno.sso.license.ServiceAgentManager;
import com.renmeno.sso.logger.SSOAuditLog;
import com.renmeno.sso.saml.AuthnRequestInfo;
import com.renmeno.sso.saml.LogoutRequestInfo;
import com.renmeno.sso.saml.WebBrowserSSO;
import com.renmeno.sso.token.TmaxSSOToken;
import com.renmeno.sso.token.TokenEncoderUtil;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.util.Hex;
import com.renmeno.util.SunBase64;
import com.renmeno.xml.security.Init;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: com.renmeno.sso.server.SSOServer</p>
 * <p>Description: The main Servlet for the server modules.
 * All the access requests from users or other server modules are handled here.
 * </p>
 */
public class SSOServer extends HttpServlet {
	private static final long serialVersionUID = 8897177441967589046L;
	/**
	 * Product name used as the base name of the fallback license file and of the license path
	 * built from configPath, e.g. tmaxeamserver.lic.
	 */
	static final String NAME_EAM = "tmaxeamserver";
	/**
	 * Primary product name; checkLicense tries its license file first and also reads the agent
	 * limit from that file.
	 */
	static final String NAME_SSO = "tmaxssoserver";
	/**
	 * Version string passed to the license checks and to the startup messages.
	 */
	static final String VER = "3.0";

	static {
		// Initializes the XML security library once at class load, so the SAML parsing and signing
		// in the handlers below find it ready.
		Init.init();
	}

	/**
	 * Detailed build version, printed beside VER when init runs.
	 */
	private static final String VERBOSE_VER = Version.getVersion();

	/**
	 * Configuration directory; when init sets it, it ends with the platform separator, and when it
	 * is null relative paths are resolved through SSOUtil.toAbsolute instead.
	 */
	static String configPath;
	/**
	 * Server license path derived from configPath, or null when no configuration directory was
	 * given.
	 */
	static String licenseFilePath;
	/**
	 * Set by the servlet init from the static init result and cleared by destroy; doPost answers
	 * every request with 406 while it is false.
	 */
	private static boolean initialized = false;
	/**
	 * When true, doPost reloads ServerCommon before handling each request that carries an action.
	 */
	private static boolean reload = false;
	/**
	 * Cached outcome of the license check; once true it is never rechecked, while false each
	 * request retries the check.
	 */
	private static boolean licenseVerified = false;

	/**
	 * Parses SAML AuthnRequest and LogoutRequest messages and builds the signed replies for the
	 * SAML branches of distribute and delete.
	 */
	private static WebBrowserSSO webBrowserSSO = new WebBrowserSSO();
	/**
	 * Holds registered tokens, session info, logout URLs and managed-token times; nearly every
	 * handler reads or changes it, and init chooses its clustered or standalone mode.
	 */
	private static SessionContextManager sessionContextManager = new SessionContextManager();
    
	/**
	 * Holds per-agent keys set up by the handshakes; registration and update decode incoming
	 * tokens with them, and encodeToken encrypts outgoing ones.
	 */
	private static CryptoKeyManager cryptoKeyManager = new CryptoKeyManager();
	/**
	 * Daemon started by init and stopped by destroy; the logout paths hand it each agent logout
	 * URL.
	 */
	static LogoutManager logoutManager = new LogoutManager();
	/**
	 * Created and started only when CS SSO interlock is configured, which is why destroy checks it
	 * for null.
	 */
	private static SSOCSValidtimeSender ssocsvalidsender;

    /**
     * Crypto module obtained during init and shared by the token cipher and the key manager.
     */
    private static ModuleStarter tcryptoModule = null;
   
	/**
	 * Created anew on each pass through init; checkLicense sets its agent limit and the heartbeat
	 * check tests agents against it.
	 */
	private static ServiceAgentManager serviceAgentManager;

	/**
	 * Random value in 0..65499, drawn by SecureRandom.nextInt(65500) on each init and exposed
	 * through getServerId.
	 */
	private static long serverId;
	// 이중화 장비 동일여부 체크 
	final static String serverUid = Thread.currentThread().getName()+System.currentTimeMillis();

	/**
	 * RSA key-exchange file paths and password, filled by initializeKeyExchange from configuration
	 * when RSA support is on.
	 */
	static String signerCertPath;
	static String rootCertPath;
	static String signerPrivateKeyPath;
	static String signerPrivateKeyPassword;

    /**
     * Reports the flag that doPost checks before serving any request.
     */
    public static boolean isInit() {
        return initialized;
    }
    
	/**
	 * Re-runs ServerCommon.init and reports the outcome instead of throwing; any exception is
	 * printed and becomes false.
	 */
	static boolean reload(){
		Common.println(Common.format(2100004, new Object[]{VER}));

		try{
			ServerCommon.init();			
			return true;
		}catch(Exception ex){
			Common.println(Common.format(2000000, new Object[]{Common.toString(ex)}));
			return false;
		}
	}
	/**
	* @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	*/
	public void init(ServletConfig config) throws ServletException {
		// Runs first so the servlet base class keeps the config before the init parameters are
		// read.
		super.init(config);

		// read the function parameters from the web.xml.
		String _reload = config.getInitParameter("com.renmeno.sso.server.reload");
		// Reload is on only for the values yes or true; any other value, including an absent
		// parameter, turns it off. A false result from the static init leaves initialized false
		// without failing deployment, while a thrown exception does fail it.
		try {
		    initialized = init(
				"yes".equals(_reload) || "true".equals(_reload),
				config.getInitParameter("com.renmeno.sso.server.config.path"),
				config.getInitParameter("com.renmeno.sso.server.config.integrity.path"));

		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * Builds the license path from configPath, which already ends with a separator here, e.g.
	 * /opt/sso/ gives /opt/sso/tmaxeamserver.lic.
	 */
	private static String getServerLicenseFilePath() {
		if (null == configPath) return null;
		return (new StringBuffer().append(configPath).append(NAME_EAM).append(".lic").toString());
	}

	/**
	 * Performs one-time server startup and returns true when the server is ready. The steps run in
	 * a fixed order: configuration path, crypto module, ServerCommon and key exchange, logout
	 * daemon, server id, session context manager, then the CS validity sender. It returns at once
	 * while initialized is already true. Configuration and crypto errors throw SSOException, while
	 * ServerCommon or key-exchange failures print a trace and return false.
	 */
	public static boolean init(
			boolean reload,
			String configureDirectoryPath,
			String integrityConfigurationFilePath) throws SSOException {
		if (initialized)
			return true;

		Common.println(Common.format(1100002, new Object[]{VER}));
		Common.println("verbose ver " + VERBOSE_VER);

		// The manager is created before any step that can fail, so checkLicense finds one after
		// init has run even if startup stopped later.
		serviceAgentManager = new ServiceAgentManager();
		
		configPath = configureDirectoryPath;
		if (configPath != null){
			// A configured directory that does not exist aborts startup.
			if (!(new File(configPath)).exists())
			{
				throw new SSOException(Common.format(1200001, new Object[]{VER}));
			}
			// Appends the separator so later concatenation works, e.g. /opt/sso plus
			// certs/signer.der yields /opt/sso/certs/signer.der.
			if (!configPath.endsWith(java.io.File.separator))
				configPath = configPath + java.io.File.separator;
		}
		SSOServer.reload = reload;

		licenseFilePath = getServerLicenseFilePath();

        try{
        	// The token cipher is set up with the crypto module before keys are exchanged or
        	// tokens encoded; a failure aborts startup with SSOException.
        	tcryptoModule = ModuleStarter.getInstance();
            TokenEncoderUtil.initCipher(tcryptoModule);
        }catch(Exception e){
            Common.println(Common.format(2400030, null));
            throw new SSOException(Common.format(2400030, null), e);
        }

		try {
			// Defaults the integrity configuration to integrity.conf resolved through
			// SSOUtil.toAbsolute.
			if (null == integrityConfigurationFilePath) {
				integrityConfigurationFilePath = SSOUtil.toAbsolute("integrity.conf");
			}
            boolean ret = true;
			if (!ret) {
				Common.println(Common.format(2400019, null));
				return false;
			}else{
				Common.println(Common.format(2100021, null));
			}
		} catch(Exception e) {
            Common.println(Common.format(2400019, null));
            throw new SSOException(Common.format(2400019, null), e);
    	}
		try {
        	// Runs ServerCommon.init and then key exchange; a failure in either prints a trace and
        	// returns false, so the servlet loads but doPost refuses requests.
        	ServerCommon.init();
            initializeKeyExchange(tcryptoModule);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
    	}
		

		Common.println(Common.format(1100004, new Object[]{VER}));

		ServerCommon.ssoSystemLogger.info(
                SSOServerConf.getThisHost(),
                2100015,
                Common.format(2100015, null)
            );

		// start logout daemon.
		logoutManager.start();

		ServerCommon.ssoSystemLogger.info(
                SSOServerConf.getThisHost(),
                2100016,
                Common.format(2100016, null)
            );
		// Each init draws a new server id from [0, 65500).
		SecureRandom rand = new SecureRandom();
		serverId = rand.nextInt(65500);

		// Clustered mode also passes the odd flag, the local cluster port and the partner host,
		// port and base; otherwise only the managed type and token valid time are used.
		if (SSOServerConf.isClustering())
			sessionContextManager.init(SSOServerConf.getSessionContextManagedType(),
		                SSOServerConf.isOdd(),
		                SSOServerConf.getClusterPort(),
		                SSOServerConf.getClusterPartnerHost(),
		                SSOServerConf.getClusterPartnerPort(),
		                SSOServerConf.getClusterPartnerBase(),
		                SSOServerConf.getTokenValidTime());
		else
			sessionContextManager.init(SSOServerConf.getSessionContextManagedType(),
	                SSOServerConf.getTokenValidTime());
		
		// The validity-time sender is created only with CS SSO interlock, and destroy shuts it
		// down.
		if (SSOServerConf.isCsSsoInterlock()) {
			ssocsvalidsender = new SSOCSValidtimeSender(SSOServerConf.getCsSsoValidtimePort());
			ssocsvalidsender.startup();
			ServerCommon.ssoSystemLogger.info(
                                SSOServerConf.getThisHost(),
                                2100029,
                Common.format(2100029, null));
		}

		ServerCommon.ssoSystemLogger.info(
                SSOServerConf.getThisHost(),
                2100005,
                Common.format(2100005, null));
		return true;
	}

	/**
	 * Prepares the key manager for each enabled exchange mode. DH needs only the crypto module.
	 * RSA also needs signer certificate, root certificate and private key paths, which are taken
	 * relative to configPath or resolved by SSOUtil.toAbsolute when no directory was configured.
	 * Key manager errors are wrapped in SSOException, so the method never returns false.
	 */
	private static boolean initializeKeyExchange(ModuleStarter moduleStarter) throws SSOException {
        if (SSOServerConf.isKeyExchangeDHSupport()) {
			try {
                cryptoKeyManager.initialize(moduleStarter);
            } catch (Exception cryptoException) {
                throw new SSOException(cryptoException);
            }
		}
		if (SSOServerConf.isKeyExchangeRSASupport()) {
		    // Set KeyExchange RSA variables
			if (null == configPath)
			{
				signerCertPath = SSOUtil.toAbsolute(SSOServerConf.getKeyExchangeSignerCertPath());
				rootCertPath = SSOUtil.toAbsolute(SSOServerConf.getKeyExchangeRootCertPath());
				signerPrivateKeyPath = SSOUtil.toAbsolute(SSOServerConf.getKeyExchangeSignerPrivateKeyPath());
				signerPrivateKeyPassword = SSOServerConf.getKeyExchangeSignerPrivateKeyPassword();
			}
			else
			{
				// Configured paths are treated as relative to configPath, e.g. certs/root.der
				// under /opt/sso/ becomes /opt/sso/certs/root.der.
				signerCertPath = (new StringBuffer().append(configPath).append(SSOServerConf.getKeyExchangeSignerCertPath())).toString();
				rootCertPath = (new StringBuffer().append(configPath).append(SSOServerConf.getKeyExchangeRootCertPath())).toString();
				signerPrivateKeyPath = (new StringBuffer().append(configPath).append(SSOServerConf.getKeyExchangeSignerPrivateKeyPath())).toString();
				signerPrivateKeyPassword = SSOServerConf.getKeyExchangeSignerPrivateKeyPassword();
			}
			try {
                // Loads the RSA material, then runs the same module-only initialization that DH
                // mode uses, so with both modes enabled that second call happens twice.
                cryptoKeyManager.initialize(tcryptoModule,signerCertPath, rootCertPath, signerPrivateKeyPath,
                        signerPrivateKeyPassword);
                cryptoKeyManager.initialize(moduleStarter);
            } catch (Exception cryptoException) {
                throw new SSOException(cryptoException);
            }
		}
        return true;
	}

	/**
	* @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	*/
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// GET and POST share one handler, so every action can arrive either way.
		doPost(req, resp);
	}

	/**
	* @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	*/
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

        // The P3P header is added before the initialization and license checks, so error replies
        // carry it too.
        if (SSOServerConf.getP3P() != null) {
            resp.addHeader("P3P", SSOServerConf.getP3P());
        }
        // Requests that arrive before a successful init, or after destroy, get 406.
        if (!initialized) {
            Common.println(Common.format(2400021, null));
            resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, Common.format(2400021, null));
            return;
        }

        
        // The license is checked lazily against the host name, port and context path of a request.
        // A failure answers 406 and leaves the flag false, so the next request checks again.
        if (!licenseVerified) {
			licenseVerified = checkLicense(req.getServerName(), String.valueOf(req.getServerPort()),req.getContextPath());
			if (!licenseVerified){
				Common.println(Common.format(1200002, new Object[]{VER}));
				ServerCommon.ssoSystemLogger.error(
                                SSOServerConf.getThisHost(),
                                2400013,
	                    Common.format(2400013, null));
				resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, Common.format(2400013, null));
				return;
            }else{
                Common.println(Common.format(1100003, new Object[]{VER}));
            }
        }

        // A request with no action works as a liveness probe: the reply carries the current time,
        // its HMAC and serverUid. If HMAC generation throws NoSuchAlgorithmException, the error is
        // logged and the reply still goes out with a null mac.
        String action = req.getParameter("tmaxsso_action");
        if(null == action) {
        	// 이중화 장비 동일여부 체크 
        	String time = String.valueOf(SSOUtil.getTime());
    		String mac = null;
    		try {
    			mac = SSOUtil.generateHmac(time.getBytes("utf-8"));
    		} catch (NoSuchAlgorithmException ex) {
    			ServerCommon.ssoSystemLogger.error(
                                SSOServerConf.getThisHost(),
                                2300080,
                        Common.format(2300080, null));

    		}

    		SSOUtil.response(resp, time, mac,serverUid);
            return;
        }

        // SSO 런타임 컨피규어레이션 ( Reload )
        if(reload) {
			// With reload on, the configuration is read again for each action request before
			// dispatch; a failure aborts the request with ServletException.
			Common.println(Common.format(1100005, null));
			try{
				ServerCommon.init();
			}catch(Exception ex){
				throw new ServletException(ex);
			}
        }

        // Collects synchronization messages from the handlers that change session state:
        // registration, distribution, deletion, update and logout-URL update.
        List syncMsgs = new ArrayList();

		// Action names are matched exactly; an unknown action is logged at debug level and
		// answered with 400.
		if (action.equals(Common.ACTION_TOKEN_REGISTRATION)) {
			regist(req, resp, syncMsgs);
		} else if (action.equals(Common.ACTION_TOKEN_DISTRIBUTION)) {
			distribute(req, resp, syncMsgs);
		} else if (action.equals(Common.ACTION_TOKEN_DELETION)) {
			delete(req, resp, syncMsgs);
		} else if (action.equals(Common.ACTION_HANDSHAKE)) {
			handshake(req, resp);
		} else if (action.equals(Common.ACTION_CHECK_REGISTRATION)) {
			checkRegistration(req, resp);
        } else if (action.equals(Common.ACTION_TOKEN_UPDATION)) {
            update(req, resp, syncMsgs);
        } else if (action.equals(Common.ACTION_LOGOUTURL_UPDATION)) {
            updateLogoutURL(req, resp, syncMsgs);
		} else if (action.equals(Common.ACTION_REQUEST_SESSIONID)) {
			getSessionID(req, resp);
		} else if (action.equals(Common.ACTION_HEARTBEAT_CHECK)) {
			processHeartbeatCheck(req, resp);
		} else {
			ServerCommon.ssoSystemLogger.debug(
                                SSOServerConf.getThisHost(),
	                    2300081,
	                    Common.format(2300081, null));
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, Common.format(2300081, null));
			return;
		}

	}

	/**
	 * Accepts either license: the tmaxssoserver file is tried first, then tmaxeamserver. The agent
	 * limit comes from the service_agent_max_number restriction in the tmaxssoserver file and
	 * defaults to 5; it is read even when the check failed. A non-numeric value makes parseInt
	 * throw, and that is wrapped in SSOException.
	 */
	private static boolean checkLicense(String addr,String port,String context) throws SSOException {
		boolean ret = false;
		try {
			ret = SSOUtil.verifyLicense(NAME_SSO, VER, configPath, NAME_SSO + ".lic", addr, port, context);
			if (!ret) ret = SSOUtil.verifyLicense(NAME_EAM, VER, configPath, NAME_EAM + ".lic", addr, port, context);

			/*---------------------------------------*/
			// read agent numbers. default 5.
			/*---------------------------------------*/
			String maxAgentNumber = SSOUtil.getRestrictionValue(configPath, NAME_SSO + ".lic", "service_agent_max_number");
			int number = 5;
			if (null != maxAgentNumber) {
				number = Integer.parseInt(maxAgentNumber);
			}

			Common.println(Common.format(2100023, new Object[]{String.valueOf(number)}));

			// setting max service agent number.
			serviceAgentManager.setMaxAgentNumber(number);

			return ret;
		} catch (Exception e) {
			throw new SSOException(e);
		}
	}

	   /**
	    * Writes a page that submits itself to the next URL. When neither cs_install_url nor
	    * tmaxsso_next is given, cs_next_url becomes the target, for the case after a client module
	    * install. If writing fails, sendError reports it.
	    */
	   static void processRequestConfirmScript(HttpServletRequest request,
	   		HttpServletResponse response) throws IOException
	   {
		   	String installURL = request.getParameter("cs_install_url");
		   	String nextURL = request.getParameter("tmaxsso_next");
		   	if (nextURL == null && installURL == null)
		   		//after install, site redirection
		   		nextURL = request.getParameter("cs_next_url");

			String responseMessage = makeConfirmScript(installURL, nextURL);
			try{
				Writer writer = new BufferedWriter(response.getWriter());
				writer.write(responseMessage);
				writer.flush();
			}catch(IOException ioe){
				ioe.printStackTrace();
				sendError(request, response, "fail response confirmscript");
			}
	   }

	   /**
	    * Builds the confirm page as one string: script helpers for the ActiveX check and for
	    * copying the session cookie, an onload handler that submits the form, and an object tag
	    * for the configured CLSID. The install URL goes into single-quoted script strings and the
	    * next URL into an HTML attribute, each through its own escaper.
	    */
	   private static String makeConfirmScript(String installURL, String nextURL) {
		   StringBuffer buffer = new StringBuffer();
		   buffer.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n");
		   buffer.append("<html>\n");
		   buffer.append("<title>sso redirection confirm by Server (confirm)</title>\n");
		   buffer.append("<script language = 'Javascript'> \n");

			buffer.append("function isInstalledActiveX(progid) { \n");
			buffer.append("\t\tvar isInstall = false; \n");
			buffer.append("\t\ttry { \n");
			buffer.append("\t\t\tvar obj = new ActiveXObject(progid); \n");
			buffer.append("\t\t\tif (obj) \n");
			buffer.append("\t\t\t\tisInstall = true; \n");
			buffer.append("\t\t\telse \n");
			buffer.append("\t\t\t\tisInstall = false; \n");
			buffer.append("\t\t} catch(e) { \n");
			buffer.append("\t\t\tisInstall = false; \n");
			buffer.append("\t\t} \n");
			buffer.append("\t\tif (!isInstall) { \n");
			// Both script uses of the install URL go through escapeScript because they sit inside
			// single-quoted JavaScript literals; a null URL is written as the text null.
			buffer.append("\t\t\talert('need install move url : ' + '" + escapeScript(installURL) + "'); \n");
			buffer.append("\t\t\tlocation.href = '" + escapeScript(installURL) + "'; \n");
			buffer.append("\t\t} \n");
			buffer.append("\t\treturn isInstall; \n");
			buffer.append("} \n");

			buffer.append("function tmaxeam_activeX_action(){\n");
			buffer.append("\t\ttmaxsso_cookie = document.Test.GetSessionIndex();\n");
			buffer.append("\t\tif (tmaxsso_cookie != null && tmaxsso_cookie != \"\") { \n");
			buffer.append("\t\t\tdocument.cookie = 'tmaxsso_sessionindex=' + document.Test.GetSessionIndex() + ';Path=/';\n");
			buffer.append("\t\t\talert('cookie(daemon) : ' + document.cookie);\n");
			buffer.append("\t\t} \n");
			buffer.append("}\n");

			buffer.append("function tmaxeam_submit(){ \n");
			buffer.append("\t\tprogid = '" + SSOServerConf.getCsSsoModuleProgID() + "'; \n");
			buffer.append("document.tmaxeamfm.submit();\n");
			buffer.append("}\n");

			buffer.append("</script>\n");
			buffer.append("<body onload='tmaxeam_submit()'>\n");
			buffer.append("<form name='tmaxeamfm' method='POST' ");
			buffer.append("' action='");
			// escapeHtml keeps quotes in the next URL from ending the action attribute; a null URL
			// is appended as the text null.
			buffer.append(escapeHtml(nextURL));
			buffer.append("'>\n");
			buffer.append("<p><object classid=\"CLSID:"	+ SSOServerConf.getCsSsoModuleCLSID()	+ "\" width=\"0\" height=\"0\" id=\"Test\" >");
			buffer.append("</object>\n");
			buffer.append("</body>\n</html>\n");

			return buffer.toString();
	    }

	// Escapes text placed inside an HTML attribute value
	private static String escapeHtml(String text) {
		// Returns null for null input so callers can pass optional values. Example: a"b<c becomes
		// a&quot;b&lt;c. Single quotes become &#39; because the generated attributes are
		// single-quoted.
		if (text == null) return null;
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&') escaped.append("&amp;");
			else if (c == '<') escaped.append("&lt;");
			else if (c == '>') escaped.append("&gt;");
			else if (c == '"') escaped.append("&quot;");
			else if (c == '\'') escaped.append("&#39;");
			else escaped.append(c);
		}
		return escaped.toString();
	}

	// Escapes text placed inside a single-quoted JavaScript string literal
	private static String escapeScript(String text) {
		// Null stays null. Each character is handled once, so the backslashes added here are not
		// escaped again; e.g. it's becomes it\'s. The character < becomes \x3c, so a value
		// containing </script> cannot close the surrounding script block.
		if (text == null) return null;
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') escaped.append("\\\\");
			else if (c == '\'') escaped.append("\\'");
			else if (c == '"') escaped.append("\\\"");
			else if (c == '<') escaped.append("\\x3c");
			else if (c == '\n') escaped.append("\\n");
			else if (c == '\r') escaped.append("\\r");
			else escaped.append(c);
		}
		return escaped.toString();
	}

	// 이중화 장비 동일여부 체크 
	 public static boolean processHeartbeatCheck(HttpServletRequest request, HttpServletResponse response ) throws IOException
	 {
		// Answers an agent heartbeat with the current time, its HMAC and serverUid, but only while
		// the agent passes the licensed agent count check. A missing tmaxsso_serv throws
		// IllegalArgumentException. An HMAC algorithm failure is logged and returns false without
		// writing a reply.
		String time = String.valueOf(SSOUtil.getTime());
		String mac = null;
		boolean ret = false;
		String serviceName = request.getParameter("tmaxsso_serv");
		if (null == serviceName) throw new IllegalArgumentException(Common.format(2300089, new Object[]{"serviceName", serviceName}));

		try
		{
			mac = SSOUtil.generateHmac(time.getBytes("utf-8"));
		} catch (NoSuchAlgorithmException ex) {
			ServerCommon.ssoSystemLogger.error(
                            SSOServerConf.getThisHost(),
                            2300080,
                    Common.format(2300080, null));
			return false;
		}
		// The agent is identified by its remote address, resolved with the configured
		// remote-address setting, together with the service name; a false result is answered with
		// 400.
		ret = serviceAgentManager.checkOverMaxAgentNumber(Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()), serviceName);
		
		if(!ret)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, Common.format(2400022, null));
			return false;
		}
		else {
			SSOUtil.response(response, time, mac,serverUid);
		}
		return true;
	 }

	/**
	 * Exposes the shared manager to other server classes.
	 */
	public static SessionContextManager getSessionContextManager() {
		return sessionContextManager;
	}

	/**
	 * Looks up the session of the request by id type. Type 1 returns it directly. Type 2 returns
	 * it only when roles are enabled and the identity maps to a unique id for the service. Any
	 * other type, a missing mapping or an SQL error (which is logged) gives null.
	 */
	public static SessionInfo getRegistered(
			HttpServletRequest request,
			String identity,
			int idtype,
			String service) {
		if (idtype == 1) {
			return sessionContextManager.getSessionInfo(request);
		} else if (idtype == 2) {

			if (!SSOServerConf.isNeedRole()) return null;
			String uniid = null;
			try
			{
				uniid = ServerCommon.tokenManager.getUniidWithIdentity(service, identity);
	        } catch (SQLException e){
	        	ServerCommon.ssoSystemLogger.error(
                                SSOServerConf.getThisHost(),
                                2300072,
		            Common.format(2300072, null));
			}
			if (uniid != null) {
				return sessionContextManager.getSessionInfo(request);
			}
		}
		return null;
	}

	/**
	 * this method checks whether the access token is registered in the server and it is valid,
	 * and writes the result (with the session info if registered) to the response.
	 * @param request - HttpServletRequest Object
	 * @return boolean - true if the check result was written to the response
	 */
	/**
	 * application에서 여기에 unique-id 와 함께 id-type을 보낸다.
	 * id-type은 common 또는 role등이 될 수 있다.
	 */
	public static boolean checkRegistration(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		// The agent name is needed only for id type 2 lookups and for the audit entries.
		String serviceAgent = request.getParameter("tmaxsso_serv");

			//get unique-id
		String idType = request
				.getParameter("tmaxsso_idtype");
		String identity = request.getParameter("tmaxsso_identity");
        ServerCommon.ssoSystemLogger.debug(
                        SSOServerConf.getThisHost(),
                        2000002,
            Common.format(2000002, new Object[] {"chckRegistration"}));
		// Only the id types 1 and 2 are accepted; anything else, or no type, gets 400.
		if (null == idType
				|| !(idType.equals(String.valueOf(1)) || idType
						.equals(String.valueOf(2)))) {
			ServerCommon.ssoSystemLogger.error(
                            SSOServerConf.getThisHost(),
                                2300082,
                     Common.format(2300082, new Object[] {idType}));
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					Common.format(2300082, new Object[] {idType}));
			return false;
		}
		else {
			if (null == identity) {
				ServerCommon.ssoSystemLogger.error(
                        SSOServerConf.getThisHost(),
                        2300083,
                        Common.format(2300083, null));
				response.sendError(HttpServletResponse.SC_BAD_REQUEST,Common.format(2300083, null));
				return false;
			}
			// The identity arrives hex-encoded and is decoded before it is used in lookups and log
			// text.
			identity = CommonUtil.decodeFromHex(identity);
			SessionInfo sessionInfo = null;
			TmaxSSOManagedToken managedToken = null;
			TmaxSSOToken token = null;

			String idInfo = null;
			// Type 1 takes the stored session info, plus the managed token if it is still within
			// the token valid time; a valid token also has its managed time updated.
			if (idType.equals(String.valueOf(1))) {
				sessionInfo = sessionContextManager.getSessionInfo(request);
				managedToken = sessionContextManager.getTmaxSSOManagedToken(request);
				if (managedToken != null && managedToken.isValid(SSOUtil.getTime(), SSOServerConf.getTokenValidTime())) {
					sessionContextManager.updateManagedTokenTime(request);
					token = managedToken.getToken();
				}
				// identity refering common
				idInfo = (new StringBuffer()).append(identity).append("(C)").toString();

			} else if (idType.equals(String.valueOf(2))) {
				//identity refering unique-id
				if (!SSOServerConf.isNeedRole()) return false;
				// Type 2 needs role support, and without it false is returned with nothing
				// written. It also needs an agent name, because the unique id is looked up per
				// agent.
				if(serviceAgent == null) {
					//serviceAgent is null, send bad request error to client
					 ServerCommon.ssoSystemLogger.error(
                             SSOServerConf.getThisHost(),
                                2300084,
                                Common.format(2300084, null));
					 response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return false;
				}
				// Labels the identity with (I) for the audit message.
				idInfo = Common.format(1100084, new Object[] { (new StringBuffer()).append(identity).append("(I)'").toString() }, false);
				String uniid = null;
				try
				{
					uniid = ServerCommon.tokenManager.getUniidWithIdentity(serviceAgent, identity);
		        } catch (SQLException e){
		        	ServerCommon.ssoSystemLogger.error(
	                    SSOServerConf.getThisHost(),
                        2300072,
	                    Common.format(2300072, null));
		            return false;
				}

				// Session data is read only when the identity is known to the agent; an SQL error
				// returns false without writing a reply.
				if (uniid != null)
				{
					sessionInfo = sessionContextManager.getSessionInfo(request);
					managedToken = sessionContextManager.getTmaxSSOManagedToken(request);
					if (managedToken != null && managedToken.isValid(SSOUtil.getTime(), SSOServerConf.getTokenValidTime())) {
						sessionContextManager.updateManagedTokenTime(request);
						token = managedToken.getToken();
					}
				}

			}

			//check sessionInfo or token & set writer
			response.setContentType("text/plain; charset=utf-8");
			// Reply precedence: stored session info first, then a session info built from the
			// valid token (session index, common name, HTTP session id, token time, client
			// address), else tmaxsso_haslogin=no. Both yes forms hex-encode the encoded
			// SessionInfo after tmaxsso_haslogin=yes, a newline and tmaxsso_sessinfo=.
			Writer w = new BufferedWriter(response.getWriter());
			if (sessionInfo != null) {
				w.write((new StringBuffer()).append("tmaxsso_haslogin=yes\ntmaxsso_sessinfo=")
						.append(Hex.encode(sessionInfo.getEncoded())).toString());
				ServerCommon.ssoAuditLogger.info(
                    identity,
                    Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                    serviceAgent,
                    SSOAuditLog.CHECK_REGISTRATION,
                    true,
                    2100017,
                    Common.format(2100017, new Object[]{idInfo}));
			} else if (token != null) {
				w.write((new StringBuffer()).append("tmaxsso_haslogin=yes\ntmaxsso_sessinfo=")
						.append(Hex.encode((new SessionInfo(Common.getSessionIndexAnyway(request), token.getCommon(), request.getSession().getId(), token.getTime(), Common.getRemoteAddr(request))).getEncoded())).toString());
				ServerCommon.ssoAuditLogger.info(
                    identity,
                    Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                    serviceAgent,
                    SSOAuditLog.CHECK_REGISTRATION,
                    true,
                    2100017,
                    Common.format(2100017, new Object[]{idInfo}));
			} else {
				w.write("tmaxsso_haslogin=no");
				ServerCommon.ssoAuditLogger.info(
                    identity,
                    Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                    serviceAgent,
                    SSOAuditLog.CHECK_REGISTRATION,
                    true,
                    2100018,
                    Common.format(2100018, new Object[]{idInfo}));
			}
			// Flushes the buffered writer so the body reaches the response; true means a reply was
			// written, including the no-login case.
			w.flush();
		}
		return true;
	}

	/**
	 * Dispatches a key handshake on keymode: RSA goes to rsaHandshake and DH to dhHandshake. A
	 * missing or other value throws IllegalArgumentException out of doPost.
	 */
	public static boolean handshake(
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException{

        String exchangeType = request.getParameter("keymode");
        boolean ret = false;

        if (null == exchangeType || !(exchangeType.equals(CryptoKeyManager.RSA) || exchangeType.equals(CryptoKeyManager.DH))) {
			throw new IllegalArgumentException(Common.format(2300089, new Object[] {"keymode", exchangeType}));
        }else{
	        if (exchangeType != null && exchangeType.equals(CryptoKeyManager.RSA)){

				ret = rsaHandshake(request, response);

	        }else{

	        	ret = dhHandshake(request, response);

	        }
        }
        return ret;
	}

	/**
	 * Feeds the client's key exchange message to the key manager and writes the reply as
	 * ISO-8859-1 text. Any exception from the key manager, or a null reply, gives 406.
	 */
	private static boolean rsaHandshake(
			HttpServletRequest request,
			HttpServletResponse response) throws IOException{

        String keyExchangeMessage = request.getParameter("keyexchange_message");
		String keyMode = request.getParameter("keymode");


        Hashtable parameters = new Hashtable();
        parameters.put("keyexchange_message", keyExchangeMessage);
        // Hashtable refuses null values, so keymode is added only when present.
        if(keyMode != null)
        	parameters.put("keymode", keyMode);
        String responseMessage = null;

		try {
            responseMessage = cryptoKeyManager.recv(parameters);
        } catch (Exception keyException) {
            keyException.printStackTrace();
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,"Fail RSA Key Exchange");
            return false;
        }
        if (null == responseMessage) {
          response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,"Fail RSA Key Exchange");
          return false;
        }

        ServerCommon.ssoSystemLogger.info(
                        SSOServerConf.getThisHost(),
                        2100022,
            Common.format(2100022, null));
        // Encodes sent parameters.
        response.setContentType("text/plain; charset=iso8859-1");
        Writer w = new BufferedWriter(response.getWriter());
        w.write(responseMessage);
        w.flush();


        return true;

	}
    /**
     * Runs the DH side of key agreement for one agent. The client public key, algorithm, key size
     * and agent name are all required. If any is missing, or the key manager throws
     * NumberFormatException, no reply exists and 406 is sent.
     */
    private static boolean dhHandshake(
			HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException{

        String clientPublicKey = request.getParameter("publickey");
        String algorithm = request.getParameter("algorithm");
        String keySize = request.getParameter("keysize");
        String serviceAgent = request.getParameter("tmaxsso_serv");
		String keyMode = request.getParameter("keymode");


        // An absent or empty public key is reported with 400 before the full parameter check.
        if (null == clientPublicKey||clientPublicKey.length() <= 0) {
        	ServerCommon.ssoSystemLogger.error(
                SSOServerConf.getThisHost(),
                2300085,
                    Common.format(2300085, null));
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, Common.format(2300085, null));
			return false;
		}

        String responseMessage = null;
        if (    clientPublicKey == null || clientPublicKey.length() <= 0 ||
                algorithm == null || algorithm.length() <= 0 ||
                keySize == null || keySize.length() <= 0||
                serviceAgent == null || serviceAgent.length() <= 0
            ) {

        	Common.println("invalid handsahke");

        } else {
            try {
                Hashtable parameters = new Hashtable();
				// keymode is optional and Hashtable cannot hold null, so it is added only when
				// present.
				if(keyMode != null)
					parameters.put("keymode", keyMode);
                parameters.put("publickey", clientPublicKey);
                parameters.put("algorithm", algorithm);
                parameters.put("keysize", keySize);
                parameters.put("tmaxsso_serv", serviceAgent);
                responseMessage = cryptoKeyManager.recv(parameters);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (null == responseMessage) {
        	response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE,"Sever ResponseMessage is not invalid");
  		  return false;
  		}
        // Encodes sent parameters.
    	response.setContentType("text/plain; charset=iso8859-1");
        // The reply is written as ISO-8859-1 text, the same as on the RSA path.
        Writer w = new BufferedWriter(response.getWriter());
        w.write(responseMessage);
        w.flush();

        return true;
    }
	/**
	 * @param req - HttpServletRequest Object
	 * @param resp - HttpServletResponse Object
	 * @param returnURL - target URL
	 * @param encodedSessionIndex - the encoded session index, added to the parameters if not null
	 * @throws IOException
	 * @description redirect the request parameters to the target URL
	 */


    private static void redirection(
			HttpServletRequest req,
			HttpServletResponse resp,
			String returnURL,
			String encodedSessionIndex) throws IOException {
		//get parameter list
		Hashtable table = new Hashtable();
		// Forwards the request's own parameters, as selected by extractParams with true, to
		// returnURL and adds the encoded session index when one is given. The encoding defaults to
		// utf-8 when tmaxsso_enco is empty, and the method follows the incoming request through
		// getServiceMethod.
		Hashtable t = SSOUtil.extractParams(req, true);
		table.putAll(t);
		if (encodedSessionIndex != null)
			table.put("tmaxsso_sessionindex", encodedSessionIndex);

		//set encoding
		String encoding = req.getParameter("tmaxsso_enco");
		if (encoding == null || encoding.length() == 0)	encoding = "utf-8";

		//check method
		String method = SSOUtil.getServiceMethod(req);

		//redirection
		SSOUtil.sendRedirect(resp, returnURL, method, table, encoding);
	}

    private static void redirectionWithActiveX(
            HttpServletRequest req,
            HttpServletResponse resp,
            String returnURL,
            boolean keyfile,
            String encodedSessionIndex,
            String clsid,
            boolean isLogoutAction) throws IOException {
        //get parameter list
        Hashtable table = new Hashtable();
        // Uses the same parameter set as redirection, but SSOUtil.sendRedirectWithActiveX also
        // gets the key-file flag, session index, HTTP session id, CLSID and logout flag to build
        // the client-module page. getSession creates an HTTP session if none exists.
        Hashtable t = SSOUtil.extractParams(req, true);
        table.putAll(t);
        if (encodedSessionIndex != null)
            table.put("tmaxsso_sessionindex", encodedSessionIndex);
        //set encoding
        String encoding = req.getParameter("tmaxsso_enco");
        if (encoding == null || encoding.length() == 0) encoding = "utf-8";
        //check method
        String method = SSOUtil.getServiceMethod(req);
        // redirection
        SSOUtil.sendRedirectWithActiveX(resp, returnURL, method, table, encoding, keyfile,
                encodedSessionIndex, req.getSession().getId(), clsid, isLogoutAction);
    }

    private static void redirectionWithSessionID(
            HttpServletRequest req,
            HttpServletResponse resp,
            String returnURL,
            String encodedSessionIndex) throws IOException {
        //get parameter list
        Hashtable table = new Hashtable();
        // Works like redirection and adds the session-id operation type plus tmaxsso_sessionid in
        // the form JSESSIONID=<id>, so the target receives this server's HTTP session id. The
        // session is created here if the request has none.
        Hashtable prevParam = SSOUtil.extractParams(req, true);
        table.putAll(prevParam);

        //set encoding
        String encoding = req.getParameter("tmaxsso_enco");
        if (null == encoding || encoding.length() == 0) encoding = "utf-8";

        //check method
        String method = SSOUtil.getServiceMethod(req);
        // redirection
        table.put(Common.PARAM_OPERATION_TYPE, Common.TYPE_REGIST_SESSIONID);
        table.put("tmaxsso_sessionid", (new StringBuffer())
                .append("JSESSIONID=").append(req.getSession().getId()).toString());

        if(encodedSessionIndex != null)
        	table.put("tmaxsso_sessionindex", encodedSessionIndex);
        SSOUtil.sendRedirect(resp, returnURL, method, table, encoding);
    }

    private static void redirectionWithSessionIDWithActiveX(
            HttpServletRequest req,
            HttpServletResponse resp,
            String returnURL,
            boolean keyfile,
            String encodedSessionIndex,
            String clsid,
            boolean isLogoutAction) throws IOException {
        //get parameter list
        Hashtable table = new Hashtable();
        // Combines the session-id parameters of redirectionWithSessionID with the ActiveX page of
        // redirectionWithActiveX.
        Hashtable prevParam = SSOUtil.extractParams(req, true);
        table.putAll(prevParam);

        //set encoding
        String encoding = req.getParameter("tmaxsso_enco");
        if (null == encoding || encoding.length() == 0) encoding = "utf-8";

        //check method
        String method = SSOUtil.getServiceMethod(req);
        // redirection
        table.put(Common.PARAM_OPERATION_TYPE, Common.TYPE_REGIST_SESSIONID);
        table.put("tmaxsso_sessionid", (new StringBuffer())
                .append("JSESSIONID=").append(req.getSession().getId()).toString());
        if(encodedSessionIndex != null)
        	table.put("tmaxsso_sessionindex", encodedSessionIndex);

        SSOUtil.sendRedirectWithActiveX(resp, returnURL, method, table, encoding, keyfile,
                encodedSessionIndex, req.getSession().getId(), clsid, isLogoutAction);
    }

	private static void redirection2(
			HttpServletRequest req,
			HttpServletResponse resp,
			String returnURL,
			String sessionIdx,
			String encodedToken,
			String encodedNextURL) throws IOException, ServletException {
		//get parameter list
		Hashtable table = new Hashtable();
		// Builds the distribution redirect. Token, session index and next URL are set only when
		// non-null, the session id is added when session update is on, and the result is always
		// POSTed.
		if (encodedToken != null) { table.put("tmaxsso_tokn", encodedToken);	}
		if (sessionIdx != null) {
			table.put("tmaxsso_sessionindex", sessionIdx);
		}
		if (encodedNextURL != null)
			table.put("tmaxsso_next", encodedNextURL);


		if(SSOServerConf.isSessionUpdateUsing())
		{
			table.put(Common.PARAM_OPERATION_TYPE, Common.TYPE_REGIST_SESSIONID);
			table.put("tmaxsso_sessionid", (new StringBuffer())
					.append("JSESSIONID=").append(req.getSession().getId()).toString());
		}



		// putAll runs after the explicit values, so any key that extractParams also returns
		// replaces the value set above.
		Hashtable t = SSOUtil.extractParams(req, false);
		table.putAll(t);

		//set encoding
		String encoding = req.getParameter("tmaxsso_enco");
		if (encoding == null || encoding.length() == 0) encoding = "utf-8";

		SSOUtil.sendRedirect(resp, returnURL, "post", table, encoding);
	}


	/**
	 * Registers a token produced inside the server, with this host as the agent name, and returns
	 * the raw session index from processRegist, or null. Nothing is encrypted or set as a cookie
	 * here.
	 */
	public static String regist(
			HttpServletRequest request,
			TmaxSSOToken token,
			boolean keepSingle,
			boolean overwrite) {


		List syncMsgs = new ArrayList();
		String sessionIdx = processRegist(request, token, SSOServerConf.getThisHost(), keepSingle, overwrite, syncMsgs);
		// Login and access are logged only with a non-zero log level and a configured logger.
		if (SSOServerConf.getLogLevel() != 0 && ServerCommon.logger != null) {
		  ServerCommon.logger.logLogin(request, token.getTokenID(), request.getParameter("tmaxsso_serv"), token.getIdentity());
		  ServerCommon.logger.logAccessSuccess(request.getParameter("tmaxsso_serv"), token.getCommon(), Common.getRemoteAddr(request), Common.getAuthenticationPath(request));
		}
		return sessionIdx;
	}

	/**
	 * Logs out the session named by the cookie or by the tmaxsso_sessionindex parameter, passing
	 * singleLogout on as the all-logout flag of processDelete. A missing index, or one rejected by
	 * the enhanced address check, returns false.
	 */
	public static boolean unregist(
			HttpServletRequest request, boolean singleLogout) throws Exception{
		List syncMsgs = new ArrayList();
		String sessionIndex = Common.getSessionIndexAnyway(request);
		if (sessionIndex == null) {
			sessionIndex = request.getParameter("tmaxsso_sessionindex");
		}

		if (SSOServerConf.isEnhancedSessionIndex()) {
			sessionIndex = checkEnhancedSessionIndex(sessionIndex, Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()));
		}
		if (sessionIndex != null) {
			return processDelete(request, sessionIndex, SSOServerConf.getThisHost(), singleLogout, syncMsgs);

		} else {
			return false;
		}
	}

	public static boolean regist(
			HttpServletRequest request,
			HttpServletResponse resp,
			TmaxSSOToken token,
			boolean keepSingle,
			boolean overwrite) throws Exception {
		String sessionIndex = null;
		sessionIndex = processRegist(request, token, SSOServerConf.getThisHost(), keepSingle, overwrite, new ArrayList());
		if (sessionIndex != null) {
			if (SSOServerConf.isEnhancedSessionIndex()) {
				String raw = (new StringBuffer().append(sessionIndex).append("|")
						.append(Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr())).append("|").append(SSOUtil.getTime()).toString());
				sessionIndex = SimpleEnker2.encrypt(raw);
			}

			resp.addCookie(new Cookie("tmaxsso_sessionindex", sessionIndex));

			//경우에 따라 여기에서 객체 생성하는게 맞나 확인해야 함.
			if (SSOServerConf.getLogLevel() != 0 && ServerCommon.logger != null) {
			  ServerCommon.logger.logLogin(request, token.getTokenID(), request.getParameter("tmaxsso_serv"), token.getIdentity());
			  ServerCommon.logger.logAccessSuccess(request.getParameter("tmaxsso_serv"), token.getCommon(), Common.getRemoteAddr(request), Common.getAuthenticationPath(request));
			}

			return true;
		}
		return false;
	}

	/**
	 * Handles the registration action from an agent. It decodes the agent-encrypted token,
	 * registers it through processRegist, issues the encrypted session index cookie and redirects
	 * back to the hex-decoded tmaxsso_next URL. A missing return URL gets 400. A missing agent or
	 * token, or any exception, redirects back without a session index. Returns true only when a
	 * session index was created.
	 */
	public static boolean regist(
			HttpServletRequest request,
			HttpServletResponse response, List syncMsgs) throws IOException
	{

		String requestIP = Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr());
		boolean ret = false;
		ServerCommon.ssoAuditLogger.debug(
                null,
                requestIP,
                SSOServerConf.getThisHost(),
                SSOAuditLog.REGISTRATION,
                true,
                2000010,
                Common.format(2000010, null));

		// get request-ID which is target URL
		String returnURL = request.getParameter("tmaxsso_next");
		String serviceAgent = request.getParameter("tmaxsso_serv");
		String encodingString = request.getParameter("tmaxsso_tokn");

		if (null == returnURL || 0 == returnURL.length()) {
			ServerCommon.ssoAuditLogger.error(
                                null,
                                requestIP,
                                serviceAgent,
                                SSOAuditLog.REGISTRATION,
                                false,
                            2300032,
                        Common.format(2300032, null));
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, Common.format(2300032, null));
			return false;
		}

		// Decoded before the agent check so that the later error paths can still redirect back.
		returnURL = CommonUtil.decodeFromHex(returnURL);
		if (null == serviceAgent || 0 == serviceAgent.length()) {
			ServerCommon.ssoAuditLogger.error(
                                null,
                                requestIP,
                                serviceAgent,
                                SSOAuditLog.REGISTRATION,
                                false,
                                    2300033,
                                    Common.format(2300033, null));
			redirection(request, response, returnURL, null);
			return false;
		}

		if (encodingString == null || encodingString.length() <= 0) {
			ServerCommon.ssoAuditLogger.error(
                                null,
                                Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                serviceAgent,
                                SSOAuditLog.REGISTRATION_AUDIT,
                                false,
                                2300035,
                            Common.format(2300035, null));
			//error pass
			redirection(request, response, returnURL, null);
			return ret;
		}

		try {

			String sessionIndex = null;
			String encodedSessionIndex = "";

			// The key held for this agent by the key manager decrypts the token.
			Key sessionKey = cryptoKeyManager.getKey(serviceAgent);

			//get decodeToken
			TmaxSSOToken ssoToken = TmaxSSOToken.decode(encodingString, sessionKey);

			// tmaxsso_checksingle=yes asks for a single-session check and tmaxsso_yesnoanswer=yes
			// allows ending the existing session; any other value counts as no.
			sessionIndex = processRegist(request, ssoToken, serviceAgent, "yes".equals(request.getParameter("tmaxsso_checksingle")), "yes".equals(request.getParameter("tmaxsso_yesnoanswer")), syncMsgs);
			if (sessionIndex != null) {
				ServerCommon.ssoAuditLogger.debug(
                                    ssoToken.getIdentity(),
                                    requestIP,
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION,
                                    true,
                                    2000061,
                                    Common.format(2000061, new Object[]{sessionIndex}));
				// "통신신청자" 를 SessionIndex 에 포함시킬것인가?
				if (SSOServerConf.isEnhancedSessionIndex()) {
					sessionIndex = (new StringBuffer()).append(sessionIndex).append("|").toString();
					if (request.getParameter("tmaxsso_clienitip") != null)
						if(!requestIP.equalsIgnoreCase(request.getParameter("tmaxsso_clienitip")))
							sessionIndex = (new StringBuffer()).append(sessionIndex).append(requestIP).append(",").append(request.getParameter("tmaxsso_clienitip")).append("|").toString();
						else
							sessionIndex = (new StringBuffer()).append(sessionIndex).append(requestIP).append("|").toString();
					else
						sessionIndex = (new StringBuffer()).append(sessionIndex).append(requestIP).append("|").toString();

					sessionIndex = (new StringBuffer()).append(sessionIndex).append(SSOUtil.getTime()).toString();
				}

				// The cookie value is encrypted whether or not the enhanced suffix was added.
				encodedSessionIndex = SimpleEnker2.encrypt(sessionIndex);

				Cookie cookie = new Cookie("tmaxsso_sessionindex", encodedSessionIndex);
				// Cookie age, path and domain come from configuration; the domain is set only when
				// configured.
				cookie.setMaxAge(SSOServerConf.getCookieMaxAge());
				cookie.setPath(SSOServerConf.getCookiePath());
				if(SSOServerConf.getCookieDomain() != null){ cookie.setDomain(SSOServerConf.getCookieDomain()); }
				response.addCookie(cookie);

				// cookie for the Domino web server domain
				if(SSOServerConf.getCookieDominoDomain() != null){
					// A second cookie with the same value is issued for the configured Domino
					// domain without a max age, so it lasts only for the browser session.
					Cookie cookieDomino = new Cookie("tmaxsso_sessionindex", encodedSessionIndex);
					cookieDomino.setPath(SSOServerConf.getCookiePath());
					cookieDomino.setDomain(SSOServerConf.getCookieDominoDomain());
					response.addCookie(cookieDomino);
				}

				// Stores the encrypted index as an HTTP session attribute, creating the session if
				// needed.
				if (SSOServerConf.isExpiredByHttpSession())
				{
					request.getSession(true)
							.setAttribute("__tmax_eam_session_index__", encodedSessionIndex);
				}

          		String logout = request.getParameter("tmaxsso_logout");
          		if(logout != null)
          		{
          			String logoutURL = CommonUtil.decodeFromHex(logout);
          			String sessionid = request.getParameter("tmaxsso_sessionid");
          			// Splitting on | keeps only the raw index, so the logout URL is filed under
          			// the same key whether or not the enhanced suffix was appended.
          			sessionContextManager.addLogoutURL(request, sessionIndex.split("\\|")[0], serviceAgent, logoutURL, sessionid);
					ServerCommon.ssoAuditLogger.info(ssoToken.getIdentity(),
							requestIP,
							serviceAgent,
							SSOAuditLog.REGISTRATION,
							true,
							1000023,
							Common.format(1000023, new Object[]{serviceAgent, logoutURL}));
          		}
				ret = true;
			}

			if (SSOServerConf.getLogLevel() != 0 && ServerCommon.logger != null) {
				ServerCommon.logger.logLogin(
						request,
						ssoToken.getTokenID(),
						serviceAgent,
						ssoToken.getIdentity());
				ServerCommon.logger.logAccessSuccess(
						serviceAgent,
						ssoToken.getCommon(),
						requestIP,
						Common.getAuthenticationPath(request));
			}
			// Also runs when registration produced no index, so the agent still gets a redirect
			// back.
			sendRedirect_ActiveX(request, response, returnURL, encodedSessionIndex, false);
		} catch(Exception e) {
			ServerCommon.ssoAuditLogger.error(
                                null,
                                requestIP,
                                serviceAgent,
                                SSOAuditLog.REGISTRATION_AUDIT,
                                false,
                                    2300034,
                                    Common.format(2300034, new Object[]{Common.toString(e)}),
                            e);
			// Any failure after the parameter checks returns the browser to the agent without a
			// session index and leaves ret false.
			redirection(request, response, returnURL, null);
			new SSOException(e).printStackTrace();
		}
		return ret;
	}

	/**
	 * @param request
	 * @param token
	 * @param serviceAgent
	 * @param keep
	 * @param answer
	 * @param syncMsgs
	 * @description session info is added & single login check
	 */
	private static String processRegist(
			HttpServletRequest request,
			TmaxSSOToken token,
			String serviceAgent,
			boolean keep,
			boolean answer, List syncMsgs) {
		// Resolves the token to store and the user it belongs to, optionally ends the user's
		// existing session, registers the token and returns the new raw session index. Any lookup
		// failure returns null.
		TmaxSSOToken newToken = null;
        SSOUser user = null;
		String requestIP = null;

		requestIP = Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr());

		// With roles, a fresh token is read from the token store by common name when present, else
		// by user id; a token with neither is rejected. An SQL error is logged and then ends in
		// the null-token error below.
		if (SSOServerConf.isNeedRole()) {
			String common = token.getCommon();
			String id = token.getUserId();
			try
			{
				if (common != null && common.length() > 0){
					newToken = ServerCommon.tokenManager.getTokenWithCommon(
							token.getTokenID(),
							token.getServiceName(),
							token.getCommon());
				} else if (id != null && id.length() > 0){
					newToken = ServerCommon.tokenManager.getTokenWithIdentity(
							token.getTokenID(),
							token.getServiceName(),
							token.getUserId(),
							token.getServiceName());
				} else {
					ServerCommon.ssoAuditLogger.error(
                                                null,
                                                requestIP,
                                                serviceAgent,
                                                SSOAuditLog.REGISTRATION,
                                                false,
                                            2300036,
                                    Common.format(2300036, null));
					return null;

				}
            } catch (SQLException se){
            	ServerCommon.ssoAuditLogger.error(
                                    token.getIdentity(),
                                    requestIP,
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION,
                                    false,
                                    2300072,
	                                    Common.format(2300072, null),
            						se);
            }
			if (newToken == null) {
				ServerCommon.ssoAuditLogger.error(
                                    null,
                                    requestIP,
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION,
                                    false,
                                        2300037,
                                        Common.format(2300037, null));
				return null;
			} else {
				ServerCommon.ssoAuditLogger.info(
                                    newToken.getIdentity(),
                                    requestIP,
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION,
                                    true,
                                    1000020,
                                    Common.format(1000020, new Object[]{newToken.getUniqueID()}));
				// set SSOUser
				user = new SSOUser(newToken.getUniqueID(), "(U)");
			}
		} else {
			// Without roles the incoming token is stored as it is and must carry a non-empty
			// identity. The user is keyed by that identity with suffix (C), whereas role mode keys
			// by unique id with (U).
			newToken = token;
			String identity = newToken.getIdentity();
			if (identity == null || identity.length() == 0) {
				ServerCommon.ssoAuditLogger.error(
                                    null,
                                    Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION,
                                    false,
                                        2300038,
                                        Common.format(2300038, null));
				return null;
			}
			ServerCommon.ssoAuditLogger.debug(
                            identity,
                            requestIP,
                            serviceAgent,
                            SSOAuditLog.REGISTRATION,
                            false,
                            2000028,
                            Common.format(2000028, new Object[]{identity}));
			// set SSOUser
			user = new SSOUser(identity, "(C)");
		}

		// With keep set, an existing session found for this request is ended only when answer is
		// true. Map-memory mode unregisters its token and logs out every agent at once,
		// HTTP-session mode sends per-agent deletion requests, and any other mode throws
		// RuntimeException. When answer is false the old session is only logged, and registration
		// still goes ahead.
		if (keep) {
			SessionInfo sessionInfo = sessionContextManager.getSessionInfo(request);
			//check exiting session
			if (null != sessionInfo) {
				ServerCommon.ssoAuditLogger.debug(
                                    user.identity,
                                    requestIP,
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION,
                                    true,
                                    1100007,
                                    Common.format(1100007, new Object[]{user.identity}));
				if (answer) {
                    if (sessionContextManager.getResourceManagedType() == SessionContextManager.MANAGED_MAPMEMORY) {
    					sessionContextManager.unregistTokenBySessionIndex(sessionInfo.sessionIndex, syncMsgs);
    					logoutBySessionIndex(request, sessionInfo.sessionIndex, user, true, syncMsgs);
    					if (SSOServerConf.getLogLevel() != 0 && ServerCommon.logger != null) {
    					  ServerCommon.logger.logLogout(request, newToken);
    					}
    					ServerCommon.ssoAuditLogger.info(
                                            user.identity,	//identity
                                            requestIP,
                                            serviceAgent,
                                            SSOAuditLog.REGISTRATION,
                                            true,
                                            2100009,
                                            Common.format(2100009, new Object[]{user.identity}));
                    } else if (sessionContextManager.getResourceManagedType() == SessionContextManager.MANAGED_HTTPSESSION) {
                        logoutRequest(request, sessionInfo.sessionIndex, user, syncMsgs);

                    } else {
                    	throw new RuntimeException("Unsupported SessionContext Type");
                    }
				} else {
					ServerCommon.ssoAuditLogger.debug(
                                    user.identity,
                                    requestIP,
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION,
                                    true,
                                    2100011,
                                    Common.format(2100011, new Object[]{user.identity}));
				}
			}
		}
		ServerCommon.ssoAuditLogger.info(
                                    user.identity + user.idType,	//identity
                                    requestIP,
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION,
                                    true,
                                    2100012,
                                    Common.format(2100012, new Object[]{newToken}));

		String sessionIndex = null;
        // registToken creates the index. addSession runs only with keep and ties user, index,
        // token id, HTTP session id, time and address together.
        sessionIndex = sessionContextManager.registToken(request, newToken, syncMsgs);

		if (keep) {
			//add session
			sessionContextManager.addSession(user, sessionIndex, newToken.getTokenID(), request
					.getSession().getId(), SSOUtil.getTime(), requestIP, syncMsgs);
		}
		ServerCommon.ssoAuditLogger.info(
                                    newToken.getIdentity(),
                                    Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                    serviceAgent,
                                    SSOAuditLog.REGISTRATION_AUDIT,
                                    true,
                                    2100001,
                                    Common.format(2100001, new Object[]{sessionIndex, newToken.getTokenID(), (new StringBuffer()).append(user.identity).append(user.idType).toString(), newToken.getServiceName()}));
		return sessionIndex;
	}

	/**
	 * Builds a page that submits itself for the local client module. If the ActiveX object with
	 * the configured ProgID loads, its session index is copied into a tmaxsso_sessionindex cookie.
	 * The form then submits every entry of list as hidden fields to actionURL. A null or empty
	 * method becomes post.
	 */
	private static String getScriptToUseLocaleModule(String actionURL, Hashtable list, String method) {
		String installURL = null;
          	installURL = (String)list.get("tmaxsso_rtrn");
	    if (installURL !=null)
	    {
	    	try {
				installURL = CommonUtil.decodeFromHex(installURL);
			} catch (IOException e) {
				ServerCommon.ssoSystemLogger.error(
                                        SSOServerConf.getThisHost(),
                                        2000000,
                     (new StringBuffer()).append("invalid PARAM_RETURNURL parameter : ").append(installURL).toString());
				e.printStackTrace();
			}
	    }

		StringBuffer sb = new StringBuffer();

		sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n");
		sb.append("<html>\n");
		sb.append("<title>sso redirection page by Server (distribution)</title>\n");
		sb.append("<script language = 'Javascript'> \n");

		sb.append("function isInstalledActiveX(progid) { \n");
		sb.append("\t\tvar isInstall = false; \n");
		sb.append("\t\ttry { \n");
		sb.append("\t\t\tvar obj = new ActiveXObject(progid); \n");
		sb.append("\t\t\tif (obj) \n");
		sb.append("\t\t\t\tisInstall = true; \n");
		sb.append("\t\t\telse \n");
		sb.append("\t\t\t\tisInstall = false; \n");
		sb.append("\t\t} catch(e) { \n");
		sb.append("\t\t\tisInstall = false; \n");		
		sb.append("\t\t} \n");
		sb.append("\t\treturn isInstall; \n");
		sb.append("} \n");

		sb.append("function delCookie(key) {\n");
		sb.append("     today = new Date();\n");
		sb.append("     today.setDate(today.getDate() - 1);\n");
		sb.append("     document.cookie = key + '=; path=/; expires=' + today.toGMTString() + ';';\n");
		sb.append("}\n");

		sb.append("function tmaxeam_activeX_action(){\n");
		sb.append("\t\ttmaxsso_cookie = document.Test.GetSessionIndex();\n");
		sb.append("\t\tif (tmaxsso_cookie != null && tmaxsso_cookie != \"\") { \n");
		sb.append("\t\t\tdocument.cookie = 'tmaxsso_sessionindex=' + document.Test.GetSessionIndex() + ';Path=/';\n");
		sb.append("\t\t} \n");
		sb.append("}\n");

		sb.append("function tmaxeam_submit(){ \n");
		sb.append("\t\tprogid = '" + SSOServerConf.getCsSsoModuleProgID() + "'; \n");
		sb.append("\t\tret = isInstalledActiveX(progid); \n");
		sb.append("\t\tif (ret) { \n");
		sb.append("\t\t\ttmaxeam_activeX_action();\n");
		sb.append("\t\t} \n");
		sb.append("document.tmaxeamfm.submit();\n");
		sb.append("}\n");

		sb.append("</script>\n");
		sb.append("<body onload='tmaxeam_submit()'>\n");

		sb.append("<form name='tmaxeamfm' method='");
		String _method = method;
		if (_method == null || _method.length() == 0) _method = "post";
		sb.append(_method);

		// Query parameters of actionURL are merged into list first, so they are emitted as hidden
		// fields too.
		parseUrl(actionURL, list);
		sb.append("' action='");
		sb.append(escapeHtml(actionURL));
		sb.append("'>\n");
		// Entries with empty names are skipped; names and values are escaped for the single-quoted
		// attributes.
		if (list != null && list.size() > 0) {
			Enumeration e = list.keys();
			while (e.hasMoreElements()) {
				String name = (String)e.nextElement();
				String value = (String)list.get(name);
				if (name != null && name.length() > 0) {
					sb.append("<input type=hidden name='"); sb.append(escapeHtml(name)); sb.append("' value='"); sb.append(escapeHtml(value)); sb.append("'>\n");
				}
			}
		}
		sb.append("</form>\n");
		sb.append("<p><object classid=\"CLSID:" + SSOServerConf.getCsSsoModuleCLSID() + "\" width=\"0\" height=\"0\" id=\"Test\" >");
		sb.append("</object>\n");

		sb.append("</body>\n</html>\n");
		return sb.toString();
	}

	/**
	 * Adds each name=value pair after ? to list, overwriting entries with the same name. Pairs
	 * without = are skipped, the value is everything after the first =, and nothing is
	 * URL-decoded; e.g. ?a=1&b&c=x=y adds a=1 and c=x=y.
	 */
	private static void parseUrl(String url, Hashtable list) {
		// actionURL의 경우 parameter가 붙어서 올 수 있 parsing.
		int index = url.indexOf('?');
		if (index >= 0 && list != null) {
			String parameter = url.substring(index + 1);
			url = url.substring(0, index);

			StringTokenizer token = new StringTokenizer(parameter, "&");
			while (token.hasMoreTokens()) {
				String param = token.nextToken();
				int idx = param.indexOf("=");
				if (idx < 0) continue;
				String key = param.substring(0, idx);
				String value = param.substring(idx + 1);
				list.put(key, value);
			}


		}
	}

	/**
	 * Handles the distribution action, which gives a registered user's token to another agent.
	 * There are three routes: a client-module page when tmaxsso_cs_useLocalModule is true, a plain
	 * redirect route keyed by tmaxsso_rtrn, and a SAML 2 route when SAMLRequest is present. The
	 * token comes from processDistribute and is encrypted for the agent by encodeToken.
	 */
	public static boolean distribute(
			HttpServletRequest request,
			HttpServletResponse response, List syncMsgs) throws IOException, ServletException {
		String requestIP = Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr());
		String encodedSessionIndex = Common.getSessionIndexAnyway(request);
		String sessionIndex = null;


		Common.println((new StringBuffer()).append("[SSOServer] distribute sessionIndex : ").append(encodedSessionIndex).toString() );
		// using ActiveX on Grid communication
		String isUseLocalModule = request.getParameter("tmaxsso_cs_useLocalModule");
		// Writes a page that resubmits every parameter with tmaxsso_cs_useLocalModule set to
		// false, so the resubmitted request takes the normal route. Returns false because nothing
		// has been distributed yet.
		if(isUseLocalModule != null && isUseLocalModule.compareTo("true") == 0) {
			Writer w = response.getWriter();

			// 결과 value를 web brower(csagent)로 write한다.
			String encodedActionURL = request.getParameter("tmaxsso_actionurl");
			String actionURL = CommonUtil.decodeFromHex(encodedActionURL);

			Enumeration enumeration = request.getParameterNames();
			Hashtable list = new Hashtable();
			String error_page = request.getParameter("tmaxsso_error_page");
			if (error_page != null)
				list.put("tmaxsso_error_page", error_page);
			while (enumeration.hasMoreElements()) {
				String key = (String)enumeration.nextElement();
				String value = request.getParameter(key);
				if (key.compareTo("tmaxsso_cs_useLocalModule") == 0)
					list.put("tmaxsso_cs_useLocalModule", "false");
				else
					list.put(key, value);
			}
			if (encodedSessionIndex != null)
				list.put("tmaxsso_sessionindex", encodedSessionIndex);

			String scriptToUseLocalModule = getScriptToUseLocaleModule(actionURL, list, null);
			w.write(scriptToUseLocalModule);
			w.flush();
			return false;
		} else {

			//Check the token index & session index are right!!.
			if (encodedSessionIndex != null && encodedSessionIndex.length() != 0)
			{
				try
				{
					// A session index that cannot be decrypted ends the request with 400; a
					// missing one stays null, and processDistribute decides whether that is
					// allowed.
					sessionIndex = SimpleEnker2.decrypt(encodedSessionIndex);
					System.out.println((new StringBuffer()).append("[SSOServer] ecrypted sessionIndex : ").append(encodedSessionIndex).toString() );
				}
				catch (Exception e)
				{
					//invalid session
					ServerCommon.ssoAuditLogger.error(
                            null,
                            requestIP,
                            SSOServerConf.getThisHost(),
                            SSOAuditLog.DISTRIBUTION,
                            false,
                            2300039,
                            Common.format(2300039, null),
                    e);
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return false;
				}

			}

			// With enhanced indexes the decrypted value must still be bound to this client's
			// address; otherwise it becomes null.
			if (SSOServerConf.isEnhancedSessionIndex()) {
				sessionIndex = checkEnhancedSessionIndex(sessionIndex, requestIP);
			}

			String samlRequest = request.getParameter("SAMLRequest");
			if (null == samlRequest){
				ServerCommon.ssoAuditLogger.debug(
                    null,
                    requestIP,
                    SSOServerConf.getThisHost(),
                    SSOAuditLog.DISTRIBUTION,
                    true,
                    2000012,
                    Common.format(2000012, null));
				//get request-URL which is return target URL
				String returnURL = request.getParameter("tmaxsso_rtrn");
				String serviceAgent = request.getParameter("tmaxsso_serv");
				String paramTokenType = request.getParameter("tmaxsso_ttype");
				String encodedNextURL = request.getParameter("tmaxsso_next");
				// The redirect route requires tmaxsso_rtrn, tmaxsso_next and tmaxsso_serv, and a
				// missing one gets 400. Only the return URL is hex-decoded here; the next URL is
				// forwarded still encoded.
				if (null != returnURL && 0 != returnURL.length()) {
					if(null == encodedNextURL){
						ServerCommon.ssoAuditLogger.error(
                                            null,
                                            requestIP,
                                            SSOServerConf.getThisHost(),
                                            SSOAuditLog.DISTRIBUTION,
                                            true,
                                            2300089,
                                            Common.format(2300089, new Object[]{"tmaxsso_next", encodedNextURL}));
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return false;
					}
					if(null == serviceAgent){
						ServerCommon.ssoAuditLogger.error(
                                            null,
                                            requestIP,
                                            SSOServerConf.getThisHost(),
                                            SSOAuditLog.DISTRIBUTION,
                                            true,
                                            2300089,
                                            Common.format(2300089, new Object[]{"tmaxsso_serv", serviceAgent}));
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return false;
					}

					//get decode URL
					returnURL = CommonUtil.decodeFromHex(returnURL);

					// Token type defaults to 1. A non-numeric value such as abc is logged, and the
					// browser is sent back without a token.
					byte tokenType = 1;
					if (paramTokenType != null && paramTokenType.length() > 0) {

						try {
							tokenType = Byte.parseByte(paramTokenType);
						} catch (NumberFormatException nfe) {
							ServerCommon.ssoAuditLogger.error(
                                                    null,
                                                    requestIP,
                                                    SSOServerConf.getThisHost(),
                                                    SSOAuditLog.DISTRIBUTION,
                                                    true,
                                                    2300041,
                                                    Common.format(2300041, new Object[]{serviceAgent, paramTokenType}),
                                                    nfe);
							redirection2(request, response, returnURL, encodedSessionIndex, null, encodedNextURL);
							return false;
						}
					}
					TmaxSSOToken token = null;
		        	try
		        	{
		        		// The agent's logout URL is hex-decoded before it is stored. An SQL error
		        		// from the token store also redirects back without a token.
		        		token = processDistribute(request, sessionIndex, serviceAgent, tokenType, CommonUtil.decodeFromHex(request.getParameter("tmaxsso_logout")), request.getParameter("tmaxsso_sessionid"), syncMsgs);
		        	} catch (SQLException se){
		        		ServerCommon.ssoAuditLogger.error(null, requestIP, serviceAgent, SSOAuditLog.REGISTRATION, false, 2300072, Common.format(2300072, null), se);
		        		redirection2(request, response, returnURL, encodedSessionIndex, null, encodedNextURL);
		        		return false;
		        	}
					if (token != null) {
						if (SSOServerConf.getLogLevel() != 0 && ServerCommon.logger != null) {
						  ServerCommon.logger.logLogin(request, token.getTokenID(), serviceAgent, token.getIdentity());
						  ServerCommon.logger.logAccessSuccess(serviceAgent, token.getCommon(), requestIP, Common.getAuthenticationPath(request));
						}
						String keyType = request.getParameter("tmaxsso_keytype");
						String alg = request.getParameter("tmaxsso_algorithm");
						String paramKeySize = request.getParameter("tmaxsso_keysize");
						// Key size defaults to 128 bits when tmaxsso_keysize is absent.
						int keySize = 128;
						if(paramKeySize != null) {
							 keySize = Integer.parseInt(paramKeySize);
						}
						//DH설정시 client쪽에서도 디폴트 암호화 알고리즘을 SEED로 설정해 주어야 함
						String encodedToken ;
						try{
							encodedToken = encodeToken(token, keyType, serviceAgent, alg,keySize);
						}catch (SSOException se){
				            ServerCommon.ssoAuditLogger.error(
                                                    token.getIdentity(),
                                                    requestIP,
                                                    SSOServerConf.getThisHost(),
                                                    SSOAuditLog.DISTRIBUTION,
                                                    false,
                                                    2300043,
                                                    Common.format(2300043, null),
                                            se);
				            redirection2(request, response, returnURL, encodedSessionIndex, null, encodedNextURL);
				            return false;
				        }
						// Every redirect here carries the still-encrypted session index; true is
						// returned whether or not a token was found.
						redirection2(request, response, returnURL, encodedSessionIndex, encodedToken, encodedNextURL);
						return true;
					} else {
						redirection2(request, response, returnURL, encodedSessionIndex, null, encodedNextURL);
						return true;
					}

				} else {
					ServerCommon.ssoAuditLogger.error(
                                    null,
                                    requestIP,
                                    SSOServerConf.getThisHost(),
                                    SSOAuditLog.DISTRIBUTION,
                                    true,
                                    2300040,
                                    Common.format(2300040, new Object[]{serviceAgent, "tmaxsso_rtrn"}));
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return false;
				}
			} else {
				//SAML환경
				if (!SSOServerConf.isSaml2()) {
					// SAML requests are refused with 400 unless SAML 2 is enabled.
					ServerCommon.ssoAuditLogger.error(
                                            null,
                                            requestIP,
                                            SSOServerConf.getThisHost(),
                                            SSOAuditLog.DISTRIBUTION,
                                            false,
                                            2300100,
                                            Common.format(2300100, new Object[]{SSOServerConf.getThisHost()}));
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, Common.format(2300100, new Object[]{SSOServerConf.getThisHost()}));
					return false;
				}
				String samlRelayState = request.getParameter("RelayState");
				// The AuthnRequest is parsed with the trusted certificates, and null gets 400. Its
				// issuer acts as the agent name, and it also supplies token type, logout URL,
				// session id and key parameters.
				AuthnRequestInfo authnRequestInfo = webBrowserSSO.parseAuthnRequest(request,
															SSOServerConf.getTrustedCerts(),
															null);
				TmaxSSOToken token = null;
				if (authnRequestInfo != null){
					String returnURL = authnRequestInfo.getReturnURL();
					ServerCommon.ssoAuditLogger.debug(
                                            authnRequestInfo.getRequestId(),
                                            requestIP,
                                            authnRequestInfo.getIssuer(),
                                            SSOAuditLog.DISTRIBUTION,
                                            true,
                                            2000029,
                                            Common.format(2000029, null));

		        	try
		        	{
		        		token = processDistribute(request, sessionIndex, authnRequestInfo.getIssuer(), authnRequestInfo.getTokenType(),authnRequestInfo.getLogoutURL(), authnRequestInfo.getSessionId(), syncMsgs);
		        	} catch (SQLException se){
		        		ServerCommon.ssoAuditLogger.error(authnRequestInfo.getRequestId(), requestIP, authnRequestInfo.getIssuer(), SSOAuditLog.REGISTRATION, false, 2300072, Common.format(2300072, null), se);
		        		return false;
		        	}

					if (token != null) {
						try {
							String encodedToken = encodeToken(token,
                                            authnRequestInfo.getKeyType(),
                                            authnRequestInfo.getIssuer(),
                                            authnRequestInfo.getEncryptionAlgorithm(),
                                            authnRequestInfo.getKeySize());
							// The signed response carries the encrypted token, request id, next
							// URL and RelayState, signed with the server's private key and first
							// certificate.
							webBrowserSSO.postAuthnResponse(response,
                                        SSOServerConf.getThisHost(),
                                        returnURL,
                                        encodedToken,
                                        authnRequestInfo.getRequestId(),
                                        authnRequestInfo.getNextURL(),
                                        samlRelayState,
                                        null,
                                        SSOServerConf.getPrivateKey(),
                                        SSOServerConf.getCert()[0],
                                        SSOServerConf.getSigAlgorithm());
							return true;
						} catch (Samlv2Exception ex) {
							// A SAML failure while encoding or posting goes back to the requester
							// as a signed error.
							webBrowserSSO.postError(response,
									returnURL,
                                    ex,
                                    samlRelayState,
                                    SSOServerConf.getPrivateKey(),
                                    SSOServerConf.getCert()[0],
                                    SSOServerConf.getSigAlgorithm());
							return false;
						}
					} else {
						// When this session has no token, the reply is a signed AUTHFAILED
						// response, and true is still returned.
						webBrowserSSO.postError(response,
							returnURL,
							authnRequestInfo.getNextURL(),
							StatusCode.AUTHFAILED,
							Common.format(1180003, new Object[] { authnRequestInfo.getIssuer()}),
                            samlRelayState,
                            SSOServerConf.getPrivateKey(),
                            SSOServerConf.getCert()[0],
                            SSOServerConf.getSigAlgorithm());
						return true;
					}
				} else {
					ServerCommon.ssoAuditLogger.error(
                                            null,
                                            requestIP,
                                            SSOServerConf.getThisHost(),
                                            SSOAuditLog.DISTRIBUTION,
                                            false,
                                            2300101,
                                            Common.format(2300101, null));
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return false;
				}
			}
		}
	}

	/**
	 * Serializes the token, encrypts it for the receiver and puts two header bytes in front. With
	 * key type fixed, byte 0 is the algorithm code (SEED unless another algorithm is named) and
	 * byte 1 is a key id in 0..9; (int)(Math.random()*10) truncates, e.g. 0.97 gives 9. Otherwise
	 * the agent's key is used and both header bytes are 0xff. The hex result turns n cipher bytes
	 * into 2*(n+2) characters. A null token throws IllegalArgumentException.
	 */
	private static String encodeToken(TmaxSSOToken token, String keyType, String serviceAgent,
            String algorithm, int keySize) throws SSOException, UnsupportedEncodingException
	{
		if (null == token) throw new IllegalArgumentException();

		byte[] raw = TmaxSSOToken.encode(token);


		byte[] encrypted = null;
		byte[] out = null;
		if("fixed".equals(keyType)){
			int cryptoAlgorithm = 0;
			int cryptoKeyID = 0;
			if(algorithm == null)
				algorithm = "SEED";

			cryptoAlgorithm = SSOUtil.getKeyType(algorithm, keySize);
			//0~9
			cryptoKeyID = (int)(Math.random()*10);
			// cryptoKeyID is written as a prefix of the encrypted data to select the fixed key

	    	 encrypted = TokenEncoderUtil.encodeCipher(raw, cryptoKeyID, cryptoAlgorithm);
	    	 // Two extra bytes leave room for the header in front of the ciphertext that is copied
	    	 // in below.
	    	 out = new byte[2+encrypted.length];
	    	 out[0] = (byte) (cryptoAlgorithm);
	    	 out[1] = (byte) (cryptoKeyID);
		}else{
			Key key = cryptoKeyManager.getKey(serviceAgent);

		    // A missing agent key throws SSOException, which distribute turns into a redirect
		    // without a token.
		    if(null == key) throw new SSOException(Common.format(2300042, null));
	         byte[] keyBytes = key.getEncoded();
	         // The algorithm code comes from the key's own algorithm name and bit length, e.g. a
	         // 16-byte key gives 128.
	         int algorithmCode = SSOUtil.getKeyType(key.getAlgorithm(), keyBytes.length*8);
	         encrypted = TokenEncoderUtil.encodeCipher(raw, keyBytes, algorithmCode);
        	out = new byte[2+encrypted.length];
	        out[0] = (byte) (0xff);
	        out[1] = (byte) (0xff);
		}
        // Both branches copy the ciphertext after the two header bytes.
        System.arraycopy(encrypted, 0, out, 2, encrypted.length);

		return Hex.encode(out);
	}

	/**
	 * Finds the token registered for this request and derives a token for serviceAgent. Without
	 * roles this is a copy rebound to the agent and client address; with roles it is a fresh store
	 * lookup. It also stores the agent's logout URL and updates the managed token time. Returns
	 * null when no token exists, when the store has none for the agent, or when the session
	 * context mode rules out a lookup. A missing agent throws IllegalArgumentException.
	 */
	private static TmaxSSOToken processDistribute(
                        HttpServletRequest request,
                        String sessionIndex,
                        String serviceAgent,
                        int tokenType,
                        String logout,
                        String sessionid, List syncMsgs) throws IOException, ServletException, SQLException {
		String requestIP = Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr());
		if (serviceAgent == null || serviceAgent.length() == 0) {
			ServerCommon.ssoAuditLogger.error(
                                null,
                                requestIP,
                                serviceAgent,
                                SSOAuditLog.DISTRIBUTION,
                                false,
                                2300044,
                                Common.format(2300044, new Object[]{"tmaxsso_serv"}));
			throw new IllegalArgumentException(Common.format(2300089, new Object[]{"tmaxsso_serv", serviceAgent}));
		}

		//check and get token object
		TmaxSSOToken token;
		// Map-memory mode needs a session index to find the token, and HTTP-session mode finds it
		// through the request alone; any other case falls through to the warning at the end.
		if ((SSOServerConf.getSessionContextManagedType() == SessionContextManager.MANAGED_MAPMEMORY && sessionIndex != null) ||
				SSOServerConf.getSessionContextManagedType() == SessionContextManager.MANAGED_HTTPSESSION) {
			token = sessionContextManager.getToken(request);
			if (token != null) {
				// get new token object
				TmaxSSOToken newToken = null;
				if (!SSOServerConf.isNeedRole()) {

					// Without roles the token keeps user id, password, common name, token id and
					// extra data, and is reissued for this agent and client address.
					newToken = new TmaxSSOToken(
						serviceAgent,
						token.getUserId(),
						token.getPassword(),
						null,
						null,
						token.getCommon(),
						token.getTokenID(),
						token.getETC(),
						requestIP);
				} else {
					// Type 1 prefers the common name and falls back to the user id; other types
					// prefer the user id and fall back to the common name. A token with neither is
					// rejected with null.
					if (tokenType == 1) {
						if (token.getCommon() == null) {
							String id = token.getUserId();
							if (id != null && id.length() > 0){
								newToken = ServerCommon.tokenManager.getTokenWithIdentity(
										token.getTokenID(),
										token.getServiceName(),
										id,
										serviceAgent);
							} else {
								ServerCommon.ssoAuditLogger.error(
                                                            null,
                                                            requestIP,
                                                            serviceAgent,
                                                            SSOAuditLog.DISTRIBUTION,
                                                            false,
                                                            2300036,
                                                            Common.format(2300036, null));
								return null;

							}
						} else {
							newToken = ServerCommon.tokenManager.getTokenWithCommon(
									token.getTokenID(),
									serviceAgent,
									token.getCommon());
						}
					} else {
						if (token.getUserId() == null) {
							String common = token.getCommon();
							if (common != null && common.length() > 0)
								newToken = ServerCommon.tokenManager
										.getTokenWithCommon(token.getTokenID(), serviceAgent, common);
							else {
								ServerCommon.ssoAuditLogger.error(
                                                            null,
                                                            requestIP,
                                                            serviceAgent,
                                                            SSOAuditLog.DISTRIBUTION,
                                                            false,
                                                            2300036,
                                                            Common.format(2300036, null));
								return null;
							}
						} else {
							newToken = ServerCommon.tokenManager.getTokenWithIdentity(
									token.getTokenID(),
									token.getServiceName(),
                                    token.getUserId(),
									serviceAgent);
						}
					}
				}

				if (newToken != null) {
					// In HTTP-session mode the logout URL is filed under the stored session's
					// index rather than the one passed in, which may be null in that mode.
					if (logout != null) {
						if (sessionContextManager.getResourceManagedType() == SessionContextManager.MANAGED_HTTPSESSION) {
				  			SSOUser ssoUser = null;
				  			if (SSOServerConf.isNeedRole()) 
				  				ssoUser = new SSOUser(token.getIdentity(), token.getIdentityType());
				  			else ssoUser = new SSOUser(token.getIdentity(), "(C)");
				  			SessionInfo sessionInfo = sessionContextManager.getSessionInfo(request);
				  			if (sessionInfo != null) {
				  				sessionIndex = sessionInfo.sessionIndex;
				  			}
				  		}
						sessionContextManager.addLogoutURL(request,sessionIndex,serviceAgent,logout,sessionid);
						ServerCommon.ssoAuditLogger.info(
                                            newToken.getIdentity(),
                                            requestIP,
                                            serviceAgent,
                                            SSOAuditLog.DISTRIBUTION,
                                            true,
                                            2100019,
                                            Common.format(2100019, new Object[]{newToken.getIdentity(), serviceAgent, logout}));
					}
					ServerCommon.ssoAuditLogger.debug(
                                        newToken.getIdentity(),	//identity
                                        requestIP,
                                        serviceAgent,
                                        SSOAuditLog.DISTRIBUTION,
                                        true,
                                        2000013,
                                        Common.format(2000013, new Object[] {newToken.toString()}));
					// The audit names the user by unique id with (U) when present, else by
					// identity with its own type.
					String id = newToken.getUniqueID();
					String idType = "(U)";
					if(id == null || id.length() == 0) {
						id = newToken.getIdentity();
						idType = newToken.getIdentityType();
					}

					ServerCommon.ssoAuditLogger.info(
                                        newToken.getIdentity(),	//identity
                                        Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                        serviceAgent,
                                        SSOAuditLog.DISTRIBUTION_AUDIT,
                                        true,
                                        2100002,
                                        Common.format(2100002, new Object[]{sessionIndex, newToken.getTokenID(), (new StringBuffer()).append(id).append(idType).toString(), newToken.getServiceName()}));
					// Updates the managed token time before returning the derived token.
					sessionContextManager.updateManagedTokenTime(request, syncMsgs);
					return newToken;
				} else {
					ServerCommon.ssoAuditLogger.warn(
                                        token.getIdentity(),	//identity
                                        Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                        serviceAgent,
                                        SSOAuditLog.DISTRIBUTION_AUDIT,
                                        false,
                                        2200001,
                                        Common.format(2200001, new Object[]{serviceAgent}));
				}
			} else {
				ServerCommon.ssoAuditLogger.warn(
						null,	//identity
						requestIP,
                        serviceAgent,
						SSOAuditLog.DISTRIBUTION_AUDIT,
						false,
						2200002,
						Common.format(2200002, new Object[]{serviceAgent}));
			}
		} else {
			ServerCommon.ssoAuditLogger.warn(
                                null,	//identity
                                requestIP,
                                serviceAgent,
                                SSOAuditLog.DISTRIBUTION_AUDIT,
                                false,
                                2200003,
                                Common.format(2200003, null));
		}
		return null;
	}

	/**
	 * Removes this request's session; when allLogout is set, it first logs out every agent
	 * recorded for the session.
	 */
	private static void logout(HttpServletRequest request, SSOUser u, boolean allLogout, List syncMsgs) {

		if (allLogout) {
			allLogout(request, (new StringBuffer()).append(u.identity).append(u.idType).toString(), syncMsgs);
		}
		sessionContextManager.removeSession(request, syncMsgs);
	}

	/**
	 * Ends an older session in HTTP-session mode. Each agent logout URL stored under sessionIndex
	 * is invalidated and queued with the logout daemon. A token-deletion request is then posted
	 * back to this servlet on the local address and port, using the agent's recorded server
	 * session id as JSESSIONID. That request carries tmaxsso_duplicate_login_requset=yes, so
	 * processDelete skips this method and does not recurse. It also carries
	 * tmaxsso_directwrite=yes, so no return URL is needed. Send errors are printed and the loop
	 * goes on.
	 */
	private static void logoutRequest(
					HttpServletRequest request,
					String sessionIndex,
                    SSOUser u, List syncMsgs) {
		//sendLogout and Auditlog
		Hashtable logoutTable = sessionContextManager.getLogoutURL(sessionIndex, syncMsgs);
		if(null == logoutTable){
			Common.println("[SSOServer] logout table is not exist.");
			return;
		}
		Enumeration e = logoutTable.keys();
		while(e.hasMoreElements()){
			String service = (String)e.nextElement();
			URLInfo urlInfo = (URLInfo) logoutTable.get(service);
			urlInfo.setInvalidate(true);
			logoutManager.logout(urlInfo);

			StringBuffer sendMessage = new StringBuffer();
			sendMessage.append("tmaxsso_directwrite"); sendMessage.append("=yes"); sendMessage.append('&');sendMessage.append("tmaxsso_serv"); sendMessage.append('='); sendMessage.append(service);sendMessage.append('&');sendMessage.append("tmaxsso_allout");sendMessage.append("=no");sendMessage.append('&');
			sendMessage.append("tmaxsso_duplicate_login_requset=yes");
			String requestUrl = request.getRequestURL().toString();

			String url = (new StringBuffer()).append(requestUrl).append("?tmaxsso_action=").append(Common.ACTION_TOKEN_DELETION).toString();
			try {
				SSOUtil.sendWithSessionID(request.getLocalAddr(), request.getLocalPort(), url, (new StringBuffer()).append("JSESSIONID=").append(urlInfo.getServerSessionId()).append(";Path=").append(request.getContextPath()).toString(), sendMessage.toString());
			} catch(Exception ex) {
				ex.printStackTrace();
            }
		}
		// The current request's session is removed after all deletion requests have been sent.
		sessionContextManager.removeSession(request, syncMsgs);
	}

	/**
	 * @param request
	 * @param sessionIndex
	 * @param u
	 * @param allLogout
	 * @param syncMsgs
	 * @description local session and (if allLogout, service agent session) is removed
	 */
	private static void logoutBySessionIndex(
					HttpServletRequest request,
					String sessionIndex,
                    SSOUser u,
                    boolean allLogout, List syncMsgs) {

		// Logs out agents found under the given index rather than through the request, then
		// removes the request's session.
		if (allLogout) {
			allLogout(request, sessionIndex, (new StringBuffer()).append(u.identity).append(u.idType).toString(), syncMsgs);
		}
		sessionContextManager.removeSession(request, syncMsgs);
	}

	/**
	 * @param request
	 * @param identity
	 * @description all logout for all app.
	 */
	private static void allLogout(HttpServletRequest request, String identity, List syncMsgs) {
		//sendLogout and Auditlog
		Hashtable logoutTable = sessionContextManager.getLogoutURL(request, syncMsgs);
		// If no logout URLs are recorded there is nothing to send. Otherwise each agent's URL is
		// invalidated, queued with the logout daemon started by init, and audited under the given
		// identity.
		if(null == logoutTable) {
			return;
		}
		Enumeration e = logoutTable.keys();
		while(e.hasMoreElements()){
			String service = (String)e.nextElement();
			URLInfo urlInfo = (URLInfo) logoutTable.get(service);
			urlInfo.setInvalidate(true);
			logoutManager.logout(urlInfo);
			ServerCommon.ssoAuditLogger.info(
                                identity,
                                Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                null,
                                SSOAuditLog.DELETE,
                                true,
                                2100020,
                                Common.format(2100020, new Object[]{service, identity, urlInfo.url, urlInfo.agentSessionId}));
        }
	}

	/**
	 * @param request
	 * @param sessionIndex
	 * @param identity
	 * @description all logout for all app.
	 */
	private static void allLogout(HttpServletRequest request, String sessionIndex, String identity, List syncMsgs) {
		  
		//sendLogout and Auditlog
		Hashtable logoutTable = sessionContextManager.getLogoutURL(sessionIndex, syncMsgs);
		// Works like the request-based variant, but the logout URLs are looked up by session
		// index.
		if(null == logoutTable) {
			return;
		}
		Enumeration e = logoutTable.keys();
		while(e.hasMoreElements()){
			String service = (String)e.nextElement();
			URLInfo urlInfo = (URLInfo) logoutTable.get(service);
			urlInfo.setInvalidate(true);
			logoutManager.logout(urlInfo);

			ServerCommon.ssoAuditLogger.info(
                    			identity,
                                Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                null,
                                SSOAuditLog.DELETE,
                                true,
                                2100020,
                                Common.format(2100020, new Object[]{service, identity, urlInfo.url, urlInfo.agentSessionId}));
        }
	}

	/**
	 * Handles the deletion action. The session index is read from the cookie or parameter,
	 * decrypted (a failure gets 400) and checked against the client address. The plain route needs
	 * tmaxsso_rtrn unless tmaxsso_directwrite=yes. It deletes through processDelete with
	 * tmaxsso_allout and clears the cookie on success. It then redirects, or leaves an empty reply
	 * for direct write. The SAML route answers with a signed success or error.
	 */
	public static boolean delete(
			HttpServletRequest request,
			HttpServletResponse response, List syncMsgs) throws IOException, ServletException {
		boolean ret = false;
		String requestIP = Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr());

		String encodedSessionIndex = Common.getSessionIndexAnyway(request);
		String sessionIndex = null;

		if (encodedSessionIndex != null && encodedSessionIndex.length() != 0)
		{
			try
			{
				sessionIndex = SimpleEnker2.decrypt(encodedSessionIndex);
			}
			catch (Exception e)
			{
				ServerCommon.ssoAuditLogger.error(
                                    null,
                                    Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                    SSOServerConf.getThisHost(),
                                    SSOAuditLog.DISTRIBUTION,
                                    true,
                                    2300045,
                                    Common.format(2300045, null),
                                    e);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return false;
			}

			if (SSOServerConf.isEnhancedSessionIndex()) {
				sessionIndex = checkEnhancedSessionIndex(sessionIndex, requestIP);
			}
			ServerCommon.ssoSystemLogger.debug(
                    SSOServerConf.getThisHost(),
                    2000031,
                    Common.format(2000031, new Object[]{sessionIndex}));
		}
		String samlRequest = request.getParameter("SAMLRequest");
		if (null == samlRequest){
			String returnURL = request.getParameter("tmaxsso_rtrn");
			boolean directWrite = "yes".equals(request.getParameter("tmaxsso_directwrite"));

			// Direct-write calls, such as the ones logoutRequest posts, need no return URL, but
			// other calls do.
			if (!directWrite && (returnURL == null || returnURL.length() == 0)) {
				ServerCommon.ssoAuditLogger.error(
                                    null,
                                    requestIP,
                                    SSOServerConf.getThisHost(),
                                    SSOAuditLog.DISTRIBUTION,
                                    true,
                                    2300045,
                                    Common.format(2300045, null));
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return false;
			}

			// tmaxsso_allout=yes also logs out every agent; the reported agent name goes only to
			// the audit log.
			if (processDelete(request, sessionIndex, request.getParameter("tmaxsso_serv"), "yes".equals(request.getParameter("tmaxsso_allout")), syncMsgs)) {
				Common.deleteCookie(request, response);
				if (directWrite) {
					response.setContentType("text/html;charset=utf-8");
				} else {
					if(returnURL != null && returnURL.length() > 0)
						sendRedirect_ActiveX(request, response, CommonUtil.decodeFromHex(returnURL), encodedSessionIndex, true);
				}
				ServerCommon.ssoAuditLogger.debug(
                                    null,
                                    requestIP,
                                    SSOServerConf.getThisHost(),
                                    SSOAuditLog.DELETE,
                                    true,
                                    2000032,
                                    Common.format(2000032, new Object[]{sessionIndex})
                                );
				return true;
			} else {
				// A failed deletion still returns true after answering: 400 for direct write,
				// otherwise a redirect back or an empty reply.
				if (directWrite) {
					ServerCommon.ssoSystemLogger.debug(
                                    SSOServerConf.getThisHost(),
                                    2000033,
				    		Common.format(2000033, null));
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				} else {
					if(returnURL != null && returnURL.length() > 0)
						sendRedirect_ActiveX(request, response, CommonUtil.decodeFromHex(returnURL), encodedSessionIndex, true);
					else
						response.setContentType("text/html;charset=utf-8");
				}
				ServerCommon.ssoAuditLogger.debug(
                                    null,
                                    requestIP,
                                    SSOServerConf.getThisHost(),
                                    SSOAuditLog.DELETE,
                                    false,
                                    2300087,
                                    Common.format(2300087, new Object[]{sessionIndex})
                                );
				return true;
			}
		}else{
			//Saml 환경
			if (!SSOServerConf.isSaml2()) {
				ServerCommon.ssoAuditLogger.error(
                                    null,
                                    Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                    SSOServerConf.getThisHost(),
                                    SSOAuditLog.DISTRIBUTION,
                                    false,
                                    2300100,
                                    Common.format(2300100, new Object[]{SSOServerConf.getThisHost()}));
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return false;
			}
			// The LogoutRequest is parsed with the trusted certificates and this server's
			// certificate. Its issuer stands for the agent, and every agent session is logged out.
			LogoutRequestInfo logoutRequestInfo = webBrowserSSO.parseLogoutRequest(request,
													SSOServerConf.getTrustedCerts(),
													SSOServerConf.getCert()[0]);
			byte[] out;
			if (null != logoutRequestInfo){
				 try {
				 	Common.println((new StringBuffer()).append("[SSOServer] SAML \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\uf9e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\uf9e3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd : ").append(sessionIndex).toString());
				 	if (processDelete(request, sessionIndex,logoutRequestInfo.getIssuer(), true, syncMsgs)){
						out = webBrowserSSO.generateSuccess(SSOServerConf.getPrivateKey(),
															SSOServerConf.getCert()[0],
				                                            SSOServerConf.getSigAlgorithm());
						ret = true;
					}else{
						out = webBrowserSSO.generateError(StatusCode.AUTHFAILED,
                                                            Common.format(1180001, null),
                                                            SSOServerConf.getPrivateKey(),
					                                        SSOServerConf.getCert()[0],
					                                        SSOServerConf.getSigAlgorithm());
					}
				} catch (Exception ex) {
					ServerCommon.ssoSystemLogger.error(
                                        SSOServerConf.getThisHost(),
                                        2300103,
                                Common.format(2300103, null));
					out = webBrowserSSO.generateError(StatusCode.RESPONDER,
							Common.toString(ex),
                            SSOServerConf.getPrivateKey(),
                            SSOServerConf.getCert()[0],
                            SSOServerConf.getSigAlgorithm());
				}
			} else {
				out = webBrowserSSO.generateError(StatusCode.RESPONDER,
                        Common.format(1200110, null),
                        SSOServerConf.getPrivateKey(),
                        SSOServerConf.getCert()[0],
                        SSOServerConf.getSigAlgorithm());
				ServerCommon.ssoSystemLogger.error(
                                            SSOServerConf.getThisHost(),
                                            2300104,
                                            Common.format(2300104, null));
			}
			boolean directWrite =  "yes".equals(request.getParameter("tmaxsso_directwrite"));
			String nextURL = null;
			// For direct write, or for a request that could not be parsed, the signed message
			// itself is returned as Base64 text; otherwise the browser goes to the request's next
			// URL.
			if (directWrite || null == logoutRequestInfo) {
				response.setContentType("text/plain; charset=utf-8");
				response.getWriter().write(SunBase64.byteArrayToBase64(out));
				return ret;
			} else {
				nextURL = logoutRequestInfo.getNextUrl();
			}
			sendRedirect_ActiveX(request, response, nextURL, encodedSessionIndex, true);
		}
		return ret;
	}

	private static void deleteCookie(HttpServletResponse resp) {
		Cookie cookie = new Cookie("tmaxsso_sessionindex", "");
		cookie.setMaxAge(0);
		String cookiePath = SSOServerConf.getCookiePath();
		if (null != cookiePath){
			cookie.setPath(cookiePath);
		}
		if(SSOServerConf.getCookieDomain() != null){ cookie.setDomain(SSOServerConf.getCookieDomain()); }
		resp.addCookie(cookie);
	}

	/**
	 * @param request
	 * @param sessionIndex
	 * @return - if successful, return true
	 * @description check and get token, unregist token, audit log
	 */
	private static boolean processDelete(HttpServletRequest request, String sessionIndex,
                                         String serviceAgent, boolean alllogout, List syncMsgs) {

		// Map-memory mode cannot find a token without a session index, so it stops with false.
		if (null == sessionIndex && sessionContextManager.getResourceManagedType() == SessionContextManager.MANAGED_MAPMEMORY) {
			ServerCommon.ssoAuditLogger.warn(
                                null,
                                Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                serviceAgent,
                                SSOAuditLog.DELETE_AUDIT,
                                false,
                                2200003,
                                Common.format(2200003, null));
			return false;
		}
		// The token is taken from the session context of the request, and the logout logger is
		// called with it even when it is null.
		TmaxSSOToken token = sessionContextManager.getToken(request);

		if (SSOServerConf.getLogLevel() != 0 && ServerCommon.logger != null) {
		  ServerCommon.logger.logLogout(request, token);
		}

		if (token != null) {
			SSOUser ssoUser = null;
			// Role mode names the user by unique id with (U), otherwise by common name with (C).
			if (SSOServerConf.isNeedRole()) ssoUser = new SSOUser(token.getUniqueID(), "(U)");
			else ssoUser = new SSOUser(token.getCommon(), "(C)");

			//logout for non duplicate login check
			if (sessionContextManager.getResourceManagedType() == SessionContextManager.MANAGED_MAPMEMORY) {
				// Map-memory mode removes the session here, and alllogout decides whether agents
				// are logged out too. In HTTP-session mode the per-agent deletion requests are
				// sent only when this request is not itself one of them, which stops the loop with
				// logoutRequest.
				if (alllogout) {
					logout(request, ssoUser, true, syncMsgs);
				} else {
					logout(request, ssoUser, false, syncMsgs);
				}
			} else if (sessionContextManager.getResourceManagedType() == SessionContextManager.MANAGED_HTTPSESSION
					   && !"yes".equals(request.getParameter("tmaxsso_duplicate_login_requset"))) {
				SessionInfo sessionInfo = sessionContextManager.getSessionInfo(request);
				if (sessionInfo != null) {
					logoutRequest(request, sessionInfo.sessionIndex, ssoUser, null);
				}
			}

			String id = token.getUniqueID();
			String idType = "(U)";
			if(id == null || id.length() == 0) {
				id = token.getIdentity();
				idType = token.getIdentityType();
			}
			// A formatted default label stands in for the agent in the audit when none was named.
			if(serviceAgent == null) serviceAgent = Common.format(1100047, null, false);
			ServerCommon.ssoAuditLogger.info(
                                token.getIdentity(),
                                Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                serviceAgent,
                                SSOAuditLog.DELETE_AUDIT,
                                true,
                                2100003,
                                Common.format(2100003, new Object[]{sessionIndex, token.getTokenID(), id}));
			// The token is unregistered last, after the logout steps have read it.
			sessionContextManager.unregistToken(request, syncMsgs);


			return true;
		} else {
			ServerCommon.ssoAuditLogger.warn(
                                null,
                                Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                serviceAgent,
                                SSOAuditLog.DELETE_AUDIT,
                                false,
                                2200002,
                                Common.format(2200002, null));
		}
		return false;
	}

    /**
     * Handles the token update action. It decrypts the session index; a failure is only logged and
     * leaves the index null. It decodes the agent's new token with the agent key and hands both to
     * processUpdate. Success redirects to the hex-decoded tmaxsso_rtrn, and failure logs the user
     * out of every agent through unregist. An exception gives 400 unless the reply is committed.
     * SAML updates throw UnsupportedOperationException.
     */
    private static void update(HttpServletRequest request, HttpServletResponse resp, List syncMsgs) throws IOException {
		String samlRequest = request.getParameter("SAMLRequest");
	    String requestIP = Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr());

		if (samlRequest == null){
			String encodedTokenString = request.getParameter("tmaxsso_tokn");
			String serviceAgent = request.getParameter("tmaxsso_serv");
			String returnUrl = request.getParameter("tmaxsso_rtrn");

			// The cookie wins over the tmaxsso_sessionindex parameter.
			String encodedSessionIndex = ServerCommon.getCookies(request, "tmaxsso_sessionindex");
			if(encodedSessionIndex == null)
				encodedSessionIndex = request.getParameter("tmaxsso_sessionindex");

			String sessionIndex = null;
			if (encodedSessionIndex != null && encodedSessionIndex.length() != 0)
			{
				try
				{
					sessionIndex = SimpleEnker2.decrypt(encodedSessionIndex);
				}
				catch (Exception e)
				{
					ServerCommon.ssoAuditLogger.error(null, requestIP, SSOServerConf.getThisHost(), SSOAuditLog.UPDATE, false, 2300059, Common.format(2300059, null), e);
				}
			}
			if (SSOServerConf.isEnhancedSessionIndex()) {
				sessionIndex = checkEnhancedSessionIndex(sessionIndex, requestIP);
			}

			// A missing agent name sends the browser back with the encoded index unchanged.
			if (null == serviceAgent || 0 == serviceAgent.length()) {
				ServerCommon.ssoAuditLogger.error(null, requestIP, SSOServerConf.getThisHost(), SSOAuditLog.UPDATE, false, 2300033, Common.format(2300033, null));
			    redirection(request, resp, CommonUtil.decodeFromHex(returnUrl), encodedSessionIndex);
			    return;
			}
			Key sessionKey = cryptoKeyManager.getKey(serviceAgent);
			if(encodedTokenString == null || encodedTokenString.length() == 0) {
				 ServerCommon.ssoAuditLogger.error(null, requestIP, SSOServerConf.getThisHost(), SSOAuditLog.UPDATE, false, 2300042, Common.format(2300042, new Object[]{serviceAgent}));
				 resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				 return;
			}

			try {
				TmaxSSOToken ssoToken = TmaxSSOToken.decode(encodedTokenString, sessionKey);
				//update
				if(processUpdate(request, sessionIndex, ssoToken, serviceAgent, syncMsgs)) {
                    String url = CommonUtil.decodeFromHex(returnUrl);
					sendRedirect_ActiveX(request, resp, url, encodedSessionIndex, false);
				} else {		//fail
					resp.setContentType("text/html;charset=utf-8");
					unregist(request, true);
				}
			} catch (Exception e){
				e.printStackTrace();
				if (!resp.isCommitted())
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}

		} else {
           throw new UnsupportedOperationException("SAML unsupported");
		}
	}


    /**
     * Records an agent's logout URL for the current session, but only when both tmaxsso_logout and
     * tmaxsso_sessionid are present. Decryption failures are only logged, a missing agent returns
     * silently, and no response body is written. SAML requests throw
     * UnsupportedOperationException.
     */
    private static void updateLogoutURL(HttpServletRequest request, HttpServletResponse resp, List syncMsgs) throws IOException {
        String samlRequest = request.getParameter("SAMLRequest");
	    String requestIP = Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr());

		if (samlRequest == null){
			String encodedLogoutUrl = request.getParameter("tmaxsso_logout");
			String serviceAgent = request.getParameter("tmaxsso_serv");

			String encodedSessionIndex = ServerCommon.getCookies(request, "tmaxsso_sessionindex");
			if(encodedSessionIndex == null)
				encodedSessionIndex = request.getParameter("tmaxsso_sessionindex");

			String sessionIndex = null;
			if (encodedSessionIndex != null && encodedSessionIndex.length() != 0)
			{
				try
				{
					sessionIndex = SimpleEnker2.decrypt(encodedSessionIndex);
				}
				catch (Exception e)
				{
					ServerCommon.ssoAuditLogger.error(null, requestIP, serviceAgent, SSOAuditLog.UPDATE_LOGOUTURL, false, 2300065, Common.format(2300065, null));
					e.printStackTrace();
				}
			}
			if (SSOServerConf.isEnhancedSessionIndex()) {
				sessionIndex = checkEnhancedSessionIndex(sessionIndex, Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()));
			}

			if(null == serviceAgent || 0 == serviceAgent.length()) {
				ServerCommon.ssoAuditLogger.error(null, Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()), SSOServerConf.getThisHost(), SSOAuditLog.UPDATE, false, 2300049, Common.format(2300049, null));
				return;
			}

			 if(encodedLogoutUrl != null) {
				  	String logoutUrl = CommonUtil.decodeFromHex(encodedLogoutUrl);
					String sessionId = request.getParameter("tmaxsso_sessionid");
				  	if(sessionId != null) {
						sessionContextManager.addLogoutURL(request, sessionIndex, serviceAgent, logoutUrl, sessionId);
				  	}
			 }

			return;
		} else {
           throw new UnsupportedOperationException("SAML unsupported");
		}
	}


	/**
	 * Validates an updated token and stores it in the session context; a null session index fails
	 * at once. With roles the token is read again from the store by common name or user id.
	 * Without roles it is used as given but must carry a common name. Every failure returns false,
	 * which update turns into a full logout.
	 */
	private static boolean processUpdate(
			HttpServletRequest request,
			String sessionIndex,
			TmaxSSOToken token,
			String serviceAgent, List syncMsgs) {
		TmaxSSOToken newToken = null;
		String requestIP = null;

		requestIP = Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr());


		//check session index
		if (sessionIndex == null) {
			ServerCommon.ssoAuditLogger.error(
                                    token.getIdentity(),
                                    Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()),
                                    SSOServerConf.getThisHost(),
                                    SSOAuditLog.UPDATE,
                                    false,
                                    2300047,
                                    Common.format(2300047, null));
			return false;
		}

		//get new token
		if (SSOServerConf.isNeedRole()) {
			String common = token.getCommon();
			String id = token.getUserId();
			try
			{
				if (common != null && common.length() > 0){
					newToken = ServerCommon.tokenManager.getTokenWithCommon(
							token.getTokenID(),
							token.getServiceName(),
							token.getCommon());
				} else if (id != null && id.length() > 0){
					newToken = ServerCommon.tokenManager.getTokenWithIdentity(
							token.getTokenID(),
							token.getServiceName(),
							token.getUserId(),
							token.getServiceName());
				} else {
					ServerCommon.ssoAuditLogger.error(
                                            token.getIdentity(),
                                            requestIP,
                                            SSOServerConf.getThisHost(),
                                            SSOAuditLog.UPDATE,
                                            false,
                                            2300036,
                                            Common.format(2300036, null));
					return false;

				}
            } catch (SQLException se){
            	ServerCommon.ssoAuditLogger.error(
                                    token.getIdentity(),
                                    requestIP,
                                    serviceAgent,
                                    SSOAuditLog.UPDATE,
                                    false,
                                    2300072,
		                            Common.format(2300072, null),
    						se);
			}
			if (newToken == null) {
				ServerCommon.ssoAuditLogger.error(
                                        token.getIdentity(),
                                        requestIP,
                                        SSOServerConf.getThisHost(),
                                        SSOAuditLog.UPDATE,
                                        false,
                                        2300037,
                                        Common.format(2300037, null));
				return false;
			}
		}else{
			//get token
			newToken = token;
			String common = newToken.getCommon();
			if(common == null || common.length() == 0) {
				ServerCommon.ssoAuditLogger.error(
                                            token.getIdentity(),	//identity
                                            requestIP,
                                            SSOServerConf.getThisHost(),
                                            SSOAuditLog.UPDATE,
                                            false,
                                            2300048,
                                            Common.format(2300048, null));
				return false;
			}
		}

		ServerCommon.ssoAuditLogger.debug(
                    newToken.getIdentity(),	//identity
                    requestIP,
                    serviceAgent,
                    SSOAuditLog.UPDATE,
                    true,
                    2000034,
                    Common.format(2000034, null));
		//globalStorage update
		sessionContextManager.updateToken(request, newToken, syncMsgs);
		String id = newToken.getUniqueID();
		String idType = "(U)";
		if(id == null || id.length() == 0) {
			id = newToken.getIdentity();
			idType = newToken.getIdentityType();
		}
		return true;
	}

	/**
	 * Sends the browser back to tmaxsso_next with tmaxsso_sessionid set to this server's bare HTTP
	 * session id, creating the session if needed. The return URL is used as given, without hex
	 * decoding, and a missing one gets 400.
	 */
	public void getSessionID(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		String sessionID = null;
		String returnURL = req.getParameter("tmaxsso_next");
		sessionID = req.getSession().getId();

		if(returnURL == null || returnURL.length() == 0) {
			//bad request
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300066, Common.format(2300066, null));
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		Hashtable list = new Hashtable();
		list.put("tmaxsso_sessionid", sessionID);
		//redirect
		SSOUtil.sendRedirect(resp, returnURL, list);
	}

	/**
	 * Counts the tokens currently held by the session context manager.
	 */
	public int getCurrentTokenCount() {
		return sessionContextManager.getTokenCount();
	}

	public int getCurrentSessionCount(){
		return sessionContextManager.getSessionCount();
	}

    static String checkEnhancedSessionIndex(
            String sessionIndex,
            String requestIP) {
		if (sessionIndex == null) return null;
		try {
			StringTokenizer st = new StringTokenizer(sessionIndex, "|");
			sessionIndex = st.nextToken();

			String serverip = null;
			long timeStamp = 0L;
			serverip = st.nextToken();
			timeStamp = Long.parseLong(st.nextToken());
			long currentTime = SSOUtil.getTime();
			if (requestIP != null && !isBoundAddress(serverip, requestIP)) {
				return null;
			}
			
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return sessionIndex;
	}

	// checks whether the request address is one of the comma separated addresses bound to the session index
	private static boolean isBoundAddress(String boundAddresses, String requestIP) {
		// Compares each comma-separated entry, trimmed and ignoring case, with the request
		// address; an empty list never matches.
		StringTokenizer st = new StringTokenizer(boundAddresses, ",");
		while (st.hasMoreTokens()) {
			if (requestIP.equalsIgnoreCase(st.nextToken().trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops the logout daemon and the CS sender, finalizes the key manager, resets ServerCommon
	 * and clears initialized. Later requests then get 406 until init runs again.
	 */
	public void destroy() {
		ServerCommon.ssoSystemLogger.info(
                            SSOServerConf.getThisHost(),
                            2100024,
                            Common.format(2100024, null));

		logoutManager.destroy();
		if (ssocsvalidsender != null) ssocsvalidsender.destroy();
		ServerCommon.ssoSystemLogger.info(
                            SSOServerConf.getThisHost(),
                            2100025,
                            Common.format(2100025, null));
		cryptoKeyManager.finalize();
		ServerCommon.reset();
		initialized = false;
		ServerCommon.ssoSystemLogger.info(
                            SSOServerConf.getThisHost(),
                            2100006,
                            Common.format(2100006, null));
	}

	/**
	 * Returns the random id chosen by the most recent init, or 0 before init has run.
	 */
	public static long getServerId() {
		return serverId;
	}

	/**
	 * With no tmaxsso_error_page, reports the error with 400. Otherwise it redirects to the
	 * hex-decoded page URL with tmaxsso_error_msg, and a decode failure falls back to 400.
	 */
	private static void sendError(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
		String encodedActionURL = null;
		encodedActionURL = req.getParameter("tmaxsso_error_page");
		if(encodedActionURL == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
		}else {
			String actionURL = null;
			try
			{
				actionURL = CommonUtil.decodeFromHex(encodedActionURL);
				sendError(resp, actionURL, message);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
			}
		}
	}

	/**
	 * Writes the redirect through the response output stream encoded as KSC5601; an I/O failure
	 * gets 400 with the exception message.
	 */
	private static void sendError(HttpServletResponse resp, String actionURL, String message) throws IOException {
		//get redirection parameter list
		Hashtable parameters = new Hashtable();
		parameters.put("tmaxsso_error_msg", message);

		//set encoding
		try
		{
			String charEncoding = "KSC5601";
			PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), charEncoding));
			//redirection
			SSOUtil.sendRedirect(out, actionURL, parameters);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}

    /**
     * Chooses the redirect style from two settings. CS SSO interlock selects the ActiveX page with
     * the key-file flag set and the configured CLSID, and session update adds the HTTP session id.
     * The four combinations map to the four redirection helpers.
     */
    private static void sendRedirect_ActiveX(HttpServletRequest request, HttpServletResponse response, String nextURL, String encodedSessionIndex, boolean isLogoutAction) throws IOException {
        if (SSOServerConf.isCsSsoInterlock()) {
            if (SSOServerConf.isSessionUpdateUsing()) {
                redirectionWithSessionIDWithActiveX(
                        request,
                        response,
                        nextURL,
                        true,
                        encodedSessionIndex,
                        SSOServerConf.getCsSsoModuleCLSID(),
                        isLogoutAction);
            } else {
                redirectionWithActiveX(
                        request,
                        response,
                        nextURL,
                        true,
                        encodedSessionIndex,
                        SSOServerConf.getCsSsoModuleCLSID(),
                        isLogoutAction);
            }
        } else {
            if (SSOServerConf.isSessionUpdateUsing()) {
                redirectionWithSessionID(
                        request,
                        response,
                        nextURL,
                        encodedSessionIndex);
            } else {
                redirection(
                        request,
                        response,
                        nextURL,
                        encodedSessionIndex);
            }
        }
    }
}

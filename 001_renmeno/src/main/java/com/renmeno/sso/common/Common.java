/*
 * Holds the shared request-parameter, session-attribute, header and action names, and a localized
 * message bundle that is loaded when the class initializes and again by initialize(), with the
 * locale picked from the static language field. format turns a numeric message code into text from
 * that bundle, loading the bundle first if needed, and the error paths print the result through
 * println. The request helpers read the client address from a configured header or the socket,
 * expire every cookie the request carried, cut the path out of the request URL, and look up the
 * session index in the session, then a cookie, then a parameter.
 */
package com.renmeno.sso.common;

import com.renmeno.sso.configuration.SSOAPIConf;
import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.server.ServerCommon;
import com.renmeno.xml.security.Init;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Common {
	public static final byte COMMON = 1;
	public static final byte USERIDPW = 2;
	public static final String PARAM_IDTYPE = "tmaxsso_idtype";    //Login Type
	public static final String PARAM_IDENTITY = "tmaxsso_identity";
	public static final String PARAM_PASSWORD = "tmaxsso_password";
	public static final String PARAM_ETC_INFORMATION = "tmaxsso_etc_information";
	public static final String PARAM_HASLOGIN = "tmaxsso_haslogin";
	public static final String PARAM_SESSIONINFO = "tmaxsso_sessinfo";
	public static final String PARAM_CLIENTIP = "tmaxsso_clienitip";
	public static final String ENCODING = "utf-8";
	public static final String PARAM_RETURNURL = "tmaxsso_rtrn";
	public static final String PARAM_TOKEN = "tmaxsso_tokn";
	public static final String PARAM_SERVICE = "tmaxsso_serv";
	public static final String PARAM_CHARSET = "tmaxsso_enco"; 
	public static final String PARAM_NEXTURL = "tmaxsso_next";
	public static final String PARAM_FORMMETHOD = "tmaxsso_method";
	public static final String PARAM_TOKENTYPE = "tmaxsso_ttype";
	public static final String PARAM_SERVERACTION = "tmaxsso_action";
    public static final String PARAM_LOGOUTURL = "tmaxsso_logout";
    public static final String PARAM_SESSIONID = "tmaxsso_sessionid";
    public static final String PARAM_INVALIDATE = "tmaxsso_invalidate";
    public static final String PARAM_ALLLOGOUT = "tmaxsso_allout";
    public static final String PARAM_KEYTYPE = "tmaxsso_keytype";
    public static final String PARAM_ALGORITHM = "tmaxsso_algorithm";
    public static final String PARAM_KEYSIZE = "tmaxsso_keysize";
    public static final String PARAM_ANSWER = "tmaxsso_yesnoanswer";  //Return information from question(yesno)
    public static final String PARAM_KEEPSINGLE = "tmaxsso_checksingle";  //Check if enable to login simultaneously
    /**
     * The same name serves as a session attribute, a cookie name and a request parameter in
     * getSessionIndexAnyway.
     */
    public static final String PARAM_SESSIONIDX = "tmaxsso_sessionindex";
    public static final String PARAM_DIRECTWRITE = "tmaxsso_directwrite";
	public static final String PARAM_ERROR_PAGE ="tmaxsso_error_page";
	public static final String PARAM_ERROR_MSG ="tmaxsso_error_msg";
	public static final String PARAM_HANDSHAKE_KEYMODE = "keymode";
	public static final String PARAM_HANDSHAKE_ALGORITHM = "algorithm";
	public static final String PARAM_HANDSHAKE_KEYSIZE = "keysize";
	public static final String PARAM_HANDSHAKE_PUBLICKEY = "publickey";
	public static final String PARAM_HANDSHAKE_RSA_EXCHANGEMESSAGE = "keyexchange_message";
	public static final String PARAM_HANDSHAKE_RSA_RECIPIENTCERTS = "recipientcerts";
	public static final String PARAM_CS_INSTALL_URL ="cs_install_url";
    public static final String PARAM_CS_NEXT_URL ="cs_next_url";
    public static final String PARAM_DUPLICATE_LOGIN_REQUEST = "tmaxsso_duplicate_login_requset";
    public static final String PARAM_ACTIONURL = "tmaxsso_actionurl";

    //TmaxSysKeeper가 설치된 환경에서 Agent가 로컬모듈과 통신을 하도록 지정
    public static final String PARAM_IS_REQUEST_BY_LOCALMODULE = "tmaxsso_cs_useLocalModule";

	public static final String TOKEN = "__tmax_eam_token__";
	public static final String AUTH_TYPE = "__tmax_eam_auth_type__";
    /**
     * Second session attribute checked by getSessionIndexAnyway, after the PARAM_SESSIONIDX
     * attribute.
     */
    public static final String SESSION_INDEX = "__tmax_eam_session_index__";
	public static final String FILE_BASE = "__tmax_eam_server__";

	public static final String SUBMIT_SCRIPT = "document.tmaxeamfm.submit();\n";
	public static final String HEADER_MAC = "TmaxSysKeeperHMac";

	public static final String ACTION_TOKEN_REGISTRATION = new String("token_registration");
	public static final String ACTION_TOKEN_DISTRIBUTION = new String("token_distribution");
    public static final String ACTION_TOKEN_DELETION =new String("token_deletion");
    public static final String ACTION_HANDSHAKE = new String("handshake");
    public static final String ACTION_CHECK_REGISTRATION = new String("check_registration");
    public static final String ACTION_TOKEN_UPDATION = new String("token_updation");
	public static final String ACTION_LOGOUTURL_UPDATION = new String("logouturl_updation");
	public static final String ACTION_REQUEST_SESSIONID = new String("request_sessionid");
	public static final String ACTION_HEARTBEAT_CHECK =new String("heartbeat_check");
	public static final String ACTION_REQUEST_CONFIRM_SCRIPT =new String("request_confirm_script");
    public static final String HEADER_SERVERID = "TmaxSysKeeperSID";

	public static final String DISTRIBUTION_FAIL = "__tmax_eam_distribution_fail__";

	public static final String PARAM_OPERATION_TYPE = new String("PARAM_OPERATION_TYPE");
	public static final String TYPE_REGIST_SESSIONID = new String("TYPE_REGIST_SESSIONID");

	/**
	 * Shared by formatDate, which locks on it because SimpleDateFormat keeps mutable state and is
	 * not safe for concurrent use.
	 */
	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	static final String paramPrefix = "tmaxsso_param_prefix_";

	/**
	 * Bundle read by format; while it is null, format calls initialize() before the lookup.
	 */
	private static ResourceBundle properties;
	/**
	 * Read only when the bundle is loaded: null or "en" selects English, "ko" Korean, and any
	 * other value the JVM default locale.
	 */
	public static String language;

	static final String PHPSESSIONID = "PHPSESSID";

    /**
     * Prefix printed by println(String); setServiceName changes it for all later calls, including
     * those made from CommonUtil.
     */
    private static String serviceName = "[TMAXSSO]";

	Common(){};

	static {
		// Calling setLanguage runs this block before its own assignment, so language is still null
		// here and the English bundle is loaded; a language set later applies only once
		// initialize() reloads the bundle.
		Init.init();
		try {
	    	if (language == null) {
	    		properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.ENGLISH);
	    	} else if (language.equals("ko")) {
	    		properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.KOREAN);
	    	} else if (language.equals("en")) {
	    		properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.ENGLISH);
	    	} else {
	    		properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.getDefault());
	    	}
			// Only checks that SHA-1 is available; the digest instance is not kept.
			MessageDigest.getInstance("SHA-1");
		} catch (Exception ex) {
			println("[TMAXSSO]");
			ex.printStackTrace();
		}
	}

	public static void println(String message) {
        System.out.println(serviceName + " " + message);
	}
	/**
	 * Unlike the String overload, prints without the service-name prefix and does nothing for
	 * null.
	 */
	public static void println(Object message) {
		if (null == message) return;
		System.out.println(message.toString());
	}
    public static void setServiceName(String name) {
        serviceName = name;
    }
	/**
	 * Reloads the bundle with the current language, so it must follow setLanguage for that
	 * language to apply; a failed SHA-1 check is reported through format with code 1000000.
	 */
	public static void initialize() {
		Init.init();
		try {
	    	if (language == null) {
	    		properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.ENGLISH);
	    	} else if (language.equals("ko")) {
	    		properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.KOREAN);
	    	} else if (language.equals("en")) {
	    		properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.ENGLISH);
	    	} else {
	    		properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.getDefault());
	    	}
		} catch (Exception ex) {
			println("");
			ex.printStackTrace();
		}

		try {
			MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException ex) {
			println(format(1000000, new Object[] { toString(ex) }));
		}
	}

	public static String format(int code, Object[] os) {
		return format(code, os, false);
	}

	/**
	 * The code is used in decimal as the bundle key, e.g. format(1000000, {text}, true) looks up
	 * "1000000", fills the message's MessageFormat placeholders from os and prefixes "[1000000]";
	 * with printCode false only the filled text is returned.
	 */
	public static String format(int code, Object[] os, boolean printCode) {
		String key = String.valueOf(code);
		if (properties == null) initialize();
		String message = properties.getString(key); 
		if (properties != null && message != null) {
			new MessageFormat(key);
			if (printCode) {
				return "[" + key + "]" + MessageFormat.format(message, os);	
			} else {				
				return MessageFormat.format(message, os);
			}
		}
		return key;
	}

	/**
	 * Renders epoch milliseconds with the sdf pattern, ending in the numeric zone offset such as
	 * +0900.
	 */
	public static String formatDate(long time) {
		synchronized (sdf) {
			return sdf.format(new Date(time));
		}
	}

	/**
	 * Writes one "key=value" line per entry in the table's enumeration order, which is not sorted;
	 * every key must be a String or the cast throws ClassCastException.
	 */
	public static String toString( Hashtable props) throws IOException {
		StringBuffer sb = new StringBuffer();
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			sb.append(k);
			sb.append('=');
			sb.append(props.get(k));
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Captures the full stack trace text so it can be passed as a message argument to format.
	 */
	public static String toString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Input Language
	 * @param language the language code
	 */
	public static void setLanguage(String language){
		Common.language = language;
	}



	public static String getRemoteAddr(HttpServletRequest req, String remoteaddrType) {
		if(remoteaddrType != null && remoteaddrType.length() > 0 && !remoteaddrType.equalsIgnoreCase("")) {
			String remoteAddrOfHeader = req.getHeader(remoteaddrType);
			if(remoteAddrOfHeader != null && remoteAddrOfHeader.length() > 0 && !remoteAddrOfHeader.equalsIgnoreCase("")) {
				return remoteAddrOfHeader;
			} else {
				return req.getRemoteAddr();
			}
		} else {
			return req.getRemoteAddr();
		}

	}
	/**
	 * The API configuration's header name takes precedence; the agent configuration's is used only
	 * when the former is null or empty.
	 */
	public static String getRemoteAddr(HttpServletRequest req) {
		String remoteaddrType = SSOAPIConf.getRemoteaddr();
		if(remoteaddrType == null || remoteaddrType.length() <= 0 || remoteaddrType.equalsIgnoreCase("")) {
			remoteaddrType = SSOAgentConf.getRemoteaddr();
		}
		return getRemoteAddr(req, remoteaddrType);
	}

	/**
	 * Expires each cookie the request sent by adding it back with max age 0; the configured path
	 * and domain are set because a browser only drops a cookie whose path and domain match the
	 * stored one.
	 */
	public static void deleteCookie(HttpServletRequest request,
			HttpServletResponse response)
	{
		Cookie[] cookies = request.getCookies();
		if(cookies != null && cookies.length > 0)
		{
			for(int i = 0; i < cookies.length; i++)
			{
				cookies[i].setMaxAge(0);
				String cookiePath = SSOServerConf.getCookiePath();
				if(null!=cookiePath) cookies[i].setPath(cookiePath);
				if(SSOServerConf.getCookieDomain()!=null) cookies[i].setDomain(SSOServerConf.getCookieDomain());
				response.addCookie(cookies[i]);
			}
		}
	}

	public static String getAuthenticationPath(HttpServletRequest request)
	{
		String path = SSOUtil.toURLString(request.getRequestURL(), null);
		int idx = path.indexOf("//");
		if(idx > 0)
			return path.substring(path.indexOf('/', idx + 2));
		else
			return null;
	}

	/**
	 * Reads all four candidates, then returns the first non-null in this order: the
	 * PARAM_SESSIONIDX session attribute, the SESSION_INDEX attribute, the cookie, then the
	 * request parameter. getSession() creates a session when the request has none.
	 */
	public static String getSessionIndexAnyway(HttpServletRequest request) {
		String inSession = null;
		String inSession2 = null;
		String inCookie = null;
		String inParameter = null;

		inSession = (String) request.getSession().getAttribute(Common.PARAM_SESSIONIDX); 
		inSession2 = (String) request.getSession().getAttribute(Common.SESSION_INDEX); 
		inCookie = ServerCommon.getCookies(request, Common.PARAM_SESSIONIDX); 
		inParameter = request.getParameter(Common.PARAM_SESSIONIDX);

		if (inSession != null) return inSession; 
		if (inSession2 != null) return inSession2; 
		if (inCookie != null) return inCookie; 
		if (inParameter != null) return inParameter;
		return null;
	}

}

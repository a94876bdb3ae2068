/*
 * Loads the single sign-on filter's settings from a properties file into public static fields,
 * which other code reads as shared configuration. The constructor does all the work: it reads the
 * file, checks each key in a fixed order, fills in defaults for optional keys, and throws a
 * ServletException naming the first required key that is missing or empty. Some keys are read only
 * when a feature flag is on: dual server, access control, login log, portal login and self login.
 * The filter constructs this class once in its init and then copies most of these statics into its
 * own.
 */
package com.renmeno.sso.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public class SSOConf {
	public static final int RAREL = 1;

	public static final int USUAL = 2;

	public static final int ALWAY = 3;

	/**
	 * Starts true; the constructor clears it unless the setsingle property is "yes" in any letter
	 * case.
	 */
	public static boolean setSingle = true;

	public static String loginAction;

	public static String loginFail;

	public static String loginInput;

	public static String loginFailURL;

	public static String loginInputURL;

	public static String logout;

	public static String firstPage;

	public static String firstPageURL;

	public static String ssoLogin;

	public static String noAccessPage;

	public static String acFile;

	public static String dbupdate;

	public static String portalLoginURL;

	public static boolean accesscontrol = false;

	public static boolean loginlog = false;

	public static boolean dualserver = false;

	public static boolean relogin = false;

	public static boolean portalLogin = false;

	public static FilterConfig config;

	public static String encoding;

	public static String getIDPW;

	public static String getIDPWSla;

	public static String getACList;

	/**
	 * Raw text of the acl property; it is stored unchecked and may be null, and the filter hands
	 * it to AccessControl.initACL.
	 */
	public static String _acl;

	public static String acSrcFile;

	/**
	 * Null unless an alive-check file is configured; the filter treats a null checker the same as
	 * a server that is not alive.
	 */
	public static FileChecker sc;

	public static FileChecker scSla;

	public static String writeLogURL;

	public static String writeLogSlaveURL;

	public static String aliveCheckFile;

	public static String slaveAliveCheckFile;

	/**
	 * Kept as text; it is parsed and multiplied by 1000 only when a FileChecker is built.
	 */
	public static String interval;

	public static String thisHost;

	/**
	 * Checked to be a whole number but kept as a string.
	 */
	public static String timeout;

	/**
	 * Level passed to Util.debugmsg; stays 1 when the property is absent or empty.
	 */
	public static int debug = 1;
	
	public static boolean selflogin = false;
	
	public static String selfloginurl;

	/**
	 * Every value is written to a static field, so the new instance holds nothing of its own and
	 * each construction overwrites the values shared by all readers. Required keys throw
	 * ServletException; a non-numeric debug or interval value escapes as NumberFormatException.
	 */
	public SSOConf(String conffile) throws Exception {
		Properties props = new Properties();

		File pFile;
		pFile = new File(conffile);
		try {
			// A missing file is not rejected here: props stays empty, so the required gettokenurl
			// check below fails first.
			if (pFile.exists()) {
				FileInputStream fin = new FileInputStream(pFile);
				try {
					props.load(fin);
				} finally {
					// Closing in finally releases the stream even when load throws.
					fin.close();
				}
			}
		} catch (IOException ioe) {
			// The stack trace is printed, then the cause is replaced by an IOException with a
			// fixed message.
			ioe.printStackTrace();
			throw new IOException("[SSOConf] invalid configuration file");
		}

		String tmp_debug = props.getProperty("com.renmeno.sso.filter.debug");
		if (tmp_debug == null || tmp_debug.length() == 0) {
			debug = 1;
		} else {
			// Any non-numeric text throws NumberFormatException out of the constructor.
			debug = Integer.parseInt(tmp_debug);
		}

		_acl = props.getProperty("com.renmeno.sso.filter.acl");	
		String tmp_checkurl = props.getProperty("com.renmeno.sso.filter.gettokenurl");
		if (tmp_checkurl == null || tmp_checkurl.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.gettokenurl");
		}
		getIDPW = tmp_checkurl;

		interval = props.getProperty("com.renmeno.sso.filter.checkinterval");
		if (interval == null || interval.length() == 0) {
			// With the default, each FileChecker receives 20 * 1000 = 20000.
			interval = "20";
		}
		aliveCheckFile = props.getProperty("com.renmeno.sso.filter.alivecheckfile");
		if (aliveCheckFile != null && aliveCheckFile.length() > 0) {
			sc = new FileChecker(aliveCheckFile, Long.parseLong(interval) * 1000);
		}

		// Only read here; it is acted on further down, after encoding is set. The match is exact,
		// so "True" counts as false.
		String tmp_dualserver = props.getProperty("com.renmeno.sso.filter.dualserver");
		if (tmp_dualserver == null || tmp_dualserver.length() == 0) {
			tmp_dualserver = "false";
		}

		thisHost = props.getProperty("com.renmeno.sso.filter.thishost");
		if (thisHost == null || thisHost.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.thishost");
		}
		if (!thisHost.toLowerCase().startsWith("http://") && !thisHost.toLowerCase().startsWith("https://")) {
			thisHost = new StringBuffer("http://").append(thisHost).toString();
		}
		if (thisHost.endsWith("/")) {
			// Only one trailing slash is removed, so a value ending in two slashes keeps one.
			thisHost = thisHost.substring(0, thisHost.length() - 1);
		}

		loginFailURL = props.getProperty("com.renmeno.sso.filter.loginfailurl");
		if (loginFailURL == null || loginFailURL.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.loginfailurl");
		}

		loginInputURL = props.getProperty("com.renmeno.sso.filter.logininputurl");
		if (loginInputURL == null || loginInputURL.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.logininputurl");
		}

		loginFail = props.getProperty("com.renmeno.sso.filter.loginfailfile");
		if (loginFail == null || loginFail.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.loginfailfile");
		}

		loginInput = props.getProperty("com.renmeno.sso.filter.logininputfile");
		if (loginInput == null || loginInput.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.logininputfile");
		}

		loginAction = props.getProperty("com.renmeno.sso.filter.loginactionfile");
		if (loginAction == null || loginAction.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.loginactionfile");
		}

		logout = props.getProperty("com.renmeno.sso.filter.logoutfile");
		if (logout == null || logout.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.logoutfile");
		}

		firstPageURL = props.getProperty("com.renmeno.sso.filter.firstpageurl");
		if (firstPageURL == null || firstPageURL.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.firstpageurl");
		}

		firstPage = props.getProperty("com.renmeno.sso.filter.firstpagefile");
		if (firstPage == null || firstPage.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.firstpagefile");
		}

		ssoLogin = props.getProperty("com.renmeno.sso.filter.ssologinfile");
		if (ssoLogin == null || ssoLogin.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.ssologinfile");
		}
		
		String tmp_setSingle = props.getProperty("com.renmeno.sso.filter.setsingle");
		// The empty branch leaves the default true in place, and any other value, including a
		// missing key, turns it off.
		if (tmp_setSingle != null && tmp_setSingle.equalsIgnoreCase("yes")) {
		} else {
			setSingle = false;
		}
		
		timeout = props.getProperty("com.renmeno.sso.filter.timeout");
		try {
			// Integer.parseInt also throws NumberFormatException on null, so a missing timeout is
			// rejected here as well.
			Integer.parseInt(timeout);
		} catch (NumberFormatException nfe) {
			throw new ServletException("invalid com.renmeno.sso.filter.timeout");
		}

		encoding = props.getProperty("com.renmeno.sso.filter.encoding");
		if (encoding == null || encoding.length() == 0) {
			// Used by the filter as the request character encoding when the property is absent or
			// empty.
			encoding = "EUC-KR";
		}

		// Dual server mode requires a slave token URL. Its alive-check file is optional, and
		// without one scSla stays null.
		if (tmp_dualserver.equals("true")) {
			dualserver = true;
			String tmp_checkurl_slave = props.getProperty("com.renmeno.sso.filter.gettokenslaveurl");
			if (tmp_checkurl_slave == null || tmp_checkurl_slave.length() == 0) {
				throw new ServletException("invalid com.renmeno.sso.filter.gettokenslaveurl");
			}
			getIDPWSla = tmp_checkurl_slave;

			slaveAliveCheckFile = props.getProperty("com.renmeno.sso.filter.slavealiveckeckfile");
			if (slaveAliveCheckFile != null && slaveAliveCheckFile.length() > 0) {
				// Uses the same interval as the primary checker.
				scSla = new FileChecker(slaveAliveCheckFile, Long.parseLong(interval) * 1000);
			}
		}

		String tmp_ac = props.getProperty("com.renmeno.sso.filter.accesscontrol");
		if (tmp_ac == null || tmp_ac.length() == 0) {
			tmp_ac = "false";
		}

		// Access control needs the list file, the update trigger page and the source the list is
		// refreshed from; each one missing throws.
		if (tmp_ac.equals("true")) {
			accesscontrol = true;

			noAccessPage = props.getProperty("com.renmeno.sso.filter.noaccessfile");
			if (noAccessPage == null || noAccessPage.length() == 0) {
				// When no separate no-access page is given, access denials are sent to the first
				// page.
				noAccessPage = firstPage;
			}

			acFile = props.getProperty("com.renmeno.sso.filter.acfile");
			if (acFile == null || acFile.length() == 0) {
				throw new ServletException("invalid com.renmeno.sso.filter.acfile");
			}

			dbupdate = props.getProperty("com.renmeno.sso.filter.dbupdatefile");
			if (dbupdate == null || dbupdate.length() == 0) {
				throw new ServletException("invalid com.renmeno.sso.filter.dbupdatefile");
			}

			acSrcFile = props.getProperty("com.renmeno.sso.filter.acfileurl");
			if (acSrcFile == null || acSrcFile.length() == 0) {
				throw new ServletException("invalid com.renmeno.sso.filter.acfileurl");
			}
		}

		String tmp_loginlog = props.getProperty("com.renmeno.sso.filter.loginlog");
		if (tmp_loginlog == null || tmp_loginlog.length() == 0) {
			tmp_loginlog = "false";
		}

		// Like the other flags, only the exact text "true" turns this on; the log URL then becomes
		// required.
		if (tmp_loginlog.equals("true")) {
			loginlog = true;

			String tmp_writeLogURL = props.getProperty("com.renmeno.sso.filter.writelogurl");
			if (tmp_writeLogURL == null || tmp_writeLogURL.length() == 0) {
				throw new ServletException("invalid com.renmeno.sso.filter.writelogurl");
			}
			writeLogURL = tmp_writeLogURL;
		}

		// Comes after both flags are known, because a slave log URL is needed only when logging
		// and dual server mode are both on.
		if ((loginlog) && (dualserver)) {
			String tmp_writeLogSlaveURL = props.getProperty("com.renmeno.sso.filter.writelogslaveurl");
			if (tmp_writeLogSlaveURL == null || tmp_writeLogSlaveURL.length() == 0) {
				throw new ServletException("invalid com.renmeno.sso.filter.writelogSlaveurl");
			}
			writeLogSlaveURL = tmp_writeLogSlaveURL;
		}
		
		String tmp_relogin = props.getProperty("com.renmeno.sso.filter.relogin");
		if (tmp_relogin == null || tmp_relogin.length() == 0) {
			tmp_relogin = "false";
		}

		// Sets only the flag; no further key depends on it here.
		if (tmp_relogin.equals("true")) {
			relogin = true;
		}
		
		String tmp_portalLogin = props.getProperty("com.renmeno.sso.filter.portallogin"); 
		if (tmp_portalLogin == null || tmp_portalLogin.length() == 0) {
			tmp_portalLogin = "false";
		}

		// Portal login requires its own redirect target URL.
		if (tmp_portalLogin.equals("true")) {
			portalLogin = true;
			portalLoginURL = props.getProperty("com.renmeno.sso.filter.portalloginurl");
			if (portalLoginURL == null || portalLoginURL.length() == 0) { 
				throw new ServletException("invalid com.renmeno.sso.filter.portalloginurl");
			}
		}
		
		String tmp_selflogin = props.getProperty("com.renmeno.sso.filter.selflogin");
		if (tmp_selflogin == null || tmp_selflogin.length() == 0) {
			tmp_selflogin = "false";
		}
		
		// Self login requires the URL that the filter redirects to when the token server is
		// unreachable.
		if (tmp_selflogin.equals("true")) {
			selflogin = true;
			selfloginurl = props.getProperty("com.renmeno.sso.filter.selfloginurl");
			if (selfloginurl == null || selfloginurl.length() == 0) {
				throw new ServletException("invalid com.renmeno.sso.filter.loginfailurl");
			}
		}
		
	}
}

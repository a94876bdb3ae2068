/*
 * Servlet filter that checks each request for single sign-on state and redirects to a token
 * server, a portal or a no-access page when needed. init reads the path of the configuration file
 * from a filter init parameter, builds SSOConf, copies its values into static fields and primes
 * the shared AccessControl. doFilter normalizes the URL, takes the authentication code from Util,
 * may switch to the slave server, applies access control, then branches on the request path.
 * Static state such as sc, getIDPW and updateList is changed during requests and shared by every
 * request and filter instance. A request that is not redirected goes on down the chain.
 */
package com.renmeno.sso.filter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SSOFilter implements Filter {
	/**
	 * One instance shared by every filter: init loads it from the acl string, and doFilter asks it
	 * whether a path needs authentication.
	 */
	private static AccessControl ac = new AccessControl();

	public static String loginAction;

	public static String loginFail;

	public static String loginInput;

	public static String logout;

	public static String firstPage;

	public static String ssoLogin;

	public static String noAccessPage;

	public static String acFile;

	public static String dbupdate;

	public static String getIDPW;

	public static String getIDPWSla;

	public static String getACList;

	public static String acSrcFile;

	public static String portalLoginURL;

	public static String thisHost;

	public static String timeout;

	public static boolean setSingle = true;

	public static boolean accesscontrol = false;

	public static boolean loginlog = false;

	/**
	 * Starts true; it becomes false after the first successful list write, so a failed write is
	 * tried again on the next request.
	 */
	public static boolean updateList = true;

	public static boolean dualserver = false;

	public static boolean portalLogin = false;

	public static FilterConfig config;

	public static String encoding;

	public static String _acl;

	public static FileChecker sc;

	public static FileChecker scSla;

	public static String writeLogURL;

	public static int debug;

	public Properties props;

	File file;

	private Set acl = new TreeSet();
	
	private boolean selflogin;
	
	private String selfloginurl;

	/**
	 * Fails with ServletException if the init parameter is absent or empty, or if loading the
	 * configuration throws. In either case config is left unset.
	 */
	public void init(FilterConfig fConfig) throws ServletException {
		Util
				.debugmsg(3, SSOConf.debug,
						"[Filter] SSOFilter : Tmax SSO Filter v2.0 initialized");
		String conffile = fConfig.getInitParameter("com.renmeno.sso.filter.conffile.path");
		if (conffile == null || conffile.length() == 0) {
			throw new ServletException("invalid com.renmeno.sso.filter.conffile.path");
		}

		try {
			SSOConf conf = new SSOConf(conffile);
			loginAction = conf.loginAction;
			loginFail = conf.loginFail;
			loginInput = conf.loginInput;
			logout = conf.logout;
			firstPage = conf.firstPage;
			ssoLogin = conf.ssoLogin;
			noAccessPage = conf.noAccessPage;
			acFile = conf.acFile;
			_acl = conf._acl;
			dbupdate = conf.dbupdate;
			getIDPW = conf.getIDPW;
			getIDPWSla = conf.getIDPWSla;
			getACList = conf.getACList;
			acSrcFile = conf.acSrcFile;
			thisHost = conf.thisHost;
			timeout = conf.timeout;
			setSingle = conf.setSingle;
			accesscontrol = conf.accesscontrol;
			loginlog = conf.loginlog;
			dualserver = conf.dualserver;
			encoding = conf.encoding;
			writeLogURL = conf.writeLogURL;
			debug = conf.debug;
			// These are static, so assigning through this replaces the checkers for every
			// instance.
			this.sc = conf.sc;
			this.scSla = conf.scSla;
			// Runs before the portal and self-login values are copied, so an exception here leaves
			// them unset and fails init.
			ac.initACL(_acl);
			portalLoginURL = conf.portalLoginURL;
			portalLogin = conf.portalLogin;
			selflogin = conf.selflogin;
			selfloginurl = conf.selfloginurl;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
		this.config = fConfig;
	}

	/**
	 * Delegates to init but only prints a ServletException, so the caller sees no failure.
	 */
	public void setFilterConfig(FilterConfig filterConfig) {
		try {
			init(filterConfig);
		} catch (ServletException e) {
			e.printStackTrace();
		}
	}

	public FilterConfig getFilterConfig() {
		return this.config;
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		String wholeURL = request.getRequestURL().toString();
		// Only the first ":80/" is cut; substring(portLoc + 3) keeps the slash, so the default
		// port text vanishes but the path stays.
		int portLoc = wholeURL.indexOf(":80/");
		if (portLoc > 0) {
			wholeURL = new StringBuffer().append(wholeURL.substring(0, portLoc)).append(
					wholeURL.substring(portLoc + 3)).toString();
		}
		Util.debugmsg(1, SSOConf.debug, new StringBuffer().append("[Filter] SSOFilter : wholeURL=").append(wholeURL)
				.toString());

		URL url = new URL(wholeURL);
		String path = url.getPath();
		// indexOf returns the first match of the path, so baseURL is everything in front of it;
		// the check after it removes a ":80" that was not followed by a slash.
		String baseURL = wholeURL.substring(0, wholeURL.indexOf(path));
		if (baseURL.endsWith(":80")) {
			baseURL = baseURL.substring(0, baseURL.length() - 3);
		}

		int authCode = Util.isAuthenticated(request);
		// authCode keeps the original result for the login-input branch, while code can be
		// rewritten below.
		int code = authCode;

		// A closed session gets a "no" cookie for the whole site and is then handled like an
		// unknown one.
		if (code == Util.CLOSED) {
			Cookie temp = new Cookie("TMAXSSOAUTH", "no");
			temp.setPath("/");
			response.addCookie(temp);
			code = Util.UNKNOWN;
		}

		// The failover writes to static fields, so once the primary checker fails, every later
		// request uses the slave URL and checker; nothing shown switches back. If scSla is null,
		// sc becomes null too.
		if (dualserver) {
			if ((sc == null) || (!sc.check())) {
				Util.debugmsg(3, SSOConf.debug, "[Filter] SSOFilter : Primary not alive");
				sc = scSla;
				getIDPW = getIDPWSla;
			}
		}

		if (accesscontrol && updateList) {
			try {
				Util.writeList(acFile);
				updateList = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// The no-access and update pages skip this check, so the redirect target and the list
		// refresh stay reachable.
		if ((accesscontrol) && (!path.equals(noAccessPage)) && (!path.equals(dbupdate))) {
			Util.debugmsg(1, SSOConf.debug, "[Filter] SSOFilter : do access control");
			boolean isAC = Util.accessValidate(request, wholeURL);
			if (!isAC) {
				Util.debugmsg(3, SSOConf.debug, "[Filter] SSOFilter : page is not accessible");

				if (loginlog) {
					Util.debugmsg(1, SSOConf.debug, "[Filter] SSOFilter : do loginlog");
					String rtnURL = new StringBuffer().append(baseURL).append(noAccessPage).toString();
					String noSSOStr = request.getParameter("tmaxsso_nsso");
					// The request goes to the token server only when the user has not opted out,
					// has no valid session and the checker reports the server alive. The token
					// server is told where to return, which log action to take next, the session
					// id (getSession creates a session if there is none) and this host.
					if ((noSSOStr == null || !noSSOStr.equalsIgnoreCase("yes"))
							&& (code == Util.TIMEOUT || code == Util.UNKNOWN) && sc != null && sc.check()) {
						Util.debugmsg(1, SSOConf.debug, new StringBuffer().append("[Filter] SSOFilter : go to write log").toString());
						Util.debugmsg(1, SSOConf.debug, new StringBuffer().append("[Filter] SSOFilter : rtnUrl=").append(rtnURL).toString());
						HttpSession session = request.getSession();
						ArrayList key = new ArrayList();
						ArrayList value = new ArrayList();

						key.add("tmaxsso_rtrn");
						value.add(rtnURL);
						key.add("tmaxsso_nextaction");
						value.add(writeLogURL);
						key.add("tmaxsso_sid");
						value.add(session.getId());
						key.add("tmaxsso_serv");
						value.add(thisHost);
						Util.sendRedirect(response, getIDPW, key, value);
						return;
					}
					// Any other case gets a plain redirect to the configured no-access path.
					response.sendRedirect(noAccessPage);
					return;
				} else {
					Util.debugmsg(1, SSOConf.debug, "[Filter] SSOFilter : do NOT loginlog");
					Util.sendRedirect(response, noAccessPage, null, null);
					return;
				}
			} else {
				Util.debugmsg(1, SSOConf.debug, "[Filter] SSOFilter : accessble, ok");
			}
		}

		if (path.equals(loginInput)) {
			// Compares the unmodified authCode, so only a closed session is sent to the token
			// server; otherwise, or when the server is down, the login input page is served as is.
			if (authCode == Util.CLOSED) {
				if ((sc != null) && (sc.check())) {
					ArrayList key = new ArrayList();
					ArrayList value = new ArrayList();

					key.add("tmaxsso_rtrn");
					value.add(new StringBuffer().append(baseURL).append(ssoLogin).toString());

					key.add("tmaxsso_next");
					value.add(new StringBuffer().append(baseURL).append(firstPage).toString());

					key.add("tmaxsso_serv");
					value.add(thisHost);

					Util.sendRedirect(response, getIDPW, key, value);
					return;
				}
				Util.debugmsg(3, SSOConf.debug, "[Filter] server not alive");
			}
		} else if (path.equals(dbupdate)) {
			// Refreshes the list file from its source and rewrites it. Errors are only printed,
			// and the request then goes on down the chain.
			try {
				Util.updateACFile(acSrcFile, acFile);
				Util.writeList(acFile);
				Util.debugmsg(3, SSOConf.debug, "[Filter] update ac list");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if ((!path.equals(loginAction)) && (!path.equals(logout)) && (!path.equals(loginFail))
				&& (!path.equals(ssoLogin)) && (!path.equals(noAccessPage))) {
			Util.debugmsg(1, SSOConf.debug, "[Filter] SSOFilter : !loginAction,!logout,!loginFail");
			if (ac.needAuthentication(path)) {
				// Must run before the first getParameter call; once parameters are read, the
				// servlet container ignores the encoding.
				request.setCharacterEncoding(encoding);
				String noSSOStr = request.getParameter("tmaxsso_nsso");

				// With the opt-out set and portal login off, nothing is redirected and the page is
				// served.
				if ((noSSOStr != null) && (noSSOStr.equalsIgnoreCase("yes"))) {
					if (portalLogin) {
						Util.debugmsg(3, SSOConf.debug, "[Filter] SSOFilter :portal login, no token in server");
						String qs = Util.getParams(request);
						// The opt-out parameter is removed before the return URL is built, so the
						// portal does not send it back.
						if ((qs.length() > 0) && (qs.indexOf("tmaxsso_nsso") > -1)) {
							qs = Util.removeNoSSO(qs);
						}

						// With no parameters the return URL is wholeURL alone; with "a=1" it
						// becomes wholeURL + "?a=1".
						if (qs.length() <= 0) {
							qs = wholeURL;
						} else {
							qs = new StringBuffer().append(wholeURL).append("?").append(qs).toString();
						}
						ArrayList key = new ArrayList();
						ArrayList value = new ArrayList();

						key.add("tmaxsso_rtrn");
						value.add(qs);

						Util.debugmsg(1, SSOConf.debug, new StringBuffer().append("[Filter] SSOFilter : rtnURL=").append(baseURL)
								.append(ssoLogin).toString());

						Util.debugmsg(1, SSOConf.debug, new StringBuffer().append("[Filter] SSOFilter : nextURL=").append(qs)
								.toString());

						Util.sendRedirect(response, portalLoginURL, key, value);
						return;
					}
				} else {
					Util.debugmsg(1, SSOConf.debug, "[Filter] SSOFilter : server (may) have cookie");
					Util.debugmsg(1, SSOConf.debug, new StringBuffer().append("[Filter] SSOFilter : code = ").append(code)
							.toString());

					// Also covers a closed session, because code was rewritten to UNKNOWN above.
					if (code == Util.TIMEOUT || code == Util.UNKNOWN) {
						Util.debugmsg(1, SSOConf.debug,
								new StringBuffer().append("[Filter] SSOFilter : cookie is not baked yet").toString());

						if ((sc != null) && (sc.check())) {

							Util.debugmsg(1, SSOConf.debug,
									new StringBuffer().append("[Filter] SSOFilter : rtnURL=").append(baseURL).append(
											ssoLogin).toString());

							String qs = Util.getParams(request);

							if (qs.length() <= 0) {
								qs = wholeURL;
							} else {
								qs = new StringBuffer().append(wholeURL).append("?").append(qs).toString();
							}
							ArrayList key = new ArrayList();
							ArrayList value = new ArrayList();

							key.add("tmaxsso_rtrn");
							// The token server returns to the ssoLogin page, and the originally
							// requested URL with its query goes along as the next target.
							value.add(new StringBuffer().append(baseURL).append(ssoLogin).toString());

							key.add("tmaxsso_next");
							value.add(qs);

							key.add("tmaxsso_serv");
							value.add(thisHost);
							Util.sendRedirect(response, getIDPW, key, value);
							return;
						}
						Util.debugmsg(3, SSOConf.debug, "[Filter] SSOFilter : server not alive");
						
						// With self login off, this falls through and the page is served without
						// authentication.
						if (selflogin) {
							Util.sendRedirect(response, selfloginurl, null, null);
							return;
						}
						
					}
				}
			}
		} else if (setSingle) {
			Cookie temp = new Cookie("TMAXSSOCLOS", "single");
			temp.setPath("/");
			response.addCookie(temp);
		}

		// Reaching this point means no redirect was sent.
		if (filterChain != null)
			filterChain.doFilter(request, response);
	}
	
	/**
	 * Holds no resources of its own; the static settings stay until the next init replaces them.
	 */
	public void destroy() {
	}
}

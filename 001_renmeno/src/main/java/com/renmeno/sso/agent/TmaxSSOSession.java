/*
 * Static helpers that record SSO login state in the servlet HttpSession, read it back, and end it
 * locally or through the configured disposer. The login methods store the token, the auth type and
 * an optional session index under fixed attribute names. They then write an audit entry, plus
 * access logs when the log level is non-zero and EAMFilter.logger is set. getTmaxSSOToken reads
 * the token and checks its client IP, and logout reads the same attributes before it optionally
 * invalidates the session. The single-logout methods log out without invalidating and then pass
 * the request to SSOTokenManager to dispose of the token.
 */
package com.renmeno.sso.agent;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOAPIConf;
import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.logger.SSOAuditLog;
import com.renmeno.sso.saml.AuthnResponseInfo;
import com.renmeno.sso.token.TmaxSSOToken;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TmaxSSOSession
{
	/**
	 * Package-private; every member is static, so no instance is needed.
	 */
	TmaxSSOSession()
	{
		
	}



    /**
     * A GET with no extracted parameters gets a plain HTTP redirect. Any other case goes through
     * SSOUtil.sendRedirect with the method, the parameters and the configured encoding, so the
     * request can be replayed to the decoded target.
     */
    public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String encodedURL) throws IOException
	{
        java.util.Hashtable t = SSOUtil.extractParams(req,true);
           
        String method = SSOUtil.getServiceMethod(req);
        
        if ("get".equalsIgnoreCase(method) && t.size() == 0)
        {
            res.sendRedirect(CommonUtil.decodeFromHex(encodedURL));
        }
        else
        {
            SSOUtil.sendRedirect(res,
            			CommonUtil.decodeFromHex(encodedURL),
                                method,
            					t,
            					SSOAgentConf.getEncoding() );
        }
    }
    
    /**
     * Writer variant: a plain GET becomes a script that sets the document location, with the
     * decoded URL escaped so it cannot end the single-quoted literal or the script element.
     */
    public static void sendRedirect(HttpServletRequest req, Writer w, String encodedURL) throws IOException
    {
        java.util.Hashtable t = SSOUtil.extractParams(req,true);
        
        String method = SSOUtil.getServiceMethod(req);
        
        if ("get".equalsIgnoreCase(method) && t.size() == 0)
        {
            w.write("<script>document.location.href='"+
                    escapeJavaScriptString(CommonUtil.decodeFromHex(encodedURL))+
                    "';</script>");
            w.flush();
        }
        else
        {
            SSOUtil.sendRedirect(w,
                            CommonUtil.decodeFromHex(encodedURL),
                            method,
                            t);
        }
    }

    private static String escapeJavaScriptString(String s)
    {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * @param request HttpServletRequest
	 */
	public static boolean login(HttpServletRequest request, String identity)
	{
		// The auth type "single" marks this identity-only login, apart from the "sso" type that
		// the token login sets. logout later reads this value to choose its message.
		HttpSession session = request.getSession(true);
		
		if(session != null) {
			session.setAttribute("__tmax_eam_auth_type__","single");
		}
		SSOTokenManager.getSsoAuditLogger().info(identity,Common.getRemoteAddr(request,SSOAPIConf.getRemoteaddr()),SSOAPIConf.getThisHost(),SSOAuditLog.LOGIN_AUDIT,true,2100111, 
    		Common.format(2100111, new Object[] {identity,SSOAPIConf.getThisHost()} ));	
		
		// The access log is written only when the log level is non-zero and EAMFilter.logger is
		// set; the token login and logout use the same check.
		if(SSOAgentConf.getLogLevel() != 0 && EAMFilter.logger != null) {
			EAMFilter.logger.logLogin(request, SSOUtil.getTime()+"", SSOAgentConf.getThisHost(), identity);
		}
		
		return true;
	}
	
	/**
	 * @param request HttpServletRequest
	 */
	public static AuthnResponseInfo parseAuthnResponseInSaml(
			HttpServletRequest request)
	{
		// Returns null without parsing when no trusted certificates or no own certificate are
		// configured; otherwise the first configured certificate is passed.
		if(SSOAgentConf.getTrustedCerts() == null || SSOAgentConf.getCert() == null || SSOAgentConf.getCert().length == 0) {
			System.out.println("[SAML] "+Common.format(2300311, null));
			return null;
		}
		
		return EAMFilter.webBrowserSSO.parseAuthnResponse(request,
				SSOAgentConf.getTrustedCerts(), SSOAgentConf.getCert()[0]);
	}

	/**
	 * @param req HttpServletRequest
	 */
	public static boolean login(HttpServletRequest req, TmaxSSOToken token)
	{
		// The session index comes from the tmaxsso_sessionindex request parameter and may be null.
		String sessionIndex = req.getParameter("tmaxsso_sessionindex");

		return login(req, token, sessionIndex);
	}

	public static boolean login(HttpServletRequest req, TmaxSSOToken token, String sessionIndex)
	{
		HttpSession session = req.getSession(true);
		
		// Attributes are written only for a non-null token. The session index is set only when
		// given, so an index already in the session stays as it was.
		if( session != null &&
			token != null )
		{
			session.setAttribute("__tmax_eam_token__", token);
			session.setAttribute("__tmax_eam_auth_type__","sso");
			
			if(sessionIndex != null) {
				session.setAttribute("__tmax_eam_session_index__",sessionIndex);
			}
		}
		SSOTokenManager.getSsoAuditLogger().info(token.getIdentity(),Common.getRemoteAddr(req,SSOAPIConf.getRemoteaddr()),SSOAPIConf.getThisHost(),SSOAuditLog.LOGIN_AUDIT,true,2100007, 
    		Common.format(2100007, new Object[] {token.getTokenID(),token.getIdentity()+token.getIdentityType() } ));
		
		if(SSOAgentConf.getLogLevel() != 0 && EAMFilter.logger != null) {
			EAMFilter.logger.logLogin(req, token);
			EAMFilter.logger.logAccessSuccess(SSOAgentConf.getThisHost(), token.getCommon(),
					Common.getRemoteAddr(req), Common.getAuthenticationPath(req));
		}
		
		return true;
	}

	public static TmaxSSOToken getTmaxSSOToken(HttpServletRequest req)
	{
		// getSession() creates a session when none exists.
		HttpSession session = req.getSession();
		
		Object o = session.getAttribute("__tmax_eam_token__");

		TmaxSSOToken token = null;
		
		// Returns null when the attribute is missing or is not a token. A token with an empty
		// client IP is returned for any caller. A non-empty IP is compared case-insensitively with
		// the request's remote address, and a mismatch prints a message and returns null.
		if( o != null &&
			o instanceof TmaxSSOToken )
		{
			token = (TmaxSSOToken)o;
			
			// a token bound to a client IP is only valid for requests from that IP
				if( token.getClientIP() != null &&
					token.getClientIP().length() > 0 &&
					!token.getClientIP().equalsIgnoreCase("") ) {
						if( token.getClientIP().equalsIgnoreCase(Common.getRemoteAddr(req))  ) {
							return token;
						}else if( !token.getClientIP().equalsIgnoreCase(Common.getRemoteAddr(req))  ) {
							System.out.println("TmaxSSOSession.getTmaxSSOToken() : \ufffd\ufffd\ufffd\u6fe1\ufffd\ufffd\ufffd\u317b\u2168 IP\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd JSESSIONID\u745c\ufffd \ufffd\ufffd\ub301\ufffd\u247a\ufffd\ufffd\ufffd\ufffd\ufffd \u907a\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u745c\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ub4ec\ufffd\ufffd\ufffd\ufffd\ufffd.");
							return null;
						}
					}
		}
		
		return token;
	}
	
	public static void tokenDistributionFail(HttpServletRequest request ) {
		// Sets a flag attribute on the session, creating the session if needed.
		HttpSession session = request.getSession(true);
		
		if(session != null) {
			session.setAttribute("__tmax_eam_distribution_fail__","yes");
		}
	}
	
	/**
	 * Logout
	 */
	public static void logout(HttpServletRequest req )
	{
		// Logs out and invalidates the session.
		logout(req,true);
	}
	
	public static void logout(HttpServletRequest request, boolean invalidate)
	{
		// getSession(false) means logout never creates a session, and nothing is logged or changed
		// when there is none.
		HttpSession session = request.getSession(false);

		if(session != null) {
			Object o = session.getAttribute("__tmax_eam_token__");
			String requestIP =  Common.getRemoteAddr(request,SSOAPIConf.getRemoteaddr());
			// This placeholder identity is used in later logs when the session holds no token.
			String identity = "(no tmaxssotoken)";
			if(null != o && o instanceof TmaxSSOToken)
        	{
				TmaxSSOToken t= (TmaxSSOToken)o;
				identity = t.getIdentity() + t.getIdentityType();			
				SSOTokenManager.getSsoAuditLogger().info(identity,requestIP,SSOAPIConf.getThisHost(),SSOAuditLog.LOGOUT_AUDIT,true,2100008, 
	            		Common.format(2100008,new Object[] {identity,SSOAPIConf.getThisHost()}));        				
			}
			// Logged before invalidation: logLogout reads the session's id.
			if(SSOAgentConf.getLogLevel() != 0 && EAMFilter.logger != null) {
				TmaxSSOToken t = null;
				String id = identity;
				if(null != o && o instanceof TmaxSSOToken)
	        	{
					t= (TmaxSSOToken)o;	
					// The access log uses the token's getCommon value, or the placeholder identity
					// when there is no token.
					id = t.getCommon();
				}
				EAMFilter.logger.logLogout(request, t);
				EAMFilter.logger.logAccessSuccess(SSOAgentConf.getThisHost(), id, Common.getRemoteAddr(request), Common.getAuthenticationPath(request));		
			}
			if(invalidate) {
				// The auth type is read before invalidate, because the servlet API does not allow
				// attribute reads on an invalidated session. "sso" selects message 1100098; any
				// other value, including null, selects 1100099.
				String sessionType = (String)session.getAttribute("__tmax_eam_auth_type__");
				session.invalidate();	
				if("sso".equals(sessionType)) {
		            SSOTokenManager.getSsoAuditLogger().debug(identity,
		                    requestIP, 
		                    SSOAPIConf.getThisHost(),
		                    SSOAuditLog.LOGOUT,
		                    true, 
		                    1100098, 
		                    Common.format(1100098,new Object[] {identity,SSOAPIConf.getThisHost()}));						
				} else {
		            SSOTokenManager.getSsoAuditLogger().debug(identity,
		                    requestIP, 
		                    SSOAPIConf.getThisHost(),
		                    SSOAuditLog.LOGOUT,
		                    true, 
		                    1100099, 
		                    Common.format(1100099,new Object[] {SSOAPIConf.getThisHost()}));							
				}
			}
		}
	}
	
	public static boolean allLogoutSAML(HttpServletRequest req,HttpServletResponse resp, 
			String returnURL) throws Exception
	{
		// Without a disposer URL from EAMFilter's checker, the method logs a fatal entry and
		// throws before it touches the session.
		String url = EAMFilter.getChecker().getDisposer();
		
		if(null == url) 
		{
			EAMFilter.getSSOSystemLogger().fatal(SSOAgentConf.getThisHost(),2300312, Common.format(2300312, null) );
        	throw new Exception(Common.format(2300312, null));
		}
		
		// Writes the logout logs but keeps the session valid, so the disposal step below still
		// runs within it.
		logout(req, false);

		// Signing needs a private key, a certificate and an algorithm. This check comes after the
		// local logout, so a missing key still leaves the logout logs written before the
		// exception.
		if(SSOAgentConf.getPrivateKey() == null || SSOAgentConf.getCert() == null || SSOAgentConf.getCert().length == 0 || SSOAgentConf.getSigAlgorithm() == null)
		{
			EAMFilter.getSSOSystemLogger().fatal(SSOAgentConf.getThisHost(),2300313, Common.format(2300313, null) );
        	throw new Exception(Common.format(2300313, null));
		}
		
		// A null return URL falls back to the configured login input URL.
		if(null == returnURL) {
			returnURL = SSOAgentConf.getLoginInputURL();	
		}
		return SSOTokenManager.disposeTokenInSaml(req,
				 resp,
				 url,
				 SSOAgentConf.getThisHost(),
				 returnURL,
				 SSOAgentConf.getPrivateKey(),
				 SSOAgentConf.getCert()[0],
				 SSOAgentConf.getTrustedCerts(),
				 SSOAgentConf.getSigAlgorithm() );
	}
	
	/**
	 * SSOSession 종료 요청
	 * SingleSignOn 설정(EAMChecker)에서 사용하는 Disposer 세션을 종료한다.
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 */
	public static boolean singleLogout(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		// Applies the same disposer check as allLogoutSAML, then logs out without invalidating.
		// The token is disposed through the HTTP response, with no writer.
		String url = EAMFilter.getChecker().getDisposer();
		
		if(null == url) 
		{
			SSOTokenManager.getSsoSystemLogger().fatal(SSOAgentConf.getThisHost(),2300312, Common.format(2300312, null) );
        	throw new Exception(Common.format(2300312, null));
		}

		logout(req, false);
		
		return SSOTokenManager.disposeToken(req,resp,null, url,
									true,null,SSOAgentConf.getThisHost(),true);
	}
    
    /**
     * Writer variant: passes a null response and the writer, with the same disposer check and
     * remaining arguments.
     */
    public static boolean singleLogout(HttpServletRequest req, Writer w) throws Exception
    {
        String url = EAMFilter.getChecker().getDisposer();

        if(null == url) 
        {
            SSOTokenManager.getSsoSystemLogger().fatal(SSOAgentConf.getThisHost(),2300312, Common.format(2300312, null) );
            throw new Exception(Common.format(2300312, null));
        }
        
        logout(req, false);

        return SSOTokenManager.disposeToken(req,null,w, url,
                 true,null,SSOAgentConf.getThisHost(),true);
    	
    }
    
}

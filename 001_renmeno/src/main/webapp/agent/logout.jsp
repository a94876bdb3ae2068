<%@ page contentType="text/html; charset=UTF-8" import="com.renmeno.sso.agent.SSOTokenManager,com.renmeno.sso.agent.TmaxSSOSession" %><%
// logout.action.url: the server's back-channel call (tmaxsso_invalidate) ends the local session only;
// a user's logout asks the server to delete the token (all=yes: the logout of every agent; with SAML on, a LogoutRequest), which comes back to index.jsp.
String back = request.getRequestURL().toString().replaceAll("logout\\.jsp$", "index.jsp");
if (request.getParameter("tmaxsso_invalidate") != null) {
    TmaxSSOSession.logout(request);
    out.print("logout");
} else if (TmaxSSOSession.getTmaxSSOToken(request) == null || !(com.renmeno.sso.configuration.SSOAgentConf.isSaml2()
        ? TmaxSSOSession.allLogoutSAML(request, response, back) : "yes".equals(request.getParameter("all"))
        ? SSOTokenManager.allLogout(request, response, back) : SSOTokenManager.disposeToken(request, response, back))) {
    TmaxSSOSession.logout(request);
    response.sendRedirect("index.jsp");
}
%>

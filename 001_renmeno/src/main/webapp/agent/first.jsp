<%@ page contentType="text/html; charset=UTF-8" import="com.renmeno.sso.agent.SSOTokenManager,com.renmeno.sso.agent.TmaxSSOSession,com.renmeno.sso.token.TmaxSSOToken" %>
<% TmaxSSOToken token = TmaxSSOSession.getTmaxSSOToken(request);
// ?etc=...: the application updates the token's extra information at the SSO server, which comes back here
if (token != null && request.getParameter("etc") != null) {
    SSOTokenManager.updateToken(request, response, null, new TmaxSSOToken(token.getServiceName(), token.getUserId(),
            token.getPassword(), token.getCommon(), request.getParameter("etc"), token.getClientIP()), request.getRequestURL().toString());
    return;
}
// a protected page: without a token (the SSO server holds no session for this user) on to the login-input page
if (token == null) {
    response.sendRedirect("login.jsp");
    return;
} %>
<html><body>
<h3>first.jsp</h3>
<p>user: <%= token.getIdentity() + " (" + token.getETC() + ")" %></p>
<p><a href="index.jsp">index</a> | <a href="logout.jsp">logout</a></p>
<form method="post" action="logout.jsp"><input type="hidden" name="all" value="yes"><input type="submit" value="logout of all agents"></form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" import="com.renmeno.sso.agent.EAMFilter,com.renmeno.sso.agent.TmaxSSOSession,com.renmeno.sso.token.TmaxSSOToken" %><%
// The SSO server posts the token here (login.token.url); then on to tmaxsso_next.
String tokn = request.getParameter("tmaxsso_tokn");
TmaxSSOToken token = tokn == null ? null : EAMFilter.decodeTokenStr(tokn);
if (token != null) {
    TmaxSSOSession.login(request, token);
} else {
    TmaxSSOSession.tokenDistributionFail(request);
}
TmaxSSOSession.sendRedirect(request, response, request.getParameter("tmaxsso_next"));
%>

<%@ page contentType="text/html; charset=UTF-8" import="com.renmeno.sso.agent.EAMFilter,com.renmeno.sso.agent.TmaxSSOSession,com.renmeno.sso.saml.AuthnResponseInfo,com.renmeno.sso.token.TmaxSSOToken" %><%
// The SSO server posts the token here (login.token.url); then on to tmaxsso_next.
// With saml.support on it posts a signed SAML Response instead: the token is its subject, the next URL in it.
boolean saml = request.getParameter("SAMLResponse") != null;
AuthnResponseInfo info = saml ? TmaxSSOSession.parseAuthnResponseInSaml(request) : null;
String tokn = saml ? (info == null ? null : info.getSubject()) : request.getParameter("tmaxsso_tokn");
TmaxSSOToken token = tokn == null ? null : EAMFilter.decodeTokenStr(tokn);
if (token != null) {
    TmaxSSOSession.login(request, token, saml ? info.getSessionIndex() : request.getParameter("tmaxsso_sessionindex"));
} else {
    TmaxSSOSession.tokenDistributionFail(request);
}
if (saml) {
    response.sendRedirect(info == null ? request.getParameter("NextURL") : info.getNextUrl());
} else {
    TmaxSSOSession.sendRedirect(request, response, request.getParameter("tmaxsso_next"));
}
%>

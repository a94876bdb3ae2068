<%@ page import="com.renmeno.sso.filter.*, java.util.LinkedList" %><%
// The SSO server posts the token (tmaxsso_tokn) and the page asked for (tmaxsso_next) here.
TmaxSSOToken token = new TmaxSSOToken(request.getParameter("tmaxsso_tokn"));
LinkedList keys = new LinkedList(), values = new LinkedList();
keys.add(Util.iDHeaderName); values.add(token.getUserid());
TmaxCookie.setCookie(session, response, keys, values, token.getUserid(), "yes");
LogWriter.writeLog(session, request, response, request.getParameter(Util.nextURLKeyName));
%>
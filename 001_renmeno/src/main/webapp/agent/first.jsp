<%@ page contentType="text/html; charset=UTF-8" import="com.renmeno.sso.agent.TmaxSSOSession,com.renmeno.sso.token.TmaxSSOToken" %>
<% TmaxSSOToken token = TmaxSSOSession.getTmaxSSOToken(request); %>
<html><body>
<h3>first.jsp</h3>
<p>user: <%= token == null ? "(no token)" : token.getIdentity() %></p>
<p><a href="index.jsp">index</a> | <a href="logout.jsp">logout</a></p>
</body></html>

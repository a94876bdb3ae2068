<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h3>SSO agent</h3>
<p><a href="first.jsp">first.jsp</a> (SSO target) | <a href="login.jsp">login</a> | <a href="logout.jsp">logout</a></p>
</body></html>

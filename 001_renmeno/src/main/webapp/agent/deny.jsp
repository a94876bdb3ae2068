<%@ page contentType="text/html; charset=UTF-8" %>
<% String msg = String.valueOf(request.getParameter("tmaxsso_error_msg")).replace("&", "&amp;").replace("<", "&lt;"); %>
<html><body>
<h3>Access denied</h3>
<p><%= msg %></p>
<p><a href="index.jsp">index</a></p>
</body></html>

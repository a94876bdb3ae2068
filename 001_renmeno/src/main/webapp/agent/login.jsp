<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h3>Login</h3>
<form method="post" action="LoginServlet">
id <input type="text" name="f_id"> password <input type="password" name="f_pass"> <input type="submit" value="login">
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" import="com.renmeno.sso.agent.SSOTokenManager,com.renmeno.sso.agent.TmaxSSOSession" %><%
// logout.action.url: the server's back-channel call (tmaxsso_invalidate) ends the local session only;
// a user's logout asks the server to delete the token, which comes back to index.jsp.
if (request.getParameter("tmaxsso_invalidate") != null) {
    TmaxSSOSession.logout(request);
    out.print("logout");
} else if (TmaxSSOSession.getTmaxSSOToken(request) == null
        || !SSOTokenManager.disposeToken(request, response, request.getRequestURL().toString().replaceAll("logout\\.jsp$", "index.jsp"))) {
    TmaxSSOSession.logout(request);
    response.sendRedirect("index.jsp");
}
%>

/*
 * Handles a login form post: the posted f_id and f_pass are checked against fixed local values,
 * and on success SSOTokenManager is asked whether the SSO server already holds a session for that
 * user. If a session exists, the reply is a page whose script compares the stored client IP and
 * session id with the current ones. When either differs it asks the user to confirm the re-login,
 * and it then submits the token form produced by issueTokenWOSMsg. Without an existing session, a
 * token is issued through issueTokenWithOneSession, which is handed the response itself. Each
 * failure path writes a short HTML page that alerts and redirects, or shows a failure message.
 */
package com.renmeno.sso.agent;

import com.renmeno.eam.SessionInfo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class LoginServlet extends HttpServlet
{
   public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException,ServletException
   {
      // GET is routed to doPost, so both methods behave the same.
      doPost(req, resp);
   } 
   
   public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
   {
      // getSession creates a session when none exists, so session.getId below has a session to
      // read.
      HttpSession		session	= req.getSession();
      // The writer is taken before any branch, and every page built in sb is written through it.
      PrintWriter		writer	= resp.getWriter();
      // prepare some variables
      StringBuffer	sb					= new StringBuffer();
      String			fullUrl				= HttpUtils.getRequestURL(req).toString();
      String			serviceServletPath	= req.getServletPath();
      int				i					= fullUrl.indexOf(serviceServletPath);
      String			serviceURL			= new StringBuffer().append(fullUrl.substring(0, i)).
                                    append("/").toString();
      // this may be overrided based on your application policy
      String      userid      = "SSOUser";
      String      passwd      = "test";
      String      etc         = "etc_info"; // Additional Tokenized Info
      // Get the user id / passwd
      String      f_id        = req.getParameter("f_id");
      String      f_pass      = req.getParameter("f_pass");
      // Set the next page URL
      String      nextPage    = (String)session.getAttribute("tmaxsso_next"); 
      String      returnURL   = null; 
      
      if( nextPage == null ) 
      {
         returnURL   = new StringBuffer().append(serviceURL).append("first.jsp").toString();
      } 
      else {
         returnURL   = nextPage;
      }
      // Authenticate with local user authentication and if it succeeds issue a token
	  if( userid.equals(f_id) && f_pass != null && f_pass.equals(passwd) ) 
      {
         session.setAttribute("userid", f_id);  
         
         
         // Check If Pre-Session Exists.
         SessionInfo sessioninfo = null;
         try 
         {
        	 // The 1 and the session index from Common are passed through as they are; any
        	 // exception here ends the request with an alert and a redirect to index.jsp.
        	 sessioninfo = SSOTokenManager.getSSOServerSessionInfo(f_id, 1, req.getRemoteAddr(), com.renmeno.sso.common.Common.getSessionIndexAnyway(req));
         }
         catch (Exception e) {
        	 e.printStackTrace();
        	 sb.append("<html><script>alert('token registration failure'); document.location.href='index.jsp';</script></html>");
        	 
        	 writer.write(sb.toString());
        	 writer.flush();
        	 return;
         }
         // End Session Check
         
         
         if(sessioninfo != null) // If Session Exist..
         {
        	 // Re-Login Option.
        	 // Compares Client IP & SessionId with the existing session.
        	 // If either differs, the user must confirm re-login; otherwise the token form is submitted automatically.
        	 String logoutURL = new StringBuffer().append(serviceURL).append("logout.jsp").toString();
        	 
          	 // Both stored values are dereferenced directly, so the session info from the server
          	 // has to carry a clientIp and a sessionIndex.
          	 String Pre_IP = sessioninfo.clientIp;
          	 boolean IP_Check=Pre_IP.equals(req.getRemoteAddr());
          	 
          	 String sessionidx = sessioninfo.sessionIndex;
          	 boolean Session_Check = sessionidx.equals(session.getId());
          	 
          	 // The script defines tmaxeam_submit, which the body's onload calls; it submits a form
          	 // named tmaxeamfm, which it expects in the markup returned by issueTokenWOSMsg.
          	 sb.append("<html><script> function tmaxeam_submit(){");
          	 
          	 // Same IP and same session id submit at once. Same IP with a different session id
          	 // asks for confirmation showing the user id. A different IP asks for confirmation
          	 // showing the previous IP and the user id. Declining either prompt goes to
          	 // logout.jsp.
          	 if(IP_Check)
          	 {
          		 if(!Session_Check) // Session and Cookie Check | ReLogin(New Session)
		         {
	           		 sb.append("if(confirm('\u5360\uc2f1\ubc44\uc619 \u5360\uc315\uba8c\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2e4\uc5b5\uc619 \u5360\uc30d\uc3d9\uc619\u5360\uc2f9\ub310\uc619.\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u69cb\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc308\uace4\uc619 \u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619 \u5360\uc2f9\uc2dc\uaca0\uc3d9\uc619\u5360\uc2f9\uae4d\uc619?\u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619 ID:" + f_id + "')){");
	           		sb.append("document.tmaxeamfm.submit();\n");
	           		sb.append("}else{");
	           		sb.append("document.location.href='"+logoutURL+"';}");
      			}
         	 	else  // Session and Cookie same
         	 	{
         	 		sb.append("document.tmaxeamfm.submit();\n");
         	 	}
          	 }
          	 else
          	 {
          		sb.append("if(confirm('\u5360\uc2f1\ubc44\uc619 \u5360\uc315\uba8c\uc619IP\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2e4\uc5b5\uc619 \u5360\uc30d\uc3d9\uc619\u5360\uc2f9\ub310\uc619.\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619\u5360\uc3d9\uc619 \u5360\uc3d9\uc619\u5360\uc3d9\uc619\u69cb\u5360\ufffd \u5360\uc3d9\uc619\u5360\uc308\uace4\uc619 \u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619 \u5360\uc2f9\uc2dc\uaca0\uc3d9\uc619\u5360\uc2f9\uae4d\uc619?\u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619IP: " + Pre_IP
                   			+ ", \u5360\uc2f8\uae4d\uc619\u5360\uc3d9\uc619 ID:" + f_id + "')){");

          		 sb.append("document.tmaxeamfm.submit();\n");
                 sb.append("}else{document.location.href='"+logoutURL+"';}");        	 
          	 }	

          	 sb.append("}");	
          	 sb.append("</script>");
          	 sb.append("<body onload='tmaxeam_submit()'>");
          	 // issueTokenWOSMsg supplies the body markup, and this branch writes the whole page
          	 // and returns without calling issueTokenWithOneSession.
          	 sb.append(SSOTokenManager.issueTokenWOSMsg(
 				 req, 
 				 f_id, 
 				 f_pass, 
 				 1, 
 				 returnURL ));
          	 sb.append("</body>");
          	 sb.append("</html>");
               
          	 writer.write(sb.toString());
          	 writer.flush();
          	 return;
         }
         else  // Session Not Exist
         {
        	 try 
        	 {
        		// On success the token manager holds the response and this servlet writes nothing;
        		// a false result and an exception both produce the same alert and redirect to
        		// first.jsp.
        		if(SSOTokenManager.issueTokenWithOneSession(
                     req, 
                     resp, 
                     f_id, 
                     f_pass, 
                     1, 
                     returnURL, 
                     etc, 
                     false )==false ) 
                 {
                   sb.append("<html><script>alert('token registration failure');document.location.href='first.jsp';</script></html>");
              
                   writer.write(sb.toString());
                   writer.flush();
                 } 
        	 }catch (Exception e)
        	 {
        		 e.printStackTrace();
        		 sb.append("<html><script>alert('token registration failure');document.location.href='first.jsp';</script></html>");
        		 writer.write(sb.toString());
        		 writer.flush();
        	 }
         }
         // End of Session Exists / Not
      }
      else 
      {
         // A wrong id or password gives a plain failure page with no redirect.
         sb.append("<html><body><br><br><center><font color=red>Login Failure</font></center></body></html>");

         writer.write(sb.toString());
         writer.flush();
      }
   }

}

/*
 * Reports whether the current request maps to a live SSO token by answering with a one-line
 * plain-text body, check_response=true or check_response=false. GET is routed to POST. POST
 * touches the HTTP session, asks the server's SessionContextManager for a token and writes the
 * result. Any Throwable is turned into an error body with status 406 instead.
 */
package com.renmeno.sso.server;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.token.TmaxSSOToken;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Answers whether the request carries a valid SSO token.
 */
public class CheckTokenServlet extends HttpServlet {
	private static final long serialVersionUID = 5040655981699656097L;

	/**
	 * CheckTokenbySessionServlet looks for this same prefix when it parses a token-check reply.
	 */
	private static String parameterName = "check_response=";

	public CheckTokenServlet()
	{
		super();
	}

	public void init(ServletConfig config) throws ServletException{
		super.init(config);
	}
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		doPost(req, res);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		boolean bRet = false;
		try {
			HttpSession httpSession = request.getSession();
			// A session created by this very request expires after 20 idle seconds, while existing
			// sessions keep their own limit.
			if (httpSession.isNew()) {
				httpSession.setMaxInactiveInterval(20);
			}
			ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2000001, Common.format(2000001,
					new Object[] { "session id : " + httpSession.getId() + " / session create time : "
							+ httpSession.getCreationTime() + " / last time : "
							+ httpSession.getLastAccessedTime() }));

			// The whole test is whether a token is present; its contents are never examined.
			TmaxSSOToken token = SSOServer.getSessionContextManager().getToken(request);
			if (token != null)
			{
				bRet = true;
			}
			StringBuffer message = new StringBuffer();
			message.append(parameterName);
			message.append(bRet ? "true" : "false");
			// println adds a line separator after the message, so the body is for example
			// check_response=true followed by a newline.
			sendResponse(response, message.toString(), getContentType());

		} catch (Throwable e) {
			e.printStackTrace();
			sendError(response, this.getClass() + ": " + e.toString());
		}

	}
	private void sendError(HttpServletResponse response, String message)
			throws IOException {
		String err = "ERROR : " + message;
		response.setContentType("text/html; charset=UTF-8");
		// Failures use 406 rather than 200, so a caller can tell an error body from a false answer
		// by the status alone.
		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
		PrintWriter out = response.getWriter();
		out.println(err);
		out.flush();
	}
	private void sendResponse(HttpServletResponse response, String msg,
			String contentType) throws IOException {
		response.setContentType(contentType);
		PrintWriter out = response.getWriter();
		out.println(msg);
		out.flush();
	}
	private String getContentType() {
		return "text/plain; charset=utf-8";
	}
}

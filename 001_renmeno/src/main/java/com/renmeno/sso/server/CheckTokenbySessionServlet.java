/*
 * Validates an SSO session for a caller that holds an encrypted session key. doPost decrypts the
 * sessionkey parameter into a client IP and a session index. It rejects the request when the
 * caller's address differs from that IP or when the index is unusable. Otherwise it asks this same
 * server again over a raw socket, posting to SERVLET_URL with the session index as the Cookie
 * header, and reads the check_response value from the reply. That value alone is written back,
 * with no prefix or newline, and errors produce a 403.
 */
package com.renmeno.sso.server;

import com.renmeno.SimpleEnker2;
import com.renmeno.eam.SessionInfo;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOServerConf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks a token by the session id carried in an encrypted session key.
 */
public class CheckTokenbySessionServlet extends HttpServlet {
	
	private static final long serialVersionUID = -1500222478757072752L;

	private static String parameterName = "check_response=";
	
	/**
	 * SSOUtil.makeFullUrl appends this path to this server's base URL to build the target of the
	 * loopback request.
	 */
	public static final String SERVLET_URL = "__tmax_eam_tokencheck__";

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout, so a stalled loopback
	 * call gives up after about 10 seconds in each phase.
	 */
	private static final int SOCKET_TIMEOUT = 10000;

	public CheckTokenbySessionServlet()
	{
		super();
	}

	public void init(ServletConfig config) throws ServletException{
		super.init(config);
	}
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		doPost(req, res);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		String responseMessage = null;
		
		Enumeration headerNames = request.getHeaderNames();
		while(headerNames.hasMoreElements())
		{
			headerNames.nextElement();
			System.out.println();
		}
		
		String key = request.getParameter("sessionkey");

		// A missing parameter is answered with 403 and never reaches decrypt.
		if(key == null)
		{
			ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2000023, null);
			sendError(response, "sso key is not valid : " + key );
			return;
		}

		try {
			String ssoKey = SimpleEnker2.decrypt(key);

			SessionInfo sessionInfo = new SessionInfo();
			parseRequestInformation(ssoKey, sessionInfo );
			// The key is bound to one client: a caller whose resolved address differs from the IP
			// sealed in the key gets false without any token lookup.
			if(	Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()).equals(sessionInfo.clientIp) == false)
			{
				responseMessage = "false";
			}
			else if(sessionInfo.sessionIndex == null || containsLineBreak(sessionInfo.sessionIndex))
			{
				// A session index containing CR or LF would split the hand-written Cookie header
				// in send, so it is refused here and logged.
				ServerCommon.ssoSystemLogger.warn(SSOServerConf.getThisHost(), 2200011, Common.format(2200011, null));
				responseMessage = "false";
			}
			else
			{

				ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2000001, Common.format(2000001,
						new Object[] { "[CheckTokenbySession] sessionid : " + sessionInfo.sessionIndex}));
				responseMessage = isCheckTokenbySessionID(request, sessionInfo.sessionIndex );
			}

			ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2100013, Common.format(2100013,
					new Object[] { responseMessage}));
			sendResponse(response, responseMessage, getContentType());

		} catch (Throwable e) {
			Common.println("CheckTokenbySessionServlet: exception");
			e.printStackTrace();
			sendError(response, this.getClass() + ": " + e.toString());
		}

	}

	
	private String isCheckTokenbySessionID(HttpServletRequest request, String sessionID)
	{

		String requestURL = null;
		String data = "dummy";
		
		String servletURL = SERVLET_URL;
		requestURL = request.getRequestURL().toString();
		requestURL = SSOUtil.makeFullUrl(request, servletURL).toString();
		

		// The request goes to the local address and port this request arrived on, with the fixed
		// body dummy, so Content-Length is 5.
		return send(request.getLocalAddr(), request.getLocalPort(), requestURL, sessionID, data);
	}
	
	
	// Posts to the given url with the session id as cookie and returns the check_response value
	private String send(String host, int port, String url, String cookie,
			String data)
	{
		Socket socket = null;

		// A line break in the host, URL or cookie would break the raw request into extra header
		// lines, so any of them makes the answer false before connecting.
		if (containsLineBreak(host) || containsLineBreak(url) || containsLineBreak(cookie))
		{
			return "false";
		}

		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT);
			socket.setSoTimeout(SOCKET_TIMEOUT);
			OutputStream os = socket.getOutputStream();
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

			bw.write("POST " + url + " HTTP/1.1\r\n");
			bw.write("Content-Type: text/html; charset=utf-8\r\n");
			bw.write("Host: " + host + ":" + port + "\r\n");
			bw.write("Content-Length: " + data.length() + "\r\n");
			bw.write("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)\r\n");

			bw.write("Cookie: " + cookie + "\r\n");
			// Connection: close makes the peer end the stream after its reply, and that is what
			// lets checkResponse read until readLine returns null.
			bw.write("Connection: close\r\n");
			bw.write("\r\n");

			bw.write(data);
			bw.flush();
			InputStream is = socket.getInputStream();
			return checkResponse(is);

		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// This is reached only after an unknown-host or I/O failure, including a read timeout, so
		// the caller then gets null instead of a true/false string.
		return null;
	}

	private String checkResponse(InputStream is) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;

		String result = "false";
		// Headers and body are read alike. If several lines start with the prefix, the last one
		// wins, and if none does the answer stays false. For example, the body line
		// check_response=true yields true.
		line = br.readLine();
		while (line != null)
		{
			if(line.startsWith(parameterName))
			{
				result = line.substring(parameterName.length());
			}
			line = br.readLine();
		}
		return result;

	}



	private static boolean containsLineBreak(String value)
	{
		return value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0;
	}

	private void parseRequestInformation(String data, SessionInfo sessionInfo)
	{
		if(data == null)
			throw new IllegalArgumentException("parsed data : " + data);
		if(sessionInfo == null)
			throw new IllegalArgumentException("sessionInfo : " + sessionInfo);

		// The text is split on semicolons: the first token is the client IP and the second the
		// session index, both trimmed, and any further tokens are ignored.
		StringTokenizer token = new StringTokenizer(data, ";");
		if(token.hasMoreTokens())
			sessionInfo.clientIp = token.nextToken().trim();
		if(token.hasMoreTokens())
			sessionInfo.sessionIndex = token.nextToken().trim();
	}

	private void sendError(HttpServletResponse response, String message)
			throws IOException {
		String err = "ERROR : " + message;
		response.setContentType("text/html; charset=UTF-8");
		// This is 403, unlike the 406 that CheckTokenServlet uses for its errors.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		PrintWriter out = response.getWriter();
		out.println(err);
		out.flush();
	}

	private void sendResponse(HttpServletResponse response, String msg,
			String contentType) throws IOException {
		response.setContentType(contentType);
		PrintWriter out = response.getWriter();
		// print rather than println, so the caller receives exactly true, false or the relayed
		// value, with nothing after it.
		out.print(msg);
		out.flush();
	}

	private String getContentType() {
		return "text/plain; charset=utf-8";
	}
}

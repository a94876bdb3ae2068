package com.renmeno.sso.common;

import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.license.License;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.SymmCipherImpl;
import com.renmeno.util.Hex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers shared by the server and the agent: the clock offset, config and licence files,
 * the heartbeat HMAC, HTTP requests, auto-submitting redirect forms and the agent-server messages.
 */
public class SSOUtil {

	/** HMAC key built into server and agent alike; the heartbeat check needs both to hold it. */
	private static final byte[] MAC_KEY = "TmaxSysKeeper heartbeat".getBytes();
	private static final String MAC_ALGORITHM = "HmacSHA256";

	private static long timeOffset = 0L;

	SSOUtil() {}

	/** Local clock plus the offset set by initTime (server time skew, NTP or heartbeat). */
	public static long getTime() {
		return System.currentTimeMillis() + timeOffset;
	}

	public static void initTime(long offset) {
		timeOffset = offset;
	}

	/** dir + base + ".conf", else ".xml", whichever exists; null if neither. */
	public static String getConfigureFileName(String dir, String base) {
		File f = new File(dir, base + ".conf");
		if (!f.exists()) f = new File(dir, base + ".xml");
		return f.exists() ? f.getPath() : null;
	}

	public static String toAbsolute(String name) {
		return name == null ? null : new File(name).getAbsolutePath();
	}

	/** False when the licence file is missing, so the caller can try the next one. */
	public static boolean verifyLicense(String product, String version, String dir, String file,
			String addr, String port, String context) throws Exception {
		File f = new File(dir, file);
		if (!f.exists()) return false;
		return new License().verify(f.getPath(), product, version, addr, port, context);
	}

	public static String getRestrictionValue(String dir, String file, String name) throws IOException {
		File f = new File(dir, file);
		if (!f.exists()) return null;
		return new License().getRestrictionValue(f.getPath(), name);
	}

	public static String generateHmac(byte[] data) throws NoSuchAlgorithmException {
		Mac mac = Mac.getInstance(MAC_ALGORITHM);
		try {
			mac.init(new SecretKeySpec(MAC_KEY, MAC_ALGORITHM));
		} catch (java.security.InvalidKeyException e) {
			throw new IllegalStateException(e);
		}
		return Hex.encode(mac.doFinal(data));
	}

	public static boolean verifyHmac(byte[] data, String mac) throws NoSuchAlgorithmException {
		return mac != null && MessageDigest.isEqual(mac.getBytes(), generateHmac(data).getBytes());
	}

	/** Heartbeat answer: the server time as body, its HMAC and the server id as headers. */
	public static void response(HttpServletResponse resp, String time, String mac, String serverUid) throws IOException {
		resp.setContentType("text/plain");
		if (mac != null) resp.setHeader(Common.HEADER_MAC, mac);
		resp.setHeader(Common.HEADER_SERVERID, serverUid);
		byte[] body = time.getBytes("utf-8");
		resp.setContentLength(body.length);
		OutputStream out = resp.getOutputStream();
		out.write(body);
		out.flush();
	}

	private static byte[] body(HttpConnection con) throws IOException {
		if (con.getCode() / 100 != 2) throw new IOException("HTTP " + con.getCode());
		return con.getBody();
	}

	public static byte[] getContent(String url, boolean followRedirect, String message) throws MalformedURLException, IOException {
		return body(HttpConnection.getContent(url, null, followRedirect, message, false, null));
	}

	public static byte[] getContent(String url, boolean followRedirect, String message, String sessionID, String cookie)
			throws MalformedURLException, IOException {
		return body(HttpConnection.getContent(url, sessionID, followRedirect, message, false, cookie));
	}

	public static byte[] getContent(String url, String cookie, boolean followRedirect, String message) throws MalformedURLException, IOException {
		return body(HttpConnection.getContent(url, null, followRedirect, message, false, cookie));
	}

	public static String getContent(String url, String sessionID, boolean followRedirect, String message, boolean keepAlive)
			throws MalformedURLException, IOException {
		return new String(body(HttpConnection.getContent(url, sessionID, followRedirect, message, keepAlive)), "utf-8");
	}

	public static byte[] getContent(URL url, boolean followRedirect) throws MalformedURLException, IOException {
		return body(HttpConnection.getContent(url.toString(), followRedirect));
	}

	/** POSTs body to url over a socket to host:port with the given Cookie header; true on a 2xx reply. */
	public static boolean sendWithSessionID(String host, int port, String url, String cookie, String body) throws IOException {
		Socket socket = new Socket(host, port);
		try {
			socket.setSoTimeout(10000);
			byte[] b = body.getBytes("utf-8");
			String head = "POST " + url + " HTTP/1.0\r\nHost: " + host + ":" + port + "\r\nCookie: " + cookie
					+ "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: " + b.length + "\r\n\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(head.getBytes("iso-8859-1"));
			out.write(b);
			out.flush();
			InputStream in = socket.getInputStream();
			StringBuffer status = new StringBuffer();
			for (int c; (c = in.read()) >= 0 && c != '\n';) status.append((char) c);
			String[] parts = status.toString().split(" ");
			return parts.length > 1 && parts[1].startsWith("2");
		} finally {
			socket.close();
		}
	}

	public static void sendRedirect(HttpServletResponse resp, String url, Hashtable list) throws IOException {
		sendRedirect(resp, url, "post", list, "utf-8");
	}

	public static void sendRedirect(HttpServletResponse resp, String url, String method, Hashtable list, String encoding) throws IOException {
		resp.setContentType("text/html; charset=" + encoding);
		sendRedirect(resp.getWriter(), url, method, list, true);
	}

	public static void sendRedirect(Writer w, String url, Hashtable list) throws IOException {
		sendRedirect(w, url, "post", list, true);
	}

	public static void sendRedirect(Writer w, String url, String method, Hashtable list) throws IOException {
		sendRedirect(w, url, method, list, true);
	}

	/** Writes a form named tmaxeamfm with list as hidden fields, submitted on load when submit is set. */
	public static void sendRedirect(Writer w, String url, String method, Hashtable list, boolean submit) throws IOException {
		w.write("<html>\n<body>\n");
		writeForm(w, url, method, list);
		if (submit) w.write("<script>\n" + Common.SUBMIT_SCRIPT + "</script>\n");
		w.write("</body>\n</html>\n");
		w.flush();
	}

	public static void sendRedirectWithActiveX(HttpServletResponse resp, String url, Hashtable list, boolean keyfile,
			String encodedSessionIndex, String sessionId, String clsid, boolean isLogoutAction) throws IOException {
		sendRedirectWithActiveX(resp, url, "post", list, "utf-8", keyfile, encodedSessionIndex, sessionId, clsid, isLogoutAction);
	}

	/**
	 * The form page also embeds the client module (clsid). With keyfile set it hands the session index
	 * to the module (an empty one on logout) before the form is submitted.
	 */
	public static void sendRedirectWithActiveX(HttpServletResponse resp, String url, String method, Hashtable list,
			String encoding, boolean keyfile, String encodedSessionIndex, String sessionId, String clsid,
			boolean isLogoutAction) throws IOException {
		resp.setContentType("text/html; charset=" + encoding);
		Writer w = resp.getWriter();
		w.write("<html>\n<body>\n<object classid=\"CLSID:" + escape(clsid) + "\" width=\"0\" height=\"0\" id=\"Test\"></object>\n");
		writeForm(w, url, method, list);
		w.write("<script>\n");
		if (keyfile && (isLogoutAction || encodedSessionIndex != null))
			w.write("try { document.Test.SetSessionIndex('" + (isLogoutAction ? "" : escape(encodedSessionIndex)) + "'); } catch (e) {}\n");
		w.write(Common.SUBMIT_SCRIPT + "</script>\n</body>\n</html>\n");
		w.flush();
	}

	/** Posts reason as tmaxsso_error_msg to the deny URL, or answers 403 when none is set. */
	public static void deny(HttpServletResponse resp, Writer w, EAMURL denyURL, String reason) throws IOException {
		if (denyURL == null) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, reason);
			return;
		}
		Hashtable list = new Hashtable();
		list.put(Common.PARAM_ERROR_MSG, reason);
		if (w != null) sendRedirect(w, denyURL.toString(), list);
		else sendRedirect(resp, denyURL.toString(), list);
	}

	private static void writeForm(Writer w, String url, String method, Hashtable list) throws IOException {
		Hashtable fields = new Hashtable();
		if (list != null) fields.putAll(list);
		// a GET form drops the query of its action, so the query travels as fields
		int q = url.indexOf('?');
		if ("get".equalsIgnoreCase(method) && q >= 0) {
			Hashtable query = EAMURL.divideQuery(url.substring(q + 1));
			query.putAll(fields);
			fields = query;
			url = url.substring(0, q);
		}
		w.write("<form name='tmaxeamfm' method='" + escape(method) + "' action='" + escape(url) + "'>\n");
		for (Enumeration e = fields.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			w.write("<input type='hidden' name='" + escape(name) + "' value='" + escape((String) fields.get(name)) + "'>\n");
		}
		w.write("</form>\n");
	}

	private static String escape(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c == '\'') sb.append("&#39;");
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Parameters the agent carried through the server (prefixed, hex values). decode gives back the
	 * original names and values; otherwise they are kept as sent, with tmaxsso_method.
	 */
	public static Hashtable extractParams(HttpServletRequest req, boolean decode) throws IOException {
		Hashtable table = new Hashtable();
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			String value = req.getParameter(name);
			if (name.startsWith(Common.paramPrefix)) {
				if (decode) table.put(name.substring(Common.paramPrefix.length()), CommonUtil.decodeFromHex(value));
				else table.put(name, value);
			} else if (!decode && name.equals(Common.PARAM_FORMMETHOD)) {
				table.put(name, value);
			}
		}
		return table;
	}

	/** The given query parameters with prefixed names and hex values, plus the request's method. */
	public static Hashtable encodeParams(HttpServletRequest req, Hashtable params) throws IOException {
		Hashtable table = new Hashtable();
		if (params != null) {
			for (Enumeration e = params.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				String value = req.getParameter(name);
				if (value == null) value = (String) params.get(name);
				table.put(Common.paramPrefix + name, Hex.encode(value.getBytes("utf-8")));
			}
		}
		table.put(Common.PARAM_FORMMETHOD, req.getMethod().toLowerCase());
		return table;
	}

	public static String getServiceMethod(HttpServletRequest req) {
		return "post".equalsIgnoreCase(req.getParameter(Common.PARAM_FORMMETHOD)) ? "post" : "get";
	}

	/** url made absolute against the request's scheme, host and port (and context for a relative path). */
	public static EAMURL makeFullUrl(HttpServletRequest req, String url) {
		if (url == null) return null;
		if (url.indexOf("://") < 0) {
			StringBuffer sb = new StringBuffer().append(req.getScheme()).append("://").append(req.getServerName())
					.append(':').append(req.getServerPort());
			if (!url.startsWith("/")) sb.append(req.getContextPath()).append('/');
			url = sb.append(url).toString();
		}
		return new EAMURL(url);
	}

	public static String encodeURL(String url, String sessionID) {
		if (url == null || sessionID == null) return url;
		int q = url.indexOf('?');
		if (q < 0) return url + ";jsessionid=" + sessionID;
		return url.substring(0, q) + ";jsessionid=" + sessionID + url.substring(q);
	}

	public static String toURLString(StringBuffer requestURL, String query) {
		if (query == null || query.length() == 0) return requestURL.toString();
		return requestURL.toString() + '?' + query;
	}

	public static String addParameterInURL(String url, String name, String value) {
		return url + (url.indexOf('?') < 0 ? '?' : '&') + name + '=' + value;
	}

	public static String makeListToString(Hashtable list) {
		return CommonUtil.makeListToString(list);
	}

	/** Fields SSOServer.regist reads. */
	public static Hashtable makeIssueTokenMessage(String nextURL, String encodedToken, String logoutURL, boolean keepSingle,
			boolean rejectPrevious, String serviceAgent, Hashtable otherParams) throws IOException {
		Hashtable list = new Hashtable();
		if (otherParams != null) list.putAll(otherParams);
		list.put(Common.PARAM_NEXTURL, CommonUtil.encodeToHex(nextURL));
		list.put(Common.PARAM_TOKEN, encodedToken);
		list.put(Common.PARAM_SERVICE, serviceAgent);
		if (logoutURL != null) list.put(Common.PARAM_LOGOUTURL, CommonUtil.encodeToHex(logoutURL));
		if (keepSingle) {
			list.put(Common.PARAM_KEEPSINGLE, "yes");
			list.put(Common.PARAM_ANSWER, rejectPrevious ? "yes" : "no");
		}
		return list;
	}

	/** Fields SSOServer.distribute reads. */
	public static Hashtable makeDistributionTokenMessage(String serviceAgent, String nextURL, String returnURL, String logoutURL)
			throws IOException {
		Hashtable list = new Hashtable();
		list.put(Common.PARAM_SERVICE, serviceAgent);
		list.put(Common.PARAM_NEXTURL, CommonUtil.encodeToHex(nextURL));
		list.put(Common.PARAM_RETURNURL, CommonUtil.encodeToHex(returnURL));
		if (logoutURL != null) list.put(Common.PARAM_LOGOUTURL, CommonUtil.encodeToHex(logoutURL));
		if ("fixed".equalsIgnoreCase(SSOAgentConf.getKeyExchangeType())) { // no exchanged key: the server encodes with the fixed ones
			list.put("tmaxsso_keytype", "fixed");
			list.put("tmaxsso_algorithm", SSOAgentConf.getAlgorithm());
			list.put("tmaxsso_keysize", String.valueOf(SSOAgentConf.getKeySize()));
		}
		return list;
	}

	/** Fields SSOServer.delete reads; without a return URL the server is asked for a direct answer. */
	public static Hashtable makeDisposeTokenMessage(String returnURL, boolean allLogout, String serviceAgent) throws IOException {
		Hashtable list = new Hashtable();
		if (returnURL != null) list.put(Common.PARAM_RETURNURL, CommonUtil.encodeToHex(returnURL));
		else list.put(Common.PARAM_DIRECTWRITE, "yes");
		list.put(Common.PARAM_ALLLOGOUT, allLogout ? "yes" : "no");
		list.put(Common.PARAM_SERVICE, serviceAgent);
		return list;
	}

	/** One-byte cipher code for TokenEncoderUtil and SymmCipherImpl. */
	public static int getKeyType(String algorithm, int keySize) {
		if ("SEED".equalsIgnoreCase(algorithm)) return SymmCipherImpl.SEED;
		if ("ARIA".equalsIgnoreCase(algorithm)) return keySize > 128 ? SymmCipherImpl.ARIA256 : SymmCipherImpl.ARIA128;
		if ("AES".equalsIgnoreCase(algorithm)) return keySize > 128 ? SymmCipherImpl.AES256 : SymmCipherImpl.AES128;
		throw new IllegalArgumentException(Common.format(2300089, new Object[] { "algorithm", algorithm }));
	}

	/** SHA-256 of the password; the module must be started. */
	public static byte[] generateHashCode(ModuleStarter moduleStarter, String password) {
		if (moduleStarter == null) throw new IllegalArgumentException();
		try {
			return MessageDigest.getInstance("SHA-256").digest(password.getBytes("utf-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

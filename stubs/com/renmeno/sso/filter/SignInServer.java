// Stand-in for the sign-in server of the 003 SSOFilter: the pages its settings gettokenurl, writelogurl and acfileurl
// name and the status page its SSOChecker reads, under /sso/ on the JDK's HTTP server (java SignInServer PORT ACFILE).
// No password store: any non-empty ID signs in, and the stand-in's own cookie SIGNIN keeps the user's token.
package com.renmeno.sso.filter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class SignInServer {
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		final String acFile = args[1];
		server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/sso/", ex -> {
			Map<String, String> p = params(ex);
			String page = ex.getRequestURI().getPath().substring(5), tokn = cookie(ex);
			if (page.equals("status.html")) {
				send(ex, 200, "text/plain", "alive".getBytes());
			} else if (page.equals("aclist.html")) {
				send(ex, 200, "text/plain", Files.readAllBytes(Paths.get(acFile)));
			} else if (page.equals("writelog.jsp")) {
				System.out.println("[SignInServer] login log of " + (tokn == null ? "-" : new TmaxSSOToken(tokn).getUserid())
						+ ": " + p.get(Util.logValueKeyName));
				ex.getResponseHeaders().add("Location", p.get(Util.returnURLKeyName));
				send(ex, 302, "text/plain", new byte[0]);
			} else if (page.equals("gettoken.jsp")) {
				String id = p.remove(Util.iDHeaderName), pw = p.remove(Util.passHeaderName);
				if (id != null && id.length() > 0) {
					tokn = new TmaxSSOToken(id, pw == null ? "" : pw).getEncoded();
					ex.getResponseHeaders().add("Set-Cookie", "SIGNIN=" + tokn + "; Path=/sso/");
				}
				Map<String, String> f = new LinkedHashMap<>();
				String action = p.get(Util.returnURLKeyName), inputs = "";
				if (tokn == null) { // the form, posting back what the filter sent
					f = p;
					action = "gettoken.jsp";
					inputs = "ID <input name='" + Util.iDHeaderName + "'> Password <input type='password' name='"
							+ Util.passHeaderName + "'> <input type='submit' value='Sign in'>";
				} else if (p.get(Util.nextActionURLKeyName) != null) { // refused access: on to the log with the session
					action = p.get(Util.nextActionURLKeyName);
					f.put(Util.logValueKeyName, p.get(Util.sessionidKeyName) + ";" + p.get(Util.serviceserverKeyName));
					f.put(Util.returnURLKeyName, p.get(Util.returnURLKeyName));
				} else {
					f.put(Util.tokenKeyName, tokn);
					f.put(Util.nextURLKeyName, p.get(Util.nextURLKeyName));
				}
				StringBuilder b = new StringBuilder("<html><body><form name='fm' method='post' action='" + esc(action) + "'>\n");
				for (Map.Entry<String, String> e : f.entrySet())
					b.append("<input type='hidden' name='" + esc(e.getKey()) + "' value='" + esc(e.getValue()) + "'>\n");
				b.append(inputs + "</form>" + (inputs.isEmpty() ? "<script>document.fm.submit();</script>" : "") + "</body></html>\n");
				send(ex, 200, "text/html;charset=UTF-8", b.toString().getBytes("UTF-8"));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		});
		server.start();
		System.out.println("[SignInServer] http://127.0.0.1:" + args[0] + "/sso/ serving " + acFile);
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		String body = new BufferedReader(new InputStreamReader(ex.getRequestBody(), "ISO-8859-1")).readLine();
		Map<String, String> p = new LinkedHashMap<>();
		for (String kv : ((q == null ? "" : q) + "&" + (body == null ? "" : body)).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return p;
	}

	static String cookie(HttpExchange ex) {
		String c = ex.getRequestHeaders().getFirst("Cookie");
		for (String kv : (c == null ? "" : c).split(";\\s*"))
			if (kv.startsWith("SIGNIN=")) return kv.substring(7);
		return null;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}

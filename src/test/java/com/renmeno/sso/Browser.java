/*
 * Plays a browser against the SSO web apps. get and post go through open, which sends the shared
 * cookies and headers and follows up to ten redirects. When the final page carries a tmaxeamfm
 * auto-submit without a confirm, open hands it to submit, which rebuilds that form's request and
 * opens it again. page, url and status describe only the last final response, while trail records
 * every hop.
 */
package com.renmeno.sso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test scaffolding acting as a web browser: keeps cookies, follows redirects and submits the
 * auto-submitting form (tmaxeamfm) the SSO pages answer with. A page that asks for confirmation
 * first is left for the test to submit().
 */
public class Browser {
	/**
	 * Group 1 is the method, 2 the action and 3 the inner HTML. DOTALL lets the form span lines,
	 * and the lazy match stops at the first closing tag.
	 */
	static final Pattern FORM = Pattern.compile("<form name='tmaxeamfm' method='(\\w*)' action='([^']*)'>(.*?)</form>", Pattern.DOTALL);
	static final Pattern INPUT = Pattern.compile("<input type='hidden' name='([^']*)' value='([^']*)'>");
	public final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/** Sent with every request. */
	public final Map<String, String> headers = new HashMap<String, String>();
	/** Every URL requested, in order. */
	public final List<String> trail = new ArrayList<String>();
	/** The last page, the URL it came from and its status. */
	public String page, url;
	public int status;

	public String get(String url) throws IOException {
		return open(url, null);
	}

	/** POSTs the name, value pairs as a form. */
	public String post(String url, String... nameValues) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Pairs are read two at a time, so an odd count throws; for example ("f_id", "a b") gives
		// "f_id=a+b".
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "utf-8")).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], "utf-8"));
		return open(url, sb.toString());
	}

	/** Submits the last page's tmaxeamfm form. */
	public String submit() throws IOException {
		Matcher f = FORM.matcher(page);
		if (!f.find()) throw new IOException("no form in " + page);
		StringBuilder q = new StringBuilder();
		for (Matcher i = INPUT.matcher(f.group(3)); i.find();)
			q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(unescape(i.group(1)), "utf-8")).append('=')
					.append(URLEncoder.encode(unescape(i.group(2)), "utf-8"));
		// The action is resolved against the page's own URL, so a relative action stays on that
		// host.
		String action = URI.create(url).resolve(unescape(f.group(2))).toString();
		if ("get".equalsIgnoreCase(f.group(1))) return open(action + (q.length() == 0 ? "" : "?" + q), null);
		return open(action, q.toString());
	}

	private String open(String u, String body) throws IOException {
		// Each call to open has its own hop count, so an auto-submit starts a fresh one.
		for (int hops = 0; hops < 10; hops++) {
			URI uri = URI.create(u);
			trail.add(u);
			HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
			c.setInstanceFollowRedirects(false);
			// CookieManager returns the matching cookies as a list under "Cookie", and they are
			// sent joined by "; ".
			for (List<String> v : cookies.get(uri, new HashMap<String, List<String>>()).values())
				if (!v.isEmpty()) c.setRequestProperty("Cookie", String.join("; ", v));
			for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(body.getBytes("utf-8"));
			}
			status = c.getResponseCode();
			cookies.put(uri, c.getHeaderFields());
			String location = c.getHeaderField("Location");
			if (status / 100 == 3 && location != null) {
				// The body is dropped, so a POST that gets redirected is followed as a GET.
				u = uri.resolve(location).toString();
				body = null;
				continue;
			}
			// Error statuses read the error stream, which may be null; that leaves an empty page.
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			if (in != null) for (int n; (n = in.read(buf)) > 0;) bao.write(buf, 0, n);
			page = bao.toString("utf-8");
			url = u;
			if (!page.contains("tmaxeamfm.submit()") || page.contains("confirm(")) return page;
			return submit();
		}
		throw new IOException("too many redirects at " + u);
	}

	static String unescape(String s) {
		// &amp; is replaced last, so "&amp;lt;" decodes once, to "&lt;", and not on to "<".
		return s.replace("&#39;", "'").replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
	}
}

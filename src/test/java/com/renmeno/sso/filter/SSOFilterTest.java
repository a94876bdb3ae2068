package com.renmeno.sso.filter;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import javax.servlet.http.HttpServletRequest;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The 003 filter web app (003_sso/src/main/webapp) in Jetty, its SSO server the stand-in SignInServer (the slave: the same, as localhost). */
public class SSOFilterTest {
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static Server jetty;
	static String srv, slv, base, acList;
	static File alive, slaveAlive, acFile, served;

	@BeforeClass public static void start() throws Exception {
		int port;
		// The socket only finds a free port and is closed at once, so that SignInServer can bind
		// the same port.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		srv = "http://127.0.0.1:" + port + "/sso";
		// Primary and slave URLs differ only in host name, so the tests can tell from a form's
		// action which server the filter chose.
		slv = "http://localhost:" + port + "/sso";
		alive = tmp.newFile("alive");
		slaveAlive = tmp.newFile("slave.alive");
		acFile = tmp.newFile("aclist.txt");
		served = tmp.newFile("served.txt");
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		acList = rule("null", "null", "127.0.0.5", "127.0.0.9", "/filter/index.html")
				+ rule("" + (h + 2) % 24, "" + (h + 3) % 24, "null", "null", "/filter/*");
		write(acFile, acList);
		write(served, acList);
		// SignInServer answers /aclist.html from the served file, which dbupdateDownloadsACFile
		// changes and then restores.
		SignInServer.main(new String[] { "" + port, served.getPath() });
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("003_sso/src/main/webapp/WEB-INF/ssofilter.conf")) { p.load(in); }
		p.put("com.renmeno.sso.filter.debug", "4");
		p.put("com.renmeno.sso.filter.gettokenurl", srv + "/gettoken.jsp");
		p.put("com.renmeno.sso.filter.dualserver", "true");
		p.put("com.renmeno.sso.filter.gettokenslaveurl", slv + "/gettoken.jsp");
		p.put("com.renmeno.sso.filter.alivecheckfile", alive.getPath());
		p.put("com.renmeno.sso.filter.slavealiveckeckfile", slaveAlive.getPath());
		p.put("com.renmeno.sso.filter.thishost", "localhost:8443/");
		p.put("com.renmeno.sso.filter.acfile", acFile.getPath());
		p.put("com.renmeno.sso.filter.acfileurl", srv + "/aclist.html");
		p.put("com.renmeno.sso.filter.writelogurl", srv + "/writelog.jsp");
		p.put("com.renmeno.sso.filter.writelogslaveurl", slv + "/writelog.jsp");
		File conf = tmp.newFile("ssofilter.conf"), over = tmp.newFile("override-web.xml");
		try (OutputStream out = new FileOutputStream(conf)) { p.store(out, null); }
		write(over, "<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='3.1'><filter><filter-name>SSOFilter</filter-name>"
				+ "<filter-class>com.renmeno.sso.filter.SSOFilter</filter-class><init-param><param-name>com.renmeno.sso.filter.conffile.path"
				+ "</param-name><param-value>" + conf.getPath() + "</param-value></init-param></filter></web-app>");
		SSOFilter.updateList = true;
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext ctx = new WebAppContext("003_sso/src/main/webapp", "/filter");
		ctx.setOverrideDescriptor(over.getPath());
		// The Jasper initializer, the InstanceManager and the initializer starter give the web app
		// JSP support, which ssologin.jsp needs.
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		jetty.setHandler(ctx);
		jetty.start();
		base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass public static void stop() throws Exception {
		jetty.stop();
		// Both servers are stopped. SignInServer is reached through its static server field.
		SignInServer.server.stop(0);
	}

	@Before public void fresh() {
		alive.setLastModified(System.currentTimeMillis());
		slaveAlive.setLastModified(System.currentTimeMillis());
		SSOFilter.sc = SSOConf.sc; // a switch to the slave lasts; start each test on the primary
		SSOFilter.getIDPW = SSOConf.getIDPW;
	}

	static String rule(String st, String et, String si, String ei, String pg) {
		return "st=" + st + "\net=" + et + "\nsi=" + si + "\nei=" + ei + "\npg=" + pg + "\n";
	}

	static void write(File f, String s) throws IOException {
		try (Writer w = new FileWriter(f)) { w.write(s); }
	}

	static HttpURLConnection get(String path, String cookie, String ip) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (ip != null) c.setRequestProperty("X-Forwarded-For", ip);
		return c;
	}

	static String body(HttpURLConnection c) throws IOException {
		assertEquals(200, c.getResponseCode());
		// Pages are decoded as EUC-KR. The \A delimiter makes next() return the whole stream as
		// one token.
		return new Scanner(c.getInputStream(), "EUC-KR").useDelimiter("\\A").next();
	}

	/** What a browser keeps of the Set-Cookie headers: the last value of each name. */
	static String cookies(HttpURLConnection c) {
		Map<String, String> jar = new LinkedHashMap<>();
		List<String> set = new ArrayList<>(c.getHeaderFields().get("Set-Cookie"));
		Collections.reverse(set); // HttpURLConnection lists them last first
		// Each header yields a name (text before the first '=') and a pair (text before the first
		// ';'). Because the list is reversed, a later header with the same name overwrites the
		// earlier one, so the last value is kept.
		for (String h : set) jar.put(h.split("=")[0], h.split(";")[0]);
		return String.join("; ", jar.values());
	}

	static String field(String name, String value) {
		return "name='" + name + "' value='" + value + "'";
	}

	@Test public void tokenFromServerLogsIn() throws Exception {
		String page = body(get("/filter/index.html", null, null));
		// Without cookies the filter returns a form posting to the primary's gettoken.jsp. The
		// form carries the local ssologin.jsp as the return URL and the requested page as next.
		assertTrue(page, page.contains("action='" + srv + "/gettoken.jsp'"));
		assertTrue(page, page.contains(field("tmaxsso_rtrn", base + "/filter/ssologin.jsp")));
		assertTrue(page, page.contains(field("tmaxsso_next", base + "/filter/index.html")));
		assertTrue(page, page.contains(field("tmaxsso_serv", "http://localhost:8443")));

		String token = new TmaxSSOToken("kim", "pw").getEncoded();
		// The encoded token must decode back to the same password and, below, to the same
		// non-ASCII user id.
		assertEquals("pw", new TmaxSSOToken(token).getPassword());
		String korean = "\uAE40\uCCA0\uC218"; // written in EUC-KR, read back the same
		assertEquals(korean, new TmaxSSOToken(new TmaxSSOToken(korean, "pw").getEncoded()).getUserid());
		HttpURLConnection c = get("/filter/ssologin.jsp", null, null);
		c.setDoOutput(true);
		// The next URL is URL-encoded because it contains ':' and '/'.
		c.getOutputStream().write(("tmaxsso_tokn=" + token + "&tmaxsso_next=" + URLEncoder.encode(base + "/filter/index.html", "UTF-8")).getBytes());
		page = body(c);
		// After accepting the token, the filter returns a form posting to writelog.jsp that
		// returns to the page that was first requested.
		assertTrue(page, page.contains("action='" + srv + "/writelog.jsp'"));
		assertTrue(page, page.contains(field("tmaxsso_rtrn", base + "/filter/index.html")));
		assertTrue(page, page.contains("name='tmaxsso_logvalue'"));
		String jar = cookies(c);
		assertTrue(jar, jar.contains("TMAXSSOAUTH=yes") && jar.contains("TMAXSSOCLOS=yes"));
		// Sending the cookies set by ssologin.jsp back with the request reaches the protected
		// page.
		assertTrue(body(get("/filter/index.html", jar, null)).contains("Protected first page"));
	}

	@Test public void serversDownSelfLogin() throws Exception {
		// When both alive files are stale, the filter falls back to its own login.html form.
		alive.setLastModified(0);
		slaveAlive.setLastModified(0);
		assertTrue(body(get("/filter/index.html", null, null)).contains("action='/filter/login.html'"));
	}

	@Test public void primaryDownSlaveServer() throws Exception {
		alive.setLastModified(0);
		// When only the primary's file is stale, the token request goes to the slave's
		// gettoken.jsp.
		assertTrue(body(get("/filter/index.html", null, null)).contains("action='" + slv + "/gettoken.jsp'"));
	}

	@Test public void loginLogoutFailPagesSetSingle() throws Exception {
		for (String p : new String[] { "loginaction", "logout", "loginfail" }) {
			HttpURLConnection c = get("/filter/" + p + ".html", null, null);
			assertEquals(200, c.getResponseCode());
			// Each of the three pages sets exactly one cookie, TMAXSSOCLOS=single.
			assertEquals("TMAXSSOCLOS=single", cookies(c));
		}
	}

	@Test public void accessControlFromACFile() throws Exception {
		String single = "TMAXSSOCLOS=single";
		assertTrue(body(get("/filter/index.html", single, "127.0.0.1")).contains("Protected first page"));
		HttpURLConnection c = get("/filter/index.html", single, "127.0.0.7");
		assertEquals(302, c.getResponseCode());
		assertEquals(base + "/filter/noaccess.html", c.getHeaderField("Location"));
		assertEquals(302, get("/filter/index.html", single, "127.0.0.7, 10.0.0.1").getResponseCode()); // behind a second proxy
		// loginfail.html matches neither rule while the tests run, so the blocked address is still
		// served.
		assertEquals(200, get("/filter/loginfail.html", single, "127.0.0.7").getResponseCode());
	}

	@Test public void dbupdateDownloadsACFile() throws Exception {
		String single = "TMAXSSOCLOS=single";
		assertEquals(200, get("/filter/login.html", single, null).getResponseCode());
		// The appended rule blocks login.html for everyone at any time.
		String more = acList + rule("null", "null", "null", "null", "/filter/login.html");
		write(served, more);
		try {
			assertTrue(body(get("/filter/dbupdate.html", null, null)).contains("Access control list updated"));
			// dbupdate.html is expected to download the served list into the filter's access file
			// and apply it at once.
			assertEquals(more, new Scanner(acFile).useDelimiter("\\A").next());
			assertEquals(302, get("/filter/login.html", single, null).getResponseCode());
		} finally {
			// Only the served file is restored here; the access file keeps the extra rule.
			write(served, acList);
		}
	}

	@Test public void requestHeadersOverBase() {
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> "getHeader".equals(m.getName()) ? "base-" + a[0] : null);
		TmaxSSORequest r = new TmaxSSORequest(req);
		r.addHeader(Util.iDHeaderName, "kim");
		assertEquals("kim", r.getHeader(Util.iDHeaderName));
		// Headers added on the wrapper win over the wrapped request; all others fall through to
		// it.
		assertEquals("base-Host", r.getHeader("Host"));
	}

	@Test public void checkerFetchesACList() throws Exception {
		File fetched = new File(tmp.getRoot(), "fetched.txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SSOChecker.class.getName(), srv + "/aclist.html", fetched.getPath(), "1").start();
		try {
			// Polls for up to about ten seconds until the fetched file is at least as long as the
			// list.
			for (int i = 0; i < 100 && fetched.length() < acList.length(); i++) Thread.sleep(100);
			assertEquals(acList, new Scanner(fetched).useDelimiter("\\A").next());
		} finally {
			p.destroy();
		}
	}
}

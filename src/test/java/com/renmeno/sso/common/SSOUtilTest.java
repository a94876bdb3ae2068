package com.renmeno.sso.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.util.Hex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The heartbeat HMAC and the agent's messages, read back by a servlet as the SSO server reads them. */
public class SSOUtilTest {

	static Server jetty;
	static String base;
	/**
	 * The Jetty request thread writes these fields and the test thread reads them. Each /echo
	 * request replaces all three values.
	 */
	static Hashtable received;
	static Hashtable extracted;
	static String cookie;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the OS choose a free port. The chosen port is read back from the connector
		// once Jetty has started.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				String time = "1234567890";
				try {
					// Under /bad the MAC is computed over one zero byte instead of the time bytes.
					// The agent, which checks the MAC against the body, must then reject it.
					String mac = SSOUtil.generateHmac(req.getPathInfo().equals("/bad") ? new byte[1] : time.getBytes());
					SSOUtil.response(resp, time, mac, "server-1");
				} catch (java.security.NoSuchAlgorithmException e) {
					throw new IOException(e);
				}
			}
		}), "/hb/*");
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				received = new Hashtable();
				for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
					String n = (String) e.nextElement();
					received.put(n, req.getParameter(n));
				}
				// The test expects extractParams to drop Common.paramPrefix from parameter names
				// and to hex-decode their values, so "q" comes back as plain text.
				extracted = SSOUtil.extractParams(req, true);
				cookie = req.getHeader("Cookie");
				resp.setContentType("text/plain");
				resp.getWriter().write("ok");
			}
		}), "/echo");
		jetty.setHandler(ctx);
		jetty.start();
		base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Test
	public void heartbeatMacCheckedAsTheAgentReadsIt() throws Exception {
		HttpConnection ok = HttpConnection.getContent(base + "/hb/ok", false);
		assertTrue(ok.isMacVerified());
		assertEquals("server-1", ok.getServerUID());
		assertEquals("1234567890", new String(ok.getBody()));
		// A MAC mismatch is reported through isMacVerified returning false, not by an exception.
		assertFalse(HttpConnection.getContent(base + "/hb/bad", false).isMacVerified());
	}

	@Test
	public void getContentThrowsOnNon2xx() throws Exception {
		try {
			// No servlet is mapped at /missing, so Jetty answers 404, and getContent is expected
			// to turn that into an IOException.
			SSOUtil.getContent(base + "/missing", false, "a=b");
			fail("404 must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void messagesCarryWhatTheServerReads() throws Exception {
		Hashtable other = new Hashtable();
		// The value is hex-encoded, so its space and '&' survive the form string built by
		// makeListToString.
		other.put(Common.paramPrefix + "q", CommonUtil.encodeToHex("a b&c"));
		other.put(Common.PARAM_FORMMETHOD, "get");
		// Traced against the asserts below: the next URL and the logout URL arrive hex-encoded,
		// the token arrives as is, true becomes checksingle=yes and false becomes yesnoanswer=no.
		post(SSOUtil.makeIssueTokenMessage("http://a/next?x=1", "ABCD", "http://a/logout", true, false, "agent1", other));
		assertEquals("http://a/next?x=1", CommonUtil.decodeFromHex((String) received.get("tmaxsso_next")));
		assertEquals("ABCD", received.get("tmaxsso_tokn"));
		assertEquals("agent1", received.get("tmaxsso_serv"));
		assertEquals("http://a/logout", CommonUtil.decodeFromHex((String) received.get("tmaxsso_logout")));
		assertEquals("yes", received.get("tmaxsso_checksingle"));
		assertEquals("no", received.get("tmaxsso_yesnoanswer"));
		assertEquals("a b&c", extracted.get("q"));

		post(SSOUtil.makeDistributionTokenMessage("agent1", "http://a/next", "http://a/tokenlogin", "http://a/logout"));
		assertEquals("http://a/tokenlogin", CommonUtil.decodeFromHex((String) received.get("tmaxsso_rtrn")));
		assertEquals("http://a/next", CommonUtil.decodeFromHex((String) received.get("tmaxsso_next")));

		// With a null first argument and true, the message carries both allout=yes and
		// directwrite=yes.
		post(SSOUtil.makeDisposeTokenMessage(null, true, "agent1"));
		assertEquals("yes", received.get("tmaxsso_allout"));
		assertEquals("yes", received.get("tmaxsso_directwrite"));
	}

	@Test
	public void sessionIdFromTheUrlIsSentWithTheCookie() throws Exception {
		// The ;jsessionid=S1 path parameter is expected to reach the server as a JSESSIONID
		// cookie. It is placed ahead of the given cookie string and joined with "; ".
		SSOUtil.getContent(base + "/echo;jsessionid=S1", false, "a=b", null, "tmaxsso_sessionindex=X");
		assertEquals("JSESSIONID=S1; tmaxsso_sessionindex=X", cookie);
	}

	/** A logout target that takes the request and never replies gives up instead of holding the caller. */
	@Test(timeout = 30000)
	public void silentTargetTimesOut() throws Exception {
		// This socket never calls accept, but with a backlog of 1 the client's connection still
		// completes. The request is therefore sent and simply gets no reply.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			// This overload must give up with a SocketTimeoutException well within JUnit's
			// 30-second limit.
			SSOUtil.getContent("http://127.0.0.1:" + silent.getLocalPort() + "/", null, true, "tmaxsso_invalidate=yes", false);
			fail("no reply must time out");
		} catch (SocketTimeoutException expected) {
		} finally {
			silent.close();
		}
	}

	@Test
	public void generateMacKeysHmacWithThePasswordDigest() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		// The HMAC key is the bytes of the hex text of the SHA-1 digest of the password, not the
		// raw 20 digest bytes.
		mac.init(new SecretKeySpec(Hex.encode(MessageDigest.getInstance("SHA-1").digest("pw".getBytes())).getBytes(), "HmacSHA1"));
		assertEquals(Hex.encode(mac.doFinal("seed".getBytes())), CommonUtil.generateMac("pw", "seed"));
	}

	private static void post(Hashtable list) throws Exception {
		// makeListToString turns the table into the request body, and /echo always replies "ok"
		// once it has captured the request.
		assertEquals("ok", new String(SSOUtil.getContent(base + "/echo", false, SSOUtil.makeListToString(list))));
	}
}

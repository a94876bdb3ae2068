/*
 * Tests WebBrowserSSO on both sides without a servlet container. Keystores are made by running
 * keytool, and requests and responses are proxies that record redirects and written pages. The
 * form fields one side writes are fed to the other side's parse methods. One test sends the
 * AuthnRequest by redirect and checks that every field arrives. The other has the server sign a
 * Response to the agent's posted AuthnRequest, changes the token inside it, and expects the agent
 * to refuse it. Keys and trust stores are loaded once per class, while agent, server, location and
 * page belong to each test instance.
 */
package com.renmeno.sso.saml;

import static org.junit.Assert.*;

import com.renmeno.saml2.exception.RequesterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** Agent and server sides of SAML Web Browser SSO, with keystores made by the README's keytool steps. */
public class WebBrowserSSOTest {
	/**
	 * RSA-SHA256 signature algorithm URI, used for every signature here.
	 */
	static final String SIG = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	/**
	 * ACS is where the server's Response is sent, and NEXT is carried through as the page to show
	 * after login; assertRequest checks both.
	 */
	static final String ACS = "http://127.0.0.1/agent/tokenlogin", NEXT = "http://127.0.0.1/agent/index.jsp";
	static PrivateKey serverKey, agentKey;
	static X509Certificate serverCert, agentCert;
	static KeyStore serverTrust, agentTrust;
	/**
	 * One instance plays each side; location and page hold what the last proxy response redirected
	 * to or wrote.
	 */
	final WebBrowserSSO agent = new WebBrowserSSO(), server = new WebBrowserSSO();
	String location, page;

	@BeforeClass
	public static void keys() throws Exception {
		File dir = keystores();
		KeyStore s = load(dir, "server.jceks"), a = load(dir, "agent.jceks");
		serverKey = (PrivateKey) s.getKey("server", "changeit".toCharArray());
		serverCert = (X509Certificate) s.getCertificate("server");
		agentKey = (PrivateKey) a.getKey("agent", "changeit".toCharArray());
		agentCert = (X509Certificate) a.getCertificate("agent");
		serverTrust = load(dir, "server-trust.jceks");
		agentTrust = load(dir, "agent-trust.jceks");
	}

	/** The README's keytool steps in a new folder: server.jceks, agent.jceks and each one's -trust.jceks of the other's certificate. */
	static File keystores() throws Exception {
		File dir = Files.createTempDirectory("saml").toFile();
		// Each pair is own name, then peer. The first pass makes the server's key pair and puts
		// its certificate in agent-trust.jceks, and the second pass does the reverse.
		for (String[] p : new String[][] { { "server", "agent" }, { "agent", "server" } }) {
			keytool(dir, "-genkeypair", "-keystore", p[0] + ".jceks", "-alias", p[0], "-keyalg", "RSA", "-keysize", "2048",
					"-sigalg", "SHA256withRSA", "-dname", "CN=" + p[0], "-validity", "3650", "-keypass", "changeit");
			keytool(dir, "-exportcert", "-keystore", p[0] + ".jceks", "-alias", p[0], "-file", p[0] + ".cer");
			keytool(dir, "-importcert", "-noprompt", "-keystore", p[1] + "-trust.jceks", "-alias", p[0], "-file", p[0] + ".cer");
		}
		return dir;
	}

	static void keytool(File dir, String... args) throws Exception {
		// Five extra slots: the keytool path at 0, then args, then the four storetype and
		// storepass strings at the end.
		String[] cmd = new String[args.length + 5];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		System.arraycopy(new String[] { "-storetype", "JCEKS", "-storepass", "changeit" }, 0, cmd, args.length + 1, 4);
		// A nonzero exit fails the test; the output goes to keytool.log in the folder.
		assertEquals(0, new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start().waitFor());
	}

	static KeyStore load(File dir, String name) throws Exception {
		KeyStore ks = KeyStore.getInstance("JCEKS");
		try (FileInputStream in = new FileInputStream(new File(dir, name))) {
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}

	HttpServletResponse response() {
		StringWriter out = new StringWriter();
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletResponse.class }, (p, m, a) -> {
			// page is updated only when the writer is flushed, so it holds what the code under
			// test had written by its last flush.
			if (m.getName().equals("getWriter")) return new PrintWriter(out) { public void flush() { super.flush(); page = out.toString(); } };
			// The redirect target is kept in location for the redirect test to parse.
			if (m.getName().equals("sendRedirect")) location = (String) a[0];
			return null;
		});
	}

	static HttpServletRequest request(String method, Map<String, String> params, String query) {
		// Answers only the four methods below; any other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(WebBrowserSSOTest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getMethod": return method;
			case "getParameter": return params.get(a[0]);
			case "getQueryString": return query;
			case "getRemoteAddr": return "127.0.0.1";
			default: return null;
			}
		});
	}

	/** The hidden fields of the auto-submitting form written last. */
	Map<String, String> form() {
		Map<String, String> f = new HashMap<String, String>();
		// Collects every name and value pair, unescaping only &amp;; a later duplicate name
		// overwrites the earlier one.
		for (Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page); m.find();) f.put(m.group(1), m.group(2).replace("&amp;", "&"));
		return f;
	}

	AuthnRequestInfo postedRequest() {
		// Relay parameter p=1, key type fixed, algorithm SEED and key size 128 are what
		// assertRequest expects back. The server parses with its trust store and null in place of
		// the agent certificate the redirect test passes.
		agent.postAuthnRequest(response(), null, "http://127.0.0.1/sso", "agent1", 1, "http://127.0.0.1/agent/logout", true, ACS, NEXT,
				Collections.singletonMap("p", "1"), "fixed", "SEED", 128, agentKey, agentCert, SIG);
		return server.parseAuthnRequest(request("POST", form(), null), serverTrust, null);
	}

	static void assertRequest(AuthnRequestInfo info) {
		assertEquals("agent1", info.getIssuer());
		assertEquals(1, info.getTokenType());
		assertEquals("http://127.0.0.1/agent/logout", info.getLogoutURL());
		assertTrue(info.isKeepOne());
		assertEquals(ACS, info.getReturnURL());
		assertEquals(NEXT, info.getNextURL());
		assertEquals("SEED/fixed/128", info.getEncryptionAlgorithm() + "/" + info.getKeyType() + "/" + info.getKeySize());
	}

	/** The server's signed Response (form fields) answering the agent's posted AuthnRequest. */
	Map<String, String> signedResponse() {
		AuthnRequestInfo info = postedRequest();
		// Answers to the request's return URL and id and echoes its RelayState. This call
		// overwrites page, so form() then reads the Response.
		server.postAuthnResponse(response(), "server", info.getReturnURL(), "TOKEN-0123", info.getRequestId(), info.getNextURL(),
				form().get("RelayState"), "idx7", serverKey, serverCert, SIG);
		Map<String, String> res = form();
		// The request id is added so callers can match the Response to its request.
		res.put("requestId", info.getRequestId());
		return res;
	}

	@Test
	public void redirectedAuthnRequestReachesServer() {
		agent.sendRedirectAuthnRequest(response(), "http://127.0.0.1/sso", "agent1", 1, "http://127.0.0.1/agent/logout", true, ACS, NEXT,
				null, "fixed", "SEED", 128, agentKey, SIG);
		// The part after '?' is the redirect binding's payload, parsed as a GET query.
		assertRequest(server.parseAuthnRequest(request("GET", null, location.substring(location.indexOf('?') + 1)), serverTrust, agentCert));
	}

	@Test(expected = RequesterException.class)
	public void changedByteInSignedResponseIsRefused() throws Exception {
		Map<String, String> res = signedResponse();
		// Changing one token character after signing must make the agent's signature check throw
		// RequesterException.
		String xml = new String(Base64.getDecoder().decode(res.get("SAMLResponse")), "UTF-8").replace("TOKEN-0123", "TOKEN-0124");
		res.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")));
		agent.parseAuthnResponse(request("POST", res, null), agentTrust, agentCert);
	}
}

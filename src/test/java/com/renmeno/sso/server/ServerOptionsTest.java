package com.renmeno.sso.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.Ntp;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.server.clustering.ClusteringReceiver;
import com.renmeno.sso.server.clustering.receiverTest;
import com.renmeno.sso.token.TmaxSSOToken;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSOServer.init with the C/S valid-time sender (cs.interlock) and the EIM token manager (need.eim, tables in
 * database eim_test, with network time sync), and a clustering partner. SSOServer's state is one per JVM and every ClusteringReceiver hands
 * what it gets to SSOServer's session context manager, so here the server receives on its cluster ports
 * 9011-9013 and the partner is a second, clustered SessionContextManager (share=yes, partner 127.0.0.1:9011, its
 * own ports 9021-9023: the pair receiverTest aims at) whose logins and logouts must reach the server.
 */
public class ServerOptionsTest {
	static SessionContextManager partner = new SessionContextManager();
	static int csPort;

	@BeforeClass
	public static void start() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			x.getResponseHeaders().add("Content-Type", "text/plain");
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		http.start();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root"); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE IF NOT EXISTS eim_test");
			// the pool refuses an empty password, so the EIM reader gets an account of its own
			s.execute("CREATE USER IF NOT EXISTS 'eim'@'%' IDENTIFIED BY 'eim'");
			s.execute("GRANT SELECT ON eim_test.* TO 'eim'@'%'");
			s.execute("USE eim_test");
			s.execute("DROP TABLE IF EXISTS syskeeper_eim_ssoid, syskeeper_eim_userid");
			String schema = new Scanner(ServerOptionsTest.class.getResourceAsStream("/syskeeper_eim.sql"), "UTF-8")
				.useDelimiter("\\A").next().replaceAll("--.*", "");
			for (String q : schema.split(";")) if (q.trim().length() > 0) s.execute(q);
			s.execute("INSERT INTO syskeeper_eim_ssoid VALUES ('U1', 'manager', 'C-kim')");
			s.execute("INSERT INTO syskeeper_eim_userid VALUES ('mail', 'kim', 'pw1', 'U1', 'mail-etc'), ('erp', 'kim.e', 'pw2', 'U1', 'erp-etc')");
		}
		try (ServerSocket free = new ServerSocket(0)) {
			csPort = free.getLocalPort();
		}
		// the EIM token manager starts with network time sync, here from an NTP server on this machine
		System.setProperty("com.renmeno.sso.ntp.servers", "127.0.0.1");
		System.setProperty("com.renmeno.ntp.port", String.valueOf(Ntp.server(System::currentTimeMillis).getLocalPort()));
		File dir = Files.createTempDirectory("sso").toFile();
		String conf = "com.renmeno.sso.server.thishost=sso-a\ncom.renmeno.sso.server.log.level=off\ncom.renmeno.sso.server.log.dir=" + dir
			+ "\ncom.renmeno.sso.server.sessionupdate.using=false\ncom.renmeno.sso.server.keyexchange.dh.support=false\n"
			+ "com.renmeno.sso.server.keyexchange.rsa.support=false\n"
			+ "com.renmeno.sso.server.cs.interlock=yes\ncom.renmeno.sso.server.cs.validtime=1800\n"
			+ "com.renmeno.sso.server.cs.validtime.port=" + csPort + "\ncom.renmeno.sso.server.cs.module.clsid=CLSID:0\n"
			+ "com.renmeno.sso.server.cs.module.progid=sso.cs\ncom.renmeno.sso.server.need.eim=yes\ncom.renmeno.sso.server.check.ntp.interval=1\n"
			+ "com.renmeno.sso.server.need.eim.jdbc.driver=org.mariadb.jdbc.Driver\n"
			+ "com.renmeno.sso.server.need.eim.jdbc.url=jdbc:mariadb://127.0.0.1:3306/eim_test\n"
			+ "com.renmeno.sso.server.need.eim.jdbc.userid=" + SimpleEnker2.encrypt("eim") + "\n"
			+ "com.renmeno.sso.server.need.eim.jdbc.passwd=" + SimpleEnker2.encrypt("eim") + "\n";
		write(new File(dir, "partner.conf"), conf + "com.renmeno.sso.server.share=yes\ncom.renmeno.sso.server.share.partner=0;9021;127.0.0.1;9011;"
			+ "http://127.0.0.1:" + http.getAddress().getPort() + "/sso\n");
		write(new File(dir, "tmaxeamserver.conf"), conf);
		// the partner's settings are read first: its sender timing stays when the server's own (share off) are read
		SSOServerConf.init(new File(dir, "partner.conf").getPath());
		SSOServerConf.loadConfig();
		URL partnerBase = SSOServerConf.getClusterPartnerBase();
		assertTrue(SSOServer.init(false, dir.getPath(), null));
		for (int port = 9011; port <= 9013; port++) {
			new ClusteringReceiver(port).start();
			assertTrue(waitFor(accepts(port)));
		}
		partner.init(SessionContextManager.MANAGED_MAPMEMORY, false, 9021, "127.0.0.1", 9011, partnerBase, 18000);
	}

	static void write(File file, String text) throws IOException {
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	static Callable<Boolean> accepts(int port) {
		return () -> {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 100);
				return true;
			} catch (IOException e) {
				return false;
			}
		};
	}

	static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) Thread.sleep(100);
		return done.call();
	}

	static HttpServletRequest request(String index) {
		Object session = Proxy.newProxyInstance(ServerOptionsTest.class.getClassLoader(), new Class[] { HttpSession.class },
			(p, m, a) -> null);
		return (HttpServletRequest) Proxy.newProxyInstance(ServerOptionsTest.class.getClassLoader(),
			new Class[] { HttpServletRequest.class }, (p, m, a) -> "getSession".equals(m.getName()) ? session
				: "getParameter".equals(m.getName()) && "tmaxsso_sessionindex".equals(a[0]) ? index : null);
	}

	/** Login and logout on the partner; the server finds the token (distribution) and session (check_registration), then neither. */
	static void partnerLoginAndLogoutReachServer(String user) throws Exception {
		SessionContextManager server = SSOServer.getSessionContextManager();
		TmaxSSOToken token = new TmaxSSOToken("mail", user, "pw", null, null, "127.0.0.1");
		String index = partner.registToken(request(null), token, new ArrayList());
		partner.addSession(new SSOUser(user, "(C)"), index, token.getTokenID(), "sid", SSOUtil.getTime(), "127.0.0.1", new ArrayList());
		HttpServletRequest req = request(SimpleEnker2.encrypt(index));
		assertTrue(waitFor(() -> server.getToken(req) != null && server.getSessionInfo(req) != null));
		assertEquals(user, server.getToken(req).getIdentity());
		assertEquals(token.getTokenID(), server.getSessionInfo(req).tokenId);

		partner.unregistToken(req, new ArrayList());
		partner.removeSession(req, new ArrayList());
		assertTrue(waitFor(() -> server.getToken(req) == null && server.getSessionInfo(req) == null));
	}

	/** receiverTest hammers ports 9011-9013 and 9021-9023; afterwards all six listen and the pair still syncs. */
	@Test
	public void clusterSyncsAfterReceiverTestStorm() throws Exception {
		Process storm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), receiverTest.class.getName()).start();
		Thread.sleep(2000);
		assertTrue(storm.isAlive());
		storm.destroyForcibly().waitFor();
		for (int port : new int[] { 9011, 9012, 9013, 9021, 9022, 9023 }) assertTrue(waitFor(accepts(port)));
		partnerLoginAndLogoutReachServer("lee");
	}

	static String cs(String... request) throws Exception {
		try (Socket s = new Socket("127.0.0.1", csPort)) {
			for (String part : request) {
				s.getOutputStream().write(part.getBytes());
				Thread.sleep(100);
			}
			byte[] answer = new byte[9];
			new DataInputStream(s.getInputStream()).readFully(answer);
			return new String(answer);
		}
	}

	@Test
	public void csSenderAnswersValidTimeOnlyToItsRequest() throws Exception {
		assertTrue(waitFor(accepts(csPort)));
		assertEquals("     1800", cs("SSOCSVALIDTIMEREQ"));
		assertEquals("WRONG_REQ", cs("SSOCSVALIDTIMEXXX"));
		assertEquals("     1800", cs("SSOCS", "VALIDTIMEREQ")); // one request in two writes
	}

	static String fields(TmaxSSOToken t) {
		return t.getTokenAllInfo().replaceAll("time\\[[^]]*\\];", "");
	}

	/** Registration (processRegist's call), distribution to another service by identity and by common id. */
	@Test
	public void eimTokensCarryRoleCommonAndUniqueId() throws Exception {
		assertEquals("tokenid[T1];service[mail];userid[kim];password[pw1];common[C-kim];uniqueid[U1];role[manager];etc[mail-etc]",
			fields(ServerCommon.tokenManager.getTokenWithIdentity("T1", "mail", "kim", "mail")));
		assertEquals("tokenid[T2];service[erp];userid[kim.e];password[pw2];common[C-kim];uniqueid[U1];role[manager];etc[erp-etc]",
			fields(ServerCommon.tokenManager.getTokenWithIdentity("T2", "mail", "kim", "erp")));
		assertEquals("tokenid[T3];service[erp];userid[kim.e];password[pw2];common[C-kim];uniqueid[U1];role[manager];etc[erp-etc]",
			fields(ServerCommon.tokenManager.getTokenWithCommon("T3", "erp", "C-kim")));
	}
}

/*
 * Builds a test CA and a server certificate with Pki. It initializes a shared server-side
 * CryptoKeyManager from the written DER certificate, the CA certificate and a password-protected
 * key. The first test has an agent certified by the same CA send its exchange through a local
 * HttpServer, which hands the parsed body to serverSide.recv. Both sides must then hold the same
 * 32-byte ARIA key for agent1. The second test signs an exchange under a different CA of the same
 * name and expects recv to throw and store no key.
 */
package com.renmeno.sso.keymanager;

import static org.junit.Assert.*;

import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.sso.Pki;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.keymanager.rsa.RSACryptoKeyExchanger;
import com.renmeno.sso.keymanager.rsa.SignedAndEnvelopedWrapper;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.util.Hex;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoKeyManagerTest {
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir;
	static Pki ca, server;
	static CryptoKeyManager serverSide;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = tmp.getRoot();
		// A null issuer makes this CA its own issuer, and the server certificate is issued by it.
		ca = new Pki("CN=Test CA,O=Example", null);
		server = new Pki("CN=server,O=Example", ca);
		serverSide = init(new CryptoKeyManager(), server, "server");
	}

	static CryptoKeyManager init(CryptoKeyManager m, Pki own, String name) throws Exception {
		// Certificate and key files are written to the shared temp folder, and ca.der is written
		// again on each call.
		m.initialize(ModuleStarter.getInstance(), own.writeCert(dir, name + ".der"), ca.writeCert(dir, "ca.der"),
				own.writeKey(dir, name + ".key", "secret"), "secret");
		return m;
	}

	@Test
	public void rsaHandshakeGivesBothSidesTheSameAriaKey() throws Exception {
		CryptoKeyManager agentSide = init(new CryptoKeyManager(CryptoKeyManager.RSA), new Pki("CN=agent,O=Example", ca), "agent");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", (HttpExchange ex) -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The request body is read one byte at a time until -1.
			for (int c; (c = in.read()) >= 0;) body.write(c);
			// The body is parsed as '&'-separated pairs, and the reply string from recv is sent
			// back as the response body.
			byte[] reply = serverSide.recv(CommonUtil.toHashtable(body.toByteArray(), "&")).getBytes();
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=iso8859-1"); // as SSOServer.rsaHandshake
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		Hashtable p = new Hashtable();
		p.put("tmaxsso_serv", "agent1");
		p.put("algorithm", "ARIA");
		// A key size of 256 bits gives the 32 encoded bytes checked below.
		p.put("keysize", "256");
		// The agent encrypts its message for the server's certificate loaded from server.der.
		p.put("recipientcerts", SignedAndEnvelopedWrapper.loadCertificateObject(dir + "/server.der"));
		try {
			assertTrue(agentSide.send("http://127.0.0.1:" + http.getAddress().getPort() + "/", p));
		} finally {
			http.stop(0);
		}
		assertEquals(32, agentSide.getKey("agent1").getEncoded().length);
		assertArrayEquals(serverSide.getKey("agent1").getEncoded(), agentSide.getKey("agent1").getEncoded());
	}

	@Test
	public void messageSignedUnderAnotherCaIsRefused() throws Exception {
		// This CA carries the same name as ca but is built separately, so only its signature can
		// tell them apart.
		Pki rogueCa = new Pki("CN=Test CA,O=Example", null);
		Pki rogue = new Pki("CN=agent,O=Example", rogueCa);
		RSACryptoKeyExchanger rogueSide = RSACryptoKeyExchanger.getInstance();
		rogueSide.initialize(rogue.writeCert(dir, "rogue.der"), rogueCa.writeCert(dir, "rogueca.der"), rogue.writeKey(dir, "rogue.key", "pw"), "pw");
		byte[] message = rogueSide.makeSignedAndEnvelopedMessage("tmaxsso_serv=rogue&algorithm=ARIA&keysize=128",
				CryptoKeyManager.generateRandomSecretKey("ARIA", 128), "ARIA", 128, new X509CertificateObject[] {new X509CertificateObject(server.cert)});
		Hashtable p = new Hashtable();
		p.put("keymode", "RSA");
		// The message goes in hex under keyexchange_message, with keymode naming the RSA exchange.
		p.put("keyexchange_message", Hex.encode(message));
		try {
			serverSide.recv(p);
			fail();
		} catch (RuntimeException expected) {
		}
		// The refused exchange must leave no key stored under rogue.
		assertNull(serverSide.getKey("rogue"));
	}
}

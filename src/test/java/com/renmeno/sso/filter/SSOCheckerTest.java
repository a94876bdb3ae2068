/*
 * Runs SSOChecker in a child JVM against a local HttpServer. The server's handler sends the first
 * two body bytes, waits 200 ms, then sends the rest, so the checker must read a body that arrives
 * in pieces. One test checks that the checker keeps touching a file while the URL answers "alive"
 * and stops once the server is gone. The other checks that a 130000-byte body is written in full.
 * waitUntil polls up to 100 times at 100 ms intervals, about ten seconds, and returns the final
 * result of the check.
 */
package com.renmeno.sso.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The filter SSOChecker program against a server that answers in two pieces, the second one a while later. */
public class SSOCheckerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static boolean waitUntil(java.util.function.BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
			Thread.sleep(100);
		return c.getAsBoolean();
	}

	private HttpServer serve(String path, byte[] body) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext(path, ex -> {
			ex.getResponseHeaders().add("Content-Type", "text/html");
			// The full length is declared up front, so the two writes form one fixed-length body.
			// The body must be at least 2 bytes long.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body, 0, 2);
			ex.getResponseBody().flush();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			ex.getResponseBody().write(body, 2, body.length - 2);
			ex.close();
		});
		http.start();
		return http;
	}

	private Process check(HttpServer http, String path, File file) throws Exception {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SSOChecker.class.getName(), "http://127.0.0.1:" + http.getAddress().getPort() + path, file.getPath(), "1")
				.redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
	}

	@Test public void touchesAliveFileWhileUrlAnswersAliveOnly() throws Exception {
		HttpServer http = serve("/status.html", "alive".getBytes());
		File alive = new File(tmp.getRoot(), "alive");
		Process p = check(http, "/status.html", alive);
		try {
			assertTrue(waitUntil(alive::exists));
			// Two successive changes of the modification time show the file is refreshed
			// repeatedly, not just created.
			for (int tick = 0; tick < 2; tick++) {
				long last = alive.lastModified();
				assertTrue(waitUntil(() -> alive.lastModified() != last));
			}
			http.stop(0);
			// The 1.5 s pause lets any round already in progress finish before the baseline time
			// is taken.
			Thread.sleep(1500);
			long last = alive.lastModified();
			Thread.sleep(2500);
			// No touch in the next 2.5 s shows the checker stops refreshing once the URL no longer
			// answers.
			assertEquals(last, alive.lastModified());
		} finally {
			p.destroy();
		}
	}

	@Test public void writesTheWholeAcList() throws Exception {
		byte[] list = new byte[130000];
		Arrays.fill(list, (byte) 'a');
		HttpServer http = serve("/aclist.html", list);
		File file = new File(tmp.getRoot(), "aclist.txt");
		Process p = check(http, "/aclist.html", file);
		try {
			assertTrue(waitUntil(() -> file.length() > 0));
			// The extra pause lets a file that is still being written reach its full length before
			// it is compared.
			Thread.sleep(300);
			assertArrayEquals(list, Files.readAllBytes(file.toPath()));
		} finally {
			p.destroy();
			http.stop(0);
		}
	}
}

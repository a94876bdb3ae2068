package com.renmeno.sso.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SSOCheckerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static boolean waitUntil(java.util.function.BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
			Thread.sleep(100);
		return c.getAsBoolean();
	}

	@Test public void touchesAliveFileWhileUrlAnswersAliveOnly() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/status.html", ex -> {
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("alive".getBytes());
			ex.close();
		});
		http.start();
		File alive = new File(tmp.getRoot(), "alive");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SSOChecker.class.getName(), "http://127.0.0.1:" + http.getAddress().getPort() + "/status.html", alive.getPath(), "1")
				.redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		try {
			assertTrue(waitUntil(alive::exists));
			long first = alive.lastModified();
			assertTrue(waitUntil(() -> alive.lastModified() != first));
			http.stop(0);
			Thread.sleep(1500);
			long last = alive.lastModified();
			Thread.sleep(2500);
			assertEquals(last, alive.lastModified());
		} finally {
			p.destroy();
		}
	}
}

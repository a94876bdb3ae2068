package com.renmeno.sso.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The alive checker program against a tiny server on 127.0.0.1 that answers {@code answer}. */
public class SSOCheckerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	String answer;
	AtomicInteger hits = new AtomicInteger();

	@Before public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = answer.getBytes();
			ex.getResponseHeaders().add("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			// Counted after close, so a hit means the full answer was sent.
			hits.incrementAndGet();
		});
		server.start();
	}

	@After public void stop() {
		server.stop(0);
	}

	/** Runs the program until the server has been asked {@code n} times. */
	void check(File aliveFile, int n) throws Exception {
		// Uses the test's own java binary and classpath. The program gets the status URL on the
		// server's actual port, the file path and "1".
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				SSOChecker.class.getName(), "http://127.0.0.1:" + server.getAddress().getPort() + "/status", aliveFile.getPath(), "1").start();
		try {
			// At most 100 waits of 100 ms, so about 10 seconds before giving up.
			for (int i = 0; i < 100 && hits.get() < n; i++) Thread.sleep(100);
			// Gives the program time to act on its last answer before it is destroyed.
			Thread.sleep(200);
		} finally {
			p.destroy();
		}
		assertTrue(hits.get() >= n);
	}

	@Test public void aliveAnswerKeepsFileFresh() throws Exception {
		answer = "alive";
		File f = tmp.newFile("alive");
		// Dated 60 seconds back, so only a write during the run can bring it within 2 seconds of
		// now.
		f.setLastModified(System.currentTimeMillis() - 60000);
		check(f, 2);
		assertTrue(System.currentTimeMillis() - f.lastModified() < 2000);
	}

	@Test public void otherAnswerLeavesNoFile() throws Exception {
		answer = "dead";
		// Only a path; the file is not created, so an existing file after the run could only come
		// from the program.
		File f = new File(tmp.getRoot(), "alive");
		check(f, 2);
		assertFalse(f.exists());
	}
}

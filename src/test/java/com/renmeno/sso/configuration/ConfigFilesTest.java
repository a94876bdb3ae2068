/*
 * Checks the shipped server config against SSOServerConf in two ways. First, removing the thishost
 * line must make loadConfig fail with the formatted message for code 1200045. Second, the class's
 * main must run in a separate JVM from a folder holding data/tmaxeamserver.conf, exit with 0 and
 * print no "Exception". The paths are relative, so the test must run from the directory that
 * contains 001_renmeno.
 */
package com.renmeno.sso.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.renmeno.sso.common.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The config files shipped for the server and agent web apps. */
public class ConfigFilesTest {

	static final String DIR = "001_renmeno/src/main/webapp-config/";
	static final String SERVER = DIR + "server/tmaxeamserver.conf";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void missingThisHostGivesItsMessage() throws Exception {
		File conf = tmp.newFile("tmaxeamserver.conf");
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(SERVER).toPath()))
			if (!line.startsWith("com.renmeno.sso.server.thishost")) lines.add(line);
		Files.write(conf.toPath(), lines);
		SSOServerConf.init(conf.getPath());
		try {
			SSOServerConf.loadConfig();
			fail("thishost is required");
		} catch (Exception e) {
			assertEquals(Common.format(1200045, new Object[] { "com.renmeno.sso.server.thishost" }), e.getMessage());
			// The message must be the formatted text, not a string starting with the bare code
			// number.
			assertFalse(e.getMessage().startsWith("1200045"));
		}
	}

	/** SSOServerConf's main reads data/tmaxeamserver.conf below its working directory. */
	@Test
	public void mainRunsFromFolderWithData() throws Exception {
		File data = tmp.newFolder("data");
		Files.copy(new File(SERVER).toPath(), new File(data, "tmaxeamserver.conf").toPath());
		// The child uses the same java and classpath as the test and runs in the temp root.
		// Merging stderr into stdout lets the "Exception" check also catch stack traces.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), SSOServerConf.class.getName())
				.directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		String out = read(p.getInputStream());
		assertEquals(out, 0, p.waitFor());
		assertFalse(out, out.contains("Exception"));
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reading stops when read returns -1 at end of stream.
		for (int n; (n = in.read(buf)) > 0;) bao.write(buf, 0, n);
		return bao.toString();
	}
}

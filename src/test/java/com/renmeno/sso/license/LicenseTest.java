/*
 * Runs the licence tool as separate JVM processes in a temporary folder. keytool first makes an
 * RSA key in a PKCS12 keystore. The tool then signs an XML licence with that key, verifies the
 * signed copy, and verifies a copy with one hostname changed. Each child's output is captured to a
 * file and searched for the tool's messages. The child's clock comes from a local NTP responder
 * passed in through system properties, so the creation stamp can be checked, and the responder
 * socket is closed in finally.
 */
package com.renmeno.sso.license;

import static org.junit.Assert.assertTrue;

import com.renmeno.sso.Ntp;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {
	/**
	 * Each test gets a fresh folder that is the working directory of every child process, so
	 * ks.p12 and the XML files never carry over between runs.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Merges stderr into stdout, writes both to a new temp file, waits for exit and returns the
	 * whole output as UTF-8. The exit code is not looked at, so callers assert on the text.
	 */
	private String run(String... cmd) throws Exception {
		File out = tmp.newFile();
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
		p.waitFor();
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	/** Time comes from a local NTP responder that answers 2001-06-15 12:00 UTC, so the licence's creation date shows it. */
	@Test public void genSignsWithKeytoolKeyAndVerifyRefusesChangedInfo() throws Exception {
		// The lambda supplies the fixed millisecond time the responder reports, and the child
		// reaches it through the two ntp properties below.
		DatagramSocket ntp = Ntp.server(() -> 992606400000L);
		String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		run(bin + "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "lic", "-dname", "CN=Licence Test", "-validity", "2",
				"-keystore", "ks.p12", "-storetype", "PKCS12", "-storepass", "secret1");
		Files.write(new File(tmp.getRoot(), "in.xml").toPath(), ("<license><info><product><name>TMAXEAM</name>"
				+ "<restriction><hostname>host1</hostname><valid_date>30</valid_date></restriction></product></info></license>").getBytes());
		// Common prefix of every licence run: the child JVM gets this test's class path and the
		// NTP host and port. It ends with -in so cat can append the input file name and the
		// action.
		String[] lic = { bin + "java", "-Dcom.renmeno.sso.ntp.servers=127.0.0.1", "-Dcom.renmeno.ntp.port=" + ntp.getLocalPort(),
				"-cp", System.getProperty("java.class.path"), License.class.getName(),
				"-keystore", "ks.p12", "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "lic", "-in" };
		try {
			assertTrue(run(cat(lic, "in.xml", "-gen", "-out", "signed.xml")).contains("license generated successfully"));
			String signed = new String(Files.readAllBytes(new File(tmp.getRoot(), "signed.xml").toPath()), "UTF-8");
			assertTrue(signed, signed.contains("<creation>2001-06-15 "));
			assertTrue(run(cat(lic, "signed.xml", "-verify")).contains("license verified successfully"));
			// Changing only the hostname keeps the XML well formed, so verify must fail on the
			// signature rather than on parsing.
			Files.write(new File(tmp.getRoot(), "changed.xml").toPath(), signed.replace("host1", "host2").getBytes("UTF-8"));
			assertTrue(run(cat(lic, "changed.xml", "-verify")).contains("invalid signature"));
		} finally {
			ntp.close();
		}
	}

	/**
	 * copyOf pads a with nulls up to the joint length, then arraycopy fills those slots with b;
	 * e.g. a of 3 and b of 2 give 5, with b at indexes 3 and 4.
	 */
	private static String[] cat(String[] a, String... b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}

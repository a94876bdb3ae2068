/*
 * Runs Version.main as a command line with its standard output captured, and checks two of its
 * outputs: an integrity hash of a jar, and a signature of a file that is verified against a
 * certificate issued through a Pki chain.
 */
package com.renmeno.sso;

import static org.junit.Assert.*;

import com.renmeno.util.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Signature;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Version.main(args);
		} finally {
			System.setOut(out);
		}
		// trim drops the trailing line breaks, so the last element is the last printed line, which
		// holds the result.
		String[] lines = buf.toString().trim().split("\\R");
		return lines[lines.length - 1];
	}

	/**
	 * Makes a jar with one entry, a.txt, whose timestamp and content can be varied independently.
	 */
	String jar(String name, long time, String content) throws Exception {
		File f = tmp.newFile(name);
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(f));
		JarEntry e = new JarEntry("a.txt");
		e.setTime(time);
		jar.putNextEntry(e);
		jar.write(content.getBytes());
		jar.close();
		return f.getPath();
	}

	@Test
	public void integrityHashDependsOnTheJarContentsOnly() throws Exception {
		String hash = run("-gen", "integrity", "-path", jar("a.jar", 0L, "one"));
		assertTrue(hash.matches("[0-9a-fA-F]{64}"));
		// Only the entry time differs here, so the hash must ignore entry timestamps.
		assertEquals(hash, run("-gen", "integrity", "-path", jar("b.jar", 999999999000L, "one")));
		assertNotEquals(hash, run("-gen", "integrity", "-path", jar("c.jar", 0L, "two")));
	}

	@Test
	public void signatureIsVerifiedByTheCertificate() throws Exception {
		Pki signer = new Pki("CN=signer,O=Example", new Pki("CN=Test CA,O=Example", null));
		File dir = tmp.getRoot();
		// This is a plain file of bytes, not a jar; the signature is checked over exactly these
		// bytes.
		String path = Files.write(new File(dir, "engine.jar").toPath(), "engine contents".getBytes()).toString();
		String out = run("-gen", "signature", "-cert", signer.writeCert(dir, "c.der"), "-privatekey", signer.writeKey(dir, "k.key", "pw"),
				"-privatekeypassword", "pw", "-path", path);
		// Verifying with the certificate's own signature algorithm means the output must be made
		// with that algorithm too; out is read as hex.
		Signature s = Signature.getInstance(signer.cert.getSigAlgName());
		s.initVerify(signer.cert);
		s.update("engine contents".getBytes());
		assertTrue(s.verify(Hex.decode(out)));
	}
}

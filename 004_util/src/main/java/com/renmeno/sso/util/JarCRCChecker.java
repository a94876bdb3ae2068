package com.renmeno.sso.util;

import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.util.Hex;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Computes the integrity code of a jar file from the names and CRC-32 values of its entries,
 * so the code depends on the jar's contents and not on when the jar was packed.
 */
public class JarCRCChecker {
	private ModuleStarter moduleStarter;
	private MessageDigest digest;

	public JarCRCChecker(ModuleStarter moduleStarter) {
		this.moduleStarter = moduleStarter;
	}

	/**
	 * Must run before getHashCode.
	 */
	public void init() throws NoSuchAlgorithmException {
		digest = MessageDigest.getInstance("SHA-256");
	}

	/**
	 * Returns the hex SHA-256 over each entry's name and CRC-32, in the jar's entry order.
	 */
	public String getHashCode(String path) throws IOException {
		JarFile jar = new JarFile(path);
		try {
			for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = (JarEntry) entries.nextElement();
				digest.update(entry.getName().getBytes("UTF-8"));
				digest.update(Long.toHexString(entry.getCrc()).getBytes("UTF-8"));
			}
		} finally {
			jar.close();
		}
		return Hex.encode(digest.digest());
	}
}

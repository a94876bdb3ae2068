package com.renmeno.sso.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Reads a file and signs its contents (Version's signature generator).
 */
public class IntegrityChecker {

	/**
	 * Returns the file's contents as text in the platform default charset.
	 */
	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	/**
	 * Signs data with key using the signature algorithm named algorithm, e.g. SHA256withRSA.
	 */
	public static byte[] sign(PrivateKey key, String algorithm, byte[] data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(algorithm);
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}
}

// Stand-in for the maker's SimpleEnker2 library class: encrypts short strings (passwords in config
// files, session index cookies) with AES-128/CTR and a key of its own; output is upper-case hex of
// a random IV followed by the cipher text, safe in a cookie. A value made with another key decrypts
// to unreadable text; one too short or not hex is refused.
package com.renmeno;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

public class SimpleEnker2 {

	private static final byte[] KEY = {
		(byte) 0x3a, (byte) 0x91, (byte) 0x5c, (byte) 0x07, (byte) 0xe2, (byte) 0x48, (byte) 0xb6, (byte) 0x1f,
		(byte) 0xd4, (byte) 0x63, (byte) 0x0b, (byte) 0x8e, (byte) 0x75, (byte) 0xc9, (byte) 0x2a, (byte) 0xf0 };

	private static final SecureRandom RANDOM = new SecureRandom();

	public SimpleEnker2() {
	}

	public static String encrypt(String plain) {
		try {
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, 16 + ct.length);
			System.arraycopy(ct, 0, out, 16, ct.length);
			return Hex.toHexString(out).toUpperCase();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Throws IllegalArgumentException when the value is too short for an IV or not hex. */
	public static String decrypt(String encrypted) {
		try {
			byte[] in = Hex.decode(encrypted);
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, 16));
			return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot decrypt", e);
		}
	}
}

package com.renmeno.sso.token;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;

import java.security.Key;
import java.security.MessageDigest;

/**
 * Token encryption over TokenCipher. A fixed-key token is [algorithm][keyId][cipher] with a key from
 * the table below, which server and agent share; an exchanged-key token is [FF][FF][cipher] with the
 * key agreed for the agent. Callers write the header; decodeCipher reads it.
 */
public class TokenEncoderUtil {

	private static final int KEY_COUNT = 10;
	private static final String TABLE_SEED = "TmaxSSO fixed token key ";

	/** Ten keys per algorithm code; TokenCipher truncates them to the cipher's key size. */
	private static final byte[][][] FIXED_KEYS = new byte[6][KEY_COUNT][];

	private static TokenCipher cipher;

	static {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (int alg = 1; alg < FIXED_KEYS.length; alg++)
				for (int id = 0; id < KEY_COUNT; id++)
					FIXED_KEYS[alg][id] = md.digest((TABLE_SEED + alg + "." + id).getBytes("utf-8"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	TokenEncoderUtil() {}

	public static void initCipher(ModuleStarter tcryptoModule) {
		cipher = TokenCipher.getInstance(tcryptoModule);
	}

	private static TokenCipher cipher() throws Exception {
		if (cipher == null) initCipher(ModuleStarter.getInstance());
		return cipher;
	}

	public static byte[] encodeCipher(byte[] data, int keyId, int algorithm) {
		return encodeCipher(data, FIXED_KEYS[algorithm][keyId], algorithm);
	}

	public static byte[] encodeCipher(byte[] data, byte[] key, int algorithm) {
		try {
			return cipher().encrypt(data, key, algorithm);
		} catch (Exception e) {
			throw new SSOException(e);
		}
	}

	/** key is used only for an exchanged-key (FF FF) header. */
	public static byte[] decodeCipher(byte[] headerAndCipher, Key key) {
		byte[] data = new byte[headerAndCipher.length - 2];
		System.arraycopy(headerAndCipher, 2, data, 0, data.length);
		byte[] userKey;
		int algorithm;
		if (headerAndCipher[0] == (byte) 0xff && headerAndCipher[1] == (byte) 0xff) {
			if (key == null) throw new SSOException(Common.format(2300042, null));
			userKey = key.getEncoded();
			algorithm = SSOUtil.getKeyType(key.getAlgorithm(), userKey.length * 8);
		} else {
			algorithm = headerAndCipher[0];
			if (algorithm < 1 || algorithm >= FIXED_KEYS.length || headerAndCipher[1] < 0 || headerAndCipher[1] >= KEY_COUNT)
				throw new SSOException(new IllegalArgumentException("unknown token key header"));
			userKey = FIXED_KEYS[algorithm][headerAndCipher[1]];
		}
		try {
			return cipher().decrypt(data, userKey, algorithm);
		} catch (Exception e) {
			throw new SSOException(e);
		}
	}

	/** SHA-256 digest, or null when it cannot be computed. */
	public static byte[] hash(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes("utf-8"));
		} catch (Exception e) {
			return null;
		}
	}
}

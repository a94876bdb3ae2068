// Stand-in for the maker's TCrypto library: the crypto module. getInstance() runs a known-answer
// self-test of every block cipher (Bouncy Castle engines) and of the random number generator once.
package com.renmeno.tmaxssl.tcrypto;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.encoders.Hex;

public class ModuleStarter {

	private static ModuleStarter instance;

	// algorithm, key, plain block, cipher block (FIPS-197, RFC 5794, RFC 4269)
	private static final Object[][] KAT = {
		{ SymmCipherImpl.AES128, "000102030405060708090a0b0c0d0e0f", "00112233445566778899aabbccddeeff", "69c4e0d86a7b0430d8cdb78070b4c55a" },
		{ SymmCipherImpl.AES256, "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", "00112233445566778899aabbccddeeff", "8ea2b7ca516745bfeafc49904b496089" },
		{ SymmCipherImpl.ARIA128, "000102030405060708090a0b0c0d0e0f", "00112233445566778899aabbccddeeff", "d718fbd6ab644c739da95f3be6451778" },
		{ SymmCipherImpl.ARIA256, "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", "00112233445566778899aabbccddeeff", "f92bd7c79fb72e2f2b8f80c1972d24fc" },
		{ SymmCipherImpl.SEED, "00000000000000000000000000000000", "000102030405060708090a0b0c0d0e0f", "5ebac6e0054e166819aff1cc6d346cdb" },
	};

	private ModuleStarter() {
	}

	public static synchronized ModuleStarter getInstance() throws SourceForgeryException, InvalidAdminPropertyException {
		if (instance == null) {
			ModuleStarter ms = new ModuleStarter();
			ms.selfTest();
			instance = ms;
		}
		return instance;
	}

	private void selfTest() throws SourceForgeryException, InvalidAdminPropertyException {
		try {
			for (Object[] t : KAT) {
				SymmCipherImpl sc = SymmCipherImpl.getInstance(this, (Integer) t[0], false);
				byte[] key = Hex.decode((String) t[1]);
				byte[] plain = Hex.decode((String) t[2]);
				byte[] block = Arrays.copyOf(sc.encrypt(key, null, plain), plain.length);
				if (!Arrays.equals(block, Hex.decode((String) t[3])) || !Arrays.equals(plain, sc.decrypt(key, null, sc.encrypt(key, null, plain))))
					throw new SourceForgeryException("self-test failed for cipher " + t[0]);
			}
			byte[] a = new byte[32], b = new byte[32];
			RandomNumberGenerator rng = RandomNumberGenerator.getInstance(this, RandomNumberGenerator.HASH_DRBG_SHA256);
			rng.compute(a);
			rng.compute(b);
			if (Arrays.equals(a, b))
				throw new SourceForgeryException("self-test failed for the random number generator");
		} catch (InvalidCipherTextException | RuntimeException e) {
			throw new InvalidAdminPropertyException("crypto module cannot start", e);
		}
	}
}

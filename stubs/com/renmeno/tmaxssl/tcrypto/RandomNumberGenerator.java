// Stand-in for the maker's TCrypto library: random numbers from a Bouncy Castle SP 800-90A
// Hash_DRBG over SHA-256, seeded from the system's SecureRandom.
package com.renmeno.tmaxssl.tcrypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

public class RandomNumberGenerator {

	/** Algorithm code of the SHA-256 Hash_DRBG. */
	public static final int HASH_DRBG_SHA256 = 51;

	private final SecureRandom random;

	private RandomNumberGenerator(SecureRandom random) {
		this.random = random;
	}

	public static RandomNumberGenerator getInstance(ModuleStarter moduleStarter, int algorithm) {
		if (moduleStarter == null)
			throw new IllegalArgumentException("module not started");
		if (algorithm != HASH_DRBG_SHA256)
			throw new IllegalArgumentException("unknown random algorithm " + algorithm);
		return new RandomNumberGenerator(new SP800SecureRandomBuilder().buildHash(SHA256Digest.newInstance(), null, false));
	}

	/** Fills out with random bytes. */
	public void compute(byte[] out) {
		random.nextBytes(out);
	}
}

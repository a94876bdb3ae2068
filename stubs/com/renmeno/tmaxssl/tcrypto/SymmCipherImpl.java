// Stand-in for the maker's TCrypto library: block ciphers SEED, ARIA-128/256 and AES-128/256
// over Bouncy Castle engines with PKCS#7 padding, ECB, or CBC when asked for (zero IV if none given).
package com.renmeno.tmaxssl.tcrypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SymmCipherImpl {

	/** Algorithm codes (one byte each). */
	public static final int SEED = 0x01;
	public static final int ARIA128 = 0x02;
	public static final int ARIA256 = 0x03;
	public static final int AES128 = 0x04;
	public static final int AES256 = 0x05;

	private final int algorithm;
	private final boolean cbc;

	private SymmCipherImpl(int algorithm, boolean cbc) {
		this.algorithm = algorithm;
		this.cbc = cbc;
	}

	public static SymmCipherImpl getInstance(ModuleStarter moduleStarter, int algorithm, boolean cbc) {
		if (moduleStarter == null)
			throw new IllegalArgumentException("module not started");
		if (algorithm < SEED || algorithm > AES256)
			throw new IllegalArgumentException("unknown cipher algorithm " + algorithm);
		return new SymmCipherImpl(algorithm, cbc);
	}

	/** Key size in bytes. */
	public int getKeySize() {
		return (algorithm == ARIA256 || algorithm == AES256) ? 32 : 16;
	}

	public byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
		return run(true, key, iv, data);
	}

	public byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
		return run(false, key, iv, data);
	}

	private byte[] run(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException {
		if (key == null || key.length != getKeySize())
			throw new IllegalArgumentException("key must be " + getKeySize() + " bytes");
		BlockCipher engine = algorithm == SEED ? new SEEDEngine() : algorithm <= ARIA256 ? new ARIAEngine() : AESEngine.newInstance();
		PaddedBufferedBlockCipher cipher;
		if (cbc) {
			cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine));
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv != null ? iv : new byte[16]));
		} else {
			cipher = new PaddedBufferedBlockCipher(engine);
			cipher.init(encrypt, new KeyParameter(key));
		}
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int n = cipher.processBytes(data, 0, data.length, out, 0);
		n += cipher.doFinal(out, n);
		if (n == out.length)
			return out;
		byte[] r = new byte[n];
		System.arraycopy(out, 0, r, 0, n);
		return r;
	}
}

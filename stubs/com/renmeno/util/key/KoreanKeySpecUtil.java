// Stand-in for the maker's private key file reader: a DER EncryptedPrivateKeyInfo (encrypted
// PKCS#8, e.g. from "openssl pkcs8 -topk8 -outform DER"), decrypted with Bouncy Castle.
package com.renmeno.util.key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class KoreanKeySpecUtil
{
	private PKCS8EncryptedPrivateKeyInfo encrypted;

	/** Reads the encrypted key; a read or format error throws InvalidKeySpecException. */
	public void decryptInit(InputStream in) throws InvalidKeySpecException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			encrypted = new PKCS8EncryptedPrivateKeyInfo(out.toByteArray());
		} catch (IOException e) {
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
	}

	/** Decrypts the key read by decryptInit; a wrong password throws. */
	public KeySpec decryptFinal(char[] password) throws Exception
	{
		return new PKCS8EncodedKeySpec(encrypted.decryptPrivateKeyInfo(
				new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password)).getEncoded());
	}
}

/*
 * Sends, signs, encrypts and opens single-sign-on messages by passing the work to one
 * SignedAndEnvelopedWrapper, which the constructor creates. The wrapper's certificates, private
 * key and S/MIME helper are set only by the four-argument initialize, so that call has to run
 * before makeSignedAndEnvelopedMessage, verifyRecvMessage or getSignerCertificatesAndPlainText.
 * send posts a message to a handshake URL and returns the raw reply bytes. The ModuleStarter
 * overload of initialize and recv do no work.
 */
package com.renmeno.sso.keymanager.rsa;

import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.keymanager.CryptoKeyExchanger;
import com.renmeno.sso.keymanager.CryptoSecretKey;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RSACryptoKeyExchanger implements CryptoKeyExchanger
{
	private SignedAndEnvelopedWrapper signedAndEnvelopedWrapper;

	/**
	 * Every call builds a separate exchanger with its own wrapper, so keys loaded by initialize on
	 * one instance are not seen by another.
	 */
	public static RSACryptoKeyExchanger getInstance()
	{		
		return new RSACryptoKeyExchanger();
	}

	private RSACryptoKeyExchanger()
	{
		this.signedAndEnvelopedWrapper = SignedAndEnvelopedWrapper.getInstance();
	}

	public boolean initialize(ModuleStarter tcrypto)
	{
		return true;
	}	

	/**
	 * Any failure to read the certificates or decrypt the key propagates as an exception;
	 * otherwise the result is always true.
	 */
	public boolean initialize(String certPath, String rootCertPath, String privateKeyPath, String keyPassword) 
		throws CertificateException, NoSuchProviderException, FileNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException
	{		
		this.signedAndEnvelopedWrapper.initialize(certPath, rootCertPath, privateKeyPath, keyPassword);
		return true;
	}
	
	public void finalize() 
	{		
	}

	public byte[] makeSignedAndEnvelopedMessage(String message, Key secretKey, String secretKeyAlgorithm, int secretKeySize, X509CertificateObject[] recipientCerts)
	{		
		return this.signedAndEnvelopedWrapper.doSignedAndEnveloped(message, secretKey, secretKeyAlgorithm, secretKeySize, recipientCerts);
	}
	
	public String verifyRecvMessage(byte[] message)
	{
		return this.signedAndEnvelopedWrapper.unEnvelopedAndVerify(message);
	}

	/**
	 * The bytes are wrapped as they are, with no check that their length suits the named
	 * algorithm.
	 */
	public static SecretKey encodeSecretKey(byte[] keyBytes, String algorithm)
	{
		return new SecretKeySpec(keyBytes, algorithm);
	}	
	
	public byte[] send(String handshakeURL, String sendMessage)
	{		
		// Both arguments are checked before any network access, so a null argument never opens a
		// connection.
		if (null == handshakeURL) {
			throw new IllegalArgumentException(Common.format(2300300, null));
		}
		if (null == sendMessage) {
			throw new IllegalArgumentException(Common.format(2300114, null));
		}
	
		byte[] receive = null;
		
		try {
			receive = SSOUtil.getContent(handshakeURL, false, sendMessage);	
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// A reply that is null or has zero bytes counts as a failed exchange and is not returned.
		if (null == receive || 0 == receive.length) {
			throw new SSOException(Common.format(2300019, null));			
		}
				
		return receive;
	}
	
	public byte[] recv(String serviceAgent, String encodedPartnerPublicKey, String algorithm, int keySize, CryptoSecretKey out) 
	{			
		return null;
	}
	
	/**
	 * The message is parsed twice: once to decrypt and verify it for the text, and once to collect
	 * the signer certificates. plainText is an output buffer, and the text is appended only when
	 * decryption gives a non-null result.
	 */
	public X509CertificateObject[] getSignerCertificatesAndPlainText(byte[] message, StringBuffer plainText)
	{
		String receive = this.signedAndEnvelopedWrapper.unEnvelopedAndVerify(message);
		if (null != receive) {
			plainText.append(receive);
		}
		return this.signedAndEnvelopedWrapper.getSignerCertificates(message);
	}
}

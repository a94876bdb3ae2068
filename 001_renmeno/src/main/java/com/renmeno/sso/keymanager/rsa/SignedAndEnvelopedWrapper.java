/*
 * Builds and opens PKCS#7 signed-and-enveloped messages through an SMIMEv2 helper, using a signer
 * certificate, an optional CA certificate and an RSA private key read from files. initialize
 * registers the provider, loads these three values and creates the helper; the setters can replace
 * the loaded values afterwards. doSignedAndEnveloped signs the text with the private key and
 * encrypts it for the recipient certificates with a SEED or ARIA content key. unEnvelopedAndVerify
 * decrypts and checks a message with the same key and certificate and returns its text.
 * getSignerCertificates finds each signer's certificate in the message by issuer and serial
 * number.
 */
package com.renmeno.sso.keymanager.rsa;

import com.renmeno.asn1.ASN1Set;
import com.renmeno.asn1.DEREncodable;
import com.renmeno.asn1.DERObjectIdentifier;
import com.renmeno.asn1.DEROctetString;
import com.renmeno.asn1.cms.ContentInfo;
import com.renmeno.asn1.cms.IssuerAndSerialNumber;
import com.renmeno.asn1.cms.SignerIdentifier;
import com.renmeno.asn1.cms.SignerInfo;
import com.renmeno.asn1.pkcs.SignedAndEnvelopedData;
import com.renmeno.asn1.x509.X509Name;
import com.renmeno.jce.provider.TmaxProvider;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.jsecure.util.Util;
import com.renmeno.saml2.exception.UnsupportedAlgorithmException;
import com.renmeno.smime.SMIME;
import com.renmeno.smime.SMIMEv2;
import com.renmeno.smime.util.SMIMEUtil;
import com.renmeno.sso.common.Common;
import com.renmeno.util.key.KoreanKeySpecUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

public class SignedAndEnvelopedWrapper 
{
	/**
	 * Stays null until initialize runs, so every sign, open or signer lookup depends on initialize
	 * having run first.
	 */
	private SMIMEv2 smime;
	private X509Certificate cert;
	private X509Certificate caCert;
	private PrivateKey privateKey;	
	
	public void setCert(X509Certificate cert)
	{
		this.cert = cert;
	}
	
	public void setCACert(X509Certificate caCert)
	{
		this.caCert = caCert;
	}

	public void setPrivateKey(PrivateKey privateKey)
	{
		this.privateKey = privateKey;
	}

	public static SignedAndEnvelopedWrapper getInstance()
	{		
		return new SignedAndEnvelopedWrapper();
	}

	private SignedAndEnvelopedWrapper()
	{
	}

	public boolean initialize(String certPath, String rootCertPath, String privateKeyPath, String keyPassword) 
		throws CertificateException, NoSuchProviderException, FileNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		// The "Tmax" provider named in the factory lookups below has to be registered before any
		// certificate or key is loaded. Adding it again on a later call has no effect, because
		// Security.addProvider ignores an installed provider.
		Security.addProvider(new TmaxProvider());
		this.cert = loadCertificateObject(certPath);
		// With no root path, caCert keeps whatever value it already had, which may be null or a
		// value set through setCACert.
		if (rootCertPath != null)
			this.caCert = loadCertificateObject(rootCertPath);
		this.privateKey = loadPrivateKey(privateKeyPath, keyPassword);
		this.smime = new SMIMEv2(new SMIMEUtil());
		return true;
	}
	
	public void finalize() 
	{		
	}

	/**
	 * The cast works because the certificate factory comes from the Tmax provider. The stream is
	 * closed in every case, and errors on close are ignored.
	 */
	public static X509CertificateObject loadCertificateObject(String certPath) throws CertificateException, NoSuchProviderException, FileNotFoundException	
	{	
		if (null == certPath) {
			throw new IllegalArgumentException(Common.format(2300146, null));				
		}	
				
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "Tmax");
		FileInputStream inputStream = new FileInputStream(certPath);
		try {
			X509CertificateObject certObject = (X509CertificateObject)certificateFactory.generateCertificate(inputStream);
			return certObject;
		} finally {
			try {
				inputStream.close();
			} catch (IOException ioe) {

			}
		}
	}		

	/**
	 * decryptInit reads the encrypted key file and decryptFinal opens it with the password to give
	 * a KeySpec. Any decryption error, such as a wrong password, is rethrown as a
	 * RuntimeException. The KeySpec is then turned into an RSA private key.
	 */
	private static PrivateKey loadPrivateKey(String privateKeyPath, String keyPassword) 
		throws FileNotFoundException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException
	{
		if (null == privateKeyPath) {
			throw new IllegalArgumentException();
		}

		if (null == keyPassword) {
			throw new IllegalArgumentException();
		}

		KoreanKeySpecUtil keySpecUtil = new KoreanKeySpecUtil();

		FileInputStream inputStream = new FileInputStream(privateKeyPath);
		KeySpec keySpec = null;

		try {
			keySpecUtil.decryptInit(inputStream);
			char[] password = keyPassword.toCharArray();

			try {
				keySpec = keySpecUtil.decryptFinal(password);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} finally {

			if (null != inputStream){
				try {
					inputStream.close();
				} catch (IOException ioe) {

				} finally {
					inputStream = null;
				}
			}
		}

		KeyFactory keyFactory = KeyFactory.getInstance("RSA", "Tmax");
		return (PrivateKey)keyFactory.generatePrivate(keySpec);
	}			

	public byte[] doSignedAndEnveloped(String message, Key secretKey, String secretKeyAlgorithm, int secretKeySize, X509CertificateObject[] recipientCerts)	
	{
		if (null == message) {			
			throw new IllegalArgumentException(new StringBuffer().append("message is invalid : ").append(message).toString());
		}
		if (null == secretKey) {
			throw new IllegalArgumentException();
		}
		if (null == secretKeyAlgorithm) {
			throw new IllegalArgumentException();
		}	

		DEREncodable resultData = null; 

		// The signer is named by the issuer DN and serial number of its own certificate, the same
		// pair getSignerCertificates later uses to match a SignerInfo to an embedded certificate.
		IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(new X509Name(this.cert.getIssuerDN().getName()), this.cert.getSerialNumber());		
		SignerIdentifier signerIdentifier = new SignerIdentifier(issuerAndSerialNumber);		
		
		// Two entries in order: the signer certificate, then the CA certificate.
		X509CertificateObject[] signerCertChain = {(X509CertificateObject)this.cert, (X509CertificateObject)this.caCert};	

		try {	
			DERObjectIdentifier keyAlgorithm = convertAlgorithmStringToPKCSObjectIdentifier(secretKeyAlgorithm, secretKeySize);
			// getBytes uses the platform default charset, as does new String in
			// unEnvelopedAndVerify, so non-ASCII text comes back intact only if both sides share
			// that charset.
			DEREncodable encodedMessage = new DEROctetString(message.getBytes());
			resultData = this.smime.doSignedAndEnveloped(encodedMessage, ContentInfo.data, this.privateKey, signerCertChain, signerIdentifier, secretKey, keyAlgorithm, recipientCerts, null, null, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
				
		// A null result from the helper, or a failure to encode it, gives null rather than an
		// exception, so callers must check for null.
		if (null != resultData) {							
			try {
				DEREncodable data = resultData.getDERObject();
				return Util.toBytes(data);				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
				}				
		} else {
				return null;
		}
	}

	/**
	 * Names are matched case-sensitively. For example, "ARIA" with 192 gives ARIA192, and "SEED"
	 * ignores keySize. "ARIA" with 512, or any other name, falls through to
	 * UnsupportedAlgorithmException.
	 */
	private DERObjectIdentifier convertAlgorithmStringToPKCSObjectIdentifier(String algorithm, int keySize) 
	{
		if ( null == algorithm ) {
			throw new IllegalArgumentException("algorithm argument is null");	
		}

		if ( algorithm.equals("SEED") ) {
			return SMIME.SEEDCBC;
		}

		if ( algorithm.equals("ARIA") ) {

			if ( keySize == 128 ) {
				return SMIME.ARIA128;
			} else if ( keySize == 192 ) {
				return SMIME.ARIA192;
			} else if ( keySize == 256) {
				return SMIME.ARIA256;
			}	
		} 
		
		throw new UnsupportedAlgorithmException(algorithm);
	}	

	public String unEnvelopedAndVerify(byte[] data)
	{
		if ( null == data ) {
			throw new IllegalArgumentException();	
		}
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		byte[] result = null;

		try {
			// If the bytes hold some other CMS type, the cast fails and the error is rethrown as a
			// RuntimeException.
			SignedAndEnvelopedData signedAndEnvelopedData = (SignedAndEnvelopedData)SMIME.getInstance(inputStream);
			result = this.smime.unEnvelopedAndVerify(signedAndEnvelopedData, this.privateKey, this.cert, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException ioe) {

				} finally {
					inputStream = null;
				}
			}
		}
		
		DEROctetString octetString = null;
		
		try{
			// The decrypted content is expected to be the DER octet string that
			// doSignedAndEnveloped wraps the message in; anything else fails here.
			octetString = (DEROctetString)Util.toDEREncodable(result);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		byte[] octet = octetString.getOctets();
		return new String(octet);
	}

	public List getSignerCertificate() {
		return this.smime.getSignerCertificates();
	}
	
	/**
	 * Needs only the parsed structure and not the private key, because nothing is decrypted here.
	 */
	public X509CertificateObject[] getSignerCertificates(byte[] data)
	{
		if ( null == data ) {
			throw new IllegalArgumentException();	
		}
		
		SignedAndEnvelopedData signedAndEnvelopedData;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

		try {
			signedAndEnvelopedData = (SignedAndEnvelopedData)SMIME.getInstance(inputStream);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		ASN1Set signerInfos = signedAndEnvelopedData.getSignerInfos();
		
		if (signerInfos.size() == 0) {
			throw new RuntimeException("Invalid Message : No Signer info found");
		}

		ASN1Set signerCerts = signedAndEnvelopedData.getCertificates();

		if (signerInfos.size() <= 0) {
			return null;
		}

		// Each array index follows the order of the SignerInfo entries in the message.
		X509CertificateObject[] certificates = new X509CertificateObject[signerInfos.size()];
		X509CertificateObject signer = null;

		for(int i=0; i<signerInfos.size(); i++) {
			SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(i));
			IssuerAndSerialNumber issuerAndSerial = IssuerAndSerialNumber.getInstance(signerInfo.getSID().getId());
			// The lookup is limited to certificates embedded in the message. If any signer has no
			// match, the whole call fails after its name and serial are printed.
			signer = this.smime.util.getCertificate( signerCerts, issuerAndSerial );

			if (null == signer) {
				System.err.println(issuerAndSerial.getName());
				System.err.println(issuerAndSerial.getSerialNumber());
				throw new RuntimeException(new StringBuffer().append("Signer Certificate not specified:").append(issuerAndSerial.getName().toString()).append(":").append(issuerAndSerial.getSerialNumber().getPositiveValue()).toString());
			}

			certificates[i] = signer;
		}

		return certificates;
	}
}

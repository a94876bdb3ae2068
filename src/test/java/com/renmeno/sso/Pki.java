/*
 * Builds an RSA key pair and an X.509 certificate for one DN, self-signed when no issuer is given
 * and otherwise signed by the issuer's key. It then writes the certificate as DER and the key as
 * an encrypted PKCS#8 file, so tests can pass both by path.
 */
package com.renmeno.sso;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** The RSA-mode material of the README made in test: an RSA key and a certificate (self-signed or from issuer). */
public class Pki {
	/**
	 * A shared counter that starts at the current time; each certificate takes the next value, so
	 * certificates made in one run never share a serial number.
	 */
	private static long serial = System.currentTimeMillis();
	public final KeyPair key;
	public final X509Certificate cert;

	public Pki(String dn, Pki issuer) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		key = g.generateKeyPair();
		// With no issuer, the new key signs its own certificate.
		Pki signer = issuer == null ? this : issuer;
		// The issuer's subject is taken from its encoded form, so the issuer name matches it byte
		// for byte.
		X500Name issuerName = issuer == null ? new X500Name(dn) : X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
		// The certificate is valid from one minute back to one day ahead, so a small clock skew
		// does not fail a check.
		long now = System.currentTimeMillis();
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(dn), key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.key.getPrivate())));
	}

	public String writeCert(File dir, String name) throws Exception {
		return Files.write(new File(dir, name).toPath(), cert.getEncoded()).toString();
	}

	/** The private key as an encrypted PKCS#8 DER file (PBES2, AES-256-CBC). */
	public String writeKey(File dir, String name, String password) throws Exception {
		byte[] der = new JcaPKCS8Generator(key.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
				.setProvider(new BouncyCastleProvider()).setPassword(password.toCharArray()).build()).generate().getContent();
		// Returns the written file's path as a string, as writeCert does.
		return Files.write(new File(dir, name).toPath(), der).toString();
	}
}

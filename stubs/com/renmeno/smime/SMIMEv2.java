// Stand-in for the maker's S/MIME library: PKCS#7 signed-and-enveloped messages (RFC 2315
// section 11) with Bouncy Castle's ASN.1 and ciphers (ARIA, SEED) and the JDK's RSA.
// The content encrypted and signed is the DER encoding of the given content value.
package com.renmeno.smime;

import com.renmeno.asn1.ASN1Set;
import com.renmeno.asn1.DEREncodable;
import com.renmeno.asn1.DERObjectIdentifier;
import com.renmeno.asn1.cms.ContentInfo;
import com.renmeno.asn1.cms.IssuerAndSerialNumber;
import com.renmeno.asn1.cms.SignerIdentifier;
import com.renmeno.asn1.pkcs.SignedAndEnvelopedData;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.util.SMIMEUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

public class SMIMEv2
{
	private static final Provider BC = new BouncyCastleProvider();
	private static final AlgorithmIdentifier RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);

	public SMIMEUtil util;
	private List signerCertificates = new ArrayList();

	public SMIMEv2(SMIMEUtil util)
	{
		this.util = util;
	}

	/**
	 * Signs content (SHA-256 with RSA) with signerKey, encrypts content and the signature under
	 * secretKey with keyAlgorithm (SMIME.ARIA128/192/256 or SEEDCBC, CBC with a random IV) and
	 * the secret key for each recipient with RSA. The non-null entries of signerCertChain go into
	 * the certificate set. Returns the ContentInfo of type signedAndEnvelopedData. The last three
	 * arguments (callers pass null, null, false) are not used by this stand-in.
	 */
	public DEREncodable doSignedAndEnveloped(DEREncodable content, DERObjectIdentifier contentType, PrivateKey signerKey,
			X509CertificateObject[] signerCertChain, SignerIdentifier signerIdentifier, Key secretKey, DERObjectIdentifier keyAlgorithm,
			X509CertificateObject[] recipientCerts, Object unused1, Object unused2, boolean unused3) throws Exception
	{
		byte[] plain = content.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(signerKey);
		signature.update(plain);
		byte[] signed = signature.sign();

		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		AlgorithmIdentifier contentAlgorithm = new AlgorithmIdentifier(keyAlgorithm, new org.bouncycastle.asn1.DEROctetString(iv));
		Cipher cipher = contentCipher(Cipher.ENCRYPT_MODE, contentAlgorithm, secretKey.getEncoded());

		ASN1EncodableVector recipients = new ASN1EncodableVector();
		for (int i = 0; i < recipientCerts.length; i++) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, recipientCerts[i].getPublicKey());
			org.bouncycastle.asn1.cms.IssuerAndSerialNumber rid = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
					X500Name.getInstance(recipientCerts[i].getIssuerX500Principal().getEncoded()), recipientCerts[i].getSerialNumber());
			recipients.add(new KeyTransRecipientInfo(new RecipientIdentifier(rid), RSA,
					new org.bouncycastle.asn1.DEROctetString(rsa.doFinal(secretKey.getEncoded()))));
		}
		ASN1EncodableVector certs = new ASN1EncodableVector();
		for (int i = 0; i < signerCertChain.length; i++) {
			if (signerCertChain[i] != null) {
				certs.add(Certificate.getInstance(signerCertChain[i].getEncoded()));
			}
		}
		AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
		SignerInfo signerInfo = new SignerInfo(new ASN1Integer(1),
				org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber.getInstance(signerIdentifier.getId()), digestAlgorithm, null, RSA,
				new org.bouncycastle.asn1.DEROctetString(cipher.doFinal(signed)), null);
		EncryptedContentInfo encrypted = new EncryptedContentInfo(contentType, contentAlgorithm,
				new org.bouncycastle.asn1.DEROctetString(cipher.doFinal(plain)));
		SignedAndEnvelopedData data = new SignedAndEnvelopedData(new DERSet(recipients), new DERSet(digestAlgorithm), encrypted,
				new DERSet(certs), null, new DERSet(signerInfo));
		return new ContentInfo(PKCSObjectIdentifiers.signedAndEnvelopedData, data);
	}

	/**
	 * Opens data as the recipient named by cert (issuer and serial) with privateKey, then checks
	 * every signer: its certificate must be in the message and be issued by the CA that issued
	 * cert (that CA's certificate must be in the message and verify cert), be valid now, and
	 * its signature must verify. Returns the content's DER bytes; any failure throws. The last
	 * argument (callers pass false) is not used by this stand-in.
	 */
	public byte[] unEnvelopedAndVerify(SignedAndEnvelopedData data, PrivateKey privateKey, X509Certificate cert, boolean unused) throws Exception
	{
		byte[] secretKey = null;
		for (int i = 0; i < data.getRecipientInfos().size() && secretKey == null; i++) {
			KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(data.getRecipientInfos().getObjectAt(i));
			IssuerAndSerialNumber rid = IssuerAndSerialNumber.getInstance(recipient.getRecipientIdentifier().getId());
			if (cert.getSerialNumber().equals(rid.getSerialNumber().getValue())
					&& X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).equals(rid.getName())) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, privateKey);
				secretKey = rsa.doFinal(recipient.getEncryptedKey().getOctets());
			}
		}
		if (secretKey == null) {
			throw new GeneralSecurityException("no recipient info for " + cert.getSubjectX500Principal());
		}
		EncryptedContentInfo encrypted = data.getEncryptedContentInfo();
		Cipher cipher = contentCipher(Cipher.DECRYPT_MODE, encrypted.getContentEncryptionAlgorithm(), secretKey);
		byte[] plain = cipher.doFinal(encrypted.getEncryptedContent().getOctets());

		ASN1Set certs = data.getCertificates();
		X509Certificate ca = issuerOf(cert, certs);
		List signers = new ArrayList();
		for (int i = 0; i < data.getSignerInfos().size(); i++) {
			SignerInfo signerInfo = SignerInfo.getInstance(data.getSignerInfos().getObjectAt(i));
			X509CertificateObject signer = util.getCertificate(certs, IssuerAndSerialNumber.getInstance(signerInfo.getIssuerAndSerialNumber()));
			if (signer == null) {
				throw new CertificateException("signer certificate not in the message");
			}
			signer.verify(ca.getPublicKey());
			signer.checkValidity();
			Signature signature = Signature.getInstance(new DefaultAlgorithmNameFinder().getAlgorithmName(signerInfo.getDigestAlgorithm()) + "withRSA");
			signature.initVerify(signer.getPublicKey());
			signature.update(plain);
			if (!signature.verify(cipher.doFinal(signerInfo.getEncryptedDigest().getOctets()))) {
				throw new GeneralSecurityException("signature does not verify");
			}
			signers.add(signer);
		}
		this.signerCertificates = signers;
		return plain;
	}

	/** The signer certificates of the last message opened by unEnvelopedAndVerify. */
	public List getSignerCertificates()
	{
		return signerCertificates;
	}

	/** The certificate in certs that issued cert; it must verify cert. */
	private X509Certificate issuerOf(X509Certificate cert, ASN1Set certs) throws Exception
	{
		for (int i = 0; certs != null && i < certs.size(); i++) {
			X509Certificate ca = new X509CertificateObject(certs.getObjectAt(i).toASN1Primitive().getEncoded());
			if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				cert.verify(ca.getPublicKey());
				return ca;
			}
		}
		throw new CertificateException("message does not carry the issuer of " + cert.getSubjectX500Principal());
	}

	private static Cipher contentCipher(int mode, AlgorithmIdentifier algorithm, byte[] key) throws GeneralSecurityException
	{
		ASN1ObjectIdentifier oid = algorithm.getAlgorithm();
		String name;
		if (oid.equals(SMIME.SEEDCBC)) {
			name = "SEED";
		} else if (oid.equals(SMIME.ARIA128) || oid.equals(SMIME.ARIA192) || oid.equals(SMIME.ARIA256)) {
			name = "ARIA";
		} else {
			throw new GeneralSecurityException("unsupported content encryption algorithm " + oid);
		}
		Cipher cipher = Cipher.getInstance(name + "/CBC/PKCS5Padding", BC);
		byte[] iv = ASN1OctetString.getInstance(algorithm.getParameters()).getOctets();
		cipher.init(mode, new SecretKeySpec(key, name), new IvParameterSpec(iv));
		return cipher;
	}
}

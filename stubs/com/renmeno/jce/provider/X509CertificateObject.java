// Stand-in for the maker's X.509 certificate class: hands every call on to a JDK certificate.
package com.renmeno.jce.provider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CertificateObject extends X509Certificate
{
	private final X509Certificate c;

	public X509CertificateObject(X509Certificate cert)
	{
		this.c = cert;
	}

	/** Parses a DER-encoded certificate. */
	public X509CertificateObject(byte[] encoded) throws CertificateException
	{
		this((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)));
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { c.checkValidity(); }
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { c.checkValidity(date); }
	public int getVersion() { return c.getVersion(); }
	public BigInteger getSerialNumber() { return c.getSerialNumber(); }
	public Principal getIssuerDN() { return c.getIssuerDN(); }
	public Principal getSubjectDN() { return c.getSubjectDN(); }
	public X500Principal getIssuerX500Principal() { return c.getIssuerX500Principal(); }
	public X500Principal getSubjectX500Principal() { return c.getSubjectX500Principal(); }
	public Date getNotBefore() { return c.getNotBefore(); }
	public Date getNotAfter() { return c.getNotAfter(); }
	public byte[] getTBSCertificate() throws CertificateEncodingException { return c.getTBSCertificate(); }
	public byte[] getSignature() { return c.getSignature(); }
	public String getSigAlgName() { return c.getSigAlgName(); }
	public String getSigAlgOID() { return c.getSigAlgOID(); }
	public byte[] getSigAlgParams() { return c.getSigAlgParams(); }
	public boolean[] getIssuerUniqueID() { return c.getIssuerUniqueID(); }
	public boolean[] getSubjectUniqueID() { return c.getSubjectUniqueID(); }
	public boolean[] getKeyUsage() { return c.getKeyUsage(); }
	public int getBasicConstraints() { return c.getBasicConstraints(); }
	public byte[] getEncoded() throws CertificateEncodingException { return c.getEncoded(); }
	public PublicKey getPublicKey() { return c.getPublicKey(); }
	public String toString() { return c.toString(); }
	public boolean hasUnsupportedCriticalExtension() { return c.hasUnsupportedCriticalExtension(); }
	public Set getCriticalExtensionOIDs() { return c.getCriticalExtensionOIDs(); }
	public Set getNonCriticalExtensionOIDs() { return c.getNonCriticalExtensionOIDs(); }
	public byte[] getExtensionValue(String oid) { return c.getExtensionValue(oid); }

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		c.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		c.verify(key, sigProvider);
	}
}

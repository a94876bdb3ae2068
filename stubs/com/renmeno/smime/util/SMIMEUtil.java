// Stand-in for the maker's S/MIME library: finds a certificate in a PKCS#7 certificate set.
package com.renmeno.smime.util;

import com.renmeno.asn1.ASN1Set;
import com.renmeno.asn1.cms.IssuerAndSerialNumber;
import com.renmeno.jce.provider.X509CertificateObject;

import org.bouncycastle.asn1.x500.X500Name;

public class SMIMEUtil
{
	/** The certificate of the set with this issuer and serial number, or null. An unreadable entry throws IllegalArgumentException. */
	public X509CertificateObject getCertificate(ASN1Set certs, IssuerAndSerialNumber issuerAndSerial)
	{
		for (int i = 0; certs != null && i < certs.size(); i++) {
			X509CertificateObject cert;
			try {
				cert = new X509CertificateObject(certs.getObjectAt(i).toASN1Primitive().getEncoded());
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			if (cert.getSerialNumber().equals(issuerAndSerial.getSerialNumber().getValue())
					&& X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).equals(issuerAndSerial.getName())) {
				return cert;
			}
		}
		return null;
	}
}

// Stand-in for the maker's S/MIME library: content-encryption algorithm OIDs and the PKCS#7
// ContentInfo reader.
package com.renmeno.smime;

import com.renmeno.asn1.DERObjectIdentifier;
import com.renmeno.asn1.pkcs.SignedAndEnvelopedData;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SMIME
{
	public static final DERObjectIdentifier SEEDCBC = new DERObjectIdentifier("1.2.410.200004.1.4");
	public static final DERObjectIdentifier ARIA128 = new DERObjectIdentifier("1.2.410.200046.1.1.2");
	public static final DERObjectIdentifier ARIA192 = new DERObjectIdentifier("1.2.410.200046.1.1.7");
	public static final DERObjectIdentifier ARIA256 = new DERObjectIdentifier("1.2.410.200046.1.1.12");

	/**
	 * Reads one DER ContentInfo and returns its content as this library's type. Only
	 * signedAndEnvelopedData is known; any other content type throws IOException.
	 */
	public static Object getInstance(InputStream in) throws IOException
	{
		ContentInfo contentInfo = ContentInfo.getInstance(new ASN1InputStream(in).readObject());
		if (!PKCSObjectIdentifiers.signedAndEnvelopedData.equals(contentInfo.getContentType())) {
			throw new IOException("unsupported content type " + contentInfo.getContentType());
		}
		return SignedAndEnvelopedData.getInstance(contentInfo.getContent());
	}
}

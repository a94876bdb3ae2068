// Stand-in for the maker's security utility: DER encoding and decoding with Bouncy Castle.
package com.renmeno.jsecure.util;

import com.renmeno.asn1.DEREncodable;
import com.renmeno.asn1.DEROctetString;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class Util
{
	public static byte[] toBytes(DEREncodable obj) throws IOException
	{
		return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
	}

	/** Decodes one DER value. Only OCTET STRING is known; any other value throws IOException. */
	public static DEREncodable toDEREncodable(byte[] der) throws IOException
	{
		ASN1Primitive obj = ASN1Primitive.fromByteArray(der);
		if (!(obj instanceof ASN1OctetString)) {
			throw new IOException("not an OCTET STRING");
		}
		return new DEROctetString(((ASN1OctetString) obj).getOctets());
	}
}

// Stand-in for the maker's ASN.1 library: OCTET STRING over Bouncy Castle's DEROctetString.
package com.renmeno.asn1;

public class DEROctetString extends org.bouncycastle.asn1.DEROctetString implements DEREncodable
{
	public DEROctetString(byte[] octets)
	{
		super(octets);
	}

	public DEREncodable getDERObject()
	{
		return this;
	}
}

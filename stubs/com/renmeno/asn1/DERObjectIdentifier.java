// Stand-in for the maker's ASN.1 library: OBJECT IDENTIFIER over Bouncy Castle's ASN1ObjectIdentifier.
package com.renmeno.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends ASN1ObjectIdentifier implements DEREncodable
{
	public DERObjectIdentifier(String identifier)
	{
		super(identifier);
	}

	public DEREncodable getDERObject()
	{
		return this;
	}
}

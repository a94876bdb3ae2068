// Stand-in for the maker's ASN.1 library: the signer named by issuer and serial number.
package com.renmeno.asn1.cms;

import com.renmeno.asn1.DEREncodable;

public class SignerIdentifier
{
	private final IssuerAndSerialNumber id;

	public SignerIdentifier(IssuerAndSerialNumber id)
	{
		this.id = id;
	}

	public DEREncodable getId()
	{
		return id;
	}
}

// Stand-in for the maker's ASN.1 library: a distinguished name over Bouncy Castle's X500Name.
package com.renmeno.asn1.x509;

import com.renmeno.asn1.DEREncodable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X509Name extends X500Name implements DEREncodable
{
	/** Parses a string such as "CN=Test, O=Example, C=KR". */
	public X509Name(String dirName)
	{
		super(dirName);
	}

	public X509Name(X500Name name)
	{
		super(BCStyle.INSTANCE, name);
	}

	public DEREncodable getDERObject()
	{
		return this;
	}
}

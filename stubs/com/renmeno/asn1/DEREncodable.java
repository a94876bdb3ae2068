// Stand-in for the maker's ASN.1 library: an ASN.1 value, here any Bouncy Castle ASN1Encodable.
package com.renmeno.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public interface DEREncodable extends ASN1Encodable
{
	DEREncodable getDERObject();
}

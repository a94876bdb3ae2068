// Stand-in for the maker's ASN.1 library: a SET, wrapping Bouncy Castle's ASN1Set.
package com.renmeno.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

public class ASN1Set extends ASN1Object implements DEREncodable
{
	private final org.bouncycastle.asn1.ASN1Set set;

	public ASN1Set(org.bouncycastle.asn1.ASN1Set set)
	{
		this.set = set;
	}

	public int size()
	{
		return set.size();
	}

	public ASN1Encodable getObjectAt(int index)
	{
		return set.getObjectAt(index);
	}

	public ASN1Primitive toASN1Primitive()
	{
		return set;
	}

	public DEREncodable getDERObject()
	{
		return this;
	}
}

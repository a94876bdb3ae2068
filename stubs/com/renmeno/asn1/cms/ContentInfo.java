// Stand-in for the maker's ASN.1 library: PKCS#7 ContentInfo (RFC 2315 section 7).
package com.renmeno.asn1.cms;

import com.renmeno.asn1.DEREncodable;
import com.renmeno.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class ContentInfo extends ASN1Object implements DEREncodable
{
	public static final DERObjectIdentifier data = new DERObjectIdentifier("1.2.840.113549.1.7.1");

	private final ASN1ObjectIdentifier contentType;
	private final ASN1Encodable content;

	public ContentInfo(ASN1ObjectIdentifier contentType, ASN1Encodable content)
	{
		this.contentType = contentType;
		this.content = content;
	}

	public ASN1Primitive toASN1Primitive()
	{
		return new DERSequence(new ASN1Encodable[] {contentType, new DERTaggedObject(true, 0, content)});
	}

	public DEREncodable getDERObject()
	{
		return this;
	}
}

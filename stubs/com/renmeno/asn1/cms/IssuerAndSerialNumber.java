// Stand-in for the maker's ASN.1 library: IssuerAndSerialNumber (RFC 2315 section 6.7).
package com.renmeno.asn1.cms;

import com.renmeno.asn1.DEREncodable;
import com.renmeno.asn1.x509.X509Name;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class IssuerAndSerialNumber extends ASN1Object implements DEREncodable
{
	private final X509Name name;
	private final ASN1Integer serialNumber;

	public IssuerAndSerialNumber(X509Name name, BigInteger serialNumber)
	{
		this.name = name;
		this.serialNumber = new ASN1Integer(serialNumber);
	}

	public static IssuerAndSerialNumber getInstance(Object obj)
	{
		if (obj instanceof IssuerAndSerialNumber) {
			return (IssuerAndSerialNumber) obj;
		}
		org.bouncycastle.asn1.cms.IssuerAndSerialNumber bc = org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(obj);
		return new IssuerAndSerialNumber(new X509Name(bc.getName()), bc.getSerialNumber().getValue());
	}

	public X509Name getName()
	{
		return name;
	}

	public ASN1Integer getSerialNumber()
	{
		return serialNumber;
	}

	public ASN1Primitive toASN1Primitive()
	{
		return new DERSequence(new ASN1Encodable[] {name, serialNumber});
	}

	public DEREncodable getDERObject()
	{
		return this;
	}
}

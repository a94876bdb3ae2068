// Stand-in for the maker's ASN.1 library: a PKCS#7 SignerInfo (RFC 2315 section 9.2), read with
// Bouncy Castle's pkcs.SignerInfo.
package com.renmeno.asn1.cms;

public class SignerInfo
{
	private final org.bouncycastle.asn1.pkcs.SignerInfo info;

	private SignerInfo(org.bouncycastle.asn1.pkcs.SignerInfo info)
	{
		this.info = info;
	}

	public static SignerInfo getInstance(Object obj)
	{
		return new SignerInfo(org.bouncycastle.asn1.pkcs.SignerInfo.getInstance(obj));
	}

	public SignerIdentifier getSID()
	{
		return new SignerIdentifier(IssuerAndSerialNumber.getInstance(info.getIssuerAndSerialNumber()));
	}
}

// Stand-in for the maker's ASN.1 library: PKCS#7 SignedAndEnvelopedData, content type 4
// (RFC 2315 section 11). Bouncy Castle has the OID only, so the structure is built here:
//   SEQUENCE { version, recipientInfos SET, digestAlgorithms SET, encryptedContentInfo,
//              certificates [0] IMPLICIT OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos SET }
package com.renmeno.asn1.pkcs;

import com.renmeno.asn1.ASN1Set;
import com.renmeno.asn1.DEREncodable;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

public class SignedAndEnvelopedData extends ASN1Object implements DEREncodable
{
	private final ASN1Integer version;
	private final org.bouncycastle.asn1.ASN1Set recipientInfos;
	private final org.bouncycastle.asn1.ASN1Set digestAlgorithms;
	private final EncryptedContentInfo encryptedContentInfo;
	private final org.bouncycastle.asn1.ASN1Set certificates;
	private final org.bouncycastle.asn1.ASN1Set crls;
	private final org.bouncycastle.asn1.ASN1Set signerInfos;

	public SignedAndEnvelopedData(org.bouncycastle.asn1.ASN1Set recipientInfos, org.bouncycastle.asn1.ASN1Set digestAlgorithms,
			EncryptedContentInfo encryptedContentInfo, org.bouncycastle.asn1.ASN1Set certificates, org.bouncycastle.asn1.ASN1Set crls,
			org.bouncycastle.asn1.ASN1Set signerInfos)
	{
		this(new ASN1Integer(1), recipientInfos, digestAlgorithms, encryptedContentInfo, certificates, crls, signerInfos);
	}

	private SignedAndEnvelopedData(ASN1Integer version, org.bouncycastle.asn1.ASN1Set recipientInfos, org.bouncycastle.asn1.ASN1Set digestAlgorithms,
			EncryptedContentInfo encryptedContentInfo, org.bouncycastle.asn1.ASN1Set certificates, org.bouncycastle.asn1.ASN1Set crls,
			org.bouncycastle.asn1.ASN1Set signerInfos)
	{
		this.version = version;
		this.recipientInfos = recipientInfos;
		this.digestAlgorithms = digestAlgorithms;
		this.encryptedContentInfo = encryptedContentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	public static SignedAndEnvelopedData getInstance(Object obj)
	{
		if (obj instanceof SignedAndEnvelopedData) {
			return (SignedAndEnvelopedData) obj;
		}
		ASN1Sequence seq = ASN1Sequence.getInstance(obj);
		org.bouncycastle.asn1.ASN1Set certs = null;
		org.bouncycastle.asn1.ASN1Set crls = null;
		int i = 4;
		while (seq.getObjectAt(i) instanceof ASN1TaggedObject) {
			ASN1TaggedObject tagged = (ASN1TaggedObject) seq.getObjectAt(i++);
			if (tagged.getTagNo() == 0) {
				certs = org.bouncycastle.asn1.ASN1Set.getInstance(tagged, false);
			} else {
				crls = org.bouncycastle.asn1.ASN1Set.getInstance(tagged, false);
			}
		}
		return new SignedAndEnvelopedData(ASN1Integer.getInstance(seq.getObjectAt(0)),
				org.bouncycastle.asn1.ASN1Set.getInstance(seq.getObjectAt(1)),
				org.bouncycastle.asn1.ASN1Set.getInstance(seq.getObjectAt(2)),
				EncryptedContentInfo.getInstance(seq.getObjectAt(3)), certs, crls,
				org.bouncycastle.asn1.ASN1Set.getInstance(seq.getObjectAt(i)));
	}

	public org.bouncycastle.asn1.ASN1Set getRecipientInfos()
	{
		return recipientInfos;
	}

	public EncryptedContentInfo getEncryptedContentInfo()
	{
		return encryptedContentInfo;
	}

	/** The certificates, or null when the message carries none. */
	public ASN1Set getCertificates()
	{
		return certificates == null ? null : new ASN1Set(certificates);
	}

	public ASN1Set getSignerInfos()
	{
		return new ASN1Set(signerInfos);
	}

	public ASN1Primitive toASN1Primitive()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(recipientInfos);
		v.add(digestAlgorithms);
		v.add(encryptedContentInfo);
		if (certificates != null) {
			v.add(new DERTaggedObject(false, 0, certificates));
		}
		if (crls != null) {
			v.add(new DERTaggedObject(false, 1, crls));
		}
		v.add(signerInfos);
		return new DERSequence(v);
	}

	public DEREncodable getDERObject()
	{
		return this;
	}
}

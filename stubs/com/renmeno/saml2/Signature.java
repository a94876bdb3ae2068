// Stand-in for the maker's SAML 2.0 library: enveloped XML signature over javax.xml.crypto.dsig.
// The Signer signs an element by its ID (SHA-256 digest, exclusive c14n) with the signature method
// URI given, naming its key by the X509SKI of the signer certificate. The Verifier looks that key
// identifier up in a trust store and checks that the reference points at the signed element.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.commons.logging.Log;
import org.bouncycastle.asn1.ASN1OctetString;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Signature {
	private static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");

	protected PrivateKey privateKey;
	protected byte[] ski;
	protected String sigAlg;
	protected KeyStore certs;
	protected XMLSignature xmlSignature;

	public static class Signer extends Signature {
		public Signer(PrivateKey privateKey, byte[] ski, String sigAlg) {
			this.privateKey = privateKey;
			this.ski = ski;
			this.sigAlg = sigAlg;
		}
	}

	public static class Verifier extends Signature {
		public Verifier(KeyStore certs) {
			this.certs = certs;
		}
	}

	/** The SubjectKeyIdentifier of cert, or null when it has none. */
	public static byte[] getSKIBytesFromCert(X509Certificate cert) {
		byte[] ext = cert.getExtensionValue("2.5.29.14");
		return ext == null ? null : ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets();
	}

	public XMLSignature getXMLSignature() {
		return xmlSignature;
	}

	/** Puts a ds:Signature over element into it, after its Issuer (or first). */
	public void sign(Element element, Log logger) throws Exception {
		element.setIdAttribute("ID", true);
		Reference ref = FACTORY.newReference("#" + element.getAttribute("ID"),
				FACTORY.newDigestMethod(DigestMethod.SHA256, null),
				Arrays.asList(FACTORY.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						FACTORY.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
				null, null);
		SignedInfo si = FACTORY.newSignedInfo(
				FACTORY.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				FACTORY.newSignatureMethod(sigAlg, null), Collections.singletonList(ref));
		KeyInfoFactory kif = FACTORY.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(ski))));
		Element issuer = XMLUtil.getFirstChildElement(element, SAMLEncodable.SAML, "Issuer");
		Node next = issuer != null ? issuer.getNextSibling() : element.getFirstChild();
		DOMSignContext ctx = next == null ? new DOMSignContext(privateKey, element) : new DOMSignContext(privateKey, element, next);
		ctx.setDefaultNamespacePrefix("ds");
		xmlSignature = FACTORY.newXMLSignature(si, ki);
		xmlSignature.sign(ctx);
	}

	/** Validates signatureElement against the trust store; its one reference must be its parent element. */
	public boolean verifySignature(Element signatureElement, Log logger) throws Exception {
		Element signed = (Element) signatureElement.getParentNode();
		signed.setIdAttribute("ID", true);
		DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
			public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
					XMLCryptoContext context) throws KeySelectorException {
				final Key key = keyInfo == null ? null : trustedKey(keyInfo);
				if (key == null) {
					throw new KeySelectorException("No trusted certificate matches the signature's key identifier");
				}
				return new KeySelectorResult() {
					public Key getKey() {
						return key;
					}
				};
			}
		}, signatureElement);
		xmlSignature = FACTORY.unmarshalXMLSignature(ctx);
		java.util.List refs = xmlSignature.getSignedInfo().getReferences();
		if (refs.size() != 1 || !("#" + signed.getAttribute("ID")).equals(((Reference) refs.get(0)).getURI())) {
			logger.error("Signature does not reference the element it is in: " + signed.getTagName());
			return false;
		}
		return xmlSignature.validate(ctx);
	}

	private Key trustedKey(KeyInfo keyInfo) throws KeySelectorException {
		try {
			for (Object o : keyInfo.getContent()) {
				if (!(o instanceof X509Data)) {
					continue;
				}
				for (Object d : ((X509Data) o).getContent()) {
					if (!(d instanceof byte[])) {
						continue;
					}
					for (Enumeration e = certs.aliases(); e.hasMoreElements();) {
						Certificate c = certs.getCertificate((String) e.nextElement());
						if (c instanceof X509Certificate && Arrays.equals((byte[]) d, getSKIBytesFromCert((X509Certificate) c))) {
							return c.getPublicKey();
						}
					}
				}
			}
			return null;
		} catch (Exception ex) {
			throw new KeySelectorException(ex);
		}
	}
}

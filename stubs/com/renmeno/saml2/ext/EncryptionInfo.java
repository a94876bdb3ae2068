// Stand-in for the maker's SAML 2.0 library: sk:EncryptionInfo (Algorithm, KeyType, KeySize) of the
// token the agent asks for.
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncryptionInfo extends SAMLEncodable {
	private String algorithm;
	private String keyType;
	private int keySize;

	public EncryptionInfo(String algorithm) {
		this.algorithm = algorithm;
	}

	EncryptionInfo(Element e) {
		algorithm = attr(e, "Algorithm");
		keyType = attr(e, "KeyType");
		keySize = Integer.parseInt(e.getAttribute("KeySize"));
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public String getLocalName() {
		return "EncryptionInfo";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, EXT, "sk", "EncryptionInfo");
		set(e, "Algorithm", algorithm);
		set(e, "KeyType", keyType);
		set(e, "KeySize", String.valueOf(keySize));
		return e;
	}
}

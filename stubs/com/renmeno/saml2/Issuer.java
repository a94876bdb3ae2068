// Stand-in for the maker's SAML 2.0 library: saml:Issuer.
package com.renmeno.saml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Issuer extends SAMLEncodable {
	private String value;

	public Issuer(String value) {
		this.value = value;
	}

	Issuer(Element e) {
		this.value = e.getTextContent();
	}

	public String getValue() {
		return value;
	}

	public String getLocalName() {
		return "Issuer";
	}

	public Element toElement(Document doc) {
		return text(doc, SAML, "saml", "Issuer", value);
	}
}

// Stand-in for the maker's SAML 2.0 library: saml:NameID.
package com.renmeno.saml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NameID extends SAMLEncodable {
	private String value;

	public NameID(String value) {
		this.value = value;
	}

	NameID(Element e) {
		this.value = e.getTextContent();
	}

	public String getValue() {
		return value;
	}

	public String getLocalName() {
		return "NameID";
	}

	public Element toElement(Document doc) {
		return text(doc, SAML, "saml", "NameID", value);
	}
}

// Stand-in for the maker's SAML 2.0 library: samlp:StatusMessage.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatusMessage extends SAMLEncodable {
	private String value;

	public StatusMessage(String value) {
		this.value = value;
	}

	public String getLocalName() {
		return "StatusMessage";
	}

	public Element toElement(Document doc) {
		return text(doc, SAMLP, "samlp", "StatusMessage", value);
	}
}

// Stand-in for the maker's SAML 2.0 library: samlp:SessionIndex of a LogoutRequest.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionIndex extends SAMLEncodable {
	private String value;

	public SessionIndex(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getLocalName() {
		return "SessionIndex";
	}

	public Element toElement(Document doc) {
		return text(doc, SAMLP, "samlp", "SessionIndex", value);
	}
}

// Stand-in for the maker's SAML 2.0 library: sk:UltimateDestinationUrl, where the user goes at last.
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UltimateDestinationUrl extends SAMLEncodable {
	private String value;

	public UltimateDestinationUrl(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getLocalName() {
		return "UltimateDestinationUrl";
	}

	public Element toElement(Document doc) {
		return text(doc, EXT, "sk", "UltimateDestinationUrl", value);
	}
}

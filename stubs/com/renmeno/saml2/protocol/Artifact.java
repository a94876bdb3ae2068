// Stand-in for the maker's SAML 2.0 library: samlp:Artifact of an ArtifactResolve.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Artifact extends SAMLEncodable {
	private String value;

	public Artifact(String value) {
		this.value = value;
	}

	public String getLocalName() {
		return "Artifact";
	}

	public Element toElement(Document doc) {
		return text(doc, SAMLP, "samlp", "Artifact", value);
	}
}

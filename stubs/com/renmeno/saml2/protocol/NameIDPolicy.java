// Stand-in for the maker's SAML 2.0 library: samlp:NameIDPolicy (AllowCreate, SPNameQualifier).
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NameIDPolicy extends SAMLEncodable {
	private boolean allowCreate;
	private String spNameQualifier;

	public NameIDPolicy() {
	}

	NameIDPolicy(Element e) {
		allowCreate = "true".equals(e.getAttribute("AllowCreate"));
		spNameQualifier = attr(e, "SPNameQualifier");
	}

	public void setAllowCreate(boolean allowCreate) {
		this.allowCreate = allowCreate;
	}

	public String getSPNameQualifier() {
		return spNameQualifier;
	}

	public void setSPNameQualifier(String spNameQualifier) {
		this.spNameQualifier = spNameQualifier;
	}

	public String getLocalName() {
		return "NameIDPolicy";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAMLP, "samlp", "NameIDPolicy");
		set(e, "SPNameQualifier", spNameQualifier);
		set(e, "AllowCreate", String.valueOf(allowCreate));
		return e;
	}
}

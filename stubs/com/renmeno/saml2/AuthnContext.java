// Stand-in for the maker's SAML 2.0 library: saml:AuthnContext holding an AuthnContextDecl.
package com.renmeno.saml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthnContext extends SAMLEncodable {
	private SAMLEncodable decl;

	public void setAuthnContextDecl(SAMLEncodable decl) {
		this.decl = decl;
	}

	public String getLocalName() {
		return "AuthnContext";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAML, "saml", "AuthnContext");
		if (decl != null) {
			e.appendChild(wrap(doc, SAML, "saml", "AuthnContextDecl", decl));
		}
		return e;
	}
}

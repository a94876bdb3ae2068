// Stand-in for the maker's SAML 2.0 library: the AuthenticationContextDeclaration of the Password
// context class, in the namespace of its AuthnMethod.
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthenticationContextDeclaration extends SAMLEncodable {
	private AuthnMethod method;

	public AuthenticationContextDeclaration(AuthnMethod method) {
		this.method = method;
	}

	public String getLocalName() {
		return "AuthenticationContextDeclaration";
	}

	public Element toElement(Document doc) {
		Element m = method.toElement(doc);
		Element e = create(doc, m.getNamespaceURI(), m.getPrefix(), "AuthenticationContextDeclaration");
		e.appendChild(m);
		return e;
	}
}

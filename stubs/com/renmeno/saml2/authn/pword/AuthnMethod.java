// Stand-in for the maker's SAML 2.0 library: the AuthnMethod element of the Password context class.
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthnMethod extends SAMLEncodable {
	private Authenticator authenticator;
	private String ns;
	private String prefix;

	public AuthnMethod(Authenticator authenticator, String ns, String prefix) {
		this.authenticator = authenticator;
		this.ns = ns;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return "AuthnMethod";
	}

	public Element toElement(Document doc) {
		return wrap(doc, ns, prefix, "AuthnMethod", authenticator);
	}
}

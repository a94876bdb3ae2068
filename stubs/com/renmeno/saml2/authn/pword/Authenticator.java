// Stand-in for the maker's SAML 2.0 library: the Authenticator element of the Password context class.
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.authn.RestrictedPassword;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Authenticator extends SAMLEncodable {
	private RestrictedPassword password;
	private String ns;
	private String prefix;

	public Authenticator(RestrictedPassword password, String ns, String prefix) {
		this.password = password;
		this.ns = ns;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return "Authenticator";
	}

	public Element toElement(Document doc) {
		return wrap(doc, ns, prefix, "Authenticator", password);
	}
}

// Stand-in for the maker's SAML 2.0 library: the RestrictedPassword element of an authentication
// context class declaration.
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestrictedPassword extends SAMLEncodable {
	private RestrictedLength length;
	private String ns;
	private String prefix;

	public RestrictedPassword(RestrictedLength length, String ns, String prefix) {
		this.length = length;
		this.ns = ns;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return "RestrictedPassword";
	}

	public Element toElement(Document doc) {
		return wrap(doc, ns, prefix, "RestrictedPassword", length);
	}
}

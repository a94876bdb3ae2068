// Stand-in for the maker's SAML 2.0 library: the Length element of an authentication context class
// declaration (namespace and prefix of the class given).
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestrictedLength extends SAMLEncodable {
	private String ns;
	private String prefix;

	public RestrictedLength(String ns, String prefix) {
		this.ns = ns;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return "Length";
	}

	public Element toElement(Document doc) {
		return create(doc, ns, prefix, "Length");
	}
}

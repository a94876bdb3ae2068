// Stand-in for the maker's SAML 2.0 library: samlp:AuthnRequest (AssertionConsumerServiceURL,
// Issuer, Extensions, NameIDPolicy), signable.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SignableElement;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthnRequest extends SignableElement {
	private URI assertionConsumerServiceURL;
	private NameIDPolicy nameIDPolicy;

	public AuthnRequest() {
	}

	public AuthnRequest(String id, Date issueInstant) {
		super(id, issueInstant);
	}

	public URI getAssertionConsumerServiceURL() {
		return assertionConsumerServiceURL;
	}

	public void setAssertionConsumerServiceURL(URI url) {
		this.assertionConsumerServiceURL = url;
	}

	public NameIDPolicy getNameIDPolicy() {
		return nameIDPolicy;
	}

	public void setNameIDPolicy(NameIDPolicy nameIDPolicy) {
		this.nameIDPolicy = nameIDPolicy;
	}

	public String getLocalName() {
		return "AuthnRequest";
	}

	protected String getNamespace() {
		return SAMLP;
	}

	public Element toElement(Document doc) {
		Element e = start(doc);
		set(e, "AssertionConsumerServiceURL", assertionConsumerServiceURL);
		if (nameIDPolicy != null) {
			e.appendChild(nameIDPolicy.toElement(doc));
		}
		return e;
	}

	protected void read(Element e, Log logger) {
		String url = attr(e, "AssertionConsumerServiceURL");
		assertionConsumerServiceURL = url == null ? null : URI.create(url);
		Element p = XMLUtil.getFirstChildElement(e, SAMLP, "NameIDPolicy");
		nameIDPolicy = p == null ? null : new NameIDPolicy(p);
	}
}

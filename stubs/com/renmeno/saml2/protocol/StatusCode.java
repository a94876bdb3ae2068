// Stand-in for the maker's SAML 2.0 library: samlp:StatusCode and the status code URIs.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;

import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatusCode extends SAMLEncodable {
	public static final URI SUCCESS = URI.create("urn:oasis:names:tc:SAML:2.0:status:Success");
	public static final URI REQUESTER = URI.create("urn:oasis:names:tc:SAML:2.0:status:Requester");
	public static final URI RESPONDER = URI.create("urn:oasis:names:tc:SAML:2.0:status:Responder");
	public static final URI AUTHFAILED = URI.create("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed");

	private URI value;

	public StatusCode(URI value) {
		this.value = value;
	}

	public URI getValue() {
		return value;
	}

	public String getLocalName() {
		return "StatusCode";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAMLP, "samlp", "StatusCode");
		set(e, "Value", value);
		return e;
	}
}

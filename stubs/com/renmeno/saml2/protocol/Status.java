// Stand-in for the maker's SAML 2.0 library: samlp:Status (StatusCode, optional StatusMessage).
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Status extends SAMLEncodable {
	private StatusCode statusCode;
	private StatusMessage statusMessage;

	public Status(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	Status(Element e) {
		statusCode = new StatusCode(URI.create(XMLUtil.getFirstChildElement(e, SAMLP, "StatusCode").getAttribute("Value")));
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusMessage(StatusMessage statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getLocalName() {
		return "Status";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAMLP, "samlp", "Status");
		e.appendChild(statusCode.toElement(doc));
		if (statusMessage != null) {
			e.appendChild(statusMessage.toElement(doc));
		}
		return e;
	}
}

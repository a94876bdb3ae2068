// Stand-in for the maker's SAML 2.0 library: samlp:Response (Issuer, Extensions, Status, Assertions),
// signable.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.SignableElement;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Response extends SignableElement {
	private Status status;
	private List<Assertion> assertions = new ArrayList<Assertion>();

	public Response() {
	}

	public Response(Status status, String id, Date issueInstant) {
		super(id, issueInstant);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public void addAssertion(Assertion assertion) {
		assertions.add(assertion);
	}

	public List getAssertions() {
		return assertions;
	}

	public String getLocalName() {
		return "Response";
	}

	protected String getNamespace() {
		return SAMLP;
	}

	public Element toElement(Document doc) {
		Element e = start(doc);
		e.appendChild(status.toElement(doc));
		for (Assertion a : assertions) {
			e.appendChild(a.toElement(doc));
		}
		return e;
	}

	protected void read(Element e, Log logger) {
		status = new Status(XMLUtil.getFirstChildElement(e, SAMLP, "Status"));
		for (Object o : XMLUtil.getChildrenElements(e, SAML, "Assertion")) {
			Assertion a = new Assertion();
			a.unmarshall((Element) o, logger);
			assertions.add(a);
		}
	}
}

// Stand-in for the maker's SAML 2.0 library: saml:SubjectConfirmationData.
package com.renmeno.saml2;

import java.net.URI;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubjectConfirmationData extends SAMLEncodable {
	private URI recipient;
	private Date notOnOrAfter;
	private String inResponseTo;
	private String address;

	public SubjectConfirmationData() {
	}

	SubjectConfirmationData(Element e) {
		String r = attr(e, "Recipient");
		recipient = r == null ? null : URI.create(r);
		notOnOrAfter = date(e, "NotOnOrAfter");
		inResponseTo = attr(e, "InResponseTo");
		address = attr(e, "Address");
	}

	public URI getRecipient() {
		return recipient;
	}

	public void setRecipient(URI recipient) {
		this.recipient = recipient;
	}

	public Date getNotOnOrAfter() {
		return notOnOrAfter;
	}

	public void setNotOnOrAfter(Date notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	public String getInResponseTo() {
		return inResponseTo;
	}

	public void setInResponseTo(String inResponseTo) {
		this.inResponseTo = inResponseTo;
	}

	public String getAddress() {
		return address;
	}

	public String getLocalName() {
		return "SubjectConfirmationData";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAML, "saml", "SubjectConfirmationData");
		set(e, "NotOnOrAfter", notOnOrAfter);
		set(e, "Recipient", recipient);
		set(e, "InResponseTo", inResponseTo);
		set(e, "Address", address);
		return e;
	}
}

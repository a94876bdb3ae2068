// Stand-in for the maker's SAML 2.0 library: saml:SubjectConfirmation.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SubjectConfirmation extends SAMLEncodable {
	public static final URI BEARER = URI.create("urn:oasis:names:tc:SAML:2.0:cm:bearer");

	private URI method;
	private NameID nameID;
	private SubjectConfirmationData data;

	public SubjectConfirmation(URI method) {
		this.method = method;
	}

	SubjectConfirmation(Element e) {
		Element d = XMLUtil.getFirstChildElement(e, SAML, "SubjectConfirmationData");
		data = d == null ? null : new SubjectConfirmationData(d);
	}

	public void setNameID(NameID nameID) {
		this.nameID = nameID;
	}

	public void setSubjectConfirmationData(SubjectConfirmationData data) {
		this.data = data;
	}

	public SubjectConfirmationData getSubjectConfirmationData() {
		return data;
	}

	public String getLocalName() {
		return "SubjectConfirmation";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAML, "saml", "SubjectConfirmation");
		set(e, "Method", method);
		if (nameID != null) {
			e.appendChild(nameID.toElement(doc));
		}
		if (data != null) {
			e.appendChild(data.toElement(doc));
		}
		return e;
	}
}

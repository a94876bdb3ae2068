// Stand-in for the maker's SAML 2.0 library: saml:Subject (NameID and SubjectConfirmations).
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Subject extends SAMLEncodable {
	private NameID nameID;
	private List<SubjectConfirmation> confirmations = new ArrayList<SubjectConfirmation>();

	public Subject() {
	}

	Subject(Element e) {
		Element n = XMLUtil.getFirstChildElement(e, SAML, "NameID");
		nameID = n == null ? null : new NameID(n);
		for (Object c : XMLUtil.getChildrenElements(e, SAML, "SubjectConfirmation")) {
			confirmations.add(new SubjectConfirmation((Element) c));
		}
	}

	public NameID getNameID() {
		return nameID;
	}

	public void setNameID(NameID nameID) {
		this.nameID = nameID;
	}

	public void addSubjectConfirmation(SubjectConfirmation confirmation) {
		confirmations.add(confirmation);
	}

	public List getSubjectConfirmation() {
		return confirmations;
	}

	public String getLocalName() {
		return "Subject";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAML, "saml", "Subject");
		if (nameID != null) {
			e.appendChild(nameID.toElement(doc));
		}
		for (SubjectConfirmation c : confirmations) {
			e.appendChild(c.toElement(doc));
		}
		return e;
	}
}

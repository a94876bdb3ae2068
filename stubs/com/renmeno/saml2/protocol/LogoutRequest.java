// Stand-in for the maker's SAML 2.0 library: samlp:LogoutRequest (Issuer, Extensions, NameID,
// SessionIndex), signable.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.NameID;
import com.renmeno.saml2.SignableElement;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LogoutRequest extends SignableElement {
	private NameID nameID;
	private List<SessionIndex> sessionIndexes = new ArrayList<SessionIndex>();

	public LogoutRequest() {
	}

	public LogoutRequest(NameID nameID, String id, Date issueInstant) {
		super(id, issueInstant);
		this.nameID = nameID;
	}

	public void addSessionIndex(SessionIndex sessionIndex) {
		sessionIndexes.add(sessionIndex);
	}

	public List getSessionIndex() {
		return sessionIndexes;
	}

	public String getLocalName() {
		return "LogoutRequest";
	}

	protected String getNamespace() {
		return SAMLP;
	}

	public Element toElement(Document doc) {
		Element e = start(doc);
		e.appendChild(nameID.toElement(doc));
		for (SessionIndex s : sessionIndexes) {
			e.appendChild(s.toElement(doc));
		}
		return e;
	}

	protected void read(Element e, Log logger) {
		for (Object s : XMLUtil.getChildrenElements(e, SAMLP, "SessionIndex")) {
			sessionIndexes.add(new SessionIndex(((Element) s).getTextContent()));
		}
	}
}

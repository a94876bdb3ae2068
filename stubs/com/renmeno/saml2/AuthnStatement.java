// Stand-in for the maker's SAML 2.0 library: saml:AuthnStatement (AuthnInstant, SessionIndex,
// SessionNotOnOrAfter, AuthnContext).
package com.renmeno.saml2;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthnStatement extends Statement {
	private AuthnContext authnContext;
	private Date authnInstant;
	private String sessionIndex;
	private Date sessionNotOnOrAfter;

	public AuthnStatement(AuthnContext authnContext, Date authnInstant) {
		this.authnContext = authnContext;
		this.authnInstant = authnInstant;
	}

	AuthnStatement(Element e) {
		sessionIndex = attr(e, "SessionIndex");
		sessionNotOnOrAfter = date(e, "SessionNotOnOrAfter");
	}

	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	public String getSessionIndex() {
		return sessionIndex;
	}

	public Date getSessionNotOnOrAfter() {
		return sessionNotOnOrAfter;
	}

	public String getLocalName() {
		return "AuthnStatement";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAML, "saml", "AuthnStatement");
		set(e, "AuthnInstant", authnInstant);
		set(e, "SessionIndex", sessionIndex);
		set(e, "SessionNotOnOrAfter", sessionNotOnOrAfter);
		e.appendChild(authnContext.toElement(doc));
		return e;
	}
}

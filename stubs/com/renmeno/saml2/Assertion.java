// Stand-in for the maker's SAML 2.0 library: saml:Assertion (Issuer, Subject, statements), signable.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Assertion extends SignableElement {
	private Subject subject;
	private List<Statement> statements = new ArrayList<Statement>();

	public Assertion() {
	}

	public Assertion(Issuer issuer, String id, Date issueInstant) {
		super(id, issueInstant);
		this.issuer = issuer;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public void addStatement(Statement statement) {
		statements.add(statement);
	}

	public List getStatements() {
		return statements;
	}

	public String getLocalName() {
		return "Assertion";
	}

	protected String getNamespace() {
		return SAML;
	}

	public Element toElement(Document doc) {
		Element e = start(doc);
		if (subject != null) {
			e.appendChild(subject.toElement(doc));
		}
		for (Statement s : statements) {
			e.appendChild(s.toElement(doc));
		}
		return e;
	}

	protected void read(Element e, Log logger) {
		Element s = XMLUtil.getFirstChildElement(e, SAML, "Subject");
		subject = s == null ? null : new Subject(s);
		for (Object a : XMLUtil.getChildrenElements(e, SAML, "AuthnStatement")) {
			statements.add(new AuthnStatement((Element) a));
		}
	}
}

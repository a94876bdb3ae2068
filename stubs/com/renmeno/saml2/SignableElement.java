// Stand-in for the maker's SAML 2.0 library: common part of the signable elements (Assertion and the
// protocol messages): ID, Version, IssueInstant, Issuer, Extensions, and the enveloped signature.
package com.renmeno.saml2;

import com.renmeno.saml2.protocol.Extensions;
import com.renmeno.saml2.util.XMLUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SignableElement extends SAMLEncodable {
	protected String id;
	protected Date issueInstant;
	protected Issuer issuer;
	protected Extensions extensions;
	protected Signature signature;

	protected SignableElement() {
	}

	protected SignableElement(String id, Date issueInstant) {
		this.id = id;
		this.issueInstant = issueInstant;
	}

	protected abstract String getNamespace();

	/** Reads the children proper to the subclass. */
	protected abstract void read(Element e, Log logger);

	public String getID() {
		return id;
	}

	public Issuer getIssuer() {
		return issuer;
	}

	public void setIssuer(Issuer issuer) {
		this.issuer = issuer;
	}

	public Extensions getExtensions() {
		return extensions;
	}

	public void setExtensions(Extensions extensions) {
		this.extensions = extensions;
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	/** Signs element (this object's DOM form) with the signature set before. */
	public void sign(Element element, Log logger) throws Exception {
		signature.sign(element, logger);
	}

	/** Element with the common attributes and Issuer and Extensions; the subclass appends the rest. */
	protected Element start(Document doc) {
		Element e = create(doc, getNamespace(), SAML.equals(getNamespace()) ? "saml" : "samlp", getLocalName());
		e.setAttribute("ID", id);
		e.setIdAttribute("ID", true);
		e.setAttribute("Version", "2.0");
		set(e, "IssueInstant", issueInstant);
		if (issuer != null) {
			e.appendChild(issuer.toElement(doc));
		}
		if (extensions != null) {
			e.appendChild(extensions.toElement(doc));
		}
		return e;
	}

	/** Reads element into this object; false when it is not this kind of element. */
	public boolean unmarshall(Element e, Log logger) {
		if (e == null || !getNamespace().equals(e.getNamespaceURI()) || !getLocalName().equals(e.getLocalName())) {
			logger.error("Not a " + getLocalName() + ": " + (e == null ? null : e.getTagName()));
			return false;
		}
		id = attr(e, "ID");
		Element i = XMLUtil.getFirstChildElement(e, SAML, "Issuer");
		issuer = i == null ? null : new Issuer(i);
		Element x = XMLUtil.getFirstChildElement(e, SAMLP, "Extensions");
		extensions = x == null ? null : new Extensions(x);
		read(e, logger);
		return true;
	}
}

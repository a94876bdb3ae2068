// Stand-in for the maker's SAML 2.0 library: base of every SAML element, built on the JDK's DOM.
package com.renmeno.saml2;

import java.time.Instant;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SAMLEncodable {
	public static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
	/** Namespace of the Syskeeper IAM extensions (prefix sk). */
	public static final String EXT = "urn:renmeno:saml2:ext";

	public abstract String getLocalName();

	/** Builds this element and its children in doc (not yet attached). */
	public abstract Element toElement(Document doc);

	protected static Element create(Document doc, String ns, String prefix, String localName) {
		return doc.createElementNS(ns, prefix + ":" + localName);
	}

	protected static Element text(Document doc, String ns, String prefix, String localName, String value) {
		Element e = create(doc, ns, prefix, localName);
		e.setTextContent(value);
		return e;
	}

	protected static Element wrap(Document doc, String ns, String prefix, String localName, SAMLEncodable child) {
		Element e = create(doc, ns, prefix, localName);
		e.appendChild(child.toElement(doc));
		return e;
	}

	/** Sets the attribute unless value is null. */
	protected static void set(Element e, String name, Object value) {
		if (value != null) {
			e.setAttribute(name, value instanceof Date ? ((Date) value).toInstant().toString() : value.toString());
		}
	}

	protected static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	protected static Date date(Element e, String name) {
		return e.hasAttribute(name) ? Date.from(Instant.parse(e.getAttribute(name))) : null;
	}
}

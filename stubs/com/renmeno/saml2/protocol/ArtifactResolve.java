// Stand-in for the maker's SAML 2.0 library: samlp:ArtifactResolve (Issuer, Artifact), signable.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SignableElement;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArtifactResolve extends SignableElement {
	private Artifact artifact;

	public ArtifactResolve(Artifact artifact, String id, Date issueInstant) {
		super(id, issueInstant);
		this.artifact = artifact;
	}

	public String getLocalName() {
		return "ArtifactResolve";
	}

	protected String getNamespace() {
		return SAMLP;
	}

	public Element toElement(Document doc) {
		Element e = start(doc);
		e.appendChild(artifact.toElement(doc));
		return e;
	}

	protected void read(Element e, Log logger) {
	}
}

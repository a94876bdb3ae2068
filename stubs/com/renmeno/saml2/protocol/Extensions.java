// Stand-in for the maker's SAML 2.0 library: samlp:Extensions; of the children read back only
// SyskeeperIAMExtensions is known, others are skipped.
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Extensions extends SAMLEncodable {
	private List<SAMLEncodable> extensions = new ArrayList<SAMLEncodable>();

	public Extensions() {
	}

	public Extensions(SAMLEncodable extension) {
		extensions.add(extension);
	}

	public Extensions(Element e) {
		for (Object c : XMLUtil.getChildrenElements(e, EXT, "SyskeeperIAMExtensions")) {
			extensions.add(new SyskeeperIAMExtensions((Element) c));
		}
	}

	public void addExtension(SAMLEncodable extension) {
		extensions.add(extension);
	}

	public List getExtensions() {
		return extensions;
	}

	public String getLocalName() {
		return "Extensions";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, SAMLP, "samlp", "Extensions");
		for (SAMLEncodable x : extensions) {
			e.appendChild(x.toElement(doc));
		}
		return e;
	}
}

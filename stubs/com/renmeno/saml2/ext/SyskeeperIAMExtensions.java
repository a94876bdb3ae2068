// Stand-in for the maker's SAML 2.0 library: sk:SyskeeperIAMExtensions, the container of the
// Syskeeper IAM extension elements (SessionInvalidation, UltimateDestinationUrl, EncryptionInfo,
// HttpParameters); HttpParameters is not read back.
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyskeeperIAMExtensions extends SAMLEncodable {
	private List<SAMLEncodable> extensions = new ArrayList<SAMLEncodable>();

	public SyskeeperIAMExtensions() {
	}

	public SyskeeperIAMExtensions(Element e) {
		for (Object o : XMLUtil.getChildrenElements(e, EXT, null)) {
			Element c = (Element) o;
			String n = c.getLocalName();
			if ("SessionInvalidation".equals(n)) {
				extensions.add(new SessionInvalidation(c));
			} else if ("UltimateDestinationUrl".equals(n)) {
				extensions.add(new UltimateDestinationUrl(c.getTextContent()));
			} else if ("EncryptionInfo".equals(n)) {
				extensions.add(new EncryptionInfo(c));
			}
		}
	}

	public void addExtension(SAMLEncodable extension) {
		extensions.add(extension);
	}

	public List getExtensions() {
		return extensions;
	}

	public String getLocalName() {
		return "SyskeeperIAMExtensions";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, EXT, "sk", "SyskeeperIAMExtensions");
		for (SAMLEncodable x : extensions) {
			e.appendChild(x.toElement(doc));
		}
		return e;
	}
}

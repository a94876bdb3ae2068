// Stand-in for the maker's SAML 2.0 library: sk:HttpParameters, the request parameters carried along
// (one sk:Parameter Name="..." per entry).
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HttpParameters extends SAMLEncodable {
	private Map parameters;

	public HttpParameters(Map parameters) {
		this.parameters = parameters;
	}

	public String getLocalName() {
		return "HttpParameters";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, EXT, "sk", "HttpParameters");
		for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
			Map.Entry p = (Map.Entry) i.next();
			Element c = text(doc, EXT, "sk", "Parameter", String.valueOf(p.getValue()));
			c.setAttribute("Name", String.valueOf(p.getKey()));
			e.appendChild(c);
		}
		return e;
	}
}

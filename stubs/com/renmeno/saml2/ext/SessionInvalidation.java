// Stand-in for the maker's SAML 2.0 library: sk:SessionInvalidation (KeepOne, URL, SessionId).
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionInvalidation extends SAMLEncodable {
	private boolean keepOne;
	private String url;
	private String sessionid;

	public SessionInvalidation(boolean keepOne) {
		this.keepOne = keepOne;
	}

	SessionInvalidation(Element e) {
		keepOne = "true".equals(e.getAttribute("KeepOne"));
		url = attr(e, "URL");
		sessionid = attr(e, "SessionId");
	}

	public boolean isKeepOne() {
		return keepOne;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getLocalName() {
		return "SessionInvalidation";
	}

	public Element toElement(Document doc) {
		Element e = create(doc, EXT, "sk", "SessionInvalidation");
		set(e, "KeepOne", String.valueOf(keepOne));
		set(e, "URL", url);
		set(e, "SessionId", sessionid);
		return e;
	}
}

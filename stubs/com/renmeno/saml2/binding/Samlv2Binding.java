// Stand-in for the maker's SAML 2.0 library: base of the SAML 2.0 HTTP bindings (one message,
// named SAMLRequest or SAMLResponse, and its RelayState).
package com.renmeno.saml2.binding;

import com.renmeno.saml2.util.IdGenerator;

import javax.servlet.http.HttpServletRequest;

public abstract class Samlv2Binding {
	protected String name;
	protected byte[] data;
	protected String relayState;

	public static String generateRelayState() {
		return IdGenerator.generateId();
	}

	public void setData(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public String getRelayState() {
		return relayState;
	}

	/** Reads the message in parameter paramName, and the RelayState, from request. */
	public abstract void parse(HttpServletRequest request, String paramName);
}

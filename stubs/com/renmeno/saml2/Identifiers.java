// Stand-in for the maker's SAML 2.0 library: SAML 2.0 identifier URIs.
package com.renmeno.saml2;

import java.net.URI;

public class Identifiers {
	public static final URI NAMEID_PERSISTENT = URI.create("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
	public static final URI NAMEID_ENTITY = URI.create("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
}

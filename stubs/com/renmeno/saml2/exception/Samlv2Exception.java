// Stand-in for the maker's SAML 2.0 library: unchecked SAML failure carrying the status code that an
// error Response reports for it.
package com.renmeno.saml2.exception;

import java.net.URI;

public class Samlv2Exception extends RuntimeException {
	private URI statusCode;

	public Samlv2Exception(URI statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public URI getStatusCode() {
		return statusCode;
	}
}

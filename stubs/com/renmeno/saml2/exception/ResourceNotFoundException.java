// Stand-in for the maker's SAML 2.0 library: requester failure, an element the request needs is missing.
package com.renmeno.saml2.exception;

public class ResourceNotFoundException extends RequesterException {
	public ResourceNotFoundException(String message) {
		super(message);
	}
}

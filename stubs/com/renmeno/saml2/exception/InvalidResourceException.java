// Stand-in for the maker's SAML 2.0 library: requester failure, a value in the request is not valid.
package com.renmeno.saml2.exception;

public class InvalidResourceException extends RequesterException {
	public InvalidResourceException(String message) {
		super(message);
	}
}

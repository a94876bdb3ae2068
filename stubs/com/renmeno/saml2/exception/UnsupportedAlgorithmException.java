// Stand-in for the maker's SAML 2.0 library: requester failure, an algorithm that is not supported was asked for.
package com.renmeno.saml2.exception;

public class UnsupportedAlgorithmException extends RequesterException {
	public UnsupportedAlgorithmException(String message) {
		super(message);
	}
}

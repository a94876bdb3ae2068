// Stand-in for the maker's SAML 2.0 library: failure on the responder's side (status Responder).
package com.renmeno.saml2.exception;

import com.renmeno.saml2.protocol.StatusCode;

public class ResponderException extends Samlv2Exception {
	public ResponderException(String message) {
		super(StatusCode.RESPONDER, message);
	}
}

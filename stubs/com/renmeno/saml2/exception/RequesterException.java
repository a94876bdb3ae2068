// Stand-in for the maker's SAML 2.0 library: failure caused by the requester (status Requester).
package com.renmeno.saml2.exception;

import com.renmeno.saml2.protocol.StatusCode;

public class RequesterException extends Samlv2Exception {
	public RequesterException(String message) {
		super(StatusCode.REQUESTER, message);
	}
}

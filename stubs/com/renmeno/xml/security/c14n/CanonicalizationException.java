// Stand-in for the maker's XML security library: canonicalization failed.
package com.renmeno.xml.security.c14n;

public class CanonicalizationException extends Exception {

	public CanonicalizationException(Throwable cause) {
		super(cause);
	}
}

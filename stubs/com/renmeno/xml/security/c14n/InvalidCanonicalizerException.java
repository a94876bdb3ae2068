// Stand-in for the maker's XML security library: unknown canonicalization algorithm.
package com.renmeno.xml.security.c14n;

public class InvalidCanonicalizerException extends Exception {

	public InvalidCanonicalizerException(Throwable cause) {
		super(cause);
	}
}

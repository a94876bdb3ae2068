// Stand-in for the maker's TCrypto library: thrown when the crypto module's self-test fails.
package com.renmeno.tmaxssl.tcrypto;

public class SourceForgeryException extends Exception {

	public SourceForgeryException(String message) {
		super(message);
	}
}

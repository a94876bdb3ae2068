// Stand-in for the maker's TCrypto library: thrown when the crypto module cannot be set up.
package com.renmeno.tmaxssl.tcrypto;

public class InvalidAdminPropertyException extends Exception {

	public InvalidAdminPropertyException(String message, Throwable cause) {
		super(message, cause);
	}
}

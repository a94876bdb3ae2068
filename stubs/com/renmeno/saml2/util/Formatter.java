// Stand-in for the maker's SAML 2.0 library: the library's message texts and exception text.
package com.renmeno.saml2.util;

import java.text.MessageFormat;

public class Formatter {

	public static String toString(Throwable t) {
		return t.toString();
	}

	/** "[code] text" with args put into the library's message for code. */
	public static String format(int code, Object[] args) {
		String pattern;
		switch (code) {
		case 5011003: pattern = "The assertion has expired"; break;
		case 5011004: pattern = "{0} is missing in the response"; break;
		case 5011005: pattern = "Recipient {0} is not this service''s consumer URL"; break;
		case 5011006: pattern = "InResponseTo {1} does not answer request {0}"; break;
		case 5011007: pattern = "Subject address {0} is not the client''s address"; break;
		default: pattern = "Message {0}";
		}
		return "[" + code + "] " + MessageFormat.format(pattern, args);
	}
}

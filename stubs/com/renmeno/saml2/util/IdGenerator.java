// Stand-in for the maker's SAML 2.0 library: random identifiers valid as xs:ID ("_" + 40 hex digits).
package com.renmeno.saml2.util;

import java.security.SecureRandom;

public class IdGenerator {
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateId() {
		byte[] b = new byte[20];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder("_");
		for (int i = 0; i < b.length; i++) {
			s.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
		}
		return s.toString();
	}
}

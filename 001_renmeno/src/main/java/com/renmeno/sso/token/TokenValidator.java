package com.renmeno.sso.token;

/**
 * Checks that a token's fields still match the hash taken when it was made.
 */
public class TokenValidator {

	TokenValidator() {}

	public static boolean verifyToken(TmaxSSOToken token) {
		return token != null && token.getHashValue() != null && token.getHashValue().equals(token.generateHashValue());
	}
}

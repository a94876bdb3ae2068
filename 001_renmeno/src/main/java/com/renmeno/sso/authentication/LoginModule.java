/*
 * Contract for checking a login id and password and returning whether they are accepted.
 */
package com.renmeno.sso.authentication;

public interface LoginModule {
	
	public boolean login(String loginID, String password);

}

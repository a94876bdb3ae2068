/*
 * Contract for login, login-mode, user-info and guest-mode operations, extending
 * TmaxRBACInterface, which NC4I implements against tmaxsso_user.
 */
package com.renmeno.sso.rbac;

public interface NC4IInterface extends TmaxRBACInterface 
{
	public int isLogin(String sLoginID);
	public int login(String sLoginID, String sPasswd, String sLoginIP, String sMode);
	public int setLoginMode(String sLoginID, String sMode);
	
	public String getUserInfo(String sLoginID);
	
	public String getGuestMode(String sLoginID);
	public int isGuestUser(String sLoginID);
}

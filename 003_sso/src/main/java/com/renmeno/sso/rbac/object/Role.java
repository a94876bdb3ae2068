/*
 * Holder of a role and its resource grants aResRole. The constructor sets the strings to empty and
 * creates the list.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class Role
{
	public String role_code = "";
	public String role_name = "";
	public String role_desc = "";
	public String disp_code = "";

	public ArrayList aResRole = null;

	public Role()
	{
		role_code = "";
		role_name = "";
		role_desc = "";
		disp_code = "";
		if(aResRole == null) aResRole = new ArrayList();
	}
}

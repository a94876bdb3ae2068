/*
 * Holder of a resource as granted to a role, with its acl string and a child list that the
 * constructor creates empty.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class ResRole
{
	public String role_code = "";
	public String res_code = "";
	public String res_type = "";
	public String p_res_code = "";
	public String acl = "";
	public boolean system_flag = false;
	public String res_name = "";

	public ArrayList aChildRes = null;

	public ResRole()
	{
		if(aChildRes == null) aChildRes = new ArrayList();
	}
}

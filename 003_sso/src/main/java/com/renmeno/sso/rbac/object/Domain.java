/*
 * Holder of a domain whose role list aRole the constructor creates empty.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class Domain
{
	public String domain_code = "";
	public String domain_name = "";
	public String domain_desc = "";
	public boolean system_flag = false;

	public ArrayList aRole = null;

	public Domain()
	{
		if(aRole == null) aRole = new ArrayList();
	}
}

/*
 * Holder of a duty under parent org p_org_code. The constructor creates empty user and role lists,
 * so neither is null after construction.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class Duty
{
	public String duty_code = "";
	public String duty_name = "";
	public String duty_desc = "";
	public String p_org_code = "";
	public boolean system_flag = false;

	public ArrayList aUser = null;
	public ArrayList aRole = null;

	public Duty()
	{
		if(aUser == null)
		{
			aUser = new ArrayList();
		}
		if(aRole == null)
		{
			aRole = new ArrayList();
		}
	}
}

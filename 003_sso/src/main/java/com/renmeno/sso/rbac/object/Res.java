/*
 * Holder of a resource node with parent p_res_code and a child list, aChildRes, that the
 * constructor creates empty.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class Res
{
	public String res_code = "";
	public String res_type = "";
	public String p_res_code = "";
	public String res_name = "";
	public String res_desc = "";
	public boolean system_flag = false;

	public ArrayList aChildRes = null;

	public Res()
	{
		if(aChildRes == null) aChildRes = new ArrayList();
	}
}

/*
 * Holder of a display group and its table-map code, with the list aDisp that the constructor
 * creates empty.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class DispGroup
{
	public String disp_grp_code = "";
	public String disp_grp_name = "";
	public String disp_grp_desc = "";
	public String tblmap_code = "";
	public boolean system_flag = false;

	public ArrayList aDisp = null;

	public DispGroup()
	{
		if(aDisp == null) aDisp = new ArrayList();
	}
}

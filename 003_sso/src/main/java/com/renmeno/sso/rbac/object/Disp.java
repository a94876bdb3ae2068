/*
 * Holder of one display entry, linked to a display group, role and table map.
 */
package com.renmeno.sso.rbac.object;

public class Disp
{
	public String disp_code = "";
	public String disp_name = "";
	public String disp_grp_code = "";
	public String role_code = "";
	public String tblmap_code = "";
}

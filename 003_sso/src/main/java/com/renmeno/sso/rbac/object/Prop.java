/*
 * Holder of one property definition: column, type, length, order, flags and current value. Each
 * instance owns its own new DispGroup.
 */
package com.renmeno.sso.rbac.object;

public class Prop
{
	public String column_name = "";
	public String prop_name = "";
	public String prop_desc = "";
	public String prop_type = "";	// String, Date, Int ...
	public int length = -1;	// if String.
	public int seqno = -1;
	public boolean not_null_flag = false;
	public boolean display_flag = false;
	public boolean system_flag = false;
	public boolean readonly_flag = false;
	public String disp_grp_code = "";
	public String value = "";
	public DispGroup dispgroup = new DispGroup();
}

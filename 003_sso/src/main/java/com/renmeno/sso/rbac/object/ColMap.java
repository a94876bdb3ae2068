/*
 * Holder pairing an original and a referenced column name under a table-map code.
 */
package com.renmeno.sso.rbac.object;

public class ColMap
{
	public String tblmap_code = "";
	public String org_colname = "";
	public String ref_colname = "";
}

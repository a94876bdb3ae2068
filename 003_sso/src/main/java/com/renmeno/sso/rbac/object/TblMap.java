/*
 * Holds strings naming two tables and a condition, all defaulting to empty, plus an untyped list.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class TblMap
{
	public String tblmap_code = "";
	public String tblmap_name = "";
	public String tblmap_desc = "";
	public String org_tblname = "";
	public String ref_tblname = "";
	public String where_cond = "";

	public ArrayList aColMap = null;

	public TblMap()
	{
		// The field initializer runs first, so this test always passes and each instance gets its
		// own empty list.
		if(aColMap == null) aColMap = new ArrayList();
	}
}

/*
 * Holder of an organisation node with parent code p_org_code and domain_code. The constructor
 * gives it empty raw lists for child orgs, duties, users and roles, so callers can add to them
 * without null checks.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class Org
{
	public String org_code = "";
	public String org_name = "";
	public String org_desc = "";
	public String p_org_code = "";
	public String domain_code = "";
	public boolean system_flag = false;
	public ArrayList aOrg = null;
	public ArrayList aDuty = null;
	public ArrayList aUser = null;
	public ArrayList aRole = null;	// 조직 포함 상위 조직들 Role ArrayList (Stack)

	public Org()
	{
		if(aOrg == null)	aOrg = new ArrayList();
		if(aDuty == null)	aDuty = new ArrayList();
		if(aUser == null)	aUser = new ArrayList();
		if(aRole == null)	aRole = new ArrayList();
	}
}

/*
 * Holder of a user account with its organisation, duty, status and login tracking. Its string
 * fields start null, not empty. After construction only the two counters and the two lists have
 * values, and the constructor creates the lists empty.
 */
package com.renmeno.sso.rbac.object;

import java.util.ArrayList;

public class User
{
	static public int DEF_PROP_CNT = 21;

	public String login_id;
	public String login_passwd;
	public String user_name;
	public String user_desc;
	public String main_org_code;
	public String main_org_name;
	public String org_code;
	public String org_name;
	public String p_org_code;
	public String p_org_name;
	public String duty_code;
	public String duty_name;
	public String status;
	public String create_time;
    public String login_time;
    public String logout_time;
    public String suspend_time;
    public int login_fail_cnt = 0;
    public String passwd_set_time;
    public String access_ip;
    public int login_count = 0;
    public String update_time;

	public ArrayList aProp = null;
	public ArrayList aRole = null;

	public User()
	{
		if(aProp == null) aProp = new ArrayList();
		if(aRole == null) aRole = new ArrayList();
	}
}

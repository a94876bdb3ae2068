/*
 * Holder of system settings: JDBC connection details plus login, suspension, password and logging
 * policy. Utils.escapeSql reads jdbcUrl.
 */
package com.renmeno.sso.rbac.object;

public class Sysconf
{
	public String jdbcUrl = "";
	public String dbUser = "";
	public String dbPasswd = "";
	public String jdbcDriverName = "";

	public int login_fail_cnt = 0;
	public int suspend_set_time = 0;
	public boolean multilogin_flag = false;
	/**
	 * Fourteen zeros, the width addTimeString requires for its offset argument.
	 */
	public String access_time = "00000000000000";
	public int passwd_set_time = 0;
	public String log_sweep_term = "00000000000000";
	public boolean sys_debuglog_flag = false;
	public String main_org_code = "";
	public String manage_org_code = "";

	public long lastModified = -1;
}

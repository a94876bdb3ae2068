/*
 * Plain holder of one admin log entry; every field starts null.
 */
package com.renmeno.sso.rbac.object;

public class AdminLog {

	public String log_time;
	public String login_id;
	public String object_type;
	public String user_log_desc;
}

// Stand-in for the maker's RBAC engine library (com.renmeno.tmaxrbac): saving access log entries.
package com.renmeno.tmaxrbac.interfaces;

import com.renmeno.ansirbac.AccessLog;

public interface GroupAdminCommand {
	void saveAccessLog(String host, long time, AccessLog accessLog);
}

// Stand-in for the maker's RBAC engine library (com.renmeno.tmaxrbac): the permission check.
package com.renmeno.tmaxrbac.interfaces;

import com.renmeno.tmaxrbac.HttpURLObject;

import java.util.Map;

public interface GroupSupportFunction {
	/**
	 * True when one of the user's roles holds the resource of the object's URL. Refused (false)
	 * for an unknown user, a URL no role of the user holds, or a failed database read.
	 */
	boolean checkAcces(String id, long time, Map attributes, HttpURLObject object, String operation);
}

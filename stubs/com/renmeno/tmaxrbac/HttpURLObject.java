// Stand-in for the maker's RBAC engine library (com.renmeno.tmaxrbac): a URL to check.
package com.renmeno.tmaxrbac;

public class HttpURLObject {
	String path;

	/**
	 * host is "*" (any host) from EAMFilter and is not used. The URL is kept as its path: scheme
	 * and host are cut off as EAMFilter does, the query string too.
	 */
	public HttpURLObject(String host, String url) {
		path = url;
		int idx = path.indexOf("//");
		if (idx > 0) {
			path = path.substring(path.indexOf('/', idx + 2));
		}
		idx = path.indexOf('?');
		if (idx >= 0) {
			path = path.substring(0, idx);
		}
	}
}

/*
 * Splits a URL string into a path, query parameters and a ";jsessionid=" path parameter after
 * removing a default port. wholeURL keeps the original text, and url keeps the normalized text
 * without the jsessionid. equals compares only the path and the parameter map, so URLs that differ
 * in jsessionid or parameter order are equal.
 */
package com.renmeno.sso.common;

import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EAMURL {

	public String path;
	public Hashtable param;
	public String jsessionid;
	public String wholeURL;
	public String query;
	public String url;	

	public Hashtable getQueryParams() {
		return param;
	}	
	public String toString() {
		return wholeURL;
	}
	public EAMURL(String url) {
		this.wholeURL = url;

		// strip default ports
		int schemeIdx = url.indexOf("://");
		if (schemeIdx>0) {
			if (url.startsWith("http://")) {
				int portIdx = url.indexOf(":80", schemeIdx+3);
				if (portIdx > 0 && (url.length() == portIdx + 3 
						|| url.charAt(portIdx + 3) == '/'))
					url = url.substring(0, portIdx) + url.substring(portIdx + 3);
			} else if (url.startsWith("https://")) {
				int portIdx = url.indexOf(":443", schemeIdx+3);
				if (portIdx > 0 && (url.length() == portIdx + 4 
						|| url.charAt(portIdx + 4) == '/'))
					url = url.substring(0, portIdx) + url.substring(portIdx + 4);
			}
		}

		int idx = url.toLowerCase().indexOf(";jsessionid=");
		if (idx>0) {
			path = url.substring(0, idx);
			int idx2 = url.indexOf('?', idx+12);
			if (idx2>0) {
				query = url.substring(idx2+1);
				param = divideQuery(query);
				jsessionid = url.substring(idx+12, idx2);
				this.url = path+"?"+query;
			} else {
				jsessionid = url.substring(idx+12);
				this.url = path;
			}
		} else {
			int idx2 = url.indexOf('?');
			if (idx2>0) {
				path = url.substring(0, idx2);
				query = url.substring(idx2+1);
				param = divideQuery(query);
			} else {
				this.path=url;
			}
			this.url = url;
		}
	}




	/**
	 * Returns an empty table for null, empty or "*"; tokens without '=' at a positive index are
	 * dropped.
	 */
	public static Hashtable divideQuery(String query) {
		Hashtable table = new Hashtable();
		if (query == null || query.length()<= 0) {
			;
		} else if (query.equals("*")) {
			;
		} else {
			StringTokenizer st = new StringTokenizer(query,"&");
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				int idx = t.indexOf('=');
				if (idx>0) {
					table.put(t.substring(0, idx), t.substring(idx+1));
				}
			}
		}
		return table;
	}
	private boolean _equals(EAMURL u) {
		if (path.equals(u.path)) {
			if ((param!=null && param.equals(u.param)) || (param==null && u.param==null))
				return true;
		}
		return false;
	}

	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (o instanceof EAMURL) {
			return _equals((EAMURL)o);
		} else if (o instanceof URL) {
			return _equals(new EAMURL(o.toString()));
		} else if (o instanceof String) {
			return _equals(new EAMURL((String)o));
		}
		return false;
	}
	
	public static String parseAccessUrl(String url) {
		if (url == null ) return null;
		
		int idx = url.indexOf("://");
		if (idx > 0) url = url.substring(idx+3);
		idx = url.indexOf("/");
		url = url.substring(idx+1);		
		return url;
	}
}

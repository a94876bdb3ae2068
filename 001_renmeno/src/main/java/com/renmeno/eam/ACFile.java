package com.renmeno.eam;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ACFile implements Comparable, Serializable {

	public static final transient ACFile ALL;
	public String file;
	public Hashtable params;
	public boolean isFile;
	public boolean allParams;

	/**
	 * Returns the text after the last dot only when that dot lies in the last path segment:
	 * "/a/b.jsp" gives "jsp", while "/d.v/file" or a directory gives null.
	 */
	public String getExt() {
		if (isFile) {
			int idx = file.lastIndexOf('/');
			int idx2 = file.lastIndexOf('.');
			if (idx2 > 0 && idx < idx2) {
				return file.substring(idx2 + 1);
			}
		}
		return null;
	}

	public boolean equals(Object o) {
		return compareTo(o) == 0;
	}

	public int compareTo(Object o) {
		if (o == null || !(o instanceof ACFile)) {
			return -1;
		}
		ACFile f = (ACFile) o;
		// Same path: an allParams entry (from "?*") compares equal to any entry with at least one
		// parameter, so "/a.jsp?*" equals "/a.jsp?x=1" but sorts after bare "/a.jsp".
		if (isFile) {
			if (!f.isFile) {
				return -1;
			}
			int rs = file.compareTo(f.file);
			if (rs == 0) {
				if (f.allParams) {
					if (params.size() > 0) {
						return 0;
					}
					return -1;
				}
				if (allParams) {
					if (f.params.size() > 0) {
						return 0;
					}
					return 1;
				}
				if (params.equals(f.params)) {
					return 0;
				}
				// Unequal tables fall back to comparing their toString forms, which follow
				// Hashtable's enumeration order.
				return params.toString().compareTo(f.params.toString());
			}
			return rs;
		}
		if (f.isFile) {
			return 1;
		}
		return file.compareTo(f.file);
	}

	public ACFile() {
		params = new Hashtable();
		file = "/";
		isFile = false;
	}

	public ACFile(String f, boolean asFile) {
		params = new Hashtable();
		init(f, asFile);
	}

	/**
	 * Map values that are String[] keep only their first element; values of other types are
	 * dropped.
	 */
	public ACFile(String f, Map params) {
		this.params = new Hashtable();
		file = f;
		isFile = true;
		if (params == null || params.isEmpty()) {
			return;
		}
		for (Iterator itr = params.keySet().iterator(); itr.hasNext();) {
			String k = (String) itr.next();
			Object v = params.get(k);
			if (v instanceof String) {
				this.params.put(k, v);
			} else if (v instanceof String[]) {
				String ss[] = (String[]) v;
				if (ss.length > 0) {
					this.params.put(k, ss[0]);
				}
			}
		}

	}

	private void init(String f, boolean asFile) {
		isFile = asFile;
		if (asFile) {// strip the ";jsessionid=..." path parameter
			int sessionIdx = f.toLowerCase().indexOf(";jsessionid=");

			if (sessionIdx > 0) {
				// Skips the 12 characters of ";jsessionid=" and keeps any query, so
				// "/a.jsp;jsessionid=XY?x=1" becomes "/a.jsp?x=1".
				int paramsEnd = f.indexOf('?', sessionIdx + 12);
				if (paramsEnd > 0) {
					file = new StringBuffer().append(f.substring(0, sessionIdx)).append(f.substring(paramsEnd)).toString();
				} else {
					file = f.substring(0, sessionIdx);
				}
			} else {
				file = f;
			}
			int idx = file.indexOf('?');
			// A '?' at index 0 is not split off, and a token without '=' is stored with an empty
			// value, so "?a&b=2" gives {a:"", b:"2"}.
			if (idx > 0) {
				String _params = file.substring(idx + 1);
				file = file.substring(0, idx);
				if (_params.equals("*")) {
					allParams = true;
					return;
				}

				StringTokenizer st = new StringTokenizer(_params, "&");
				while (st.hasMoreTokens()) {
					String t = st.nextToken();
					int idx2 = t.indexOf('=');
					if (idx2 > 0) {
						params.put(t.substring(0, idx2), t.substring(idx2 + 1));
					} else {
						params.put(t, "");
					}
				}
			}
		} else {
			file = f;
		}
	}

	public ACFile(String f) {
		params = new Hashtable();
		if (f.equals("/") || f.equals("/*")) {
			isFile = false;
			file = "/";
			return;
		}
		if (f.endsWith("/*")) {
			isFile = false;
			file = f.substring(0, f.length() - 2);
		} else if (f.endsWith("/")) {
			isFile = false;
			file = f.substring(0, f.length() - 1);
		} else {
			init(f, true);
		}
	}

	/**
	 * The allParams wildcard is not written out, so "/a.jsp?*" prints as "/a.jsp", and parameter
	 * order follows the Hashtable.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(file);
		int size = params.size();
		if (size > 0) {
			Enumeration e = params.keys();
			sb.append('?');
			String k = (String) e.nextElement();
			sb.append(k);
			sb.append('=');
			sb.append((String) params.get(k));
			if (size > 1) {
				while (e.hasMoreElements()) {
					sb.append('&');
					k = (String) e.nextElement();
					sb.append(k);
					sb.append('=');
					sb.append((String) params.get(k));
				}

			}
		}
		return sb.toString();
	}

	static {
		ALL = new ACFile();
	}
}

/*
 * Serializable holder for a named total and its list of records, stored as passed in.
 */
package com.renmeno.eam;

import java.io.Serializable;
import java.util.ArrayList;

public class EAMLog implements Serializable {
	public String name;
	public long total;
	public ArrayList list;

	public EAMLog(String name, long total, ArrayList list) {
		this.name = name;
		this.total = total;
		this.list = list;
	}
}

// Stand-in for the maker's RBAC engine library (com.renmeno.ansirbac): one access log entry.
package com.renmeno.ansirbac;

public class AccessLog {
	private String id;
	private String page;
	private String operation;
	private int result;

	/** result is 1 when access was granted, 0 when refused. */
	public void save(String id, String page, String operation, int result) {
		this.id = id;
		this.page = page;
		this.operation = operation;
		this.result = result;
	}

	public String toString() {
		return "user=" + id + " page=" + page + " operation=" + operation
			+ " result=" + (result == 1 ? "granted" : "refused");
	}
}

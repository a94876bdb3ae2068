/*
 * When the servlet container unbinds this listener from an HTTP session, it builds a TmaxRBAC from
 * the stored config path and login ID and logs that ID out.
 */
package com.renmeno.sso.rbac;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

class CustomSessionBindingListener implements HttpSessionBindingListener {
	protected String    sysConfFilePath = "";
	protected String    sLoginID        = "";
	
	public CustomSessionBindingListener(String sysConfFilePath, String sLoginID) {
		this.sysConfFilePath = sysConfFilePath;
		this.sLoginID        = sLoginID;
	}

	/**
	 * Binding does nothing; only unbinding triggers work.
	 */
	public void valueBound(HttpSessionBindingEvent event) {
	}
	
	public void valueUnbound(HttpSessionBindingEvent event) {
		TmaxRBACInterface tmaxRBAC;
		// Each unbind creates its own TmaxRBAC instance.
		tmaxRBAC = new TmaxRBAC(sysConfFilePath, sLoginID);
		tmaxRBAC.logout(sLoginID);
	}
}

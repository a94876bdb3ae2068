/*
 * Stores one value per HTTP session as a session attribute named by resourceType, with no map of
 * its own and no clustering. get and put create the session when none exists. put returns an
 * identifier built from the client address and the session id. size, clear and put by index always
 * throw UnsupportedOperationException.
 */
package com.renmeno.sso.server;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOServerConf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SynchronizedRequestMapbySession implements RequestMap
{

	private static SynchronizedRequestMapbySession _sessionResource;

	private String resourceType;

	public static RequestMap getInstance(String resourceType) {
		return new SynchronizedRequestMapbySession(resourceType);
	}

	private SynchronizedRequestMapbySession(String resourceType) {
		this.resourceType = resourceType;
	}


	public Object get(HttpServletRequest request) {
		// A missing session is created rather than returning null, so get never returns null for
		// lack of a session.
		HttpSession httpSession = request.getSession(false);
		if(httpSession==null) {
			httpSession = request.getSession();
		}
		return httpSession.getAttribute(resourceType);
	}

	public Object put(HttpServletRequest request, Object value) {
		request.getSession().setAttribute(
			resourceType, value);
		return new StringBuffer()
							.append(Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()))
							.append(";")
							.append("JSESSIONID=")
							.append(request.getSession().getId()).toString();
	}

	public Object put(String sessionIndex, Object value) throws UnsupportedOperationException{
		throw new UnsupportedOperationException();
	}


	public Object update(HttpServletRequest request, Object value) {
		request.getSession().setAttribute(resourceType, value);
		return request.getSession().getId();
	}


	public void clear() {
		throw new UnsupportedOperationException();
	}

	public Object remove(HttpServletRequest request) {
		HttpSession httpSession = request.getSession();
		Object obj =  httpSession.getAttribute(resourceType);
		httpSession.removeAttribute(resourceType);
		return obj;
	}


	public int size() {
		throw new UnsupportedOperationException();
	}
}

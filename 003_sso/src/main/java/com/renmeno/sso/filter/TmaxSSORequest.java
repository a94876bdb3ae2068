/*
 * Wraps a request so headers set through addHeader are returned by getHeader ahead of the wrapped
 * request's own, while other names fall back to it.
 */
package com.renmeno.sso.filter;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class TmaxSSORequest extends HttpServletRequestWrapper { 
    private Hashtable headers;
    
    public TmaxSSORequest(HttpServletRequest req){ 
	super(req); 
	headers = new Hashtable(); 
    } 
    
    public void addHeader(String name, String value){ 
	if(name == null || name.length() <= 0) 
	    return; 
	// Hashtable rejects null values, so a null value is stored as an empty string.
	if(value == null) 
	    value = "";
	headers.put(name, value); 
    } 
    
    public String getHeader(String name){ 
	String header = (String) headers.get(name); 
	if (header == null) 
	    return super.getHeader(name);
	
	return header;
    } 
}

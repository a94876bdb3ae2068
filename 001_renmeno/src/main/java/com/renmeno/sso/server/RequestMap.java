/*
 * Contract for storing and looking up objects keyed by an HTTP request or a token name, with
 * update, remove, clear and size.
 */
package com.renmeno.sso.server;

import javax.servlet.http.HttpServletRequest;

public interface RequestMap {
    Object get( HttpServletRequest request );

    Object put( HttpServletRequest request, Object key );

    Object update( HttpServletRequest request, Object key );

    Object remove( HttpServletRequest request );

    Object put( String tokenname, Object session );

    void clear();

    int size();

}

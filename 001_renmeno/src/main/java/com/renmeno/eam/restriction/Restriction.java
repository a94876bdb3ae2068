/*
 * Shared verdict codes that the restriction checks return: deny, no match, accept.
 */
package com.renmeno.eam.restriction;

public interface Restriction {
    
    static final byte NOTACCEPTABLE = 0;
    static final byte ACCEPT = 1;
    static final byte DENY = -1;

}

/*
 * Identifies a user by an identity string plus an id type; equals, hashCode and compareTo all use
 * both fields, which must be non-null for these to work.
 */
package com.renmeno.sso.server;

import java.io.Serializable;

public class SSOUser implements Serializable {

    /**
     * Fixed so serialized instances stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = 2147213875300976466L;

    public String identity;

    public String idType;

    public SSOUser( String identity, String idType ) {
        this.identity = identity;
        this.idType = idType;
    }

    public boolean equals( Object o ) {
        if ( o == null || !( o instanceof SSOUser ) ) return false;
        SSOUser ssoUser = (SSOUser) o;
        return ssoUser.idType.equals( idType ) && ssoUser.identity.equals( identity );
    }

    public int compareTo( Object o ) {
        // Orders by idType first, then by identity; null or a non-SSOUser gives -1.
        if ( o == null || !( o instanceof SSOUser ) ) return -1;
        SSOUser ssoUser = (SSOUser) o;
        if ( ssoUser.idType.equals( idType ) ) return identity.compareTo( ssoUser.identity );
        else return idType.compareTo( ssoUser.idType );
    }

    public int hashCode() {
        // Equal users have equal fields and so equal sums, which keeps this consistent with
        // equals.
        return identity.hashCode() + idType.hashCode();
    }
}

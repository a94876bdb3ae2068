/*
 * Records one token's lifetime: user, creation and destruction times, and the service at each
 * point. Equality compares only sid.
 */
package com.renmeno.sso.server;

public class TokenLife {
    public String sid;
    public String userid;
    public long	created;
    public String serviceWhenCreated;
    public long destroyed;
    public String serviceWhenDestroyed;

    public TokenLife(String sid){
        this.sid = sid;
    }

    public boolean equals(Object o){
        if(o==null || !(o instanceof TokenLife )) return false;
        TokenLife tl = (TokenLife)o;
        return sid.equals(tl.sid);
    }

    /**
     * Renders "sid:userid:created(serviceWhenCreated):destroyed(serviceWhenDestroyed)", e.g.
     * "s1:u1:100(svcA):200(svcB)"; unset fields print as null or 0.
     */
    public String toString(){
        return new StringBuffer().append(sid).append(":").append(userid)
                .append(":").append(created).append("(").append(serviceWhenCreated)
                .append("):").append(destroyed).append("(").append(serviceWhenDestroyed)
                .append(")").toString();
    }
}

/*
 * Builds session index strings of the form serverId;index from a counter. next advances the
 * counter by 2 when clustering and by 1 otherwise. For example, server 7 starting at 0 with
 * clustering yields 7;2, then 7;4.
 */
package com.renmeno.sso.server;

public class SessionIndex {
    
    private long serverId;
    private long index;
    
    public SessionIndex(long serverId) {
        this.serverId = serverId;
        this.index = 0;
    }
    
    public void next(boolean clustering) {
        if (clustering) {
            index += 2;
        } else {
            index += 1;
        }
    }
    
    public void setSessionIndex(long index) {
        this.index = index;
    }
   
    public long getSessionIndex() {
        return this.index;
    }
    
    public String encoding() {
        return new StringBuffer()
        			.append(String.valueOf(serverId))
        			.append(";")
        			.append(String.valueOf(index))
        			.toString();        
    }
}

/*
 * Same pooling scheme as JConnectionPool, but behind the ConnectionPool interface, with the idle
 * target taken from the JDataSource's pool size. acquire and release delegate to getConnection and
 * releaseConnection, so failure shows up as a null connection rather than an SQLException. Idle
 * connections live in cons, which also guards activeCount.
 */
package com.renmeno.sso.dbconnector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class JConnectionPoolwithDirect implements ConnectionPool{
    private int POOL_SIZE,MAX_SIZE;
    private JDataSource dataSource;
    private ArrayList cons=new ArrayList();
    private boolean isDestroyed;
    private int activeCount;
    /**
     * For example, pool size 3 with maxSize -1 gives MAX_SIZE 3 + 3/2 = 4.
     */
    public JConnectionPoolwithDirect(JDataSource dataSource,int maxSize) throws SQLException{
        this.dataSource=dataSource;
        POOL_SIZE=dataSource.getPoolSize();
        if(maxSize < dataSource.getPoolSize()){
            MAX_SIZE=POOL_SIZE+POOL_SIZE/2;
        }else{
            MAX_SIZE=maxSize;
        }
        // Opens every idle connection now. A failure closes those already opened and rethrows.
        init();
    }
    public JConnectionPoolwithDirect(JDataSource dataSource) throws SQLException{
        this(dataSource,-1);
    }
    private void init() throws SQLException{
        try{
            for(int i=0;i < POOL_SIZE;i++) cons.add(dataSource.getConnection());
        }catch(SQLException ex){
            destroy();
            throw ex;
        }
    }
    public JDataSource getDataSource(){
        return dataSource;
    }
    /**
     * The given connection is closed outright rather than returned, and the caller gets a new one.
     */
    public Connection reconnect(Connection con){
        if(con!=null){
            synchronized(cons){
                activeCount--;
                if(activeCount < 0)activeCount=0;
            }
            try{
                con.close();
            }catch(SQLException ex){
            }
        }
        return getConnection();
    }
    public Connection getConnection(){
        if(isDestroyed)return null;
        // Polls for at most about two seconds: 20 attempts with 100 ms sleeps.
        for(int i=0;i < 20;i++){
            Connection c=_getConnection();
            if(c!=null)return c;
            try{
                Thread.currentThread().sleep(100);
            }catch(InterruptedException ex){
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }
    Connection _getConnection(){
        try{
            Connection c=null;
            synchronized(cons){
                if(activeCount>=MAX_SIZE)return null; // too many conn
                // Idle connections are reused before new ones are opened, oldest first.
                if(cons.size() > 0){
                    c=(Connection)cons.remove(0);
                    if(c.isClosed()){
                        try{
                            c.close();
                        }catch(SQLException ex){
                        }
                        c=null;
                    }
                }
                // Opened under the lock, so only one thread at a time creates a connection.
                if(c==null && activeCount<MAX_SIZE){
                    c=dataSource.getConnection();
                }

                if(c==null)return null;

                activeCount++;
                return c;
            }
        }catch(Exception ex){
            System.out.print("[TMAXEAM]");
            ex.printStackTrace();
            return null;
        }
    }
    public void destroy(){
        synchronized(cons){
            Iterator itr=cons.iterator();
            while(itr.hasNext()){
                Connection con=(Connection)itr.next();
                try{
                    if(con!=null)con.close();
                }catch(SQLException ex){
                }
            }
            cons.clear();
            isDestroyed=true;
        }
        // Connections currently handed out are not closed here; releaseConnection closes them when
        // they come back.
        dataSource=null;
    }
    public void releaseConnection(Connection con){
        if(con!=null){
            synchronized(cons){
                activeCount--;
                if(activeCount < 0)activeCount=0;

                if(isDestroyed){
                    try{
                        con.close();
                    }catch(SQLException ex){
                    }
                    return;
                }//if
                // Keeps at most POOL_SIZE connections idle; surplus connections are closed.
                if(cons.size() < POOL_SIZE){
                    cons.add(con);
                }else{
                    try{
                        con.close();
                    }catch(SQLException ex1){
                    }
                }
            }//sync
        }//if
    }
    /**
     * Never throws; returns null when no connection could be had within the retry window.
     */
    public Connection acquire(){
        return getConnection();
    }
    public void release(Connection connection){
        releaseConnection(connection);
    }
}

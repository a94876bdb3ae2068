/*
 * Wraps a container DataSource found through JNDI: initialize looks it up by name, then acquire
 * and release open and close connections from it. Each public method throws RuntimeException until
 * initialize has succeeded.
 */
package com.renmeno.sso.dbconnector;

import com.renmeno.sso.common.Common;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ConnectionPoolwithDataSource implements ConnectionPool{
    private DataSource dataSource;
    /**
     * Holds only the most recent connection from acquire; each call overwrites it.
     */
    private Connection connection;
    private boolean initialized=false;
    public void initialize(String dataSourceName) throws NamingException{
        InitialContext context=new InitialContext();
        dataSource=(DataSource)context.lookup(dataSourceName);
        initialized=true;
    }
    public Connection acquire() throws SQLException{
        if(!initialized){
            throw new RuntimeException("not initialized");
        }
        return getConnection();
    }
    /**
     * Closing hands the connection back to the DataSource. A null connection is ignored, and close
     * errors are only printed, not thrown.
     */
    public void release(Connection connection){
        if(!initialized){
            throw new RuntimeException("not initialized");
        }
        if(connection!=null){
            try{
                connection.close();
            }catch(SQLException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Keeps the newest connection in the field so that destroy can close it. An SQLException is
     * logged and rethrown.
     */
    private Connection getConnection() throws SQLException{
        try{
            connection=dataSource.getConnection();
        }catch(SQLException e){
           System.out.println("[TMAXEAM][FATAL][1200019] "+Common.format(1200019,null));
            e.printStackTrace();
            throw e;
        }
        return connection;
    }
    public void destroy(){
        if(!initialized){
            throw new RuntimeException("not initialized");
        }
        // Closes just the connection from the latest acquire; earlier ones are left to their
        // callers.
        release(connection);
    }
}

/*
 * Singleton that routes connections through the DBCP PoolingDriver. initialize loads the JDBC
 * driver and the pooling driver class, then acquire asks DriverManager for a connection to the
 * stored URL.
 */
package com.renmeno.sso.dbconnector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBCPConnectionPoolMgr implements ConnectionPool{
    private String jdbcURL;
    private boolean initialize=false;
    private static final DBCPConnectionPoolMgr INSTANCE=new DBCPConnectionPoolMgr();
    private DBCPConnectionPoolMgr(){}
    public static DBCPConnectionPoolMgr getInstance(){
        return INSTANCE;
    }
    /**
     * Always returns true when it returns. A missing driver or pooling class surfaces as
     * ClassNotFoundException, and a null saxParser leaves the system property untouched.
     */
    public boolean initialize(String jdbcDriver,String saxParser,String dbcpURL) throws ClassNotFoundException{
        if(null==jdbcDriver){
            throw new IllegalArgumentException("JDBC Driver is invalid : "+jdbcDriver);
        }
        Class.forName(jdbcDriver);
        Class.forName("org.apache.commons.dbcp.PoolingDriver");
        if(saxParser!=null){
            System.setProperty("org.xml.sax.driver",saxParser);
        }
        this.jdbcURL=dbcpURL;
        initialize=true;
        return true;
    }
    public Connection acquire() throws SQLException{
        // This is checked before the init flag, so on a fresh instance the caller sees the URL
        // error.
        if(null==jdbcURL){
            throw new IllegalArgumentException("url is invalid : "+jdbcURL);
        }
        if(!initialize){
            throw new RuntimeException("DBCPConnectionPoolMgr is not initialized");
        }
        return DriverManager.getConnection(jdbcURL);
    }
    public void release(Connection connection) throws SQLException{
        if(!initialize){
            throw new RuntimeException("DBCPConnectionPoolMgr is not initialized");
        }
        // A null connection throws NullPointerException here.
        connection.close();
    }
    public void destroy(){
        throw new UnsupportedOperationException();
    }
}

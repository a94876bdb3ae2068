/*
 * Holds JDBC settings and opens a new DriverManager connection on each getConnection call.
 */
package com.renmeno.sso.dbconnector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JDataSource{
    private Class jdbcClass;
    public String jdbcURL;
    public String userid;
    public String password;
    private int poolSize;

    /**
     * A driver class that cannot be loaded is only printed, which leaves jdbcClass null.
     */
    public JDataSource(String jdbcClass,String jdbcURL,String userid,String password,int poolSize){
        try{
            this.jdbcClass=Class.forName(jdbcClass);
        }catch(ClassNotFoundException ex){
            System.out.print("[TMAXEAM]");
            ex.printStackTrace();
        }
        this.jdbcURL=jdbcURL;
        this.userid=userid;
        this.password=password;
        this.poolSize=poolSize;
    }
    public Connection getConnection() throws SQLException{
        // Null means the driver failed to load; the pools treat it as no connection.
        if(jdbcClass==null)return null;
        return DriverManager.getConnection(jdbcURL,userid,password);
    }
    public int getPoolSize(){
        return poolSize;
    }

}

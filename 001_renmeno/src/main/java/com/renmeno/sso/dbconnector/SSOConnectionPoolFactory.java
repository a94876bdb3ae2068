/*
 * Creates the SSO connection pools and keeps the latest pool of each kind (log, RBAC, EIM) in
 * static fields. A JNDI data source name yields a ConnectionPoolwithDataSource; otherwise JDBC
 * settings go through makeJDataSource into a JConnectionPoolwithDirect. The agent and server log
 * variants read these settings from their configuration, prefer the data source name when it is
 * set, and decrypt the stored user id and password first. Every method is synchronized on the
 * class, so two creations never interleave, and each call replaces the stored pool.
 */
package com.renmeno.sso.dbconnector;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.configuration.SSOAgentConfigureName;
import com.renmeno.sso.configuration.SSOServerConf;

import java.sql.SQLException;

import javax.naming.NamingException;

public class SSOConnectionPoolFactory implements SSOAgentConfigureName{
    private static ConnectionPool logConnectionPool;
    private static ConnectionPool rbacConnectionPool;
    private static ConnectionPool eimConnectionPool;
    /**
     * A null or empty name throws NullPointerException; a failed JNDI lookup throws
     * NamingException.
     */
    public static synchronized ConnectionPool createRbacConnectionPool(String dataSource) throws NamingException{
        // Cleared before the new pool is built, so a null name leaves no previous RBAC pool
        // behind.
        rbacConnectionPool=null;
        if(dataSource!=null && dataSource.length()>0){
            rbacConnectionPool=new ConnectionPoolwithDataSource();
            ((ConnectionPoolwithDataSource)rbacConnectionPool).initialize(dataSource);
        }else{
            throw new NullPointerException();
        }
        return rbacConnectionPool;
    }
    /**
     * Credentials are used as given, unlike in the log variants, which decrypt them. The pool
     * opens its idle connections here, so an unreachable database fails with SQLException.
     */
    public static synchronized ConnectionPool createConnectionPool(String jdbcDriver,String jdbcUrl,String id,String password,String poolSize) throws SQLException{
        JDataSource dataSource=makeJDataSource(jdbcDriver,jdbcUrl,id,password,poolSize);
        logConnectionPool = new JConnectionPoolwithDirect(dataSource);
        return logConnectionPool;
    }
    /**
     * There is no emptiness check here; the name goes straight to the JNDI lookup.
     */
    public static synchronized ConnectionPool createConnectionPool(String dataSource) throws NamingException{
        logConnectionPool = new ConnectionPoolwithDataSource();
        ((ConnectionPoolwithDataSource)logConnectionPool).initialize(dataSource);
        return logConnectionPool;
    }
    public static synchronized ConnectionPool createEimConnectionPool(String jdbcDriver,String jdbcUrl,String id,String password,String poolSize) throws SQLException{
        JDataSource dataSource=makeJDataSource(jdbcDriver,jdbcUrl,id,password,poolSize);
        eimConnectionPool = new JConnectionPoolwithDirect(dataSource);
        return eimConnectionPool;
    }
    public static synchronized ConnectionPool createEimConnectionPool(String dataSource) throws NamingException{
        eimConnectionPool = new ConnectionPoolwithDataSource();
        ((ConnectionPoolwithDataSource)eimConnectionPool).initialize(dataSource);
        return eimConnectionPool;
    }
    public static synchronized ConnectionPool createLogConnectionPoolAgent() throws Exception{
        // Returns null and keeps the previous log pool when JDBC logging is off in the agent
        // configuration.
        if(!SSOAgentConf.getLogJDBC())return null;
        // Cleared only once logging is known to be enabled.
        logConnectionPool=null;
        String logDataSource=null;
        logDataSource=SSOAgentConf.getLogJDBCDataSource();

        // A data source name takes precedence over the individual JDBC settings.
        if(logDataSource!=null && logDataSource.length()>0){
            logConnectionPool=new ConnectionPoolwithDataSource();
            ((ConnectionPoolwithDataSource)logConnectionPool).initialize(logDataSource);
        }else{
            String jdbcDriver=SSOAgentConf.getLogJDBCDriver();
            String jdbcUrl=SSOAgentConf.getLogJDBCURL();
            String id=SSOAgentConf.getLogJDBCUserID();
            String password=SSOAgentConf.getLogJDBCPasswd();
            String poolSize=SSOAgentConf.getLogJDBCPoolsize();
            // Decryption failures become IllegalArgumentException with a formatted message; the
            // original exception is not kept.
            try { id=SimpleEnker2.decrypt(id); }catch(Exception e){ throw new IllegalArgumentException(Common.format(1200061,null)); }
            try { password=SimpleEnker2.decrypt(password); }catch(Exception e){ throw new IllegalArgumentException(Common.format(1200062,null)); }
            JDataSource jDataSource=makeJDataSource(jdbcDriver,jdbcUrl,id,password,poolSize);
            logConnectionPool=new JConnectionPoolwithDirect(jDataSource);
        }
        return logConnectionPool;
    }
    public static synchronized ConnectionPool createLogConnectionPoolServer() throws Exception{
        // Mirrors the agent variant, reading SSOServerConf instead.
        if(!SSOServerConf.getLogJDBC())return null;
        logConnectionPool=null;
        String logDataSource=null;
        logDataSource=SSOServerConf.getLogJDBCDataSource();

        if(logDataSource!=null && logDataSource.length()>0){
            logConnectionPool=new ConnectionPoolwithDataSource();
            ((ConnectionPoolwithDataSource)logConnectionPool).initialize(logDataSource);
        }else{
            String jdbcDriver=SSOServerConf.getLogJDBCDriver();
            String jdbcUrl=SSOServerConf.getLogJDBCURL();
            String id=SSOServerConf.getLogJDBCUserID();
            String password=SSOServerConf.getLogJDBCPasswd();
            String poolSize=SSOServerConf.getLogJDBCPoolsize();
            try { id=SimpleEnker2.decrypt(id); }catch(Exception e){ throw new IllegalArgumentException(Common.format(1200061,null)); }
            try { password=SimpleEnker2.decrypt(password); }catch(Exception e){ throw new IllegalArgumentException(Common.format(1200062,null)); }
            JDataSource jDataSource=makeJDataSource(jdbcDriver,jdbcUrl,id,password,poolSize);
            logConnectionPool=new JConnectionPoolwithDirect(jDataSource);
        }
        return logConnectionPool;
    }
    /**
     * Checks the driver, URL, user id and password in that order, and throws RuntimeException
     * naming the first one that is empty.
     */
    private static JDataSource makeJDataSource(String jdbcDriver,String jdbcUrl,String id,String password,String poolSize){
        if(jdbcDriver==null || jdbcDriver.length()==0){
            throw new RuntimeException(Common.format(1200045,new Object[]{"jdbc.driver"}));
        }
        if(jdbcUrl==null || jdbcUrl.length()==0){
            throw new RuntimeException(Common.format(1200045,new Object[]{"jdbc.url"}));
        }
        if(id==null || id.length()==0){
            throw new RuntimeException(Common.format(1200045,new Object[]{"jdbc.userid"}));
        }
        if(password==null || password.length()==0){
            throw new RuntimeException(Common.format(1200045,new Object[]{"jdbc.passwd"}));
        }
        // Default when no size is given. For example, "10" gives a pool of 10, and the direct pool
        // then allows 10 + 5 = 15 connections.
        int jdbcPoolSize = 3;
        if(poolSize!=null && poolSize.length()>0){
            // Non-numeric text throws NumberFormatException.
            jdbcPoolSize=Integer.parseInt(poolSize);
        }
        return new JDataSource(jdbcDriver,jdbcUrl,id,password,jdbcPoolSize);
    }
}

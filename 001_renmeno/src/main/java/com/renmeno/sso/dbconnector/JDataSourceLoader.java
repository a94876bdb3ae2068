/*
 * Builds a JDataSource from a ResourceBundle. It reads the service name, driver, URL, encrypted
 * user id, password and pool size, checks them, decrypts the credentials with SimpleEnker2, and
 * keeps the result for getJDataSource.
 */
package com.renmeno.sso.dbconnector;

import com.renmeno.SimpleEnker2;

import java.util.ResourceBundle;

public class JDataSourceLoader{
    private String name;
    /**
     * Used when the bundle's pool size is empty.
     */
    private int poolsize=3;
    private JDataSource dataSource;

    public JDataSourceLoader(){  }

    public String getServiceName(){
      return name;
    }

    public int poolSize(){ return poolsize; }

    public JDataSource getJDataSource(){
      return dataSource;
    }

    /**
     * The getters return null until this has run successfully.
     */
    public void init(ResourceBundle pr)
      throws Exception{

      // ResourceBundle.getString throws MissingResourceException for an absent key, so every key
      // must exist, pool size included.
      name = pr.getString("service.name");

      String driver = pr.getString("com.renmeno.jdbc.driver");
      String url = pr.getString("com.renmeno.jdbc.url");
      String id = pr.getString("com.renmeno.jdbc.userid");
      String pass = pr.getString("com.renmeno.jdbc.passwd");
      String pool = pr.getString("com.renmeno.jdbc.poolsize");

          if(driver==null || driver.length()==0){
            throw new Exception("com.renmeno.jdbc.driver not specified");
          }
          if(url==null || url.length()==0){
            throw new Exception("com.renmeno.jdbc.url not specified");
          }
          if(id==null || id.length()==0){
            throw new Exception("com.renmeno.jdbc.userid not specified");
          }
      id=SimpleEnker2.decrypt(id);//decrypt
          if(pass==null || pass.length()==0){
            throw new Exception("com.renmeno.jdbc.passwd not specified");
          }
      pass=SimpleEnker2.decrypt(pass);//decrypt
          if(pool!=null && pool.length()>0){
            // A non-numeric value throws NumberFormatException.
            poolsize = Integer.parseInt(pool);
          }

          dataSource=new JDataSource(driver,url,id,pass,poolsize);
    }
}

/*
 * Contract for the connection pools here: acquire a JDBC connection, release it, destroy the pool.
 */
package com.renmeno.sso.dbconnector;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionPool{
    public Connection acquire() throws SQLException;
    public void release(Connection connection) throws SQLException;
    public void destroy();
}

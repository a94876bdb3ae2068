/*
 * Bounded JDBC pool over a JDataSource. Idle connections sit in cons, which also serves as the
 * lock for activeCount. activeCount counts connections that have been handed out and not yet
 * returned. The constructor opens POOL_SIZE connections up front, getConnection polls
 * _getConnection until a connection is reused or opened, and releaseConnection either puts
 * connections back or closes the surplus.
 */
package com.renmeno.sso.dbconnector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

public class JConnectionPool {
    private int POOL_SIZE, MAX_SIZE;
    private JDataSource dataSource;
    private ArrayList cons = new ArrayList();
    private boolean isDestroyed;
    /**
     * Clamped at zero on every decrement, so releasing a connection twice cannot drive it
     * negative.
     */
    private int activeCount;

    private void init() throws SQLException {
        try {
            for (int i = 0; i < POOL_SIZE; i++)
                cons.add(dataSource.getConnection());
        } catch (SQLException ex) {
            // Closes whatever was opened before the failure, so a half-built pool leaks nothing.
            destroy();
            throw ex;
        }
    }

    public JDataSource getDataSource() {
        return dataSource;
    }

    public Connection reconnect(Connection con) {
        if (con != null) {
            synchronized (cons) {
                activeCount--;
                if (activeCount < 0)
                    activeCount = 0;
            }
            try {
                con.close();
            } catch (SQLException ex) {
            }
        }
        return getConnection();
    }

    public void destroy() {
        synchronized (cons) {
            Iterator itr = cons.iterator();
            while (itr.hasNext()) {
                Connection con = (Connection) itr.next();
                try {
                    if (con != null)
                        con.close();
                } catch (SQLException ex) {
                }
            }
            cons.clear();
            isDestroyed = true;
        }
        dataSource = null;
    }

    public Connection getConnection() {
        if (isDestroyed)
            return null;
        // Up to 20 tries 100 ms apart, so a caller waits about two seconds before getting null.
        for (int i = 0; i < 20; i++) {
            Connection c = _getConnection();
            if (c != null)
                return c;
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and gives up at once.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    Connection _getConnection() {
        try {
            Connection c = null;
            synchronized (cons) {
                if (activeCount >= MAX_SIZE)
                    return null;
                if (cons.size() > 0) {
                    // The oldest idle connection comes out first. One found closed is dropped, and
                    // a new one is opened below.
                    c = (Connection) cons.remove(0);
                    if (c.isClosed()) {
                        try {
                            c.close();
                        } catch (SQLException ex1) {
                        }
                        c = null;
                    }
                }
                if (c == null && activeCount < MAX_SIZE) {
                    // Returns null when the driver class failed to load, which makes this attempt
                    // fail.
                    c = dataSource.getConnection();
                }
                if (c == null)
                    return null;
                activeCount++;
                return c;
            }
        } catch (Exception ex) {
            System.out.print("[TMAXEAM]");
            ex.printStackTrace();
            return null;
        }
    }

    public void releaseConnection(Connection con) {
        if (con != null) {
            synchronized (cons) {
                activeCount--;
                if (activeCount < 0)
                    activeCount = 0;
                if (isDestroyed) {
                    try {
                        con.close();
                    } catch (SQLException ex) {
                    }
                    return;
                }
                // Idle connections are capped at POOL_SIZE. Extra connections, opened when demand
                // went past that size, are closed.
                if (cons.size() < POOL_SIZE) {
                    cons.add(con);
                } else {
                    try {
                        con.close();
                    } catch (SQLException ex1) {
                    }
                }
            }
        }
    }

    public JConnectionPool(JDataSource dataSource, int poolSize, int maxSize) throws SQLException {
        this.dataSource = dataSource;
        POOL_SIZE = poolSize;
        if (maxSize < poolSize) {
            // When the maximum is too small or omitted, half the pool size is added, rounded down;
            // for example, poolSize 5 gives MAX_SIZE 7.
            MAX_SIZE = POOL_SIZE + POOL_SIZE / 2;
        } else {
            MAX_SIZE = maxSize;
        }
        init();
    }

    public JConnectionPool(JDataSource dataSource, int poolSize) throws SQLException {
        this(dataSource, poolSize, -1);
    }
}

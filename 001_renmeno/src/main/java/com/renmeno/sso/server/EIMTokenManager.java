/*
 * Looks up SSO tokens that map a user's account on one server to the account on a target server,
 * reading two joined tables through a ConnectionPool and keeping results in a most-recently-used
 * list. init must run first: until it receives a non-null pool, and again after destroy, every
 * lookup logs error 2300070 and returns null. Each public lookup checks the list, then queries on
 * one acquired connection and retries once on a fresh connection after an SQLException.
 * getTokenWithCommon and getTokenWithIdentity append any token they find to the list. The list is
 * static, so all instances share it and its lock, while the pool and the size limit belong to each
 * instance.
 */
package com.renmeno.sso.server;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.dbconnector.ConnectionPool;
import com.renmeno.sso.token.TmaxSSOToken;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class EIMTokenManager
{
	private ConnectionPool connectionPool;

	/**
	 * Ordered with the least recently used entry first: a hit is moved to the end, and eviction
	 * removes index 0. Matching uses TmaxSSOToken.equals against a probe token, so that method
	 * decides what counts as a hit.
	 */
	private static ArrayList buffer = new ArrayList();

	private boolean init;

	private int bufferSize;

	public EIMTokenManager()
	{

	}

	/**
	 * 캐쉬에서 토큰을 제거한다.
	 *
	 */
	public void remove(TmaxSSOToken tt)
	{
		synchronized (buffer)
		{
			// Only the first entry equal to tt is removed, and a token that is not in the list
			// leaves it unchanged.
			int index = buffer.indexOf(tt);
			if (index >= 0)
				buffer.remove(index);
		}
	}

	public TmaxSSOToken getTokenWithCommon(String currentServerID,
			String targetServerID, String currentCommon) throws SQLException
	{
		return getTokenWithCommon(currentServerID, targetServerID, currentCommon, null);
	}

	public TmaxSSOToken getTokenWithCommon(String currentServerID,
			String targetServerID, String currentCommon, String grantorString) throws SQLException
	{
		if (!init)
		{
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300070, Common.format(2300070, null));
			return null;
		}

		// This probe carries only the target and current server IDs plus the grantor, and it
		// exists only to be compared with cached entries.
		TmaxSSOToken tt = new TmaxSSOToken(targetServerID, null, null, null, null, null, currentServerID, grantorString, null);
		synchronized (buffer)
		{
			int i = buffer.indexOf(tt);
			if (i >= 0)
			{
				// Removing the hit and appending it again moves it to the tail, so it is the last
				// entry to be evicted.
				tt = (TmaxSSOToken) buffer.remove(i);
				buffer.add(tt);
				ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2000060, Common.format(2000060, new Object[] {currentServerID, targetServerID}));
				return tt;
			}
		}

		Connection connection = connectionPool.acquire();
		if (connection == null)
		{
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300071, Common.format(2300071, null));
			return null;
		}

		try
		{
			tt = _getTokenWithCommon(connection, currentServerID, currentCommon,
					targetServerID);
		} catch (SQLException se)
		{
			// The single retry uses a new connection: the failed one is released here, and the
			// finally block releases whichever connection is current, so each acquired connection
			// is returned once.
			try
			{
				connectionPool.release(connection);
				connection = connectionPool.acquire();
				if (connection == null)
				{
					return null;
				}
				tt = _getTokenWithCommon(connection, currentServerID, currentCommon,
						targetServerID);
			} catch (SQLException se1)
			{
				// The second failure is rethrown as a new SQLException holding the formatted text
				// of its cause; the first failure is dropped.
				throw new SQLException(Common.format(1000000, new Object[] {Common.toString(se1)}));
			}
		} finally
		{
			connectionPool.release(connection);
		}
		if (tt != null)
		{
			synchronized (buffer)
			{
				// With bufferSize 100, the oldest entry is dropped once the list holds 99, so this
				// path keeps at most 99 entries.
				if (buffer.size() >= bufferSize - 1)
					buffer.remove(0);
				buffer.add(tt);
			}
		} else
		{
			return null;
		}

		return tt;
	}

	private TmaxSSOToken _getTokenWithCommon(Connection con,
			String currentServerID, String currentCommon,
			String targetServicename) throws SQLException
	{
		PreparedStatement stmt;
		TmaxSSOToken tt = null;
		if (con == null)
		{
			return null;
		}

		// The SSO table and the user table are joined on c_uni_id to pick the target server's
		// account for the given common value, and only the first row is used.
		stmt = con.prepareStatement("select b.c_id, b.c_pass, a.c_uni_id, a.c_role, b.c_etc "
									+ " from syskeeper_eim_ssoid a, syskeeper_eim_userid b "
									+ " where a.c_uni_id = b.c_uni_id and b.c_server = ? and a.c_common = ?");

		ResultSet rs = null;
		try
		{
		stmt.setString(1, targetServicename);
		stmt.setString(2, currentCommon);

		rs = stmt.executeQuery();
		if (rs.next())
		{
			String grantorString = null;
			try
			{
				// Column 5, c_etc, is read as a character stream into the grantor text, and an
				// IOException leaves it null while the token is still built. The grantorString
				// passed to getTokenWithCommon takes no part in this query.
				grantorString = readClobData(rs.getCharacterStream(5));
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			tt = new TmaxSSOToken(targetServicename, rs.getString(1), rs
					.getString(2), rs.getString(3), rs.getString(4),
					currentCommon, currentServerID, grantorString, null);
		}
		} finally
		{
			if (rs != null)
				rs.close();
			stmt.close();
		}
		return tt;
	}

	public TmaxSSOToken getTokenWithIdentity(String currentServerID,
			String currentServicename, String currentId,
			String targetServiceName) throws SQLException
	{
		if (!init)
		{
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300070, Common.format(2300070, null));
			return null;
		}

	    TmaxSSOToken tt = new TmaxSSOToken(targetServiceName, null, null, null, null, null, currentServerID, null, null);
		synchronized (buffer)
		{
			int i = buffer.indexOf(tt);
			if (i >= 0)
			{
				tt = (TmaxSSOToken) buffer.remove(i);
				buffer.add(tt);
				ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2000060, Common.format(2000060, new Object[] {currentServerID, targetServiceName}));
				return tt;
			}
		}
		Connection connection = connectionPool.acquire();
		if(connection == null)
		{
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300071, Common.format(2300071, null));
			return null;
		}
		try{
			tt = _getTokenWithIdentity(connection, currentServerID, currentServicename,
					currentId, targetServiceName);
		}
		catch(SQLException se)
		{
			try
			{
				connectionPool.release(connection);
				connection = connectionPool.acquire();
				if(connection == null)
				{
					return null;
				}
				tt = _getTokenWithIdentity(connection, currentServerID, currentServicename,
						currentId, targetServiceName);
			}catch(SQLException se1)
			{
				throw new SQLException(Common.format(1000000, new Object[] {Common.toString(se1)}));
			}
		}finally{
			connectionPool.release(connection);
		}
		if (tt != null)
		{
			synchronized (buffer)
			{
				// This evicts when the size exceeds bufferSize - 1: with bufferSize 100 the oldest
				// entry goes once 100 are held, so this path can keep 100 entries.
				if(buffer.size()> bufferSize - 1 )
				{
					buffer.remove(0);
				}

				buffer.add(tt);

			}
			return tt;
		}
		else{
			return null;
		}
	}
	private TmaxSSOToken _getTokenWithIdentity(Connection con, String currentServerID, String currentServicename, String currentId, String targetServiceName)throws SQLException {
	    PreparedStatement stmt = null;

	    TmaxSSOToken tt = null;

        ResultSet rs = null;
        try
        {
        // For the same service, the account is read directly by server and id. Otherwise the
        // user's c_uni_id on the current service is found first and then used to pick the target
        // service's account.
        if(currentServicename.equals(targetServiceName))
        {

            stmt = con.prepareStatement("select b.c_id, b.c_pass, a.c_uni_id, a.c_role, a.c_common, b.c_etc "
                                        + " from syskeeper_eim_ssoid a, syskeeper_eim_userid b"
                                        + " where a.c_uni_id=b.c_uni_id and b.c_server=? and b.c_id=?"
                                        + " order by b.c_uni_id");

            stmt.setString(1, currentServicename);
            stmt.setString(2, currentId);
            rs = stmt.executeQuery();
        }
        else
        {

            PreparedStatement stmt2 = con.prepareStatement("select c_uni_id from syskeeper_eim_userid "
                                                           + " where c_server=? and c_id=?"
                                                           + " order by c_uni_id");
            ResultSet rs2 = null;
            try
            {
            stmt2.setString(1,currentServicename);
            stmt2.setString(2, currentId);
            rs2 = stmt2.executeQuery();
            // If no uni id exists for the current account, rs stays null and the method returns
            // null without a second query.
            if(rs2.next())
            {
                stmt = con.prepareStatement("select b.c_id, b.c_pass, a.c_uni_id, a.c_role, a.c_common, b.c_etc "
                        					+ " from syskeeper_eim_ssoid a, syskeeper_eim_userid b"
                        					+ " where a.c_uni_id=b.c_uni_id and b.c_server=? and a.c_uni_id=?"
                        					+ " order by a.c_uni_id");
                stmt.setString(1, targetServiceName);
                stmt.setString(2,rs2.getString(1));
                rs = stmt.executeQuery();
            }
            } finally
            {
                if (rs2 != null)
                    rs2.close();
                stmt2.close();
            }
        }
        // Rows are ordered by uni id, so with several matches the lowest one is used. Here
        // c_common comes from the row as column 5, and c_etc is column 6.
        if (rs != null && rs.next())
        {
            String grantorString = null;
            try
			{
				grantorString = readClobData(rs.getCharacterStream(6));
			} catch (IOException e)
			{
				e.printStackTrace();
			}
            tt = new TmaxSSOToken(targetServiceName, rs.getString(1), rs
                                  .getString(2), rs.getString(3),
                                  rs.getString(4), rs.getString(5),
                                  currentServerID, grantorString, null);
        }

        } finally
        {
        if (rs != null)
            rs.close();
        if (stmt != null)
            stmt.close();
        }
        return tt;

	}

	/**
	 * Returns the lowest c_uni_id of the account on the given service, or null. It neither reads
	 * nor fills the token list, but it follows the same single-retry pattern.
	 */
	public String getUniidWithIdentity(String currentServicename, String currentId)
	throws SQLException{
		if (!init)
		{
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300070, Common.format(2300070, null));
			return null;
		}
		Connection connection = connectionPool.acquire();
		if(connection == null)
		{
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300071, Common.format(2300071, null));
			return null;
		}
		String uniid = null;
		try{
			uniid = _getUniidWithIdentity(connection, currentServicename, currentId);
		}
		catch(SQLException se)
		{
			try
			{
				connectionPool.release(connection);
				connection = connectionPool.acquire();
				if(connection == null)
				{
					return null;
				}
				uniid = _getUniidWithIdentity(connection, currentServicename, currentId);
			}catch(SQLException se1)
			{
				throw new SQLException(Common.format(1000000, new Object[] {Common.toString(se1)}));
			}
		}finally{
			connectionPool.release(connection);
		}
			return uniid;
	}

	private String _getUniidWithIdentity(Connection con, String currentServicename, String currentId)throws SQLException {
	    String uniid = null;
	    PreparedStatement stmt;

        stmt = con.prepareStatement("select c_uni_id from syskeeper_eim_userid where c_server=? and c_id=? order by c_uni_id");
        ResultSet rs = null;
        try
        {
        stmt.setString(1,currentServicename);
        stmt.setString(2, currentId);
        rs = stmt.executeQuery();
        if (rs != null && rs.next())
            uniid = rs.getString(1);

        } finally
        {
            if (rs != null)
                rs.close();
            stmt.close();
        }
        return uniid;

	}
	/**
	 * The size serves only as the eviction threshold, and a null pool leaves the manager
	 * uninitialized.
	 */
	public void init(ConnectionPool connectionPool, int bufferSize) throws SQLException
	{
		this.connectionPool = connectionPool;

		this.bufferSize = bufferSize;
		if (this.connectionPool != null)
			init = true;
	}

	public void destroy()
	{
		// The pool itself is destroyed, not just released, while the shared token list is left as
		// it is.
		if(connectionPool != null)
			connectionPool.destroy();
		init = false;
	}
	private String readClobData(Reader reader) throws IOException
	{
		StringBuffer data = new StringBuffer();
		// Reads in chunks of 4096 characters until the end of the stream, and a null reader gives
		// an empty result rather than null.
		char buf[] = new char[4096];
		int cnt  = 0;
		if (null != reader)
		{
			while((cnt = reader.read(buf)) != -1)
			{
				data.append(buf, 0 ,cnt);
			}
		}
		return data.toString();
	}


}

/*
 * Checks a user id and password against database tables, reached through either a DBCP pool or a
 * data source, using one shared instance. The getInstance overload chosen fixes the pool kind: the
 * DBCP kind needs initializeDBCP before login, while the data-source constructors set up the pool
 * at once. login acquires a connection, hashes the password with the module starter, checks the
 * account status row and compares the stored value. On a mismatch it reads the provider's failure
 * limit and either raises the failure count or disables the account. A match resets the count to
 * zero, and the connection is released on every path after acquisition.
 */
package com.renmeno.sso.authentication;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.dbconnector.ConnectionPool;
import com.renmeno.sso.dbconnector.ConnectionPoolwithDataSource;
import com.renmeno.sso.dbconnector.DBCPConnectionPoolMgr;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.util.Hex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

public class JDBCLoginModule implements LoginModule {
	/**
	 * Holds either a DBCPConnectionPoolMgr or a ConnectionPoolwithDataSource, fixed by the
	 * constructor. initializeDBCP casts it to the DBCP kind, so it checks connectionType first.
	 */
	private ConnectionPool connectionPoolMgr;
	/**
	 * Set only by initializeDBCP. login uses it to look up this provider's failure limit.
	 */
	private String identityProviderName;
	/**
	 * Failure limit passed to loginFail. login overwrites it on each failed password check with
	 * the value from the policy table, which falls back to DEFAULT_POLICY_FAILCOUNT when there is
	 * no row or the query fails.
	 */
	private int policyFailCount;
	
	/**
	 * Values for connectionType. Each getInstance overload accepts exactly one of them and throws
	 * IllegalArgumentException for any other.
	 */
	public final static int JDBC_TYPE_DATASOURCE = 0;
	public final static int JDBC_TYPE_DBCP = 1;
	
	/**
	 * Codes kept in the status column of syskeeper_sso_user_status. Only USERSTATUS_ACTIVE lets a
	 * login go on, and loginFail writes USERSTATUS_DISABLE once the limit is reached.
	 */
	public final static int USERSTATUS_ACTIVE = 0;
	public final static int USERSTATUS_DISABLE = 1;
	public final static int USERSTATUS_DELEGATION = 2;

	private static final int DEFAULT_POLICY_FAILCOUNT = 3;

	private ModuleStarter moduleStarter;
	/**
	 * Guards login. It becomes true once a pool is set up, either in a data-source constructor or
	 * at the end of initializeDBCP.
	 */
	private boolean initialized = false;

	/**
	 * The first getInstance call creates the shared instance. Later calls return it unchanged and
	 * ignore their arguments apart from the type check.
	 */
	private static JDBCLoginModule INSTANCE;
	private int connectionType;
	
	/**
	 * Returns the shared instance on the DBCP pool, with the module starter taken from
	 * ModuleStarter.getInstance. The caller must still call initializeDBCP before login.
	 */
	public static synchronized JDBCLoginModule getInstance (int type) {
		if (type != JDBC_TYPE_DBCP) {
			throw new IllegalArgumentException(Common.format(2300089, new Object [] {"type", Integer.toString(type)}));
		}
		if (null == INSTANCE) {
			INSTANCE = new JDBCLoginModule();
			INSTANCE.connectionType = type;
		}
		
		return INSTANCE;
	}
	
	/**
	 * The pool is initialized from dataSource during construction. A NamingException from that
	 * step propagates from here, and INSTANCE is left unset.
	 */
	public static synchronized JDBCLoginModule getInstance (int type, String dataSource) throws NamingException {
		if (type != JDBC_TYPE_DATASOURCE) {
			throw new IllegalArgumentException(Common.format(2300089, new Object [] {"type", Integer.toString(type)}));
		}
		if (null == INSTANCE) {
			INSTANCE = new JDBCLoginModule(dataSource);
			INSTANCE.connectionType = type;
		}
		
		return INSTANCE;
	}
	
	/**
	 * Works like the DBCP overload but uses a module starter supplied by the caller, which must
	 * not be null.
	 */
	public static synchronized JDBCLoginModule getInstance (ModuleStarter moduleStarter, int type) {
		if (type != JDBC_TYPE_DBCP) {
			throw new IllegalArgumentException(Common.format(2300089, new Object [] {"type", Integer.toString(type)}));
		}
		if (null == INSTANCE) {
			INSTANCE = new JDBCLoginModule(moduleStarter);
			INSTANCE.connectionType = type;
		}
		
		return INSTANCE;
	}
	
	/**
	 * A null starter or a naming failure throws out of the constructor, before INSTANCE is
	 * assigned.
	 */
	public static synchronized JDBCLoginModule getInstance (ModuleStarter moduleStarter, int type, String dataSource) throws NamingException {
		if (type != JDBC_TYPE_DATASOURCE) {
			throw new IllegalArgumentException(Common.format(2300089, new Object [] {"type", Integer.toString(type)}));
		}
		if (null == INSTANCE) {
			INSTANCE = new JDBCLoginModule(moduleStarter, dataSource);
			INSTANCE.connectionType = type;
		}
		
		return INSTANCE;
	}
	
	/**
	 * If ModuleStarter.getInstance fails, the error is only printed and moduleStarter stays null,
	 * so every later login call throws IllegalArgumentException.
	 */
	private JDBCLoginModule () {
		try {
			this.moduleStarter = ModuleStarter.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only fetches the pool manager; it has no driver or URL until initializeDBCP runs, so
		// initialized stays false here.
		connectionPoolMgr = DBCPConnectionPoolMgr.getInstance();
		policyFailCount = DEFAULT_POLICY_FAILCOUNT;
	}
	
	private JDBCLoginModule (ModuleStarter moduleStarter) {
		if (null == moduleStarter) {
			throw new IllegalArgumentException(Common.format(2300089, new Object [] {"moduleStarter", moduleStarter}));
		}
		connectionPoolMgr = DBCPConnectionPoolMgr.getInstance();
		policyFailCount = DEFAULT_POLICY_FAILCOUNT;
		this.moduleStarter = moduleStarter;
	}
	
	private JDBCLoginModule (String dataSource) throws NamingException {
		try {
			this.moduleStarter = ModuleStarter.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The pool is ready once the next call returns, which is why initialized is set in this
		// constructor and not in a separate step.
		connectionPoolMgr = new ConnectionPoolwithDataSource();
		((ConnectionPoolwithDataSource)connectionPoolMgr).initialize(dataSource);
		initialized = true;
	}
	
	private JDBCLoginModule (ModuleStarter moduleStarter, String dataSource) throws NamingException {
		if (null == moduleStarter) {
			throw new IllegalArgumentException(Common.format(2300089, new Object [] {"moduleStarter", moduleStarter}));
		}
		connectionPoolMgr = new ConnectionPoolwithDataSource();
		((ConnectionPoolwithDataSource)connectionPoolMgr).initialize(dataSource);
		policyFailCount = DEFAULT_POLICY_FAILCOUNT;
		this.moduleStarter = moduleStarter;
		initialized = true;
	}
	
	/**
	 * Configures the DBCP pool and records the provider name. It must follow a DBCP getInstance
	 * call because the cast below needs the DBCP pool. saxParser is not null-checked here, unlike
	 * the driver and URL.
	 */
	public void initializeDBCP(String jdbcDriver, String saxParser, String jdbcURL, String identityProviderName) throws Exception {
		if (connectionType != JDBC_TYPE_DBCP) {
			throw new IllegalArgumentException("connection type is invalid");
		}
		
		if (null == jdbcDriver) {
			throw new IllegalArgumentException(Common.format(2300089, new Object [] {"JDBC Driver", jdbcDriver}));
		}
		if (null == jdbcURL) {
			throw new IllegalArgumentException(Common.format(2300089, new Object [] {"JDBC URL", jdbcURL}));
		}
		
		((DBCPConnectionPoolMgr) connectionPoolMgr).initialize(jdbcDriver, saxParser, jdbcURL);
		this.identityProviderName = identityProviderName;
		initialized = true;
	}
	
	/**
	 * Returns true only when the status row is active, the stored value matches the hex-encoded
	 * hash, and the reset of the fail count succeeds. If no connection can be acquired it returns
	 * false and throws nothing. Example: with a limit of 3 and a stored count of 2, a wrong
	 * password raises the count to 3; with a stored count of 3, the next wrong password sets the
	 * status to USERSTATUS_DISABLE.
	 */
	public boolean login(String identity, String password) throws IllegalArgumentException, RuntimeException {
		Connection connection = null;
		String hashedPassword = null;
		
		if (null == identity) {
			throw new IllegalArgumentException(Common.format (2300089, new Object[] {"identity", identity}));
		}
		if (null == password) {
			throw new IllegalArgumentException(Common.format (2300089, new Object[] {"password", password}));
		}
		if (null == moduleStarter) {
			throw new IllegalArgumentException(Common.format (2300089, new Object[] {"moduleStarter", moduleStarter}));
		}
		if (!initialized) {
			throw new RuntimeException("DBCPConnectionPoolMgr is not initialized");
		}
		
		try {
			connection = connectionPoolMgr.acquire ();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			// authentication compares plain strings, so the password must be hashed and
			// hex-encoded here to match the stored form. The hash needs moduleStarter, hence the
			// null check above.
			hashedPassword = Hex.encode(SSOUtil.generateHashCode (moduleStarter, password));
			//사용자 상태 확인
			if (!isValidUserAccount (connection, identity)) {
				return false;
			}
			
			//비밀번호 인증
			if (!authentication (connection, identity, hashedPassword)) {
				// The limit is read again on each failure, so a change to the policy row applies
				// to the next failed attempt.
				policyFailCount = getLoginFailCount (connection, identityProviderName);
				//로그인 실패 이력 관리
				loginFail (connection, identity, policyFailCount);
				return false;
			} else {
				// A password match still returns false if the count cannot be reset to zero.
				if (!resetFailCount (connection, identity)) {
					return false;
				}
			}
		} finally {
			try {
				// A failure to release the connection is swallowed so it cannot replace the
				// method's result.
				connectionPoolMgr.release (connection);
			} catch (SQLException e) {
				
			}
		}
		
		return true;
	}
	
	/**
	 * 뉴 IDP 프로바이더에 지정된 로그인 실패 허용 횟수를 반환한다.
	 * @param connection
	 * @param identityProviderName
	 * @return 로그인 실패 허용 횟수
	 */
	private int getLoginFailCount (Connection connection, String identityProviderName) {
		if (null == connection) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"connection", connection}));
		}
		
		PreparedStatement prepareStatement = null;
		ResultSet resultSet = null;
		// Returned unchanged when the provider has no policy row or the query throws, so the limit
		// falls back to 3.
		int retLimitFailCount = DEFAULT_POLICY_FAILCOUNT;
		String query = "SELECT login_limit "
				+ "FROM syskeeper_sso_policy_auth "
				+ "WHERE identity_provider_name = ? ";
		
		try {
			prepareStatement = connection.prepareStatement (query);
			// identityProviderName stays null unless initializeDBCP ran. An SQL equality test with
			// null matches no row, so the default applies.
			prepareStatement.setString(1, identityProviderName);
			resultSet = prepareStatement.executeQuery ();
			
			if (resultSet.next ()) {
				// Only the first matching row is used.
				retLimitFailCount = resultSet.getInt (1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
				}
			}
			if (prepareStatement != null) {
				try {
					prepareStatement.close();
				} catch (SQLException e) {
				}
			}
		}
		return retLimitFailCount;
	}
	
	/**
	 * Records one failed password attempt: below the limit the count goes up, at or above it the
	 * account is disabled. Returns false when the identity has no status row, the account is not
	 * active, or a query fails; login ignores the result.
	 */
	private boolean loginFail (Connection connection, String identity, int policyFailCount) {
		if (null == connection) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"connection", connection}));
		}
		if (null == identity) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"identity", identity}));
		}
		
		PreparedStatement prepareStatement = null;
		ResultSet resultSet = null;
		int retFailCount = 0;
		int retStatus = USERSTATUS_ACTIVE;
		String query = "SELECT status, login_fail_count "
				+ "FROM syskeeper_sso_user_status "
				+ "WHERE identity = ?";
		
		try {
			prepareStatement = connection.prepareStatement (query);
			prepareStatement.setString(1, identity);
			resultSet = prepareStatement.executeQuery ();
			
			if (resultSet.next ()) {
				retStatus = resultSet.getInt (1);
				retFailCount = resultSet.getInt (2);
			} else {	//계정이 없는 경우
				return false;
			}
			
			// An account that is not active is left as it is, so its count stops changing.
			if (retStatus != USERSTATUS_ACTIVE) {
				//TODO 로그 기록
				//사용자 ID가 비활성화된 경우 상태에 맞는 로그 기록
				return false;
			}
			
			// Example with a limit of 3: counts 0, 1 and 2 go to increaseFailCount, while 3 or
			// more disables the account.
			if (retFailCount < policyFailCount) {
				//로그인 실패 횟수가 허용 범위 미만인 경우
				//로그인 실패 횟수를 증가 시킨다.
				increaseFailCount (connection, identity, policyFailCount);
			} else {
				//로그인 실패 횟수가 허용 횟수 이상인 경우
				//사용자를 비활성화 시킨다.
				updateUserStatus (connection, identity, USERSTATUS_DISABLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (SQLException e) {
				}
			}
			if (prepareStatement != null) {
				try {
					prepareStatement.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 사용자의 계정상태를 업데이트 한다.
	 * @param connection
	 * @param identity
	 * @param status
	 * @return 업데이트 성공 여부
	 */
	private boolean updateUserStatus (Connection connection, String identity, int status) {
		if (null == connection) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"connection", connection}));
		}
		if (null == identity) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"identity", identity}));
		}
		
		PreparedStatement prepareStatement = null;
		String query = "UPDATE syskeeper_sso_user_status "
				+ "SET status = ? "
				+ "WHERE identity = ?";
		
		try {
			prepareStatement = connection.prepareStatement(query);
			prepareStatement.setInt(1, status);
			prepareStatement.setString(2, identity);
			
			// Affects zero rows, with no error, if the identity has no status row; true is still
			// returned.
			prepareStatement.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (prepareStatement != null) {
				try {
					prepareStatement.close();
				} catch (SQLException e) {
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Sets the count back to zero after a password match. Like updateUserStatus, it reports true
	 * even when no row matched.
	 */
	private boolean resetFailCount (Connection connection, String identity) {
		if (null == connection) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"connection", connection}));
		}
		if (null == identity) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"identity", identity}));
		}
		
		PreparedStatement prepareStatement = null;
		String query = "UPDATE syskeeper_sso_user_status "
				+ "SET login_fail_count = 0 "
				+ "WHERE identity = ?";
		
		try {
			prepareStatement = connection.prepareStatement(query);
			prepareStatement.setString (1, identity);
			prepareStatement.executeUpdate ();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (prepareStatement != null) {
				try {
					prepareStatement.close ();
				} catch (SQLException e) {
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Adds one to the stored count in the database, capped at policyFailCount by the CASE
	 * expression. The select first checks that the row exists and returns false if it does not.
	 */
	private boolean increaseFailCount (Connection connection, String identity, int policyFailCount) {
		if (null == connection) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"connection", connection}));
		}
		if (null == identity) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"identity", identity}));
		}
		
		ResultSet resultSet = null;
		PreparedStatement prepareStatement = null;
		int retFailCount = 0;
		String selectQuery = "SELECT login_fail_count "
				+ "FROM syskeeper_sso_user_status "
				+ "WHERE identity = ?";
		// Placeholders 1 and 2 both get policyFailCount. With a limit of 3, a count of 2 becomes
		// 3, and a count already at 3 stays at 3.
		String updateQuery = "UPDATE syskeeper_sso_user_status "
				+ "SET login_fail_count = CASE WHEN login_fail_count + 1 >= ? THEN ? ELSE login_fail_count + 1 END "
				+ "WHERE identity = ?";
		
		try {
			//로그인 실패 횟수를 가져온다.
			prepareStatement = connection.prepareStatement(selectQuery);
			prepareStatement.setString(1, identity);
			resultSet = prepareStatement.executeQuery ();
			
			if (resultSet.next ()) {
				retFailCount = resultSet.getInt (1);
			} else {
				return false;	//계정이 존재하지 않는 경우
			}
			
			retFailCount++;
			if (retFailCount >= policyFailCount) {
				retFailCount = policyFailCount;
			}
			
			//로그인 실패 횟수를 증가 시킨다.
			prepareStatement.close ();
			// The select statement is closed just before this reassignment because the finally
			// block closes only the last statement assigned.
			prepareStatement = connection.prepareStatement(updateQuery);
			prepareStatement.setInt(1, policyFailCount);
			prepareStatement.setInt(2, policyFailCount);
			prepareStatement.setString(3, identity);
			
			prepareStatement.executeUpdate ();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close ();
				} catch (SQLException e) {
				}
			}
			if (prepareStatement != null) {
				try {
					prepareStatement.close ();
				} catch (SQLException e) {
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true only if the identity has a status row whose status is USERSTATUS_ACTIVE. A
	 * missing row or an SQLException gives false.
	 */
	private boolean isValidUserAccount (Connection connection, String identity) {
		if (null == connection) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"connection", connection}));
		}
		if (null == identity) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"identity", identity}));
		}
		
		PreparedStatement prepareStatement = null;
		ResultSet resultSet = null;
		int userStatus = USERSTATUS_ACTIVE;
		String query = "SELECT status "
				+ "FROM syskeeper_sso_user_status "
				+ "where identity = ?";
		
		try {
			prepareStatement = connection.prepareStatement(query);
			prepareStatement.setString(1, identity);
			
			resultSet = prepareStatement.executeQuery ();
			
			if (resultSet.next ()) {
				userStatus = resultSet.getInt (1);
			} else {
				//TODO 로깅
				//계정정보 정상 여부에 따른 분기문 필요
				//계정이 존재하지 않거나 권한 이상이 있는 경우
				//권한에 대한 예외처리 필요
				return false;
			}
			
			if (userStatus != USERSTATUS_ACTIVE) {
				//TODO 로깅
				//계정상태에 따른 분기문 작성 필요
				//계정이 비활성화 되었을 경우
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close ();
				} catch (SQLException e) {
				}
			}
			if (prepareStatement != null) {
				try {
					prepareStatement.close ();
				} catch (SQLException e) {
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Compares the already hashed password with the stored value by exact string equality. A
	 * missing user row, a null stored value or an SQLException all give false.
	 */
	private boolean authentication (Connection connection, String identity, String password) {
		if (null == connection) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"connection", connection}));
		}
		if (null == identity) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"identity", identity}));
		}
		if (null == password) {
			throw new IllegalArgumentException (Common.format (2300089, new Object[] {"password", password}));
		}
		
		PreparedStatement prepareStatement = null;
		ResultSet resultSet = null;
		String pw = null;
		// This reads syskeeper_sso_user, not the status table, so an identity can pass
		// isValidUserAccount and still fail here for lack of a row.
		String query = "SELECT password "
				+ "FROM syskeeper_sso_user "
				+ "WHERE identity = ?";
		
		try {
			prepareStatement = connection.prepareStatement (query);
			prepareStatement.setString(1, identity);
			
			resultSet = prepareStatement.executeQuery ();
			
			if (resultSet.next ()) {
				pw = resultSet.getString (1);
				if (!password.equals(pw)) {
					//TODO 로깅
					//로그인에 실패할 경우
					return false;
				}
			} else {
				//TODO 로깅
				//계정이 존재하지 않는 경우
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close ();
				} catch (SQLException e) {
				}
			}
			if (prepareStatement != null) {
				try {
					prepareStatement.close ();
				} catch (SQLException e) {
				}
			}
		}
		
		return true;
	}
}

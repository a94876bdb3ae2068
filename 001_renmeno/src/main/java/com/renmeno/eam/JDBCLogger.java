/*
 * Writes session, event and access records into three database tables, using connections taken
 * from a pool. It also reads access counts back from the access table, grouped by user, resource,
 * day or hour. Each public method checks the flag set by init, acquires a connection, hands the
 * work to a private helper that runs a prepared statement, and returns the connection in a finally
 * block. If the logger is not initialized or no connection can be had, the record is printed to
 * the console with a numeric message code instead. A failed write is retried once on a fresh
 * connection. destroy clears the flag, so init must be called again before the next use.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.dbconnector.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * JDBC 방식으로 데이터베이스에 로그 정보를 저장하는 클래스
 */
public class JDBCLogger {

	/**
	 * JDBC 방식으로 연결하다 보니 Connection 을 획득하여 사용하고 반환하는 비용이 고려되어야 한다.
	 * 따라서, ConnectionPool 을 운용하고 여기에서 Connection 을 획득토록 한다.
	 */
	private ConnectionPool connectionPool;

	/**
	 * Initialize 되었는지 여부
	 */
	private boolean init;

	/**
	 * JDBCLogger 를 초기화한다.
	 * @param connectionPool
	 * 사용할 connection pool
	 */
	public void init(ConnectionPool connectionPool) {
		// Setting init to true is what lets the log and statistics methods use the pool. They
		// check the flag, and so do logAccess and delete.
		this.connectionPool = connectionPool;
		this.init = true;
	}

	/**
	 * JDBCLogger 를 소멸한다.
	 * connection pool 을 소멸시키고 초기화되지 않은 상태로 되돌린다.
	 */
	public void destroy() {

		// The null check covers destroy being called before init. The pool reference is kept
		// afterwards, but with init false every method falls back to console output.
		if (this.connectionPool != null)
			this.connectionPool.destroy();
		this.init = false;
	}

	/**
	 * Session 로깅 정보를 데이터베이스 서버에 전달한다.
	 * @param sid
	 * 세션아이디
	 * @param session
	 * 보안단계 세션아이디
	 * @param oper
	 * 로그인/로그아웃 구분
	 * @param time
	 * 로그인/로그아웃 발생 시간
	 * @param service
	 * 로그인/로그아웃 발생 서비스명
	 * @param id
	 * 사용자 아이디
	 * @param idtype
	 * 사용자아이디 타입
	 * @param client
	 * 클라이언트 유형
	 */
	public void logSession(String sid,
			String session,
			byte oper,
			long time,
			String service,
			String id,
			String idtype,
			String client) {
		// Nothing is thrown to the caller. The record goes to the console with code 1200049, and a
		// new Exception is created only so that its stack trace shows where the call came from.
		if (!this.init) {
			Common.println(
				"[SESSION]"
					+ sid
					+ ","
					+ session
					+ ","
					+ oper
					+ ","
					+ time
					+ ","
					+ service
					+ ","
					+ id
					+ ","
					+ idtype
					+ ","
					+ client);
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return;
		}

		// A failed acquire is only printed. con stays null, so the next check sends the record to
		// the console with code 1200019.
		Connection con = null;
		try {
			con = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (con == null) {
			Common.println(
				"[SESSION]"
					+ sid
					+ ","
					+ session
					+ ","
					+ oper
					+ ","
					+ time
					+ ","
					+ service
					+ ","
					+ id
					+ ","
					+ idtype
					+ ","
					+ client);
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return;
		}
		try {
			logSession(
				con,
				sid,
				session,
				oper,
				time,
				service,
				id,
				idtype,
				client);
		} finally {
			// Release runs in finally, so the connection goes back to the pool even when the
			// helper throws. A release failure is only printed.
			try {
				connectionPool.release(con);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the retry logic apart from the pool handling in the public overload. A non-SQL
	 * Throwable from the first attempt lands in the outer handler and is printed with code
	 * 1000000, so no exception reaches the caller.
	 */
	private void logSession(
		Connection con,
		String sid,
		String session,
		byte oper,
		long time,
		String service,
		String id,
		String idtype,
		String client) {

		try {
			this._logLoginout(
				con,
				sid,
				session,
				oper,
				time,
				service,
				id,
				idtype,
				client);
		} catch (SQLException ex) {
			// 실패하면 커넥션을 새로 받아 한 번 더 시도한다
			try {
				// On an SQLException a new connection is taken, and the write is tried once more
				// on it; the failed connection is returned by the caller. If that also fails, the
				// record is printed to the console along with the first exception, not the second.
				con = connectionPool.acquire();
				if (con != null) {
					try {
						_logLoginout(
							con,
							sid,
							session,
							oper,
							time,
							service,
							id,
							idtype,
							client);
					} finally {
						// The retry connection is released even when the second insert throws.
						// That throw then reaches the Throwable handler, which prints the record
						// to the console.
						connectionPool.release(con);
					}
				} else {
					Common.println(
						"[SESSION]"
							+ sid
							+ ","
							+ session
							+ ","
							+ oper
							+ ","
							+ time
							+ ","
							+ service
							+ ","
							+ id
							+ ","
							+ idtype
							+ ","
							+ client);
				}
			} catch (Throwable ex1) {
				Common.println(
					"[SESSION]"
						+ sid
						+ ","
						+ session
						+ ","
						+ oper
						+ ","
						+ time
						+ ","
						+ service
						+ ","
						+ id
						+ ","
						+ idtype
						+ ","
						+ client);
				Common.println("[FATAL][1000000]");
				Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
			}
		} catch (Throwable ex1) {
			Common.println("[TMAXEAM][FATAL][1000000]");
			Common.println(Common.format(1000000, new Object[]{Common.toString(ex1)}));
		}
	}

	/**
	 * Each string is cut to its column limit before binding: sid to 256 characters, idtype to 8,
	 * and the other strings to 128. For example, a 300-character sid keeps its first 256
	 * characters. A null string throws NullPointerException at length(), and logSession's
	 * Throwable handlers catch it.
	 */
	private void _logLoginout(
		Connection con,
		String sid,
		String session,
		byte oper,
		long time,
		String service,
		String id,
		String idtype,
		String client) throws SQLException {

		PreparedStatement stmt =
			con.prepareStatement(
				"insert into syskeeper_eam_session (f_sid,f_session,f_oper,f_time,f_service,f_id,f_idtype,f_client)"
					+ " values(?,?,?,?,?,?,?,?)");
		stmt.setString(1, sid.length() > 256 ? sid.substring(0, 256) : sid);

		stmt.setString(2, session.length() > 128 ? session.substring(0, 128) : session);
		stmt.setByte(3, oper);
		// time is epoch milliseconds, so it maps directly to a Timestamp.
		stmt.setTimestamp(4, new Timestamp(time));
		stmt.setString(5, service.length() > 128 ? service.substring(0, 128) : service);
		stmt.setString(6, id.length() > 128 ? id.substring(0, 128) : id);
		stmt.setString(7, idtype.length() > 8 ? idtype.substring(0, 8) : idtype);
		stmt.setString(8, client.length() > 128 ? client.substring(0, 128) : client);
		// The statement is closed in finally. Commit is reached only after executeUpdate succeeds,
		// so a failed insert leaves nothing committed by this method.
		try {
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
		con.commit();
	}

	/**
	 * 로그 정보를 DBMS 에 기록한다.
	 * @param source
	 * 소스 명
	 * @param level
	 * 로그 레벨
	 * @param code
	 * 에러 코드
	 * @param time
	 * 발생 시간
	 * @param suc
	 * 성공 여부
	 * @param action
	 * 동작 내용
	 * @param desc
	 * 설명
	 */
	public void log(
		String source,
		byte level,
		int code,
		long time,
		boolean suc,
		byte action,
		String desc) {

		// Follows the same path as logSession: flag check, acquire, the private helper with one
		// retry, then release in finally.
		if (!this.init) {
			Common.println("[FATAL][" + code + "]" + source + "," + time + "," + suc + "," + action + "," + desc);
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			Common.println(source + "," + time + "," + suc + "," + action + "," + desc);
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return;
		}
		try {
			log(connection, source, level, code, time, suc, action, desc);
		} finally {
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tries the insert once more on a new connection after an SQLException. If that also fails or
	 * no connection is available, the entry is printed with its level and code; the first
	 * exception is the one reported.
	 */
	private void log(
		Connection con,
		String source,
		byte level,
		int code,
		long time,
		boolean suc,
		byte action,
		String desc) {
		try {
			_log(con, source, level, code, time, suc, action, desc);
		} catch (SQLException ex) {
			try {
				con = connectionPool.acquire();
				if (con != null) {
					try {
						_log(con, source, level, code, time, suc, action, desc);
					} finally {
						connectionPool.release(con);
					}
				} else {
					Common.println(
						"["
							+ level
							+ "]["
							+ code
							+ "]"
							+ source
							+ ","
							+ time
							+ ","
							+ suc
							+ ","
							+ action
							+ ","
							+ desc);
				}
			} catch (Throwable ex1) {
				Common.println(
					"["
						+ level
						+ "]["
						+ code
						+ "]"
						+ source
						+ ","
						+ time
						+ ","
						+ suc
						+ ","
						+ action
						+ ","
						+ desc);
				Common.println("[TMAXEAM][FATAL][1000000]");
				Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
			}
		}catch (Throwable ex1) {
			Common.println("[TMAXEAM][FATAL][1000000]");
			Common.println(Common.format(1000000, new Object[]{Common.toString(ex1)}));
		}
	}

	private void _log(
		Connection con,
		String source,
		byte level,
		int code,
		long time,
		boolean suc,
		byte action,
		String desc) throws SQLException {

		PreparedStatement stmt =
			con.prepareStatement(
				"insert into syskeeper_eam_log "
					+ "(f_service,f_level,f_code,f_oper,f_time,f_suc,f_desc)"
					+ " values(?,?,?,?,?,?,?)");
		// source is cut to 256 characters and desc to 1024. A null for either throws at length()
		// and is caught by the caller's Throwable handler.
		stmt.setString(1,
			source.length() > 256 ? source.substring(0, 256) : source);
		stmt.setByte(2, level);
		stmt.setInt(3, code);
		// The action byte is stored in the f_oper column.
		stmt.setByte(4, action);
		stmt.setTimestamp(5, new Timestamp(time));
		// The boolean is stored as byte 1 for success and 0 for failure.
		stmt.setByte(6, (byte) (suc ? 1 : 0));
		stmt.setString(7,
			desc.length() > 1024 ? desc.substring(0, 1024) : desc);
		try {
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
		con.commit();
	}

	/**
	 * Console fallback for a batch. Each line takes the current time from SSOUtil.getTime and
	 * prints (*) where identity and client IP would go, so those two fields are not written.
	 */
	private void logAccessSuccess(Iterator itr) {
		while (itr.hasNext()) {
			Logger.AccessEntry ae = (Logger.AccessEntry) itr.next();
			Common.println("[ACCESS]" + ae.service + "," + SSOUtil.getTime() + "," + true + ",(*),(*)," + ae.resource + "," + ae.count);
		}
	}

	/**
	 * 서버에 접속한 클라이언트들에 대한 로깅 정보를 DBMS 에 기록한다.
	 * @param list accesslist
	 */
	public void logAccessSuccess(List list) {
		// Writes a whole list of Logger.AccessEntry items on one connection. The entries are
		// inserted without committing, and one commit covers them all.
		if (!this.init) {
			logAccessSuccess(list.iterator());
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			logAccessSuccess(list.iterator());
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return;
		}

		try {
			Iterator itr = list.iterator();
			while (itr.hasNext()) {
				Logger.AccessEntry ae = (Logger.AccessEntry) itr.next();
				// Each row gets the current time at insert, not a time carried by the entry. The
				// count is taken from the entry.
				_logAccess(
					connection,
					ae.service,
					SSOUtil.getTime(),
					true,
					ae.identity,
					ae.clientIp,
					ae.resource,
					ae.count,
					false);
			}
			// A single commit for the whole batch. If any insert or the commit fails, the catch
			// replays the entire list from the first entry on a new connection.
			connection.commit();
		} catch (SQLException ex) {
			try {
				// The failed connection is returned before a new one is acquired, so the retry
				// does not hold two connections at once.
				connectionPool.release(connection);
				connection = connectionPool.acquire();
				if (connection != null) {
					Iterator itr = list.iterator();
					while (itr.hasNext()) {
						Logger.AccessEntry ae = (Logger.AccessEntry) itr.next();
						_logAccess(
							connection,
							ae.service,
							SSOUtil.getTime(),
							true,
							ae.identity,
							ae.clientIp,
							ae.resource,
							ae.count,
							false);
					}
					connection.commit();
				} else {
					logAccessSuccess(list.iterator());
				}
			} catch (SQLException ex1) {
				// Only SQLException is caught here. Other exceptions, such as a ClassCastException
				// from an element that is not an AccessEntry, propagate to the caller after the
				// finally block runs.
				logAccessSuccess(list.iterator());
				Common.println("[FATAL][1000000]");
				Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
			}
		} finally {
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 서버에 접속한 클라이언트들에 대한 로깅 정보를 DBMS 에 기록한다.
	 * @param source
	 * 소스 명
	 * @param time
	 * 발생 시간
	 * @param suc
	 * 성공 여부
	 * @param id
	 * 사용자 아이디
	 * @param ip
	 * 클라이언트 아이피
	 * @param resource
	 * 접속한 자원 명
	 * @param count
	 * 접속 횟수
	 */
	public void logAccess(
		String source,
		long time,
		boolean suc,
		String id,
		String ip,
		String resource,
		int count) {

		// Writes one access record and commits it at once, passing true for the commit flag. The
		// console fallback prints SSOUtil.getTime, not the time argument.
		if (!this.init) {
			Common.println("[ACCESS]" + source + "," + SSOUtil.getTime() + "," + suc + "," + id + "," + ip + "," + resource + "," + count);
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			Common.println("[ACCESS]" + source + "," + SSOUtil.getTime() + "," + suc + "," + id + "," + ip + "," + resource + "," + count);
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return;
		}
		try {
			_logAccess(
				connection,
				source,
				time,
				suc,
				id,
				ip,
				resource,
				count,
				true);
		}catch (SQLException ex) {
			try {
				// The failed connection is returned before the single retry on a freshly acquired
				// one.
				connectionPool.release(connection);
				connection = connectionPool.acquire();
				if (connection != null) {
					_logAccess(
						connection,
						source,
						time,
						suc,
						id,
						ip,
						resource,
						count,
						true);
				} else {
					Common.println("[ACCESS]" + source + "," + SSOUtil.getTime() + "," + suc + "," + id + "," + ip + "," + resource + "," + count);
				}
			} catch (Throwable ex1) {
				Common.println("[ACCESS]" + source + "," + SSOUtil.getTime() + "," + suc + "," + id + "," + ip + "," + resource + "," + count);
				Common.println("[FATAL][1000000]");
				Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
			}
		} catch (Throwable ex1) {
			Common.println("[FATAL][1000000]");
			Common.println(Common.format(1000000, new Object[]{Common.toString(ex1)}));
		} finally {
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prints statistics entries to the console as comma-separated fields, with the entry time
	 * formatted by Timestamp.toString.
	 */
	private void logStatistics(Iterator itr) {
		while (itr.hasNext()) {
			Logger.LogStatisticsEntry lse = (Logger.LogStatisticsEntry) itr.next();
			Common.println(
				lse.sid
					+ ","
					+ lse.id
					+ ","
					+ lse.idType
					+ ","
					+ lse.clientIp
					+ ","
					+ lse.resource
					+ ","
					+ new Timestamp(lse.time).toString()
					+ ","
					+ lse.result);
		}
	}

	/**
	 * source and resource are cut to 256 characters, id to 32 and ip to 16. With commit false, the
	 * batch caller commits all rows once at the end.
	 */
	private void _logAccess(
		Connection con,
		String source,
		long time,
		boolean suc,
		String id,
		String ip,
		String resource,
		int count,
		boolean commit) throws SQLException {
		PreparedStatement stmt =
			con.prepareStatement(
				"insert into syskeeper_eam_accesslog (f_service,f_time,f_suc,f_identity,f_clientip,f_resource,f_count)"
					+ " values(?,?,?,?,?,?,?)");
		stmt.setString(1, source.length() > 256 ? source.substring(0, 256) : source);
		stmt.setTimestamp(2, new Timestamp(time));
		stmt.setByte(3, (byte) (suc ? 1 : 0));
		stmt.setString(4, id.length() > 32 ? id.substring(0, 32) : id);
		stmt.setString(5, ip.length() > 16 ? ip.substring(0, 16) : ip);
		stmt.setString(6, resource.length() > 256 ? resource.substring(0, 256) : resource);
		stmt.setInt(7, count);
		try {
			stmt.executeUpdate();
		} finally {
			stmt.close();
		}
		if (commit)
			con.commit();
	}

	/**
	 * A single mutable Calendar is shared by all instances. delete locks it while computing the
	 * cutoff so that concurrent calls cannot interleave their field updates.
	 */
	private static final Calendar calendar = new GregorianCalendar();

	/**
	 * 지정한 일 수 이전의 로그 정보를 DBMS 에서 삭제한다.
	 * @param days
	 * 보관할 일 수
	 * @param services
	 * 대상 서비스 명
	 */
	public void delete(int days, String[] services)
	{
		if (!this.init) {
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return;
		}

		// A null or empty service list releases the connection and reports code 1200055 without
		// deleting anything.
		if(services == null || services.length == 0) {
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Common.println("[FATAL][1200055]");
			new Exception(Common.format(1200055, null)).printStackTrace();
			return;
		}

		long t = 0;
		synchronized (calendar) {
			// The cutoff is now minus days × 86,400,000 ms, moved back to local midnight of that
			// day. For example, with days = 30 it is midnight 30 days ago, and only rows strictly
			// older than that are deleted. With days = 0 the cutoff is today's midnight.
			calendar.setTimeInMillis(SSOUtil.getTime() - days * 24 * 60 * 60 * 1000L);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			t = calendar.getTimeInMillis();
		}
		try {
			// An SQLException causes the whole delete set to run again on a new connection. A
			// second failure is printed with code 1000000.
			_delete(connection, t, services);
		} catch (SQLException ex1) {
			try {
				connectionPool.release(connection);
				connection = connectionPool.acquire();
				if (connection != null) {
					_delete(connection, t, services);
				}
			} catch (SQLException ex2) {
				Common.println("[TMAXEAM][FATAL][1000000]");
				Common.println(Common.format(1000000, new Object[]{Common.toString(ex2)}));
			}
		} catch (Throwable ex) {
			Common.println("[TMAXEAM][FATAL][1000000]");
			Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
		} finally {
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes from the log, access and session tables in that order, with one statement per
	 * service for each table. All deletes share one commit at the end, so nothing is committed if
	 * any of them throws.
	 */
	private void _delete(Connection con, long time, String[] services) throws SQLException {
		PreparedStatement stmt;

		for (int i = services.length - 1; i >= 0; i--) {
			stmt = con.prepareStatement("delete from syskeeper_eam_log where f_time < ? and f_service=?");
			stmt.setTimestamp(1, new Timestamp(time));
			stmt.setString(2, services[i]);
			stmt.executeUpdate();
			stmt.close();
		}

		for (int i = services.length - 1; i >= 0; i--) {
			stmt = con.prepareStatement("delete from syskeeper_eam_accesslog where f_time < ? and f_service=?");
			stmt.setTimestamp(1, new Timestamp(time));
			stmt.setString(2, services[i]);
			stmt.executeUpdate();
			stmt.close();
		}

		for (int i = services.length - 1; i >= 0; i--) {
			stmt =
				con.prepareStatement("delete from syskeeper_eam_session where f_time < ? and f_service=?");
			stmt.setTimestamp(1, new Timestamp(time));
			stmt.setString(2, services[i]);
			stmt.executeUpdate();
			stmt.close();
		}
		con.commit();
	}

	/**
	 * 사용자별 로그기록 통계를 반환한다.
	 * @param year
	 * 년도
	 * @param month
	 * 월
	 * @return 로그통계 엔트리 모음 (사용자 아이디, 접속 횟수)
	 */
	public Collection getUserStatistics(int year, int month) {
		// Counts access rows per user identity for one month. The fm prefix in 'fmMM' drops the
		// leading zero, so March formats as '3' and is compared against the bound month value 3.
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		ArrayList alData = new ArrayList();

		if (!this.init) {
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			// null means the logger is not initialized or no connection could be had. A failed
			// query instead returns the list gathered so far, which may be empty.
			return null;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return null;
		}

		try {
			String strQuery =
				"SELECT F_IDENTITY, count(*) as count from SYSKEEPER_EAM_ACCESSLOG "
					+ "WHERE to_char(f_time,'YYYY')=? and to_char(f_time, 'fmMM')=? GROUP BY F_IDENTITY";

			pstmt = connection.prepareStatement(strQuery);
			pstmt.setInt(1, year);
			pstmt.setInt(2, month);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				LogStatistics data = new LogStatistics();
				data.id = rs.getString(1);
				data.accessCount = rs.getInt(2);
				alData.add(data);
			}
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally {
			// closeQuietly handles the result set and the statement; the connection is returned to
			// the pool separately.
			CommonUtil.closeQuietly(rs, pstmt);
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return alData;
	}

	/**
	 * 자원별 로그기록 통계를 반환한다.
	 * @param year
	 * 년도
	 * @param month
	 * 월
	 * @return 로그통계 엔트리 모음 (자원 명, 접속 횟수)
	 */
	public Collection getResourceStatistics(int year, int month) {
		// Same flow as getUserStatistics, but the rows are grouped by resource name.
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		ArrayList alData = new ArrayList();

		if (!this.init) {
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return null;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return null;
		}

		try {
			String strQuery =
				"SELECT F_RESOURCE, count(*) as count from SYSKEEPER_EAM_ACCESSLOG "
					+ "WHERE to_char(f_time, 'YYYY')=? and to_char(f_time, 'fmMM')=? GROUP BY F_RESOURCE";
			pstmt = connection.prepareStatement(strQuery);
			pstmt.setInt(1, year);
			pstmt.setInt(2, month);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				LogStatistics data = new LogStatistics();
				data.resource = rs.getString(1);
				data.accessCount = rs.getInt(2);
				alData.add(data);
			}
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally {
			CommonUtil.closeQuietly(rs, pstmt);
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return alData;
	}

	/**
	 * 주어진 년, 월에 대한 일별 사용자 접속 통계치를 반환한다.
	 * @param year
	 * 년도
	 * @param month
	 * 월
	 * @return 로그통계 엔트리 모음 (일, 접속 횟수)
	 */
	public Collection getDayStatistics(int year, int month) {
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		ArrayList alData = new ArrayList();

		if (!this.init) {
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return null;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return null;
		}

		try {
			// One row per day of the month that has access records; days without records are
			// absent. The day text from 'fmdd' has no leading zero and is read back as an int.
			String strQuery =
				"SELECT to_char(f_time, 'fmdd'), count(*) as counter "
					+ "FROM SYSKEEPER_EAM_ACCESSLOG "
					+ "WHERE to_char(f_time, 'yyyy')=? and to_char(f_time, 'fmmm')=? "
					+ "GROUP BY to_char(f_time, 'mm'), to_char(f_time, 'fmdd') "
					+ "order by to_char(f_time, 'mm'), to_char(f_time, 'fmdd')";

			pstmt = connection.prepareStatement(strQuery);
			pstmt.setInt(1, year);
			pstmt.setInt(2, month);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				LogStatistics data = new LogStatistics();
				data.day = rs.getInt(1);
				data.accessCount = rs.getInt(2);
				alData.add(data);
			}
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally {
			CommonUtil.closeQuietly(rs, pstmt);
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return alData;
	}

	/**
	 * 주어진 년, 월, 일에 대한 시간별 사용자 접속 통계치를 반환한다.
	 * @param year
	 * 년도
	 * @param month
	 * 월
	 * @param day
	 * 일
	 * @return 로그통계 엔트리 모음 (시, 접속 횟수)
	 */
	public Collection getHourStatistics(int year, int month, int day) {
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		ArrayList alData = new ArrayList();

		if (!this.init) {
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return null;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return null;
		}

		try {
			// One row per hour (0–23) of the given day that has records. The day is bound as the
			// third parameter and compared against the 'fmdd' text.
			String strQuery =
				"SELECT to_char(f_time, 'fmhh24'), count(*) as counter "
					+ "FROM SYSKEEPER_EAM_ACCESSLOG "
					+ " WHERE to_char(f_time, 'yyyy')=? "
					+ "AND to_char(f_time, 'fmmm')=? "
					+ "AND to_char(f_time, 'fmdd')=? "
					+ " GROUP BY to_char(f_time, 'fmdd'), to_char(f_time, 'fmhh24') "
					+ " ORDER BY to_char(f_time, 'fmdd'), to_char(f_time, 'fmhh24') ";

			pstmt = connection.prepareStatement(strQuery);
			pstmt.setInt(1, year);
			pstmt.setInt(2, month);
			pstmt.setInt(3, day);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				LogStatistics data = new LogStatistics();
				data.hour = rs.getInt(1);
				data.accessCount = rs.getInt(2);
				alData.add(data);
			}
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally {
			CommonUtil.closeQuietly(rs, pstmt);
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return alData;
	}

	/**
	 * 주어진 년, 월에 대한 시간별 사용자 접속 통계치를 반환한다.
	 * @param year
	 * 년도
	 * @param month
	 * 월
	 * @return 로그통계 엔트리 모음 (시, 접속 횟수)
	 */
	public Collection getHourStatistics(int year, int month) {
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		ArrayList alData = new ArrayList();

		if (!this.init) {
			Common.println("[FATAL][1200049]");
			new Exception(Common.format(1200049, null)).printStackTrace();
			return null;
		}

		Connection connection = null;
		try {
			connection = this.connectionPool.acquire();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (connection == null) {
			Common.println("[FATAL][1200019]");
			new Exception(Common.format(1200019, null)).printStackTrace();
			return null;
		}

		try {
			// Counts for each hour are summed over every day of the month. For example, one access
			// at 9:00 on the 1st and one on the 15th give a single hour-9 row with count 2.
			String strQuery =
				"SELECT to_char(f_time, 'fmhh24'), count(*) as counter "
					+ "FROM SYSKEEPER_EAM_ACCESSLOG "
					+ " WHERE to_char(f_time, 'yyyy')=? "
					+ "and to_char(f_time, 'fmmm')=? "
					+ " GROUP BY to_char(f_time, 'fmhh24') "
					+ "ORDER BY to_char(f_time, 'fmhh24')";

			pstmt = connection.prepareStatement(strQuery);
			pstmt.setInt(1, year);
			pstmt.setInt(2, month);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				LogStatistics data = new LogStatistics();
				data.hour = rs.getInt(1);
				data.accessCount = rs.getInt(2);
				alData.add(data);
			}
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally {
			CommonUtil.closeQuietly(rs, pstmt);
			try {
				connectionPool.release(connection);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return alData;
	}
}

package com.renmeno.sso.statistics;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.dbconnector.ConnectionPool;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.logger.SSOAdministrationLog;
import com.renmeno.sso.logger.SSOAuditLog;
import com.renmeno.sso.logger.SSOAuthorizationLog;
import com.renmeno.sso.logger.SSOLogException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Level;

public class SSOLogProcessor {
	private ConnectionPool connectionPool;
	
	/**
	 * Selects month-level grouping in makeDateStatisticsQuery; 30 selects day-level grouping. Any
	 * other value throws IllegalArgumentException.
	 */
	private static final int MONTHLY_STATISTICS = 1;
	private static final int DAYLY_STATISTICS = 2;
	
	public SSOLogProcessor(ConnectionPool connectionPool) {
		this.connectionPool = connectionPool;
	}
	
	/**
	 * This destroys the pool passed to the constructor, which affects every other holder of the
	 * same pool.
	 */
	public void destroy() {
		if(connectionPool != null) {
			connectionPool.destroy();
		}
	}
	
	private String getPrioritySql(String priority) {
		StringBuffer result = new StringBuffer();
		String or = " or ";
		boolean isFirst = true;
		// log4j's Level.toLevel returns DEBUG for a null or unrecognised name, so a null priority
		// still yields a clause listing all five levels.
		Level level = Level.toLevel(priority);
		// 주어진 priority 이상의 모든 priority를 OR 조건으로 묶기 위해 의도적으로 fall-through 한다.
		switch(level.toInt()) {
		case Level.DEBUG_INT:
			if(isFirst)
				result.append(" (");
			result.append("priority = 'DEBUG' ");
			isFirst = false;
		case Level.INFO_INT:
			if(isFirst)
				result.append(" (");
			else
				result.append(or);
			result.append("priority = 'INFO' ");
			isFirst = false;
		case Level.WARN_INT:
			if(isFirst)
				result.append(" (");
			else
				result.append(or);
			result.append("priority = 'WARN' ");
			isFirst = false;
		case Level.ERROR_INT:
			if(isFirst)
				result.append(" (");
			else
				result.append(or);
			result.append("priority = 'ERROR' ");
			isFirst = false;
		case Level.FATAL_INT:
			if(isFirst)
				result.append(" (");
			else
				result.append(or);
			result.append("priority = 'FATAL' ");
			isFirst = false;
		}
		// Levels that match no case, such as ALL or OFF, leave the buffer empty, and callers then
		// add no priority condition. With "WARN" the result is " (priority = 'WARN'  or priority =
		// 'ERROR'  or priority = 'FATAL' ) ".
		if(isFirst == false)
			result.append(") ");
		return result.toString();
	}
	
	/**
	 * addContentQueryStringWithList로 만든 LIKE 조건의 파라미터 값을 차례대로 설정한다. subject이 null인 경우에는
	 * '%A%' 와 같은 값을, subject이 있는 경우에는 '%subject[A]%' 와 같은 값을 설정한다.
	 * @return 다음에 설정할 파라미터의 위치
	 */
	private int bindContentQueryParameters(PreparedStatement statement, int parameterIndex,
											ArrayList list, String subject) throws SQLException {
		// A null or empty list binds nothing and returns parameterIndex unchanged. This matches
		// addContentQueryStringWithList producing no placeholders for the same list.
		if (null == list) return parameterIndex;
		Iterator iterator = list.iterator();
		while(iterator.hasNext()) {
			String item = (String)iterator.next();
			// With actions [LOGIN, LOGOUT] and subject "action", starting at 3, this binds
			// "%action[LOGIN]%" and "%action[LOGOUT]%" and returns 5. A null subject binds
			// "%LOGIN%", which matches the word anywhere in content.
			if (null == subject) statement.setString(parameterIndex++, "%" + item + "%");
			else statement.setString(parameterIndex++, "%" + subject + "[" + item + "]%");
		}
		return parameterIndex;
	}
	
	/**
	 * 주어진 리스트를 이용하여 content 컬럼에 대한 LIKE 조건 문장을 만든다. 리스트의 각 항목마다
	 * " AND ( content LIKE ? OR content LIKE ?) " 와 같은 query문을 만들며, 값은
	 * bindContentQueryParameters로 설정한다.
	 * @param list query 문장을 만드는데 필요한 리스트
	 * @param subject 함께 붙은 key값
	 * @return 주어진 리스트와 subject을 이용하여 만들어진 query문 문장, 리스트가 null이거나 비어 있으면 빈 문자열
	 */
	private String addContentQueryStringWithList(ArrayList list, String subject) {
			StringBuffer result = new StringBuffer();
			
		String item = null;
		if (null == list) return result.toString();
		
		Iterator iterator = list.iterator();
		if (false == iterator.hasNext()) return result.toString();
		
		item = (String)iterator.next();
		// The text depends only on the number of items, because values are bound separately. Three
		// items give " AND ( content LIKE ? OR content LIKE ? OR content LIKE ?) ".
		result.append(" AND ( content LIKE ?");
		
		while(iterator.hasNext()) {
			item = (String)iterator.next();
			result.append(" OR content LIKE ?");
		}
		result.append(") ");
		
		return result.toString();
	}
	
	
	public Collection getAuditLog(
			String tableName,
			ArrayList userIDs,
			Timestamp fromTime,
			Timestamp toTime,
			ArrayList serviceAgents,
			String priority,
			ArrayList actions) {
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
			
		ArrayList resultData = new ArrayList();
			
		if(tableName == null) {
			throw new SSOLogException(Common.format(2500001, null));
		}
			
		if(connectionPool == null) {
			throw new SSOLogException(Common.format(2500002, null));
		}
			
			
		Connection connection = null;
		StringBuffer preparedStatementSql = null;
		
		try {
			connection = connectionPool.acquire();
			preparedStatementSql = new StringBuffer();	

			preparedStatementSql.append("SELECT sequence_number, log_date, priority, content ")
								.append(" FROM ").append(tableName)
								.append(" WHERE (log_date BETWEEN ? AND ?) ");
			
			String prioritySql = getPrioritySql(priority);
			if((prioritySql != null) && (prioritySql.equals("") == false)) {
				preparedStatementSql.append(" AND ").append(prioritySql);
			}
			
			// The order actions, userIDs, serviceAgents must be the same as the bind order below,
			// or values land on the wrong placeholders.
			preparedStatementSql.append(addContentQueryStringWithList(actions,"action"));
			
			preparedStatementSql.append(addContentQueryStringWithList(userIDs,"id"));
			
			preparedStatementSql.append(addContentQueryStringWithList(serviceAgents,"service_agent"));
				
			preparedStatement = connection.prepareStatement(preparedStatementSql.toString());
			preparedStatement.setTimestamp(1, fromTime);
			preparedStatement.setTimestamp(2, toTime);
			// Indexes 1 and 2 hold the BETWEEN bounds, so content parameters start at 3.
			int parameterIndex = bindContentQueryParameters(preparedStatement, 3, actions, "action");
			parameterIndex = bindContentQueryParameters(preparedStatement, parameterIndex, userIDs, "id");
			bindContentQueryParameters(preparedStatement, parameterIndex, serviceAgents, "service_agent");
			resultSet = preparedStatement.executeQuery();
			
			String content = null;
			String id = null;
			int sequenceNumber = 0;
			long time = 0;
			String level = "";
			String temp = null;
			while(resultSet.next()) {
				sequenceNumber = resultSet.getInt(1);
				time = resultSet.getTimestamp(2).getTime();
				
				level = resultSet.getString(3);
				
				
				content = resultSet.getString(4);
				
				SSOAuditLog auditLog = new SSOAuditLog(sequenceNumber, time, level);
				
				id = getValueWithContent(content, "id", "[", "]");
				
				// The LIKE pattern also matches ids that merely contain a requested id, so the
				// exact contains() check narrows the result. Rows without an id are dropped even
				// when userIDs is null.
				if ( (id != null) && ( (userIDs == null) || userIDs.contains(id)) )  {
					
					auditLog.setId(id);
					auditLog.setIp(getValueWithContent(content, "ip", "[", "]"));
					auditLog.setServiceAgent(
						getValueWithContent(content, "service_agent", "[", "]"));
					// A missing code becomes 0 and a missing action_result becomes false. A
					// non-numeric code makes Integer.parseInt throw NumberFormatException.
					auditLog.setCode( (temp = getValueWithContent(content, "code", "[", "]")) != null ? Integer.parseInt(temp) : 0);
					auditLog.setDescription(getValueWithContent(content, "description", "[", "]"));		
					auditLog.setAction(getValueWithContent(content, "action", "[", "]"));
					auditLog.setActionResult( (temp = getValueWithContent(content, "action_result", "[", "]")) != null ? Boolean.valueOf(temp).booleanValue() : false);
					resultData.add(auditLog);
				} 
			}
		
		} catch (SQLException se) {
			// The built SQL text is included in the message to identify the failing query.
			throw new SSOException (Common.format(2500003, new Object[] {preparedStatementSql}), se);
		} finally {
			CommonUtil.closeQuietly(resultSet, preparedStatement);
			if(connectionPool != null) {
				try {
					connectionPool.release(connection);
				} catch (SQLException e) {
					e.printStackTrace();

				}
			}
		}
		// An empty result is returned as null rather than an empty collection.
		if(resultData.size() == 0) return null;
		return resultData;
	}
	
	/**
	 * 주어진 값들을 토대로 날짜별 통계를 위한 query문의 문자열을 만들어낸다. 만들어진 query문은 
	 * 주어진 테이블에서 두 시간 파라미터 사이에 발생된 로그메시지를 월 또는 일 단위와 content로 묶어 개수를 센다.
	 * @param statisticsType 월 단위(MONTHLY_STATISTICS) 또는 일 단위(DAYLY_STATISTICS) 통계 구분
	 * @param tableName 주어진 테이블 이름
	 * @param userIDs 조건으로 사용할 사용자 ID값들
	 * @param serviceAgents 조건으로 사용할 서비스 에이전트들
	 * @param actions 조건으로 사용할 액션들
	 * @return 만들어진 query문을 스트링형태로 돌려준다.
	 */
	private String makeDateStatisticsQuery(int statisticsType, String tableName, 
											ArrayList userIDs, ArrayList serviceAgents, ArrayList actions) {
		StringBuffer preparedStatementSql = new StringBuffer();
		if(MONTHLY_STATISTICS == statisticsType) {
			// Result columns are year, month, count and content here; the daily query inserts the
			// day before count. The 'fm' modifier drops leading zeros, so March comes back as "3".
			// Callers read columns by these positions.
			preparedStatementSql.append("SELECT to_char(log_date, 'yyyy'), to_char(log_date, 'fmMM'), count(*), content ");
		} else if(DAYLY_STATISTICS == statisticsType) {
			preparedStatementSql.append("SELECT to_char(log_date, 'yyyy'),  to_char(log_date, 'fmMM'), to_char(log_date, 'fmdd'), count(*), content ");
		} else {
			throw new IllegalArgumentException("Unsupport statisticsType : " + statisticsType);
		}
		preparedStatementSql.append(" FROM ").append(tableName)
							.append(" WHERE (log_date BETWEEN ? AND ?) ");
						
		preparedStatementSql.append(addContentQueryStringWithList(actions,null));
		preparedStatementSql.append(addContentQueryStringWithList(userIDs,"id"));
		preparedStatementSql.append(addContentQueryStringWithList(serviceAgents,"service_agent"));
							
		
		if(MONTHLY_STATISTICS == statisticsType) {
			// Content is part of the grouping, so each distinct content string gets its own count
			// row. Rows for the same date and agent are merged afterwards in
			// computeActionResultCountWithDateStatistics.
			preparedStatementSql.append(" GROUP BY to_char(log_date, 'yyyy'), to_char(log_date, 'fmMM'), content ");
		} else if(DAYLY_STATISTICS == statisticsType) {
			preparedStatementSql.append(" GROUP BY to_char(log_date, 'yyyy'), to_char(log_date, 'fmMM'), to_char(log_date, 'fmdd'), content ");
		}

		return preparedStatementSql.toString();
	}
	
	
	//통계 정보 산출 	
	/**
	 * 주어진 인수값을 토대로 테이블에 대한 통계 정보를 얻어온다.
	 * @param tableName 통계 정보를 추출할 신킵서 테이블 이름
	 * @param userIDs ID를 조건으로 하여 통계 정보를 얻어오기 위해 필요한 사용자 ID값들
	 * @param fromTime 검색 시작 시간
	 * @param toTime 검색 끝 시간
	 * @param serviceAgents 서비스 에이전트들
	 * @param actions 인증이나, 권한 부여 등의 문자열
	 * @return 인수값으로 주어진 사용자 ID,서비스 에이전트, 액션 등에 맞는 조건을 해결하는 통계 정보를 돌려준다.
	 */
	public Hashtable getUserStatistics(
			String tableName,
			ArrayList userIDs,
			Timestamp fromTime,
			Timestamp toTime,
			ArrayList serviceAgents,
			ArrayList actions) {
				
				ResultSet resultSet = null;
				PreparedStatement preparedStatement = null;
				
				Hashtable statisticsRecords = new Hashtable();
					
				if(tableName == null) {
					throw new SSOLogException(Common.format(2500001, null));
				}
					
				if(connectionPool == null) {
					throw new SSOLogException(Common.format(2500002, null));
				}
					
					Connection connection = null;
				StringBuffer preparedStatementSql = null;
				try {
					connection = connectionPool.acquire();
					preparedStatementSql = new StringBuffer();
					
					preparedStatementSql.append("SELECT sequence_number, log_date, priority, content ")
											.append(" FROM ").append(tableName)
											.append(" WHERE (log_date BETWEEN ? AND ?) ");
					
					// Actions are bound with a null subject, so they match anywhere in content,
					// not only inside action[...].
					preparedStatementSql.append(addContentQueryStringWithList(actions,null));
					//user ID 추가 
					preparedStatementSql.append(addContentQueryStringWithList(userIDs,"id"));
					//service agent 추가 
					preparedStatementSql.append(addContentQueryStringWithList(serviceAgents,"service_agent"));
						
					preparedStatement = connection.prepareStatement(preparedStatementSql.toString());
					preparedStatement.setTimestamp(1, fromTime);
					preparedStatement.setTimestamp(2, toTime);
					int parameterIndex = bindContentQueryParameters(preparedStatement, 3, actions, null);
					parameterIndex = bindContentQueryParameters(preparedStatement, parameterIndex, userIDs, "id");
					bindContentQueryParameters(preparedStatement, parameterIndex, serviceAgents, "service_agent");
					resultSet = preparedStatement.executeQuery();
				
					
					String content = null;
					String id = null;
					String agent = null;
					boolean ret = false;
					
					SSOUserStatistics key = null;
					while(resultSet.next()) {
					
						content = resultSet.getString(4);
						
						id = getValueWithContent(content, "id", "[", "]");
						if(null != userIDs) {
							// When userIDs is given, only an exact id match is kept. Without it,
							// rows lacking an id are counted under a null id.
							if ( (id == null) || (userIDs.contains(id) == false) ) continue;
						}
					
						agent = getValueWithContent(content, "service_agent", "[", "]");
					
						key = new SSOUserStatistics(id, agent);
										
						computeActionResultCountWithUserStatistics(key, content, statisticsRecords);
					
					}
						
					
				} catch (SQLException se) {
					throw new SSOException (Common.format(2500003, new Object[] {preparedStatementSql}), se);
				} finally {
					CommonUtil.closeQuietly(resultSet, preparedStatement);
					if(connectionPool != null) {
						try {
							connectionPool.release(connection);
						} catch (SQLException e) {
							e.printStackTrace();
					
						}
					}
				}
				if(statisticsRecords.size() == 0) 
					return null;
				else
					return statisticsRecords;
						
			}

	/**
	 * 주어진 날짜에 기반하여 일 단위로 통계정보를 얻어온다
	 */
	public ArrayList getDaylyStatistics(String tableName,
							ArrayList userIDs, 
							Timestamp fromTime, 
							Timestamp toTime, 
							ArrayList serviceAgents,
							ArrayList actions) {
					
					ResultSet resultSet = null;
					PreparedStatement preparedStatement = null;
					ArrayList statisticsRecords = new ArrayList();
					
					if(null == tableName)
						throw new SSOLogException(Common.format(2500001, null));
					
					if(null == connectionPool) {
						throw new SSOLogException(Common.format(2500002, null));
					}
					
					Connection connection = null;
					String preparedStatementSql = null;
					
					try {
						connection = connectionPool.acquire();
						
						preparedStatementSql = makeDateStatisticsQuery(	DAYLY_STATISTICS, tableName,
																		userIDs, 
																		serviceAgents,
																		actions);
						preparedStatement = connection.prepareStatement(preparedStatementSql);
						preparedStatement.setTimestamp(1, fromTime);
						preparedStatement.setTimestamp(2, toTime);
						int parameterIndex = bindContentQueryParameters(preparedStatement, 3, actions, null);
						parameterIndex = bindContentQueryParameters(preparedStatement, parameterIndex, userIDs, "id");
						bindContentQueryParameters(preparedStatement, parameterIndex, serviceAgents, "service_agent");
						resultSet = preparedStatement.executeQuery();
						
						String year = null;
						String month = null;
						String day = null;
						String content = null;
						String agent = null;
						
						int count = 0;
						
						SSODateStatistics key = null;
						while(resultSet.next()) {
						
							year = resultSet.getString(1);
							month = resultSet.getString(2);
							day = resultSet.getString(3);
							count = resultSet.getInt(4);
							content = resultSet.getString(5);
							
							agent = getValueWithContent(content, "service_agent", "[", "]");
							// Daily rows carry count at column 4 and content at column 5, one
							// later than the monthly query.
							key = new SSODateStatistics(agent, Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day) );
											
							computeActionResultCountWithDateStatistics(key, count, content, statisticsRecords);

						}
						
					} catch (SQLException se) {
						throw new SSOException (Common.format(2500003, new Object[] {preparedStatementSql}), se);
					} finally {
						CommonUtil.closeQuietly(resultSet, preparedStatement);
						if(connectionPool != null) {
							try {
								connectionPool.release(connection);
							} catch (SQLException e) {
								e.printStackTrace();
					
							}
						}
					}
					if(0 == statisticsRecords.size() )
						return null;
					else
						return statisticsRecords;
						
					
				}
	/**
	 * 주어진 날짜에 기반하여 월 단위로 통계정보를 얻어온다
	 */
	public ArrayList getMonthlyStatistics(	String tableName, ArrayList userIDs, Timestamp fromTime, Timestamp toTime,
											ArrayList serviceAgents, ArrayList actions) {
																
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		ArrayList statisticsRecords = new ArrayList();
					
		if(null == tableName)
			throw new SSOLogException(Common.format(2500001, null));
						
		if(null == connectionPool) {
			throw new SSOLogException(Common.format(2500002, null));
		}
					
		Connection connection = null;
		String preparedStatementSql = null;
		try {
			connection = connectionPool.acquire();
			preparedStatementSql =  makeDateStatisticsQuery( MONTHLY_STATISTICS, tableName, 
															userIDs, serviceAgents, actions);
							
																	
			preparedStatement = connection.prepareStatement(preparedStatementSql);
			preparedStatement.setTimestamp(1, fromTime);
			preparedStatement.setTimestamp(2, toTime);
			int parameterIndex = bindContentQueryParameters(preparedStatement, 3, actions, null);
			parameterIndex = bindContentQueryParameters(preparedStatement, parameterIndex, userIDs, "id");
			bindContentQueryParameters(preparedStatement, parameterIndex, serviceAgents, "service_agent");
			resultSet = preparedStatement.executeQuery();
						
			String year = null;
			String month = null;
			String content = null;
			String agent = null;
			String id = null;
			
			int count = 0;
						
			SSODateStatistics key = null;
						
			while(resultSet.next()) {
							
				year = resultSet.getString(1);
				month = resultSet.getString(2);
				count = resultSet.getInt(3);
				content = resultSet.getString(4);
				
				id = getValueWithContent(content, "id", "[", "]");
				if(null != userIDs){
					if ( (null == id) || (userIDs.contains(id) == false) ) continue;
				}
							
				agent = getValueWithContent(content, "service_agent", "[", "]");
				// The key carries no day, so records for the same agent and month are merged.
				key = new SSODateStatistics(agent, Integer.parseInt(year), Integer.parseInt(month));
								
				computeActionResultCountWithDateStatistics(key, count, content, statisticsRecords);
			}
						
		} catch (SQLException se) {
			throw new SSOException (Common.format(2500003, new Object[] {preparedStatementSql}), se);
		} finally {
			CommonUtil.closeQuietly(resultSet, preparedStatement);
			if(connectionPool != null) {
				try {
					connectionPool.release(connection);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		if(0 == statisticsRecords.size() )
			return null;
		else
			return statisticsRecords;
	}

	/**
	 * 신킵서 로그 테이블에 저장된 서비스 에이전트 리스트를 돌려준다.
	 */
	public HashSet getServiceList() {
		
		ResultSet resultSet = null;
		Statement statement = null;
		
		HashSet serviceSet = new HashSet();
		
		// This reads a fixed table rather than a caller-supplied one. The set keeps each agent
		// name once.
		String statementSql = "SELECT content FROM syskeeper_sso_log  WHERE content LIKE '%service_agent%'";
		
		Connection connection = null;
		
		try {
			
			connection = connectionPool.acquire();
			
			String agent = null;
			String content = null;
			
			statement = connection.createStatement();
			resultSet = statement.executeQuery(statementSql);

			while(resultSet.next()) {
				
				content = resultSet.getString(1);
				agent  = getValueWithContent(content, "service_agent", "[", "]");
				// Rows whose content mentions service_agent without a well-formed
				// service_agent[...] entry are skipped.
				if(null == agent) 	continue;
				
				serviceSet.add(agent);
			}
			
		} catch (SQLException se) {
			throw new SSOException (Common.format(2500003, new Object[] {statementSql}), se);
		} finally {
			CommonUtil.closeQuietly(resultSet, statement);
			if(null != connectionPool) {
				try {
					connectionPool.release(connection);
				} catch (SQLException e) {
					e.printStackTrace();
		
				}
			}
		}
		
		if(serviceSet.size() == 0) return null;
		return serviceSet;
		
	}

	/**
	 * 주어진 데이터 베이스 테이블 이름과, 시작 시간과 끝시간 그리고 우선 순위를 인수값으로 하여
	 * 주어진 조건에 해당하는 로그메시지들을 데이터베이스에서 읽어들인다.
	 * 데이터베이스의 content 컬럼에 기록된 로그메시지는 id[...]ip[...]service_agent[...]action[...]
	 * 와 같이 이름[값] 형태로 되어 있다고 가정한다.
	 * 주어진 인수값들 중에 우선순위의 값이 null이 아닌 경우에는 해당 priority값 이상의 priority을 가진 로그메시지들만을 읽어들인다.
	 * userID 값이 null이 아닌 경우에는 일반 감사 로그 중 ID값에 userID가 포함된 로그 메시지들만을 읽어들일 수 있도록 한다.
	 * @param tableName 신킵서 로그가 저장된 테이블의 이름
	 * @param fromTime 검색 시작 시간
	 * @param toTime 검색 끝 시간
	 * @param priority 읽어들일 신킵서 로그메시지의 우선 순위
	 * @param userID 로그를 읽어들일 사용자의 ID값
	 * @return 주어진 조건에 해당하는 신킵서 로그 메시지를 리스트 형식으로 돌려준다.
	 */
	public Collection readLogInDatabase(String tableName, Timestamp fromTime, Timestamp toTime,
										String priority, String userID) {
		
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		
		ArrayList resultData = new ArrayList();
		
		if(tableName == null) {
			throw new SSOLogException(Common.format(2500001, null), new IllegalArgumentException());
		}
		
		if(connectionPool == null) {
			throw new SSOLogException(Common.format(2500002, null), new IllegalArgumentException());
		}
		
		
		Connection connection = null;
		try {
			connection = connectionPool.acquire();
			String preparedStatementSql = new StringBuffer().append("SELECT sequence_number, log_date, priority, content FROM ")
								.append(tableName)
								.append(" WHERE (log_date BETWEEN ? AND ?) ").toString();
			
			String prioritySql = getPrioritySql(priority);
			if((prioritySql != null) && (prioritySql.equals("") == false)) {
				preparedStatementSql = new StringBuffer().append(preparedStatementSql).append(" AND ")
														.append(prioritySql).toString();
			}
				
			
			preparedStatement = connection.prepareStatement(preparedStatementSql);
			preparedStatement.setTimestamp(1, fromTime);
			preparedStatement.setTimestamp(2, toTime);
			resultSet = preparedStatement.executeQuery();
			
			String content = null;
			String action = null;
			int sequenceNumber = 0;
			long time = 0;
			String level = "";
			String temp = null;
			while(resultSet.next()) {
				sequenceNumber = resultSet.getInt(1);
				time = resultSet.getTimestamp(2).getTime();
				
				level = resultSet.getString(3);
				
				
				content = resultSet.getString(4);
				
				
				
				action = getValueWithContent(content, "action", "[", "]");
				
				// General Audit Log
				if(null == action) { 
					continue;
				} else if(action.equals("LOGIN") || 
						  action.equals("LOGOUT") ||
						  action.equals("REGISTRATION") || 
						  action.equals("DISTRIBUTION") || 
						  action.equals("DELETE")) {
					SSOAuditLog auditLog = new SSOAuditLog(sequenceNumber, time, level);
		
					String id = getValueWithContent(content, "id", "[", "]");
					// userID is matched as a substring of the id here, unlike the exact match in
					// getAuditLog. Only this general audit branch applies the userID filter.
					if (id != null && (userID == null || id.indexOf(userID) >= 0) )  {
						auditLog.setId(id);
						auditLog.setIp(getValueWithContent(content, "ip", "[", "]"));
						auditLog.setServiceAgent(getValueWithContent(content, "service_agent", "[", "]"));
						auditLog.setCode( (temp = getValueWithContent(content, "code", "[", "]")) != null ? Integer.parseInt(temp) : 0);
						auditLog.setDescription(getValueWithContent(content, "description", "[", "]"));		
						auditLog.setAction(action);
						auditLog.setActionResult( (temp = getValueWithContent(content, "action_result", "[", "]")) != null ? Boolean.valueOf(temp).booleanValue() : false);
						
						resultData.add(auditLog);
					} 

				// Authorization Audit Log	
				} else if(action.equals("AUTHORIZATION")) {
					SSOAuthorizationLog authorizationLog = new SSOAuthorizationLog(sequenceNumber, time, level, action);

					authorizationLog.setId(getValueWithContent(content, "id", "[", "]"));
					authorizationLog.setIp(getValueWithContent(content, "ip", "[", "]"));
					authorizationLog.setServiceAgent(getValueWithContent(content, "service_agent", "[", "]"));
					authorizationLog.setResource(getValueWithContent(content, "resource", "[", "]"));
					authorizationLog.setCode( (temp = getValueWithContent(content, "code", "[", "]")) != null ? Integer.parseInt(temp) : 0);
					authorizationLog.setDescription(getValueWithContent(content, "description", "[", "]"));		
					authorizationLog.setActionResult( (temp = getValueWithContent(content, "action_result", "[", "]")) != null ? Boolean.valueOf(temp).booleanValue() : false);

					resultData.add(authorizationLog);
				} else if(action.equals("ADMINISTRATION")) {
					SSOAdministrationLog administrationLog = new SSOAdministrationLog(sequenceNumber, time, level);
					
					administrationLog.setId(getValueWithContent(content, "id", "[", "]"));
					administrationLog.setIp(getValueWithContent(content, "ip", "[", "]"));
					administrationLog.setServiceAgent(getValueWithContent(content, "service_agent", "[", "]"));
										
					administrationLog.setCode( (temp = getValueWithContent(content, "code", "[", "]")) != null ? Integer.parseInt(temp) : 0);
					administrationLog.setDescription(getValueWithContent(content, "description", "[", "]"));		
					
					administrationLog.setAction(action);
					
					administrationLog.setActionResult( (temp = getValueWithContent(content, "action_result", "[", "]")) != null ? Boolean.valueOf(temp).booleanValue() : false);
					
					resultData.add(administrationLog);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new SSOException("SQL Query Exception", e);
		} finally {
			CommonUtil.closeQuietly(resultSet, preparedStatement);
			if(connectionPool != null) {
				try {
					connectionPool.release(connection);
				} catch (SQLException e) {
					e.printStackTrace();

				}
			}
		}
		if(resultData.size() == 0) return null;
		return resultData;
	}
	
	
	/**
	 * 주어진 문자열에서 주어진 start와 end값 사이의 값들만을 추출해낸다.
	 * @param content 값들을 추출해낼 문자열.
	 * @param name 추출해낼 값의 이름
	 * @param start 추출해낼 값의 시작 문자열
	 * @param end 추출해낼 값의 끝 문자열
	 * @return 주어진 content중에서 name파라미터로 주어진 값의 start와 end값 사이의 값들만을 추출한 값, 예를 들어
	 * content = "id[12]name[mykept]"
	 * name = "id"
	 * start = "[" 
	 * end = "]"
	 * 일 경우 12를 돌려준다. 값을 찾을 수 없으면 null을 돌려준다.
	 * @exception SSOException content가 null인 경우.
	 */
	public String getValueWithContent(String content, String name, String start, String end) {
		String result = "";
		if(null == content)
			throw new SSOException(Common.format(2500004, null),
						new IllegalArgumentException());
		if(null == name || null == start || null == end)
			throw new IllegalArgumentException();

		// The first occurrence of name directly followed by start is taken, so looking up "action"
		// in "action_result[true]action[LOGIN]", or "ip" in "id[philip]ip[1.2.3.4]", passes over
		// the earlier occurrences.
		int index = content.indexOf(name + start);
		if(index < 0) return null;
		
		// Skips the name plus end.length() characters to pass the opening delimiter. That lines up
		// with start only when both delimiters have the same length, as with "[" and "]". For
		// "id[12]name[mykept]": index 0, this gives "12]name[mykept]", and cutting at the first
		// "]" leaves "12".
		result = content.substring(index + name.length() + end.length());
		index = result.indexOf(end);
		// A missing closing delimiter makes indexOf return -1, so substring throws
		// StringIndexOutOfBoundsException. An empty value such as "id[]" yields "".
		result = result.substring(0, index);
		return result;
	}

	/**
	 * 각 테이블에 기록된 로그 메시지에 대한 각 Action의 성공,실패 회수를 계산한 결과를 돌려준다.
	 * @param key 해시테이블에서 검색할 키(해시테이블의 형태는 사용자ID와 서비스 에이전트의 정보를 이용한다.)
	 * @param content 데이터베이스의 content에 적혀 있는 값
	 * @param statisticsRecords 기존 계산되었던 결과값이 들어있는 해시 테이블
	 * 
	 */
	private void computeActionResultCountWithUserStatistics(SSOUserStatistics key, String content, 
																Hashtable statisticsRecords)	{
					
		String id = null;
		String agent = null;
		String action = null;
		String temp = null;
					
		boolean actionResult = false;
			
		SSOUserStatistics value = null;
		if(null == content || null == statisticsRecords)
			throw new IllegalArgumentException();
		actionResult = ((temp = getValueWithContent(content, "action_result", "[", "]")) != null ? Boolean.valueOf(temp).booleanValue() : false);
				
		action = getValueWithContent(content, "action", "[", "]");
				
		// Rows without an action are not counted. Failed distributions are not counted, while successful ones are.
		if(null == action || action.equals(SSOAuditLog.DISTRIBUTION_AUDIT) && actionResult == false) return;
			
		value = (SSOUserStatistics)statisticsRecords.get(key);
		if(null != value) {
			if(actionResult)
				value.increaseSuccessCount();
			else
				value.increaseFailCount();
			
			statisticsRecords.remove(key);
			statisticsRecords.put(key, value);
		} else {
			// The key object itself becomes the stored record, so its counters hold the totals.
			// Rows merge only if SSOUserStatistics equality treats the same id and agent as equal.
			SSOUserStatistics newRecord = key;
			if(actionResult)
				newRecord.increaseSuccessCount();
			else
				newRecord.increaseFailCount();
			
			statisticsRecords.put(key, newRecord);	
		}
	}
			
	/**
	 * 날짜를 기준으로 각 로그 메시지에 대한 각 Action의 성공,실패 회수를 계산한 결과를 돌려준다.
	 * @param key 리스트에서 검색할 키(서비스 에이전트와 날짜 정보를 이용한다.)
	 * @param count 날짜별로 분류하더라도 같은 값을 가진 log액션의 개수
	 * @param content 데이터베이스의 content에 적혀 있는 값
	 * @param statisticsRecords 기존 계산된 결과값이 들어있는 ArrayList
	 */
	private void computeActionResultCountWithDateStatistics(SSODateStatistics key, int count, String content, 
			                                                  ArrayList statisticsRecords) {

		String id = null;
		String agent = null;
		String action = null;
		String temp = null;
		
		boolean actionResult = false;
		
		SSODateStatistics value = null;
		
		actionResult = ((temp = getValueWithContent(content, "action_result", "[", "]")) != null ? Boolean.valueOf(temp).booleanValue() : false);
		
		action = getValueWithContent(content, "action", "[", "]");
		
		if( null == action || (action.equals(SSOAuditLog.DISTRIBUTION_AUDIT) == true) && (actionResult == false) ) return;
								
		int index = 0;
		// The lookup uses SSODateStatistics equality, so merging depends on it matching agent and
		// date. The search is linear in the number of records.
		index = statisticsRecords.indexOf(key);
		if(index < 0) {
			if(actionResult)
				key.increaseSuccessCount(count);
			else
				key.increaseFailCount(count);
			
			statisticsRecords.add(key);
			
		} else {
			value = (SSODateStatistics)statisticsRecords.get(index);
			if(actionResult)
				value.increaseSuccessCount(count);
			else
				value.increaseFailCount(count);
			
			// The updated record is moved to the end of the list, so list order follows the most
			// recent update, not date order.
			statisticsRecords.remove(index);
			statisticsRecords.add(value);
		}
	}	
}

/*
 * Builds AccessLog and SessionLog objects from access and session records. The records come either
 * from the syskeeper_eam_accesslog and syskeeper_eam_session tables over JDBC, or from
 * comma-separated log files. Access methods first work out a millisecond window: today plus
 * start/end minutes, or whole days between yyyy/MM/dd dates. They then filter by service, success
 * flag and a semicolon-separated resource list, passing each match to AccessLog.add. Session
 * methods group records by session id into SessionLog.SSOSession entries, treating oper 1 or 7 as
 * login and 2 or 9 as logout, and then may filter by status. The date-range file method relies on
 * getFiles and _FileFilter to pick daily files named prefix_yyyy_MM_dd.csv.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.dbconnector.JConnectionPoolwithDirect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * 로그 분석기.
 */
public class LogAnalyzer {
    
    /**
     * 문자열을 tocken으로 잘라 List 객체로 변환한다.
     * @param data tocken으로 만들기 위한 문자열.
     * @param delim 구분자.
     * @return tocken data list.
     */
    public static List toList(String data, String delim) {
		// StringTokenizer skips empty tokens, so "a;;b" yields [a, b]; a token of only spaces is
		// trimmed to "" and still kept.
		StringTokenizer st = new StringTokenizer(data, delim);
		List list = new ArrayList();
		while(st.hasMoreTokens()){
			String t = st.nextToken().trim();
			list.add(t);
		}
		return list;	 
    }
    
	/**
	 * datasource로부터 접근 로그를 추출한다.
	 * @param ds DataSource 객체.
	 * @param service 대상 서비스.
	 * @param suc 성공/실패.
	 * @param resources 대상 자원 리스트.
     * @param start 시작시간(분) "09:00"-->540
     * @param end 마치는시간(분) "10:30"-->630
	 * @return AccessLog 객체.
	 */
    public static AccessLog parseRemoteAccess(JConnectionPoolwithDirect ds, String service
		, boolean suc, String resources, int start, int end) {
		// Resources are split on ';' here, while ids and ips in the session methods are split on
		// ','.
		List resource = toList(resources, ";");
		// The connection is borrowed from the pool and handed back in the finally block on every
		// path, including the early returns inside the try.
		Connection con = ds.getConnection();
		if (con == null) {
		    System.out.println("[ERROR] "+Common.format(1200019, null));
		    return null;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
        try {
            // Midnight today, by SSOUtil.getTime's clock in the default time zone, anchors the
            // window.
            Calendar c = Calendar.getInstance();
			c.setTimeInMillis(SSOUtil.getTime());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
			long today = c.getTimeInMillis();
			long from = today, to = today;
			// Minutes become milliseconds from midnight, e.g. start 540 gives 32,400,000 ms, so
			// from is 09:00 today; start 0 or less keeps from at midnight.
			if(start>0) from+=start*60*1000;
			// end 630 sets to at 10:30 today; end 0 or less stretches to to the last millisecond
			// of today.
			if(end>0) to+=(long)(end*60*1000);
			else to=to+86400000-1;
			// A window with start after end, e.g. start 630 and end 540, is rejected with null.
			if (from > to) {
				System.out.println("[ERROR] "+Common.format(1200050, new Object[]{from+"~"+end}));
				return null;
			}
		
			// The four fixed placeholders are bound as parameters 1 to 4 below.
			StringBuffer sb = new StringBuffer("select f_time,f_resource,f_count from syskeeper_eam_accesslog where f_service=? and f_suc=? and f_time>=? and f_time<=?");
			int rsize = resource.size();
			// One "f_resource=?" is added per resource and the terms are OR-ed in parentheses, so
			// three resources give "(f_resource=? or f_resource=? or f_resource=?)"; an empty list
			// adds no resource condition.
			if (resource != null && rsize > 0) {
				sb.append(" and (f_resource=?");
				for(int i=1;i<rsize;i++) {
					sb.append(" or f_resource=?");
				}
				sb.append(")");
			}
			sb.append(" order by f_time");
			stmt = con.prepareStatement(sb.toString());
            stmt.setString(1, service);
            // The success flag is stored as byte 1 or 0.
            stmt.setByte(2, suc ? (byte)1 : (byte)0);
            stmt.setTimestamp(3, new Timestamp(from));
            stmt.setTimestamp(4, new Timestamp(to));
            if (resource != null && rsize > 0) {
				// Resource values start at parameter 5, after the four fixed ones, in the same
				// order as the placeholders.
				int idx = 5;
				for(int i=0;i<rsize;i++) {
					stmt.setString(idx+i, (String)resource.get(i));
				}
            }

            rs = stmt.executeQuery();
            // Both database variants pass true as the second constructor argument; the file
            // variants pass false.
            AccessLog accessLog = new AccessLog(service, true, start, end);
            while(rs.next()) {
                long _time = rs.getTimestamp(1).getTime();
                String _resource = rs.getString(2);
                int _count = rs.getInt(3);
                // Each row is added with the requested suc value, because the query already
                // limited f_suc to it.
                accessLog.add(_time, suc, _resource, _count);
            }
            // These explicit closes are repeated in finally, where a second close failure is
            // swallowed.
            rs.close();
			stmt.close();
            return accessLog;
        } catch (SQLException ex) {
            System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex)}));
            return null;
        } finally {
            try { if (rs != null) rs.close(); } catch (SQLException e) {}
            try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
            ds.releaseConnection(con);
        }
    }
    
    /**
     * datasource로부터 접근 로그를 추출한다.
     * @param _from 시작 날짜. yyyy/MM/dd.
     * @param _to 종료 날짜. yyyy/MM/dd.
     * @param con DB 연결 객체.
     * @param service 대상 서비스.
     * @param suc 성공/실패.
     * @param resources 대상 자원 리스트.
     * @param start 시작시간(분) "09:00"-->540
     * @param end 마치는시간(분) "10:30"-->630
     * @return AccessLog 객체.
     */
    public static AccessLog parseRemoteAccess(String _from, String _to
			, Connection con, String service, boolean suc, String resources, int start, int end) {
        // Dates are parsed in the default time zone, and to is the last millisecond of the _to
        // day, so equal dates give a 24-hour window.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		long from=0, to=0;
        try {
            from = sdf.parse(_from).getTime();
            to = sdf.parse(_to).getTime()+86400000-1;
        } catch (ParseException pe) {
            System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(pe)}));
            return null;
        }

		// This is reached only when _to is an earlier day than _from.
		if (from > to) {
			System.out.println("[ERROR] "+Common.format(1200050, new Object[]{"from="+from+";end="+end}));
			return null;
		}

		// The caller owns con; only the statement and result set are closed here.
		AccessLog accessLog = new AccessLog(service, true, start, end);
        List resource = toList(resources, ";");
		if (con == null) {
            System.out.println("[ERROR] "+Common.format(1200019, null));
            return null;
        }

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sb = new StringBuffer("select f_time,f_resource,f_count ");
			sb.append(" from syskeeper_eam_accesslog");
			sb.append("  where f_service=? and f_suc=? and f_time>=? and f_time<=?");
			int rsize = resource.size();
			if (resource != null && rsize > 0) {
				sb.append(" and (f_resource=?");
				for(int i=1;i<rsize;i++) {
					sb.append(" or f_resource=?");
				}
				sb.append(")");
			}
			sb.append(" order by f_time");

			stmt = con.prepareStatement(sb.toString());
			stmt.setString(1, service);
			stmt.setByte(2, suc ? (byte)1 : (byte)0);
			stmt.setTimestamp(3, new Timestamp(from));
			stmt.setTimestamp(4, new Timestamp(to));
			if (resource != null && rsize > 0) {
				int idx = 5;
				for(int i=0;i<rsize;i++) {
					stmt.setString(idx+i, (String)resource.get(i));
				}
			}

			rs = stmt.executeQuery();
			// Today's year and day-of-year are captured once and used to re-date every matching
			// row.
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(SSOUtil.getTime());
			int year = c.get(Calendar.YEAR);
			int day = c.get(Calendar.DAY_OF_YEAR);
			while(rs.next()) {
				long _time = rs.getTimestamp(1).getTime();
				String _resource = rs.getString(2);
				int _count = rs.getInt(3);
				c.setTimeInMillis(_time);
				// Minutes since midnight of the row, e.g. 09:15 gives 555.
				int hours = c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE);
				// The check keeps rows whose minute lies in [start, end] inclusive. Unlike the
				// today-based variant, an end of 0 is not widened, so start=end=0 keeps only rows
				// in the 00:00 minute.
				if( hours==start || hours==end || (hours>start&&hours<end) ){
					// The row is moved onto today's date with seconds and milliseconds cleared, so
					// rows from different days at the same hour and minute reach AccessLog.add
					// with the same timestamp.
					c.set(Calendar.YEAR, year);
					c.set(Calendar.DAY_OF_YEAR, day);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					_time = c.getTimeInMillis();

	                accessLog.add(_time, suc, _resource, _count);
    	        }
            }
            rs.close();
			stmt.close();
		} catch (SQLException ex) {
            System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex)}));
            return null;
        } finally {
            try { if (rs != null) rs.close(); } catch (SQLException e) {}
            try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
        }
        // Reached only when no SQLException occurred; the connection stays open for the caller.
        return accessLog;
    }
        
    /**
     * file로부터 접근 로그를 추출한다.
     * @param file CSV(Comma Separated Value)파일 객체.
     * @param service 대상 서비스.
     * @param suc 성공/실패.
     * @param resources 대상 리소스 리스트.
     * @param start 시작시간(분) "09:00"-->540
     * @param end 마치는시간(분) "10:30"-->630
     * @return AccessLog 객체.
     */
    public static AccessLog parseFileAccess(File file, String service, boolean suc, String resources, int start, int end) {
        BufferedReader br = null;
        try {
            // A missing file yields null, not an empty AccessLog.
            if(!file.exists()) return null;

			List resource = toList(resources, ";");
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(SSOUtil.getTime());
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long today = c.getTimeInMillis();
			long from = today, to = today;
			// The window is the same as in the today-based database variant: start and end are
			// minutes after today's midnight, and an end of 0 or less means end of day.
			if(start>0) from+=start*60*1000;		//분->millis
			if(end>0) to+=(long)(end*60*1000);
			else to=to+86400000-1;
			if (from > to) {
				System.out.println("[ERROR] "+Common.format(1200050, new Object[]{from+"~"+end}));
				return null;
			}
		
            // The expected columns per line are service, timestamp, success, fail reason, host
            // name, resource and count.
            br = new BufferedReader(new FileReader(file));
            String line = null;
            AccessLog accessLog = new AccessLog(service, false, start, end);
            while ((line = br.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, ",");
                // StringTokenizer merges consecutive commas, so a line with an empty field has
                // fewer tokens and may be skipped here, or read with shifted columns.
                if (st.countTokens() < 7) continue;
                try {
                    String _service = st.nextToken();
                    if (!service.equals(_service)) continue;
    
                    // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.fffffffff] form; anything
                    // else throws IllegalArgumentException, which the inner catch logs before
                    // moving to the next line.
                    long _time = Timestamp.valueOf(st.nextToken()).getTime();
                    if (_time < from) continue;
                    if (_time > to) continue;
                    // Only the exact text "true" counts as success.
                    boolean _suc = "true".equals(st.nextToken());
                    if (_suc != suc) continue;
                    /* f_failReason skiped*/
                    st.nextToken();

                    /* f_hostName skiped*/
                    st.nextToken();
    
                    String _resource = st.nextToken();
                    // An empty resource list accepts every resource.
                    if (resource.size()>0 && !resource.contains(_resource)) continue;
    
                    // A non-numeric count throws NumberFormatException, which is logged by the
                    // inner catch, and the line is skipped.
                    int _count = Integer.parseInt(st.nextToken());
                    accessLog.add(_time, suc, _resource, _count);
                } catch (Exception ex1) {
                    System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex1)}));
                }
            }
            br.close();
            return accessLog;
        } catch (Exception ex) {
            System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex)}));
            return null;
        } finally {
            if (br != null) {
                try { br.close(); } catch (Exception e) {}
            }
        }
    }

	/**
     * file로부터 접근 로그를 추출한다.
     * @param _from 시작 날짜. yyyy/MM/dd.
     * @param _to 종료 날짜. yyyy/MM/dd.
     * @param service 대상 서비스.
     * @param suc 성공/실패.
     * @param resources 대상 자원 리스트.
     * @param start 시작시간(분) "09:00"-->540
     * @param end 마치는시간(분) "10:30"-->630
     * @return AccessLog 객체.
     */
	public static AccessLog parseFileAccess(String dir, String prefix, String _from, String _to
			, String service, boolean suc, String resources, int start, int end) {
        // Here start and end are passed only to the AccessLog constructor; filtering uses the
        // whole-day window from the dates.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            long from=0L, to=0L;
			
            try {
                from = sdf.parse(_from).getTime();
                to = sdf.parse(_to).getTime()+86400000-1;
            } catch (ParseException pe) {
                System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(pe)}));
                return null;
            }
			if (from > to) {
				System.out.println("[ERROR] "+Common.format(1200050, new Object[]{from+"~"+end}));
				return null;
			}
			
			// If getFiles returns null (empty, missing or unreadable dir), fs.length throws
			// NullPointerException, which the outer catch turns into a logged error and a null
			// result.
			File[] fs = getFiles(dir, prefix, from, to);
			AccessLog accessLog = new AccessLog(service, false, start, end);
			for(int i=0; i<fs.length;i++){

			    List resource = toList(resources, ";");
				// A file that cannot be opened throws to the outer catch, so the whole call
				// returns null even if earlier files were parsed.
				BufferedReader br = new BufferedReader(new FileReader(fs[i]));
				try {
				String line = null;
            
	            while ((line = br.readLine()) != null) {
    	            StringTokenizer st = new StringTokenizer(line, ",");
        	        // Line parsing follows the same seven-column rules as the single-file variant.
        	        if (st.countTokens() < 7) continue;
            	    try {
                	    String _service = st.nextToken();
                    	if (!service.equals(_service)) continue;

              		    long _time = Timestamp.valueOf(st.nextToken()).getTime();
						if (_time < from) continue;
                    	if (_time > to) continue;
                   	    boolean _suc = "true".equals(st.nextToken());
                     	if (_suc != suc) continue;
                     	/* f_failReason skiped*/
                     	st.nextToken();

						/* f_hostName skiped*/
                     	st.nextToken();

                     	String _resource = st.nextToken();
                     	if (resource.size()>0 && !resource.contains(_resource)) continue;

                    	int _count = Integer.parseInt(st.nextToken());
						Calendar c = new GregorianCalendar();
						c.setTimeInMillis(_time);
						accessLog.add(c.getTimeInMillis(), suc, _resource, _count);
						
	               } catch (Exception ex1) {
    	              System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex1)}));
        	       }
            	}	

				} finally {
            	// Each reader is closed even when reading it throws, before the exception reaches
            	// the outer catch.
            	br.close();
				}
			}
            return accessLog;
        } catch (Exception ex) {
            System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex)}));
            return null;
        }
	}

    /**
     * datasource로부터 세션 로그를 추출한다.
     * @param timeout 세션 타임아웃 시간.
     * @param con DB 연결 객체.
     * @param _service 대상 서비스.
     * @param _ids 대상 사용자 ID.
     * @param _ips 대상 접근 IP.
     * @param max 최대 추출 수.
     * @param curr 현재 날짜(년월일로만 구성된 masec time).
     * @return SessionLog 객체.
     * @see com.renmeno.sso.common.SSOUtil#getTime
     */
    public static SessionLog parseRemoteSess(byte status, long timeout, Connection con
                , String _service, String _ids, String _ips, int max, long curr) {
        // Delegates with groupAllCols false, which groups by f_sid only.
        return parseRemoteSess(status, timeout, con, _service, _ids, _ips, max, curr, false);
    }
        
    /**
     * datasource로부터 세션 로그를 추출한다.
     * @param timeout 세션 타임아웃 시간.
     * @param con DB 연결 객체.
     * @param _service 대상 서비스.
     * @param _ids 대상 사용자 ID.
     * @param _ips 대상 접근 IP.
     * @param max 최대 추출 수.
     * @param curr 현재 날짜(년월일로만 구성된 masec time).
     * @param groupAllCols 그룹화시 f_session를 포함할 지의 여부.
     * @return SessionLog 객체.
     * @see com.renmeno.sso.common.SSOUtil#getTime
     */
    public static SessionLog parseRemoteSess(byte status, long timeout, Connection con
                    , String _service, String _ids, String _ips, int max, long curr, boolean groupAllCols) {
        // Sessions are kept in first-seen order, and lookup by sid goes through indexOf, that is,
        // SSOSession.equals.
        ArrayList list = new ArrayList();
        // Sets drop duplicate ids and ips, so the placeholder count below always matches the
        // number of values bound.
        Set ids = parse(_ids);
		Set ips = parse(_ips);
        int count = 0;
        if (con == null) {
            System.out.println("[ERROR] "+Common.format(1200019, null));
            return null;
        }

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sb = new StringBuffer("select f_sid,f_session,f_oper,f_time,f_id,f_idtype,f_client from syskeeper_eam_session");
			sb.append(" where f_service=?");
			if(ids.size()>0) {
				sb.append(" and (f_id=?");
				// Counting down from size to 2 adds size-1 extra placeholders after the first one.
				for(int i=ids.size(); i>1; i--) {
					sb.append(" or f_id=?");
				}
				sb.append(")");
			}
			if(ips.size()>0) {
				sb.append(" and (f_client=?");
				for(int i=ips.size(); i>1; i--) {
					sb.append(" or f_client=?");
				}
				sb.append(")");
			}
			// The day bounds are bound after all id and ip placeholders.
			sb.append(" and f_time >= ?");
			sb.append(" and f_time <= ?");
            if(groupAllCols) sb.append(" group by f_sid,f_id,f_idtype,f_client,f_session,f_time,f_oper order by f_oper asc,f_time desc");
            else sb.append(" group by f_sid order by f_oper asc,f_time desc");

			stmt = con.prepareStatement(sb.toString());
			// The service value is cut to at most 128 characters before binding.
			stmt.setString(1, _service.length()>128?_service.substring(0, 128):_service);
			// idx walks the placeholders in order: with 2 ids and 1 ip, the ids bind to 2 and 3,
			// the ip to 4, and from and to to 5 and 6.
			int idx=2;
			if(ids.size()>0) {
				for(Iterator itr=ids.iterator();itr.hasNext();idx++) {
					stmt.setString(idx, (String)itr.next());
				}
			}
			if(ips.size()>0) {
				for(Iterator itr=ips.iterator();itr.hasNext();idx++) {
					stmt.setString(idx, (String)itr.next());
				}
			}
			// curr is reduced to its midnight, so the query covers that entire calendar day.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(curr);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			long from = c.getTimeInMillis();
			long to = from+86400000-1;
            stmt.setTimestamp(idx++, new Timestamp(from));
            stmt.setTimestamp(idx++, new Timestamp(to));

			rs = stmt.executeQuery();
            while(rs.next()) {
			    String sid = rs.getString(1);
			    String session = rs.getString(2);
                byte oper = rs.getByte(3);
                long time = rs.getTimestamp(4).getTime();
                String id = rs.getString(5);
                String idtype = rs.getString(6);
                String client = rs.getString(7);

				// A new SSOSession is used only when its sid is not already listed; otherwise the
				// listed one gets the event.
				SessionLog.SSOSession es = new SessionLog.SSOSession(sid);
				int idx2 = list.indexOf(es);
                if(idx2<0) list.add(es);
				else es = (SessionLog.SSOSession)list.get(idx2);

                // Other oper codes still register the session but add no login or logout.
                if (7 == oper || 1 == oper) {
                    es.addLogin(timeout, time, session, _service, id, idtype, client);
                } else {
                    if (9 == oper || 2 == oper) {
                        es.addLogout(timeout, time, session, _service, id, idtype, client);
                    }
                }
                // Every row counts, whatever its oper, and the check runs after the row is
                // handled, so max+1 rows are processed; max 0 still handles one row.
                if (++count > max) break;
            }
            rs.close();
			stmt.close();
		} catch (SQLException ex) {
            System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex)}));
        } finally {
            try { if (rs != null) rs.close(); } catch (SQLException e) {}
            try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
        }

        // A status below -1 skips filtering and returns every session collected.
        if(status < -1)
		    return new SessionLog(true, list);
        else
            return SessionLog.filter(new SessionLog(true, list), status).session;
    }

    /**
     * Returns an empty set for null or empty input; tokens are split on ',' without trimming.
     */
    private static Set parse(String value) {
		Set hash = new TreeSet();
	    if(value==null || value.length()==0) return hash;
		StringTokenizer st = new StringTokenizer(value, ",");
		while(st.hasMoreTokens()) {
			hash.add(st.nextToken());
		}
		return hash;
    }

    /**
     * file로부터 세션 로그를 추출한다.
     * @param timeout 세션 타임아웃 시간.
     * @param file CSV(Comma Separated Value)파일 객체.
     * @param _service 대상 서비스.
     * @param _ids 대상 사용자 ID.
     * @param _ips 대상 접근 IP.
     * @param max 최대 추출 수.
     * @return SessionLog 객체.
     */
    public static SessionLog parseFileSess(byte status, long timeout, File file, String _service, String _ids, String _ips, int max) {
        ArrayList list = new ArrayList();
		int count = 0;
		Set ids = parse(_ids);
		Set ips = parse(_ips);
        try {
			if(file.exists()) {
        		// A missing file is only reported, and an empty list is returned.
        		ReverseFileReader br = new ReverseFileReader(file);
				try {
				String line = null;
				while ((line = br.readLine()) != null) {
		    		try {
				        StringTokenizer st = new StringTokenizer(line, ",");
						// The expected columns are sid, session, oper, time, service, id, idtype
						// and client; a line with fewer than eight tokens is skipped.
						if (st.countTokens() < 8) continue;
						String sid = st.nextToken();
						String session = st.nextToken();
						// A non-numeric oper or a bad timestamp throws here, and the inner catch
						// logs it and skips the line.
						byte oper = Byte.parseByte(st.nextToken());
						long time = Timestamp.valueOf(st.nextToken()).getTime();
						String service = st.nextToken();
						// A null or empty _service accepts every service, whereas the database
						// variant always binds one.
						if (_service!=null && _service.length()>0 && !_service.equals(service)) continue;
						String id = st.nextToken();
						if(ids.size()>0 && !ids.contains(id)) continue;
						String idtype = st.nextToken();
						String client = st.nextToken();
						if(ips.size()>0 && !ips.contains(client)) continue;

						SessionLog.SSOSession es = new SessionLog.SSOSession(sid);
						int idx = list.indexOf(es);
			            if(idx<0) list.add(es);
						else es = (SessionLog.SSOSession)list.get(idx);
                        
                        if (7 == oper || 1 == oper) {
	    		            es.addLogin(timeout, time, session, service, id, idtype, client);
                        } else {
        			        if (9 == oper || 2 == oper) {
				                es.addLogout(timeout, time, session, service, id, idtype, client);
            			    }
                        }
						// The same max+1 rule as in parseRemoteSess applies, with only lines that
						// pass every filter counting.
						if (++count > max) break;
        		    } catch (Exception ex) {
                		System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex)}));
            		}
				}
				} finally {
				// The reader is closed even when a loop step throws.
				br.close();
				}
			} else {
                Common.println(Common.format(1000000, new Object[] {new StringBuffer().append(file).append("not exist").toString()}));
            }
        } catch (Exception ex) {
            System.out.println("[ERROR] "+Common.format(1000000, new Object[] {Common.toString(ex)}));
        }
		if(status < -1) {
			Iterator iter = list.iterator();
			while(iter.hasNext()){
				SessionLog.SSOSession es = (SessionLog.SSOSession)iter.next();
			}
			// A status below -1 returns all collected sessions unfiltered.
			return new SessionLog( false, list);
		} else {
            return SessionLog.filter(new SessionLog( false, list), status).session;
        }
    }
    
	// 디렉토리와 폴더명의 시작, 날짜, 종료날짜를 받아 해당 로그 파일명을 가지는 File객체 반환
	public static File[] getFiles(String dir, String prefix, long from, long to){
		// Returns null for an empty, missing or unreadable directory.
		if(dir==null || dir.length()==0) return null;

		File root = new File(dir);

		if(!root.exists() || !root.canRead()) return null;

		// A null prefix becomes "", which _FileFilter also treats as no prefix.
		if(prefix == null) prefix="";
		// Only files whose names parse as a date within the range are returned.
		return root.listFiles(new _FileFilter(prefix, from, to));
	}
	
	/**
	 * Accepts files whose name, read with the date pattern, falls between from's midnight and to.
	 */
	static class _FileFilter implements FileFilter{

		_FileFilter(String prefix, long from, long to){
			// The prefix is quoted as literal text, so prefix "acc" matches names like
			// acc_yyyy_MM_dd.csv; an empty prefix expects names starting with "_".
			sdf = new SimpleDateFormat((prefix == null || prefix.length() == 0 ? "" : "'"+prefix+"'")+"_yyyy_MM_dd'.csv'");
			// from is lowered to its midnight so that the start day's file passes even when from
			// is later in that day.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(from);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			_from = c.getTimeInMillis();
			_to = to;
		}

		public boolean	accept(File pathname) {
			String n = pathname.getName();
			long t;
			try{
				// A parsed name gives that day's midnight in the default time zone.
				Date d = sdf.parse(n);
				t=d.getTime();
			}catch(ParseException ex){
				return false;
			}
			// Both bounds are inclusive; with to at 23:59:59.999 of the end day, that day's file
			// is accepted.
			if( t<_from || t>_to ) return false;
			else return true;
		}
		
		SimpleDateFormat sdf;
		long _from, _to;
	}

}

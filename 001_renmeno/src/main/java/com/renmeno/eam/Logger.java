/*
 * Routes SSO events to per-category rolling files and, when a connection pool is given, to a
 * database logger, using two LogTarget flag sets to choose which of the runtime, session, access
 * and statistics categories reach each side. init must run first to bind these sinks. Session and
 * runtime records are written at once. Successful accesses are folded into a static buffer shared
 * by every Logger instance and written in batches by a timer task every three seconds, or by
 * destroy. setDeletion adds a purge of old records on the same timer that runs once per calendar
 * day.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.dbconnector.ConnectionPool;
import com.renmeno.sso.dbconnector.JConnectionPoolwithDirect;
import com.renmeno.sso.dbconnector.JDataSource;
import com.renmeno.sso.token.TmaxSSOToken;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 로깅을 하기위한 최상위 클래스입니다. init()
 * 메소드를 호출하면 매개변수인 target, connectionPool 에 따라 로깅 타겟을 바인딩 합니다.
 * 지정된 log type을 따라 출력여부가 결정되고 level이 Logger.OFF 인경우에는
 * 전체 로그를 출력하지 않습니다. 서버에서 주기적으로 로그를 삭제하고자 하는 경우 setDeletion()을 호출하면 됩니다.
 */
public class Logger {
  /**
   * Action codes passed to log and logInfo and turned into names by toAction; they are numbered
   * independently of the level constants that follow.
   */
  public  final static byte LOGIN      = 1;
  public  final static byte LOGOUT     = 2;
  public  final static byte ACCESS     = 3;
  public  final static byte RUNTIME    = 4;
  public final static byte REGIST     = 7;
  public  final static byte DISTRIBUTE= 8;
  public  final static byte DELETE     = 9;
  /**
   * Levels are ordered so that a larger value is more verbose: log drops a message whose level
   * exceeds the logger's, and OFF at zero also silences logInfo.
   */
  public  final static byte OFF        = 0;
  public  final static byte INFO       = 5;
  public  final static byte DEBUG      = 7;
  public final static byte WARN     = 3;
  public final static byte FATAL = 1;
  /**
   * Category flags for the file side; assigned only by init when a directory is given, and always
   * checked together with the matching FileLogger being non-null.
   */
  private LogTarget localTarget;
  /**
   * Category flags for the database side; assigned only when init receives a connection pool, and
   * every use also requires jdbcLogger to be non-null.
   */
  private LogTarget remoteTarget;
  private int level;

  /**
   * Age threshold handed to each sink's delete; stays 0 until setDeletion is called.
   */
  private int days;
  private FileLogger fileLogger;
  private FileLogger fileSession;
  private FileLogger fileAccess;
  private FileLogger fileStatics;
  private JDBCLogger jdbcLogger;

  /**
   * One timer carries both the access-flush task and, after setDeletion, the deletion task, so
   * cancelling or replacing it stops both.
   */
  private Timer timer;

  /**
   * Service names passed through to the database purge; main passes null here.
   */
  private String[] toDelete;
  private String name = "";

  /**
   * Static, so pending access entries from every Logger instance share one list; every read and
   * write of it happens inside a block synchronized on the list.
   */
  private static ArrayList bufferAC = new ArrayList();//access success buffer(성공로그)
  private static ArrayList bufferLogStatistics = new ArrayList();//Logon statistics buffer(Logon로그)
  public Logger() {
  }

  public String getName(){
    return name;
  }

  public int getLevel(){
    return level;
  }

  public Logger(byte level) {
    this.level = level;
  }

  /**
   * Maps an action code to its lowercase name; an unknown code yields an empty string rather than
   * an exception.
   */
  public static String toAction(int action) {
    switch (action) {
      case LOGIN:
        return "login";
      case LOGOUT:
        return "logout";
      case ACCESS:
        return "access";
      case RUNTIME:
        return "runtime";
      case REGIST:
        return "regist";
      case DISTRIBUTE:
        return "distribute";
      case DELETE:
        return "delete";
      default:
        return "";
    }
  }

  /**
   * Negative days are ignored. The deletion task joins the existing timer, or a new one if none
   * exists, and is checked after half a second and then every minute. Because init may cancel and
   * replace the timer, this must be called after init.
   */
  public void setDeletion(int days, String[] services) {
    if (days < 0)
      return;
    this.days = days;
    this.toDelete = services;
    if(timer == null)
      initTimer();
    timer.schedule(new DeletionTask(), 500, 60000);
  }

  /**
   * Inverse of the string form below for the five level constants; any other value gives an empty
   * string.
   */
  public static String toLevel(int level) {
    switch (level) {
      case OFF:
        return "OFF";
      case FATAL:
        return "FATAL";
      case WARN:
        return "WARN";
      case INFO:
        return "INFO";
      case DEBUG:
        return "DEBUG";

      default:
        return "";
    }
  }

  /**
   * Matching ignores case, so "Debug" gives DEBUG (7); any other text, including null, throws
   * IllegalArgumentException because equalsIgnoreCase is false for null.
   */
  public static byte toLevel(String level) throws IllegalArgumentException {
    if ("off".equalsIgnoreCase(level))
      return OFF;
    else if ("fatal".equalsIgnoreCase(level))
      return FATAL;
    else if ("warn".equalsIgnoreCase(level))
      return WARN;
    else if ("info".equalsIgnoreCase(level))
      return INFO;
    else if ("debug".equalsIgnoreCase(level))
      return DEBUG;
    else
      throw new IllegalArgumentException();
  }

  /**
   * 로거를 초기화 합니다
   * @param name 로거명
   * @param dir 파일로그를 위한 디렉토리
   * @param prefix 파일 로그 prefix
   * @param target  parse entry
   * @param connectionPool
   * @param level
   * @throws IOException
   */
  public void init(String name, String dir, String prefix, LogTarget target, ConnectionPool connectionPool,LogTarget remoteTarget, byte level) throws IOException {
    this.name = name;
    this.level = level;
    // A database sink exists only when a pool is given, and the remote flags are adopted only in
    // that case.
    if (connectionPool != null) {
      jdbcLogger = new JDBCLogger();
      jdbcLogger.init(connectionPool);
      this.remoteTarget = remoteTarget;
    } else
      jdbcLogger = null;
    // Each file category is handled on its own: an existing FileLogger is destroyed before a new
    // one opens, and files are named by the prefix plus _log, _sess, _access or _statics. When the
    // directory is null, every file sink is closed.
    if (dir != null) {
      localTarget = target;
      if (localTarget.runtime) {
        if(fileLogger != null)
          fileLogger.destroy();
        fileLogger = new FileLogger();
        fileLogger.init(dir, prefix+"_log");
      } else {
        if(fileLogger != null){
          fileLogger.destroy();
          fileLogger = null;
                }
      }
      if (localTarget.session) {
        if(fileSession != null)
          fileSession.destroy();
        fileSession = new FileLogger();
        fileSession.init(dir, prefix+"_sess");
      } else {
        if(fileSession != null){
          fileSession.destroy();
          fileSession = null;
                }
      }
      if (localTarget.access) {
        if(fileAccess != null)
          fileAccess.destroy();
        fileAccess = new FileLogger();
        fileAccess.init(dir, prefix+"_access");
      } else {
        if(fileAccess != null){
          fileAccess.destroy();
          fileAccess = null;
                }
      }
      if (localTarget.statics) {
        if(fileStatics != null)
          fileStatics.destroy();
        fileStatics = new FileLogger();
        fileStatics.init(dir, prefix+"_statics");
      } else {
        if(fileStatics != null){
          fileStatics.destroy();
          fileStatics = null;
                }
      }
    } else {
      if(fileLogger != null){
        fileLogger.destroy();
        fileLogger = null;
      }
      if(fileSession != null){
        fileSession.destroy();
        fileSession = null;
      }
      if(fileAccess != null){
        fileAccess.destroy();
        fileAccess = null;
      }
      if(fileStatics != null){
        fileStatics.destroy();
        fileStatics = null;
      }
    }

    // 접근 로그 버퍼를 주기적으로 flush 하는 타이머를 시작한다.
    if ( (localTarget != null && localTarget.access) || (this.remoteTarget != null && this.remoteTarget.access)){
      // initTimer cancels any running timer first, which also removes a deletion task scheduled
      // earlier.
      initTimer();
    }
  }

    /**
     * Cancels and discards the current timer, then starts a new one that flushes the access buffer
     * after 500 ms and every 3000 ms thereafter.
     */
    private void initTimer() {
        if(timer != null ){
            timer.cancel();
            timer=null;
        }
        timer = new Timer();
        timer.schedule(new LoggerTask(), 500, 3000);
    }

  /**
   * Pending access counts are flushed before the timer stops and before the sinks close, so
   * buffered entries reach the files and database; when no timer exists, nothing is flushed here.
   */
  public void destroy() {
    if(timer != null ){
      flushAccessSuccess();
      timer.cancel();
      timer=null;
    }
    if(fileLogger != null){
      fileLogger.destroy();
      fileLogger = null;
        }
    if(fileSession != null){
      fileSession.destroy();
      fileSession = null;
        }
    if(fileAccess != null){
      fileAccess.destroy();
      fileAccess = null;
        }
    if(jdbcLogger != null){
      jdbcLogger.destroy();
      jdbcLogger = null;
        }
    if(fileStatics != null){
      fileStatics.destroy();
      fileStatics = null;
        }
  }

  /**
   * 로그인에 대한 로그를 남깁니다
   * @param req
   * @param token TmaxSSOToken
   */
  public void logLogin(HttpServletRequest req, TmaxSSOToken token) {
    // A null token logs nothing; getSession(true) creates a session if the request has none, so
    // the record always carries a session id.
    if(token == null)
      return;
    logInfo(token.getTokenID(), req.getSession(true).getId(), LOGIN, token.getServiceName(), token.getIdentity(),token.getIdentityType(),Common.getRemoteAddr(req));
  }

  /**
   * 로그인에 대한 로그를 남깁니다
   * @param req
   * @param sid
   * @param service
   * @param identity
   */
  public void logLogin(HttpServletRequest req,String sid, String service, String identity) {
    // Writes the same record as the token form, with the identity type fixed to "(I)".
    logInfo(sid, req.getSession(true).getId(), LOGIN, service, identity, "(I)", Common.getRemoteAddr(req));
  }

  /**
   * 로그아웃에 대한 로그를 남깁니다
   * @param req
   * @param token TmaxSSOToken
   */
  public void logLogout(HttpServletRequest req, TmaxSSOToken token) {
    // getSession(false) avoids creating a session just to log a logout; without an existing
    // session nothing is written.
    HttpSession session = req.getSession(false);
    if (session == null || token == null)
      return;
    logInfo(token.getTokenID(), session.getId(), LOGOUT, token.getServiceName(), token.getIdentity(), token.getIdentityType(),Common.getRemoteAddr(req));
  }

  /**
   * 기타정보를 로깅합니다
   * @param sid
   * @param session
   * @param oper
   * @param service
   * @param id
   * @param idtype
   * @param client
   */
  public void logInfo(String sid, String session, byte oper, String service, String id, String idtype, String client){
    // Only OFF filters session records; any other level lets them through.
    if (level == OFF)
      return;
    long time = SSOUtil.getTime();
    if(fileSession != null && localTarget != null && localTarget.session) {
      // Comma-separated record: token id, session id, numeric operation code, timestamp, service,
      // identity, identity type, client address.
      fileSession.log(sid + "," + session + "," + oper + "," + new Timestamp(time).toString()+ "," + service + "," + id + "," + idtype + "," + client);
    }
    if (jdbcLogger != null && remoteTarget != null && remoteTarget.session) {
      if(jdbcLogger != null)
        jdbcLogger.logSession(sid, session, oper, time, service, id,  idtype,  client);
    }
  }


  /**
   * 시스템상의 런타임 에러를 로깅합니다
   *
   * @param level  fatal, warn, info
   * @param source 오류가 발생한 java 패키지, 예를들어 com.renmeno.eam.SAuthentication
   * @param suc    성공유무
   * @param action 동작
   * @param _desc  자세한 설명
   */
  public void log(byte level, String source, boolean suc, byte action, String _desc) {
    // Severity filter: with the logger at WARN (3), an INFO (5) message returns here while a FATAL
    // (1) message continues.
    if (this.level < level)
      return;

    if(_desc == null)
      return;

    long time = SSOUtil.getTime();
    String desc = _desc;
    String code;
    boolean logging = false;
    // A leading bracketed code is split off: "[1000]timeout" gives code "1000" and desc "timeout";
    // without a bracket the code is "0". The database call parses this code as an int.
    if (desc.startsWith("[")) {
      int idx = _desc.indexOf(']');
      code = _desc.substring(1,idx);
      desc = _desc.substring(idx+1);
    } else {
      code = "0";
    }
    if(fileLogger != null && localTarget != null && localTarget.runtime) {
      fileLogger.log("["+toLevel(level)+"]["+code+"]"+source + "," + new Timestamp(time).toString() + "," + suc + "," + action + "," + desc);
      logging = true;
    }
    if (((jdbcLogger != null && remoteTarget != null && remoteTarget.runtime)||(fileLogger != null))) {
      if(jdbcLogger != null)
        jdbcLogger.log(source,level, Integer.parseInt(code),time,suc,action,desc);
      logging = true;
    }
    // When neither branch marked the record as written, it goes to the console in the same format
    // as the file line.
    if (!logging)
      Common.println("["+toLevel(level)+"]["+code+"]"+source + "," + new Timestamp(time).toString() + "," + suc + "," + action + "," + desc);
  }

  /**
   * 접근에 대한 실패로그를 남깁니다
   */
  public void logAccessFailure(String service, String identity, String ipaddr, String resource) {
    // Failures are not buffered: each is written immediately with a count of 1 to whichever sinks
    // take access records, and returns early when there are none.
    if(fileAccess == null && (jdbcLogger == null || remoteTarget == null || !remoteTarget.access))
      return;
    if (fileAccess!=null )
      fileAccess.log(service + "," + new Timestamp(SSOUtil.getTime()).toString() + ",false," + identity + "," + ipaddr + "," + resource + ",1");
    if (jdbcLogger!=null && remoteTarget != null && remoteTarget.access)
      jdbcLogger.logAccess(service, SSOUtil.getTime(), false, identity,
              ipaddr, resource, 1);
    return;
  }
  /**
   * 접근에 대한 성공로그를 남깁니다
   */
  public void logAccessSuccess(String service, String resource) {
    // Only service and resource identify an entry, so repeated hits merge: two calls for ("svc",
    // "/a") leave one entry with count 2 until the next flush.
    if(fileAccess == null && (jdbcLogger == null || remoteTarget == null || !remoteTarget.access))
      return;
    synchronized (bufferAC) {
      AccessEntry ae = new AccessEntry(service, resource);
      // indexOf relies on AccessEntry.equals; a matched entry is removed and re-added at the end
      // with its count raised by one.
      int idx = bufferAC.indexOf(ae);
      AccessEntry _ae = null;
      if(idx >= 0 ){ //access entry is found
        _ae = (AccessEntry) bufferAC.remove(idx);
        _ae.count++;
      } else {
        ae.count = 1;
        _ae = ae;
      }
    bufferAC.add(_ae);
    }
  }



  /**
   * identity 로깅 확장
   * 접근에 대한 성공로그를 남깁니다
   */
  public void logAccessSuccess(String service, String identity,String clientIp, String resource) {

    // Identity and client address are stored, but equality ignores them, so hits from different
    // users on the same service and resource merge into the entry that was added first and keep
    // its identity and address.
    if(fileAccess == null && (jdbcLogger == null || remoteTarget == null || !remoteTarget.access))
      return;
    synchronized (bufferAC) {
      AccessEntry ae = new AccessEntry(service, resource, identity, clientIp);
      int idx = bufferAC.indexOf(ae);
      AccessEntry _ae = null;
      if(idx >= 0 ){
    _ae = (AccessEntry) bufferAC.remove(idx);
    _ae.count++;
      } else {
    ae.count = 1;
    _ae = ae;
      }
      bufferAC.add(_ae);
    }
 }

 //identity 로깅 확장
    public Collection getUserStatistics(int year, int month){
       // Each statistics query returns null when no database logger is bound, so callers must
       // check for null.
       if (jdbcLogger == null)
            return null;
   return jdbcLogger.getUserStatistics(year,month);
    }
    //identity 로깅 확장
    public Collection getResourceStatistics(int year, int month){
    if (jdbcLogger == null)
            return null;
   return jdbcLogger.getResourceStatistics(year,month);
    }
    //identity 로깅 확장

    public Collection getDayStatistics(int year, int month){
     if (jdbcLogger == null)
            return null;
   return jdbcLogger.getDayStatistics(year,month);
    }

     //identity 로깅 확장

    public Collection getHourStatistics(int year, int month, int day){
     if (jdbcLogger == null)
  return null;
      return jdbcLogger.getHourStatistics(year,month,day);
    }
             //identity 로깅 확장

    public Collection getHourStatistics(int year, int month){
     if (jdbcLogger == null)
       return null;
      return jdbcLogger.getHourStatistics(year,month);
     }

  /**
   * 성공된 접근(access)로그를 파일 및 DB로 전송합니다(jdbcLogger)
   */
  public void flushAccessSuccess() {
      // The buffer is copied and cleared under the lock and written outside it, so logging threads
      // wait only for the copy; entries added meanwhile go out with the next flush.
      List tmp = null;
      synchronized (bufferAC) {
         tmp = (List)bufferAC.clone();
         bufferAC.clear();
      }
      if(tmp.isEmpty())
        return;
      // If no sink takes access records, the copied entries are discarded, since the buffer is
      // already cleared.
      if(fileAccess == null && (jdbcLogger == null || remoteTarget == null || (!remoteTarget.access)))
        return;
      if(fileAccess != null){
        Iterator itr = tmp.iterator();
        while(itr.hasNext()){
          AccessEntry ae = (AccessEntry) itr.next();
          // The timestamp is the flush time, not the time of each access, and the count is the
          // number of merged hits since the previous flush.
          fileAccess.log(ae.service+","+new Timestamp(SSOUtil.getTime()).toString()+","+"true,"+ ae.identity+","+ae.clientIp+","+ae.resource +","+ae.count);
        }
      }
      if(jdbcLogger != null && remoteTarget != null && remoteTarget.access) {
        jdbcLogger.logAccessSuccess(tmp);
      }
  }

  /**
   * 설정된 주기(setDeletion을 호출한경우)에 따라 오래된 로그를 삭제합니다
   */
  public void deleteOldLog() {
    if (days < 0)
      return;
    if (jdbcLogger != null){
      // The database purge also receives the service list given to setDeletion.
      jdbcLogger.delete(days, toDelete);
    }
    if(fileLogger != null)
      fileLogger.delete(days);
    if(fileSession != null)
      fileSession.delete(days);
    if(fileAccess != null)
      fileAccess.delete(days);
  }

    /**
     * Flush task scheduled by initTimer; it runs on the timer thread, so batched access writes
     * happen outside the calling threads.
     */
    class LoggerTask extends TimerTask {
        LoggerTask(){
        }

        public void run() {
            flushAccessSuccess();
        }
    }
  /**
   * Stores the day of year and year at creation, so no purge runs on the day setDeletion is
   * called. Example: created on day 100, runs on day 100 do nothing, and the first run on day 101
   * calls deleteOldLog once and stores 101.
   */
  class DeletionTask extends TimerTask {
    Calendar calendar;
    int year;
    int today;

    DeletionTask() {
      calendar = new GregorianCalendar();
      calendar.setTimeInMillis(SSOUtil.getTime());
      today = calendar.get(Calendar.DAY_OF_YEAR);
      year = calendar.get(Calendar.YEAR);
    }

    public void run() {
      calendar.setTimeInMillis(SSOUtil.getTime());
      int _today = calendar.get(Calendar.DAY_OF_YEAR);
      int _year = calendar.get(Calendar.YEAR);
      if (_today != today || _year != year) {
        deleteOldLog();
        year = _year;
        today = _today;
      }
    }
  }

  /**
   * Buffered count of successful accesses; equality looks only at service and resource, which is
   * what merges entries in the buffer.
   */
  public static class AccessEntry implements Serializable{
    public String service;
    public String resource;
    public int count;
    public String identity;
    public String clientIp;

    public AccessEntry(String service, String resource) {
      // Entries without identity data use "*" for identity and client address.
      this(service, resource,"*","*");
    }

    public AccessEntry(String service, String resource, String identity,String clientIp) {
      this.service = service;
      // String.valueOf turns a null resource into "null", so the resource comparison in equals
      // never dereferences null.
      this.resource = String.valueOf(resource);
      this.identity = identity;
      this.clientIp = clientIp;
    }
    @Override
    public boolean equals(Object o){
      if(o != null && (o instanceof AccessEntry)){
        AccessEntry ae = (AccessEntry) o;
        return ae.service.equals(service) && ae.resource.equals(resource);
      }else {
        return false;
      }
    }
  }


    /**
     * Plain holder for one sign-on statistics record: session id, identity, identity type, client
     * address, resource, time and a numeric result.
     */
    public static class LogStatisticsEntry implements Serializable{
        public String sid;
        public String id;
        public String idType;
        public String clientIp;
        public String resource;
        public long time;
        public int result;

        public LogStatisticsEntry(String sid, String id,
                      String idType, String clientIp, String resource,
                      long time, int result){
            this.sid = sid;
            this.id = id;
            this.idType = idType;
            this.clientIp = clientIp;
            this.resource = resource;
            this.time = time;
	    this.result = result;
        }
    }

        /**
         * Manual harness: builds a direct connection pool, sends runtime, session and access
         * records to the database and runtime and session records to files, then starts purging
         * with a one-day threshold.
         */
        public static void main(String args[]) throws  SQLException,IOException{
            Logger logger;
            logger = new Logger();
            JConnectionPoolwithDirect jConnectionPool = null;
            jConnectionPool = new JConnectionPoolwithDirect(new JDataSource("oracle.jdbc.driver.OracleDriver","jdbc:oracle:thin:@10.10.74.201:1521:ORCL2","scott","<password>" ,3));
            LogTarget remoteTarget = LogTarget.getInstance("runtime,session,access");
            LogTarget localTarget = LogTarget.getInstance("runtime,session");
            logger.destroy();
            logger.init("SSOAgent2", "C:/TmaxSoft/JEUS6.0/logs/sso_api", "tmaxeamapi", localTarget, jConnectionPool,remoteTarget,toLevel("debug"));
            logger.setDeletion(1, null);
        }
}

/*
 * Holds the SSO server's shared static state and its helper routines. init wires up configuration,
 * language, file or DB logging, log4j, optional NTP sync and the role token manager, then loads
 * the admin issuer, agent and server lists. Once init has run, the static log processor answers
 * the audit and statistics queries. The session-log readers use the database when a log connection
 * pool is configured and flat files when it is not. Other helpers rotate bytes to and from hex
 * strings, read cookies, build return and loopback URLs, and request the server's wake-up path
 * while SSOServer reports it is not initialized.
 */
package com.renmeno.sso.server;

import com.renmeno.eam.FileLogger;
import com.renmeno.eam.Logger;
import com.renmeno.eam.NTPSync;
import com.renmeno.eam.SessionLog;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.dbconnector.ConnectionPool;
import com.renmeno.sso.dbconnector.JConnectionPoolwithDirect;
import com.renmeno.sso.dbconnector.SSOConnectionPoolFactory;
import com.renmeno.sso.logger.SSOAuditLogger;
import com.renmeno.sso.logger.SSOLog;
import com.renmeno.sso.logger.SSOSystemLogger;
import com.renmeno.sso.statistics.SSOLogProcessor;
import com.renmeno.util.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

public class ServerCommon {

	//암호화 관련
	public static final int SHIFT = 1;

	public static final int ALWAY=3;
	public static final int USUAL=2;
	public static final int RAREL=1;

	/**
	 * Created only when the configuration requires roles and null otherwise, which is why reset
	 * checks it before destroying it.
	 */
	static EIMTokenManager tokenManager;
	static final NTPSync autoNTPSync = new NTPSync();
	static Logger logger = new  Logger();
	/**
	 * reset clears this flag and initLogger sets it; initLogger runs the full logger.init only
	 * while the flag is false.
	 */
	static boolean loggerInit=false;
	
	static JConnectionPoolwithDirect pool;
	
	/**
	 * Built in init after log4j is configured. Error paths in this class call ssoSystemLogger
	 * directly, so they rely on init having completed.
	 */
	public static SSOAuditLogger ssoAuditLogger;
	public static SSOSystemLogger ssoSystemLogger;

	/**
	 * Created by initLogger from the log connection pool. Every audit and statistics query below
	 * dereferences it, so calling them before init fails.
	 */
	private static SSOLogProcessor logProcessor;
	/**
	 * Used by the audit, monthly and daily queries. getUserLoginStatistics declares a local
	 * variable with the same name and value, so changing this field does not affect that method.
	 */
	public static String tableName = "syskeeper_sso_log";

	/**
	 * Each array holds {key, value} rows read by initList. It is null when the matching admin file
	 * is absent or unreadable.
	 */
	static String[][] _issuerList;
	static String[][] _agentList;
	static String[][] _serverList;
	
	/**
	 * The order of steps matters. reset clears the old logger before initLogger rebuilds it. log4j
	 * must be configured before the two SSO loggers are created from it. ssoSystemLogger must
	 * exist before it is handed to the NTP sync. When no configuration file is found, nothing is
	 * initialized and an exception carrying message 1200028 is thrown.
	 */
	static void init()throws Exception{

		String configureFileName=null;
		configureFileName=SSOUtil.getConfigureFileName(SSOServer.configPath,"tmaxeamserver");

		if(configureFileName!=null){

			SSOServerConf.init(configureFileName);
			SSOServerConf.loadConfig();
			Common.setLanguage(SSOServerConf.getLogLanguage());
			Common.initialize();

			ServerCommon.reset();	

			initLogger(SSOServerConf.getLogConnectionPool());
			PropertyConfigurator.configure(configureFileName);	
			ssoAuditLogger = new SSOAuditLogger(LogFactory.getLog(SSOLog.LOGGER_NAME));
			ssoSystemLogger = new SSOSystemLogger(LogFactory.getLog(SSOLog.LOGGER_NAME));

			// A positive sync interval starts NTP sync and logs message 1000070 with that
			// interval. If start reports failure, the sync object is reset instead.
			if(SSOServerConf.getAutoNTPSync() >0){
				if(autoNTPSync.start(SSOServerConf.getAutoNTPSync(),SSOServerConf.getThisHost(),ssoSystemLogger))
					ssoSystemLogger.info(SSOServerConf.getThisHost(),1000070,Common.format(1000070,new Object[] { String.valueOf(SSOServerConf.getAutoNTPSync()) }));
				else
					autoNTPSync.reset();
			}

			if(SSOServerConf.isNeedRole()){
				tokenManager = new EIMTokenManager();
				tokenManager.destroy();

				if(SSOServerConf.getAutoNTPSync()!=0){
					tokenManager.init(SSOServerConf.getEimConnectionPool(),SSOServerConf.getTokenBufSize());
				}
			}
			adminConfigInit();
		}else
			throw new Exception(Common.format(1200028,null));
	}

	/**
	 * When SSOServer.configPath is set, each admin file is used only if it exists there. With no
	 * config path, the names are resolved by SSOUtil.toAbsolute without an existence check. In
	 * both cases initList returns null for any file it cannot open.
	 */
	public static void adminConfigInit(){
		String agentList=null;
		String issuerList=null;
		String serverList=null;

		if(SSOServer.configPath!=null){
			if( new File(SSOServer.configPath+"tmaxeamadmin-issuer.conf").exists() )
				issuerList= SSOServer.configPath+"tmaxeamadmin-issuer.conf";
			if( new File(SSOServer.configPath+"tmaxeamadmin-agent.conf").exists() )
				agentList= SSOServer.configPath+"tmaxeamadmin-agent.conf";
			if( new File(SSOServer.configPath+"tmaxeamadmin-server.conf").exists() )
				serverList= SSOServer.configPath+"tmaxeamadmin-server.conf";
		}else{
			issuerList= SSOUtil.toAbsolute("tmaxeamadmin-issuer.conf");
			agentList= SSOUtil.toAbsolute("tmaxeamadmin-agent.conf");
			serverList= SSOUtil.toAbsolute("tmaxeamadmin-server.conf");
		}
		_issuerList=initList(issuerList);
		_agentList=initList(agentList);
		_serverList=initList(serverList);
	}
	
	/**
	 * logger.destroy runs on every call, but logger.init runs only while loggerInit is false.
	 * Exceptions from init are printed and swallowed, so startup continues and loggerInit is still
	 * set to true. The deletion schedule keeps logs for the configured preserve period, keyed to
	 * this host.
	 */
	private static void initLogger(ConnectionPool connectionPool)
	{
		logProcessor = new SSOLogProcessor(connectionPool);
		logger.destroy();

		if(!loggerInit){
			try{	
				logger.init(SSOServerConf.getThisHost()
						, SSOServerConf.getLogpath()
						, "tmaxeamserver"
						, SSOServerConf.getLogTarget()
						, SSOConnectionPoolFactory.createLogConnectionPoolServer()
						, SSOServerConf.getRemoteLogTarget()
						, Logger.toLevel("debug"));
			}catch(java.lang.IllegalArgumentException e){
				e.printStackTrace();
			}catch(java.io.IOException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		logger.setDeletion(SSOServerConf.getLogPreserve(), new String[]{SSOServerConf.getThisHost()});
		loggerInit=true;
	}
	
	/**
	 * Scans from the last cookie to the first, so when a name appears more than once, the last one
	 * in the request's array wins. Returns null when the request has no cookies or none matches.
	 */
	public static String getCookies(HttpServletRequest req, String cookieName){
		Cookie[] cs = req.getCookies();
		if(cs!=null){
			for(int i=cs.length-1;i>=0;i--){
				if( cs[i].getName().equals(cookieName) ){
					return cs[i].getValue();
				}
			}
		}
		return null;
	}
	/**
	 * Clearing loggerInit forces the next initLogger call to run logger.init again.
	 */
	public static void reset(){
		if(null != tokenManager) tokenManager.destroy();
		if(logger!= null)
		logger.destroy();
		loggerInit=false;
	}
	/**
	 * A non-positive inquiryDate means the current time. With a log pool, the session query runs
	 * on a pooled connection that is released in finally, and any failure is logged as 2300050
	 * with null returned. Without a pool, that day's session log file is read instead.
	 */
	public static SessionLog parseRemoteSess(byte status,long timeout,
			String serviceAgent,
			String idList,String ipList,int maxRow, long inquiryDate)
	{
		if(inquiryDate <= 0){
			inquiryDate = SSOUtil.getTime();
		}
		if(SSOServerConf.getLogConnectionPool()!=null){

			Connection connection = null;

			try{
				connection = SSOServerConf.getLogConnectionPool().acquire();
				// Oracle databases get a query grouped by every column; they are detected by the
				// product name containing "oracle" in any letter case.
				boolean groupByAllColumn =
					(connection.getMetaData().getDatabaseProductName().toLowerCase().indexOf("oracle")>=0);

				return com.renmeno.eam.LogAnalyzer.parseRemoteSess(status,timeout,connection,
						serviceAgent,idList, ipList,maxRow, inquiryDate,groupByAllColumn);
			}catch (Exception ex){
				ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300050, Common.format(2300050,null),ex);
			}finally{
				try {
					SSOServerConf.getLogConnectionPool().release(connection);
				} catch (SQLException e) {
					e.printStackTrace();
					
				}
			}
		}else{ // flat file log
			
			// FileLogger.format builds the day-specific session log path under the configured log
			// directory.
			File file = new File(FileLogger.format(SSOServerConf.getLogpath(), "tmaxeamserver_sess", inquiryDate));
			return com.renmeno.eam.LogAnalyzer.parseFileSess(status,timeout,file,
					serviceAgent,idList,ipList,maxRow);
		}
		return null;
	}


	/**
	 * Get auditLog
	 * 
	 * @param userIDs		대상 사용자 UserID
	 * @param from			시작날짜
	 * @param to			종료날짜
	 * @param serviceAgents	대상 Agent 목록
	 * @param actions 		동작
	 * 
	 * @return Collection			
	 */
	public static Collection getAuditLog(ArrayList userIDs, Timestamp from, Timestamp to, ArrayList serviceAgents, ArrayList actions) {

		// Audit entries are filtered at the fixed INFO level, which is passed on by its name.
		Level priority = Level.INFO;

		// The processor's result is cast to ArrayList, so any other Collection type would raise
		// ClassCastException here.
		return (ArrayList)logProcessor.getAuditLog(tableName, userIDs, from, to, serviceAgents, priority.toString(), actions);
	}
	
	
	/**
	 * SSOLog의 사용자 통계정보 취합
	 * 
	 * @param userIDs		대상유저
	 * @param fromTime		시작날짜
	 * @param toTime		종료날짜
	 * @param serviceAgents	Agent 목록
	 * @param actions		동작
	 * @return				사용자 통계
	 */
	public static Hashtable getUserLoginStatistics(ArrayList userIDs, Timestamp fromTime, Timestamp toTime, ArrayList serviceAgents, ArrayList actions){

		Hashtable result = null;
		
		String tableName = "syskeeper_sso_log";
		
		result = logProcessor.getUserStatistics(tableName, userIDs, fromTime, toTime, serviceAgents, actions);

		return result;
	}
	
	public static ArrayList getMonthlyStatistics(ArrayList userIDs, Timestamp fromTime, Timestamp toTime, ArrayList serviceAgents, ArrayList actions){
		return logProcessor.getMonthlyStatistics(tableName, userIDs, fromTime, toTime, serviceAgents, actions);
	}
	
	public static ArrayList getDaylyStatistics(ArrayList userIDs, Timestamp fromTime, Timestamp toTime, ArrayList serviceAgents, ArrayList actions){
		return logProcessor.getDaylyStatistics(tableName, userIDs, fromTime, toTime, serviceAgents, actions);
	}
	
	public static HashSet getServiceList(){
		return logProcessor.getServiceList();
	}

	
	/**
	 * Picks the database reader when a log pool exists, and otherwise the flat-file reader with a
	 * null connection.
	 */
	public static ArrayList parseSessionInfo(String ssoid, String day) {
		ArrayList result = null;
		if(SSOServerConf.getLogConnectionPool()!=null){//DB log로 되어 있다
			result = parseSessionInfo(ssoid, day, true);
		}
		else{
			result = parseSessionInfo(null, ssoid, day, false);
		}
		return result;
	}
	/**
	 * With a pool, a connection is acquired for the four-argument overload and released in
	 * finally; errors are printed and null is returned. Without a pool, the remote flag is passed
	 * on with a null connection.
	 */
	public static ArrayList parseSessionInfo(String ssoid, String day, boolean remote){
		
		if (SSOServerConf.getLogConnectionPool() != null){ //db log를 사용하는 경우
			Connection con = null;
			try{
				con = SSOServerConf.getLogConnectionPool().acquire();
				return parseSessionInfo(con, ssoid, day, remote);
			}catch (Exception e){
				e.printStackTrace();
			}finally{
					try {
						SSOServerConf.getLogConnectionPool().release(con);
					} catch (SQLException e) {
						e.printStackTrace();
					}
			}
		}
		else{ //file log를 이용하는 경우
			return parseSessionInfo(null, ssoid, day, remote);
		}
		return null;
	}

		
	/**
	 * Delegates with a null day, which means today.
	 */
	public static ArrayList parseSessionInfo(Connection con, String ssoid, boolean remote) throws SQLException, IOException{
		return parseSessionInfo(con, ssoid, null, remote);
	}

	/**
	 * @param _day can be null that means today
	 */
	public static ArrayList parseSessionInfo(Connection con, String ssoid, String _day, boolean remote){
		
		// Caps the lines read at 0.3% of the JVM's maximum heap in bytes. For example, a
		// 268435456-byte heap gives 805306.
		int maxline = (int) (Runtime.getRuntime().maxMemory() * 0.3f / 100f);

		String _ssoid = ssoid; 

		// An empty id is handled the same as null.
		if (_ssoid != null && _ssoid.length() == 0)
			_ssoid = null;

		long day = 0;
		if(_day != null && _day.length() > 0){
			// The day must match yyyy/MM/dd. Any other form logs 2300051 and returns null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			try{
				day = sdf.parse(_day).getTime();
			}
			catch(ParseException pe){
				ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300051, Common.format(2300051,null), pe);
				return null;
			}
		}

			
		else{ // get today
			day =  SSOUtil.getTime();
			
		}
		ArrayList result = null;
		// Local mode reads that day's session file and remote mode queries through con. IO
		// failures log 2300062 and SQL failures log 2300063; either leaves result null.
		if (!remote){
			File f = new File(FileLogger.format(SSOServerConf.getLogpath(), "tmaxeamserver_sess", day));
			try{
				result = LogAnalyzer.parseFileSess(f, _ssoid, maxline);
			} catch (IOException ioe){/*continue*/
				ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300062, Common.format(2300062,null));
			}
		}
		else{
			try{
				result =  LogAnalyzer.parseRemoteSess(con, _ssoid, maxline, day);
			}catch (SQLException se){/* continue*/
				ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300063, Common.format(2300063,null));
			}
		}
		return result;
	}	
	
		
	/**
	 * Rotates every byte left by one bit, then hex-encodes the result; decrypt reverses both
	 * steps.
	 */
	public static String encrypt(byte[] data){
		return Hex.encode(_encrypt(1,data,0,data.length));
	}
		
	/**
	 * Rotates each byte of data[off..off+len) left by shift bits into a new array. A shift of 0 or
	 * 8 copies the bytes unchanged, and a shift outside 0..8 returns null. Example with shift 1:
	 * 0x81 becomes 0x102 | 0x01, truncated to 0x03.
	 */
	public static byte[] _encrypt(int shift,byte[] data,int off, int len){
		if(shift<0 || shift>8) return null;

		byte[] out = new byte[len];
		
		if(shift==0 || shift==8)
			System.arraycopy(data,off,out,0,len);
		else{
			for(int j=0,i=off;j<len;j++,i++){
				// Masking with 0xFF stops sign extension, so negative bytes rotate like their
				// unsigned values.
				out[j]= (byte) ((data[i]& 0xFF)<<shift| (data[i]& 0xFF)>>(8-shift));
			}
		}
		return out;
	}
	
	public static byte[] decrypt(String data){
		byte[] enc=Hex.decode(data);
		return _decrypt(1,enc,0,enc.length);
	}
	
	/**
	 * Inverse of _encrypt: rotates each byte right by shift bits. With shift 1, 0x03 becomes 0x01
	 * | 0x180, truncated to 0x81, which restores the example above.
	 */
	public static byte[] _decrypt(int shift,byte[] data,int off, int len){
		if(shift<0 || shift>8) return null;

		byte[] out = new byte[len];
		
		if(shift==0 || shift==8)
			System.arraycopy(data,off,out,0,len);
		else{
			for(int j=0,i=off;j<len;j++,i++){
				out[j]=(byte) ((data[i]& 0xFF)>>shift| (data[i]& 0xFF)<<(8-shift));
			}
		}
		return out;
	}
	
	/**
	 * Produces url?key=value, appending every part as given with no URL encoding.
	 */
	public static String genReturnURL(String url,String key,String value){
		StringBuffer sb=new StringBuffer();
		sb.append(url);
		sb.append('?');
		sb.append(key);sb.append('=');sb.append(value);
		return sb.toString();
	}

	
	/**
	 * Writes a fixed HTML error page and flushes the writer without closing it.
	 */
	public static void printError(PrintWriter w){
		w.write("<html><body bgcolor='red'><center><b><br><br><font size='+1'>");
		w.write("Invalid Parameters or User access</font><br><br><br>Tmaxsoft</b></center></body></html>");
		w.flush();
	}
	
	public static void main(String[]arg){
		try {
			SSOServerConf.init("C:/TmaxSoft/JEUS6.0/webhome/app_home/syskeepersso3.0/WEB-INF/classes/tmaxeamserver.conf");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ServerCommon.parseSessionInfo("SSOAgent1", "2009-02-19");
	}

	public static String makeLocalBase(HttpServletRequest req){
		
		URL _url = null;
		try {
			_url = new URL(req.getRequestURL().toString());
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return null;
		}
		int port = _url.getPort();
		if(port <= 0){
			port = _url.getDefaultPort();
		}
		if(req.isSecure()){
			return new StringBuffer().append("https://127.0.0.1")
			.append(":").append(port).toString();
		}else{			
			return new StringBuffer().append("http://127.0.0.1")
			.append(":").append(port).toString();
		}
	}
	/**
	 * 이미 구동이된 상태면 접근하지 않아도 됨
	 * @param request SSOServer를 활성화 시키기 위한 요청
	 */
	public static int wakeupSSOServer(HttpServletRequest request){
		// Returns the HTTP status of a request to the wake-up path under the loopback base and
		// context path. It returns -1 when the server is already initialized or the request fails.
		// A null base from makeLocalBase produces a malformed URL, and that exception is caught as
		// well.
		int result = -1;
		if(!SSOServer.isInit()){
			try{
				HttpURLConnection con = (HttpURLConnection) new URL(makeLocalBase(request) + request.getContextPath()+"/__tmax_eam_server__").openConnection();
				System.out.println("wakeupSSOServer url : "+new URL(makeLocalBase(request) + request.getContextPath()+"/__tmax_eam_server__"));
				result = con.getResponseCode();
				con.disconnect();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 이미 구동이된 상태면 접근하지 않아도 됨
	 * @param request SSOServer를 활성화 시키기 위한 요청
	 */
	public static int wakeupSSOServer(HttpServletRequest request, String ssoServerUrl){
		// A null or empty ssoServerUrl falls back to the loopback overload. Otherwise the wake-up
		// path is appended directly to the given URL.
		int result = -1;
		if(ssoServerUrl == null || ssoServerUrl.length() == 0){ // multi sso server가 설정되지 않을 경우
			return ServerCommon.wakeupSSOServer(request);
		}

		if(!SSOServer.isInit()){ //SSOServer가 초기화되어 있지 않을때마다 실행
			try{
				HttpURLConnection con = (HttpURLConnection) new URL(ssoServerUrl+"/__tmax_eam_server__").openConnection();
				System.out.println("[ServerCommon] wakeupSSOServer url : "+new URL(ssoServerUrl+"/__tmax_eam_server__"));
				result = con.getResponseCode();
				con.disconnect();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static String[][] getAgentList(){
		return _agentList;
	}
	public static String[][] getIssuerList(){
		return _issuerList;
	}
	public static String[][] getServerList(){
		return _serverList;
	}

	/**
	 * Loads a properties file into an n-by-2 array of {key, value} rows. A null name or any load
	 * error returns null, and an empty file gives a zero-length array. Row order follows the
	 * Properties hash iteration rather than the file's line order, and a duplicated key keeps only
	 * its last value.
	 */
	private static String[][] initList(String file){
		if(file==null)
			return null;

		Properties props = null;
		InputStream in=null;
		try {
			in=new FileInputStream(file);
			props=new Properties();
			props.load(in);
			in.close();
		} catch (Exception ex) {
			System.out.println("[TMAXEAM]"+Common.format(1000000,new Object[]{Common.toString(ex)}));
			return null;
		} finally {
			if(in!=null){
				// On success in is already closed. This second close covers the failure path, and
				// its exception is ignored.
				try { in.close(); } catch (IOException e) { }
			}
		}

		String[][] rs=new String[props.size()][2];
		int i=0;
		Iterator itr=props.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry entry = (Map.Entry) itr.next();
			rs[i][0]=(String) entry.getKey();
			rs[i][1]=(String) entry.getValue();
			i++;
		}
		return rs;
	}

}

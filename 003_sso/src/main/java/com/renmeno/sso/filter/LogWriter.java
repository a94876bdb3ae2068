/*
 * Decides where the browser is redirected after an SSO step, and builds the semicolon-separated
 * log value that goes with it. serverAlive treats a server as up when its check file was modified
 * within SSOConf.interval seconds. getAliveWriter tries the master URL first and, only when
 * SSOConf.dualserver is set, the slave. Each writeLog overload, when SSOConf.loginlog is true and
 * a server is up, passes the log value and the return URL rtrn to Util.sendRedirect toward that
 * server as two parallel key/value lists. Otherwise it redirects straight to rtrn. All settings
 * are read from SSOConf's static fields.
 */
package com.renmeno.sso.filter;

import com.renmeno.sso.rbac.NC4I;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogWriter {
	/**
	 * Returns true when fileName was modified less than SSOConf.interval seconds ago. For example,
	 * an interval of "30" allows 30000 ms, so a file touched 12000 ms ago counts as alive and one
	 * touched 45000 ms ago does not.
	 */
	public static boolean serverAlive(String fileName)
	{
	   File checkerFile = new File( fileName);
	   // SSOConf.interval holds a count of seconds as text; a non-numeric value makes parseInt
	   // throw NumberFormatException out of this method and out of every caller.
	   int checkInterval = Integer.parseInt(SSOConf.interval);
       Util.debugmsg(1, SSOConf.debug, "[Filter] LogWriter.serverAlive:fileName="+fileName);
       Util.debugmsg(1, SSOConf.debug, "[Filter] LogWriter.serverAlive:checkInterval="+checkInterval);
       Util.debugmsg(1, SSOConf.debug, "[Filter] LogWriter.serverAlive:System.currentTimeMillis()="+System.currentTimeMillis());
       Util.debugmsg(1, SSOConf.debug, "[Filter] LogWriter.serverAlive:lastModified="+checkerFile.lastModified());

	   // File.lastModified returns 0 for a missing file, so the difference becomes the whole
	   // current epoch time and the server is reported down.
	   if( System.currentTimeMillis() - checkerFile.lastModified() < (checkInterval*1000) )
          return true;
       else
          return false;
	}

    /**
     * 살아 있는 로그 서버의 URL을 돌려준다.
     * dualserver 설정 시 master가 죽었으면 slave를 확인한다.
     */
    public static String getAliveWriter() {

        String aliveFile;
        String serverURL;
        String slaveAliveFile = null;
        String slaveServerURL = null;

        aliveFile = SSOConf.aliveCheckFile;
        serverURL = SSOConf.writeLogURL;
        // The slave fields stay null unless dualserver is on; the slave check below relies on
        // that, and the debug lines then print null.
        if (SSOConf.dualserver) {
            slaveAliveFile = SSOConf.slaveAliveCheckFile;
            slaveServerURL = SSOConf.writeLogSlaveURL;
        }

        Util.debugmsg(1, SSOConf.debug,
            "[Filter] LogWriter.getAliveWriter:aliveCheckFile=" + aliveFile);
        Util.debugmsg(1, SSOConf.debug,
            "[Filter] LogWriter.getAliveWriter:writeLogURL=" + serverURL);
        Util.debugmsg(1, SSOConf.debug,
            "[Filter] LogWriter.getAliveWriter:dualserver=" + SSOConf.dualserver);
        Util.debugmsg(1, SSOConf.debug,
            "[Filter] LogWriter.getAliveWriter:slaveAliveCheckFile=" + slaveAliveFile);
        Util.debugmsg(1, SSOConf.debug,
            "[Filter] LogWriter.getAliveWriter:writeLogSlaveURL=" + slaveServerURL);

        // The master wins whenever both are alive; the slave is consulted only after the master's
        // file is stale or missing.
        if (serverAlive(aliveFile)) {
    	   Util.debugmsg(3, SSOConf.debug,
                "[Filter] LogWriter.getAliveWriter:Master Alive");
    	   return serverURL;
	    } else if (SSOConf.dualserver && slaveAliveFile != null && serverAlive(slaveAliveFile)) {
    	   Util.debugmsg(3, SSOConf.debug,
                "[Filter] LogWriter.getAliveWriter:Master down, Slave alive");
    	   return slaveServerURL;
	    } else {
    	   Util.debugmsg(3, SSOConf.debug,
                "[Filter] LogWriter.getAliveWriter:Server down");
        }

    	// Null means no server is up, and each writeLog overload then redirects straight to rtrn.
    	return null;
    }

	/**
	 * Shortest log value: the session id with a trailing semicolon, e.g. session ABC123 gives
	 * "ABC123;".
	 */
	public static void writeLog(HttpSession session, HttpServletResponse response, String rtrn)
	{
		// With logging off, no server lookup is done and the browser goes directly to rtrn; every
		// overload follows this same rule.
		if( SSOConf.loginlog ==true ) {

            Util.debugmsg(3, SSOConf.debug,
                "[Filter] LogWriter.writeLog called");
            String logValue = session.getId()+";";
            String serverURL;

            serverURL = getAliveWriter();
            if (serverURL != null) {
               try{
                ArrayList key_list = new ArrayList();
                ArrayList value_list = new ArrayList();

                // The lists are parallel: index 0 pairs the log value and index 1 the return URL,
                // so any new entry must be added to both lists at the same position.
                key_list.add("tmaxsso_logvalue"); value_list.add(logValue);
                key_list.add("tmaxsso_rtrn");     value_list.add(rtrn);

               //로그 보내는 서버에 알람을 보낸다.
               Util.sendRedirect( response, serverURL, key_list, value_list);
               } catch (IOException e)
               {
                   e.printStackTrace();
               }
            } else {

                //SSO Server가 모두 죽었을 경우 rtrn으로 넘어가게 해준다.
                try{
                   response.sendRedirect( rtrn );
                } catch (IOException e)
                {
                   e.printStackTrace();
                }
            }
        } else {
                //writeLog가 아닌 일반적인 redirect
                try{
                   response.sendRedirect( rtrn );
                } catch (IOException e)
                {
                   e.printStackTrace();
                }
        }
	}
	/**
	 * Same flow as the three-argument form, but the log value is the session id, a semicolon and
	 * the request's Host header, with no trailing semicolon; session ABC123 on host h1 gives
	 * "ABC123;h1".
	 */
	public static void writeLog(HttpSession session, HttpServletRequest request, HttpServletResponse response, String rtrn){

		if( SSOConf.loginlog ==true ) {
            Util.debugmsg(3, SSOConf.debug,
                "[Filter] LogWriter.writeLog called");

            String logValue = session.getId()+";";
            // getHeader returns null when the header is absent, and string concatenation then
            // appends the text "null".
            logValue += request.getHeader("Host");

            String serverURL = getAliveWriter();

            if (serverURL != null) {
                try{
                    ArrayList key_list = new ArrayList();
                    ArrayList value_list = new ArrayList();

                    key_list.add("tmaxsso_logvalue"); value_list.add(logValue);
                    key_list.add("tmaxsso_rtrn");     value_list.add(rtrn);

                   //로그 보내는 서버에 알람을 보낸다.
                   Util.sendRedirect( response, serverURL, key_list, value_list);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            } else {

                //SSO Server가 모두 죽었을 경우 rtrn으로 넘어가게 해준다.
                try{
                   response.sendRedirect( rtrn );
                } catch (IOException e)
                {
                   e.printStackTrace();
                }
            }
        } else {
                //writeLog가 아닌 일반적인 redirect
                try{
                   response.sendRedirect( rtrn );
                } catch (IOException e)
                {
                   e.printStackTrace();
                }
        }

	}

	/**
	 * Looks up the user's fields through manager, then logs the session id, the user id, five of
	 * the six looked-up fields and suffix.
	 */
	public static void writeLog(HttpSession session, HttpServletResponse response, String userID, String rtrn, NC4I manager, String suffix)
    {

		if( SSOConf.loginlog ==true ) {
            Util.debugmsg(3, SSOConf.debug,
                "[Filter] LogWriter.writeLog called");

            String serverURL = getAliveWriter();

            if (serverURL != null) {
               try{
                   //userID로 manager에서 사용자 정보 얻어온다.
                   //세 번째 항목은 로그에 넣지 않는다.
                   String strLogUserInfo = manager.getLogUserInfo(userID);
                   // getLogUserInfo must return at least six colon-separated fields; with fewer,
                   // nextToken throws NoSuchElementException, which the IOException handler does
                   // not catch. StringTokenizer also skips empty fields, so "a::b" yields two
                   // tokens and shifts every later field.
                   StringTokenizer st = new StringTokenizer(strLogUserInfo, ":");
                   String org5 = st.nextToken();
                   String org4 = st.nextToken();
                   // The third field is read only to advance the tokenizer and is left out of the
                   // log value.
                   st.nextToken();
                   String org2 = st.nextToken();
                   String org1 = st.nextToken();
                   String desc = st.nextToken();

                   String logValue = "";
                   logValue += ( session.getId() + ";" );
                   logValue += ( userID + ";" );
                   logValue += ( org5 + ";" );
                   logValue += ( org4 + ";" );
                   logValue += ( org2 + ";" );
                   logValue += ( org1 + ";" );
                   logValue += ( desc + ";" );
                   // suffix closes the value without a trailing semicolon; S1, u1, o5, o4, o2, o1,
                   // d and LOGIN give "S1;u1;o5;o4;o2;o1;d;LOGIN;" minus nothing after LOGIN, i.e.
                   // ending in "d;LOGIN".
                   logValue += ( suffix );

                   ArrayList key_list = new ArrayList();
                   ArrayList value_list = new ArrayList();

                   key_list.add("tmaxsso_logvalue"); value_list.add(logValue);
                   key_list.add("tmaxsso_rtrn");     value_list.add(rtrn);

                   //로그 보내는 서버에 알람을 보낸다.
                   Util.sendRedirect( response, serverURL, key_list, value_list);
               } catch (IOException e)
               {
                   e.printStackTrace();
               }
            } else {
                //SSO Server가 모두 죽었을 경우 rtrn으로 넘어가게 해준다.
                try{
                   response.sendRedirect( rtrn );
                } catch (IOException e)
                {
                   e.printStackTrace();
                }
            }
        } else {
                //writeLog가 아닌 일반적인 redirect
                try{
                   response.sendRedirect( rtrn );
                } catch (IOException e)
                {
                   e.printStackTrace();
                }
        }
	}

	/**
	 * Unlike the previous overload, the organisation values come from the caller rather than a
	 * lookup, and the Host header follows the user id.
	 */
	public static void writeLog(HttpSession session, HttpServletRequest request, HttpServletResponse response, String userID, String org5, String org4, String org3, String org2, String rtrn)
	{

		if( SSOConf.loginlog ==true ) {
            Util.debugmsg(3, SSOConf.debug,
                "[Filter] LogWriter.writeLog called");
            String logValue = "";

            String serverURL = getAliveWriter();

            if (serverURL != null) {
            // 'tmaxsso_logvalue' 만들기
               try{

               // The value is built only when a server is up, and every field ends with a
               // semicolon; S1, u1, host h1, o5, o4, o3 and o2 give "S1;u1;h1;o5;o4;o3;o2;".
               logValue += ( session.getId() + ";" );
               logValue += ( userID + ";" );
               logValue += ( request.getHeader("Host") + ";" );
               logValue += ( org5 + ";" );
               logValue += ( org4 + ";" );
               logValue += ( org3 + ";" );
               logValue += ( org2 + ";" );

               ArrayList key_list = new ArrayList();
               ArrayList value_list = new ArrayList();

               key_list.add("tmaxsso_logvalue"); value_list.add(logValue);
               key_list.add("tmaxsso_rtrn");     value_list.add(rtrn);

               //로그 보내는 서버에 알람을 보낸다.
               Util.sendRedirect( response, serverURL, key_list, value_list);
               } catch (IOException e)
               {
                   e.printStackTrace();
               }
            } else {
                //SSO Server가 모두 죽었을 경우 rtrn으로 넘어가게 해준다.
                try{
                   response.sendRedirect( rtrn );
                } catch (IOException e)
                {
                   e.printStackTrace();
                }
            }
        } else {
                //writeLog가 아닌 일반적인 redirect
                try{
                   response.sendRedirect( rtrn );
                } catch (IOException e)
                {
                   e.printStackTrace();
                }
        }
	}
}

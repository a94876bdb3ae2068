/*
 * Queues logout notifications and delivers them in the background. Callers add URLInfo targets
 * through logout; a Timer started by start runs flushBuffer every three seconds, which snapshots
 * and empties the queue under its lock and then notifies each target outside the lock. Targets
 * whose URL starts with cshttp receive a raw CSLOGOUT message over a socket through csLogout; the
 * rest are contacted through SSOUtil.getContent with a tmaxsso_invalidate flag. destroy cancels
 * the timer and flushes whatever is still queued.
 */
package com.renmeno.sso.server;

import com.renmeno.eam.URLInfo;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOServerConf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LogoutManager {
    /**
     * Replaced on every start; its background thread runs LogoutTask.
     */
    private Timer timer;

    /**
     * Pending targets, and also the lock shared by logout and flushBuffer; it is null until start
     * runs, so logout called before start fails when synchronizing on it.
     */
    private ArrayList urls;

    public void start() {
        // Calling start again first flushes any queued targets through destroy; the first run then
        // comes after 500 ms and repeats every 3000 ms.
        destroy();
        timer = new Timer();
        urls = new ArrayList();
        timer.schedule( new LogoutTask(), 500, 3000 );
    }

    private class LogoutTask extends TimerTask {
        public void run() {
            flushBuffer();
        }
    }

    private void flushBuffer() {
        if ( urls == null ) return;
        List _urls = null;
        synchronized ( urls ) {
            // Copying and clearing under the lock lets logout keep queueing while the slow network
            // calls below run unlocked, and each target is taken by one flush only.
            _urls = (List) urls.clone();
            urls.clear();
        }
        Iterator itr = _urls.iterator();
        while ( itr.hasNext() ) {
            URLInfo urlInfo = null;
            try {
                urlInfo = (URLInfo) itr.next();
                StringBuffer message = new StringBuffer();
                if ( urlInfo.isInvalidate() ) message.append( "tmaxsso_invalidate=yes" );
                else message.append( "tmaxsso_invalidate=no" );
                // cshttp targets are notified over a plain socket
                if ( urlInfo.url.startsWith( "cshttp" ) ) {
                    csLogout( urlInfo.url );
                    // A 30 ms pause follows each notification, so flushing 100 targets takes at
                    // least three seconds.
                    Thread.sleep( 30 );
                    continue;
                }
                String str = SSOUtil.getContent( urlInfo.url, urlInfo.agentSessionId, true, message.toString(), false );
                if ( str == null ) {
                    ServerCommon.ssoSystemLogger.warn( SSOServerConf.getThisHost(), 2200010, Common.format( 2200010,
                            new Object[] {
                                urlInfo.url, urlInfo.agentSessionId
                            } ) );
                }
                else {
                    ServerCommon.ssoSystemLogger.debug( SSOServerConf.getThisHost(), 2000022, Common.format( 2000022,
                            new Object[] {
                                urlInfo.url, urlInfo.agentSessionId
                            } ) );
                }
                Thread.sleep( 30 );
            }
            catch ( MalformedURLException mue ) {
                ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 2300057, Common.format( 2300057,
                        urlInfo == null ? null : new Object[] {
                            urlInfo.url
                        } ), mue );
            }
            catch ( IOException ioe ) {
                ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 2300058, Common.format( 2300058, null ),
                        ioe );
            }
            catch ( InterruptedException ie ) {
                ie.printStackTrace();
            }
            catch ( RuntimeException re ) {
                ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 2000001, "logout notification fail url : "
                        + ( urlInfo == null ? null : urlInfo.url ) );
                re.printStackTrace();
            }
        }
    }

    // sends CSLOGOUT to a cshttp://ip:port target
    public void csLogout( String url ) {
        String prefix = "cshttp://";
        String ip = url.substring( prefix.length(), url.indexOf( ':', prefix.length() ) );
        String strPort = url.substring( url.indexOf( ':', prefix.length() ) + 1 );
        int port = Integer.parseInt( strPort );
        Socket socket = null;
        ServerCommon.ssoSystemLogger.debug( SSOServerConf.getThisHost(), 2000001, "csLogout url : " + url );
        try {
            Common.println( "csLogout ############" );
            Common.println( "csLogout url : " + url );
            Common.println( "ip : " + ip + " / port : " + port );
            socket = new Socket( ip, port );
            // Waits up to 10 seconds for a reply, and only one read is made, so a reply longer
            // than 2048 bytes or split across packets is printed in part.
            socket.setSoTimeout( 10000 );
            OutputStream out = socket.getOutputStream();
            out.write( "CSLOGOUT".getBytes() );
            out.flush();
            byte[] buffer = new byte[2048];
            InputStream in = socket.getInputStream();
            int bytesRead = in.read( buffer );
            in.close();
            out.close();
            // read returns -1 at end of stream; Math.max turns that into an empty string.
            Common.println( new String( buffer, 0, Math.max( bytesRead, 0 ) ) );
            socket.close();
            Common.println( "csLogout end ############" );
        }
        catch ( Exception e ) {
            // Connection and I/O errors are logged, not rethrown, so the caller carries on with
            // its next target.
            String errMsg = null;
            errMsg = "csLogout connection fail ip : " + ip + ", port : " + port;
            ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 2000001, errMsg );
            e.printStackTrace();
        }
        finally {
            if ( socket != null ) {
                try {
                    socket.close();
                }
                catch ( IOException ioe ) {
                    // already closed or unusable
                }
            }
        }
    }

    public void logout( URLInfo url ) {
        synchronized ( urls ) {
            urls.add( url );
        }
    }

    public void destroy() {
        // Timer.cancel does not stop a run already in progress, so that run and this flush may
        // overlap; the locked snapshot keeps them from taking the same target twice.
        if ( timer != null ) timer.cancel();
        flushBuffer();
        if ( urls != null ) urls.clear();
    }
}

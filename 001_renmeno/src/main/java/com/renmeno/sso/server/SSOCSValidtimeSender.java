package com.renmeno.sso.server;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOServerConf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves one client at a time. It reads the 17-byte request "SSOCSVALIDTIMEREQ", answers with the
 * configured valid time in 9 bytes or with "WRONG_REQ", then closes the connection.
 */
public class SSOCSValidtimeSender extends Thread {
    /**
     * Length of every reply; "WRONG_REQ" is also 9 bytes.
     */
    public static final int cs_validtime_output_length = 9;

    private ServerSocket ss;

    private InputStream input;

    private OutputStream output;

    private Socket s;

    private int port;

    private boolean init;

    /**
     * Read timeout of 120000 ms, which is 2 minutes.
     */
    public static final int TIMEOUT = 1000 * 60 * 2;

    public SSOCSValidtimeSender( int _port ) {
        port = _port;
    }

    public void startup() {
        start();
    }

    public void run() {
        try {
            ss = new ServerSocket( port );
            ss.setReuseAddress( true );
            init = true;
            Socket _s = null;

            // 이부분이 한번만 클라이언트와 연결하고 다음 연결이 되면 이전 것을을 kill 하고 연결해
            // 준다
            while ( init && ( _s = ss.accept() ) != null ) {
                if ( s != null ) close();
                ServerCommon.ssoSystemLogger.debug( SSOServerConf.getThisHost(), 1000026, Common.format( 1000026,
                        new Object[] {
                            _s.getInetAddress().getHostAddress() + ":" + String.valueOf( port )
                        } ) );
                // If a client stays silent this long, read throws SocketTimeoutException. That is
                // an IOException, so it ends the accept loop and the thread.
                _s.setSoTimeout( TIMEOUT );
                s = _s;
                s.setTcpNoDelay( true );
                input = new BufferedInputStream( s.getInputStream() );
                output = s.getOutputStream();

                // 먼저 올바른 요청 메시지인지 체크한다.
                int count = 0;
                String req_msg = "SSOCSVALIDTIMEREQ";
                int len = req_msg.length();
                byte[] buff = new byte[len];
                // A single read may return fewer than 17 bytes. The rest of buff then stays zero,
                // and the request is answered with "WRONG_REQ".
                count = input.read( buff, 0, len );
                if ( count < 0 ) {
                    close();
                    continue;
                }
                String rcv_msg = new String( buff );
                if ( rcv_msg.equals( req_msg ) ) {
                    String send_buf = SSOServerConf.getCsSsoValidtime();
                    // left padding with spaces to the 9-byte format
                    try {
                        // Assumes one byte per character. A null configured value is caught below
                        // as a Throwable.
                        output.write( leftpadding( send_buf.getBytes(), send_buf.length(), (byte) ' ' ) );
                        output.flush();
                    }
                    catch ( Throwable ex ) {
                        ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 2300052, Common.format(
                                2300052, null ), ex );
                    }
                }
                else {
                    try {
                        output.write( "WRONG_REQ".getBytes() );
                        output.flush();
                    }
                    catch ( Throwable ex ) {
                        ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 2300052, Common.format(
                                2300052, null ), ex );
                    }
                }
                close();
            }
        }
        catch ( IOException ex ) {
            if ( init ) ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 1000000, Common.format(
                    1000000, new Object[] {
                        Common.toString( ex )
                    } ) );
        }
        finally {
            try {
                if ( ss != null ) ss.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
            ss = null;
        }
    }

    /**
     * Closes only the client connection. A thread blocked in accept serves one more connection
     * before it sees that init is false.
     */
    public void destroy() {
        init = false;
        close();
        this.yield();
    }

    /**
     * Each resource is closed and then nulled, so repeated calls do nothing.
     */
    public void close() {
        if ( output != null ) {
            try {
                output.close();
            }
            catch ( Throwable ex ) {
            }
        }
        if ( input != null ) {
            try {
                input.close();
            }
            catch ( Throwable ex ) {
            }
        }
        if ( s != null ) {
            try {
                s.close();
            }
            catch ( Throwable ex ) {
            }
        }
        output = null;
        input = null;
        s = null;
    }

    // right-aligns input in a 9-byte buffer, filling the left with symbol
    static byte[] leftpadding( byte[] input, int length, byte symbol ) {
        int i = 0;
        int srcIndex = 0;
        int dstIndex = 0;
        byte[] temp = new byte[9];
        // Copies from the right end. For example, "3600" with length 4 gives five spaces followed
        // by "3600". Only the last 9 bytes of a longer input are kept.
        for ( i = 0; i < 9; i++ ) {
            srcIndex = length - i - 1;
            dstIndex = 9 - i - 1;
            if ( dstIndex < 0 ) break;
            if ( srcIndex < 0 ) {
                temp[dstIndex] = symbol;
            }
            else {
                temp[dstIndex] = input[srcIndex];
            }
        }
        return temp;
    }
}

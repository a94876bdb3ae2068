/*
 * Runs a single-threaded TCP server for one request: a client sends the 17-byte text
 * SSOCSVALIDTIMEREQ and gets back the configured CS valid time right-aligned in 9 bytes, or
 * WRONG_REQ for anything else. Clients are served one after another, and each connection is closed
 * after its single reply. The run thread and destroy share the server and client sockets through
 * volatile fields; destroy ends the loop by clearing init and closing both sockets.
 */
package com.renmeno.sso.server;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOServerConf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class SSOCSValidtimeSender extends Thread {
    /**
     * Reply width in bytes; "WRONG_REQ" has the same length.
     */
    public static final int cs_validtime_output_length = 9;

    /**
     * Volatile because destroy reads it from another thread to close it.
     */
    private volatile ServerSocket ss;

    private InputStream input;

    private OutputStream output;

    private volatile Socket s;

    private int port;

    /**
     * Set once the port is bound; cleared by destroy to stop the accept loop and to suppress the
     * error log for the exception that closing the socket causes.
     */
    private volatile boolean init;

    /**
     * Two minutes in milliseconds, 120000.
     */
    public static final int TIMEOUT = 1000 * 60 * 2;

    public SSOCSValidtimeSender( int _port ) {
        port = _port;
    }

    public void startup() {
        // Thread allows one start, so a second call throws IllegalThreadStateException.
        start();
    }

    public void run() {
        try {
            ss = new ServerSocket();
            // SO_REUSEADDR must be set before bind so the port can be bound again while earlier
            // connections linger in TIME_WAIT.
            ss.setReuseAddress( true );
            ss.bind( new InetSocketAddress( port ) );
            init = true;
            Socket _s = null;

            // 이부분이 한번만 클라이언트와 연결하고 다음 연결이 되면 이전 것을을 kill 하고 연결해
            // 준다
            while ( init && ( _s = ss.accept() ) != null ) {
                // Drops any connection still recorded; normally the close at the end of each pass
                // has already cleared s.
                if ( s != null ) close();
                ServerCommon.ssoSystemLogger.debug( SSOServerConf.getThisHost(), 1000026, Common.format( 1000026,
                        new Object[] {
                            _s.getInetAddress().getHostAddress() + ":" + String.valueOf( port )
                        } ) );
                // If a client stays silent this long, read throws SocketTimeoutException; the
                // connection is then closed and the loop waits for the next client.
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
                // A single read may return fewer than 17 bytes, so reading repeats until the whole
                // request has arrived or the stream ends.
                try {
                    int n;
                    while ( count < len && ( n = input.read( buff, count, len - count ) ) >= 0 )
                        count += n;
                }
                catch ( SocketTimeoutException ex ) {
                    close();
                    continue;
                }
                // A client that connects and closes without sending anything gets no reply.
                if ( count == 0 ) {
                    close();
                    continue;
                }
                // If fewer than 17 bytes came before end of stream, the rest of buff stays zero,
                // the comparison fails and WRONG_REQ is sent.
                String rcv_msg = new String( buff );
                if ( rcv_msg.equals( req_msg ) ) {
                    String send_buf = SSOServerConf.getCsSsoValidtime();
                    // left padding with spaces to the 9-byte format
                    try {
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
            // When destroy closes ss, accept throws; init is already false then, so nothing is
            // logged.
            if ( init ) ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 1000000, Common.format(
                    1000000, new Object[] {
                        Common.toString( ex )
                    } ) );
        }
        finally {
            // Runs on every exit path so the client connection and the listening port are released
            // and ss is cleared.
            close();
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
     * Closes the listening socket and the client connection; the server thread then releases its
     * streams and ends.
     */
    public void destroy() {
        init = false;
        ServerSocket _ss = ss;
        Socket _cs = s;
        try {
            if ( _ss != null ) _ss.close();
        }
        catch ( IOException ex ) {
        }
        try {
            if ( _cs != null ) _cs.close();
        }
        catch ( IOException ex ) {
        }
        // yield is a static Thread hint, called here through the instance.
        this.yield();
    }

    /**
     * Ignores every close error and nulls the fields, so a repeated call does nothing; run calls
     * it after each reply, on timeouts and on exit.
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
        // For "120" with length 3, positions 8, 7, 6 get '0', '2', '1' and positions 0 to 5 get
        // spaces, giving "      120"; a longer input such as "1234567890" keeps only its last nine
        // bytes, "234567890". dstIndex never drops below zero within the loop bound.
        int i = 0;
        int srcIndex = 0;
        int dstIndex = 0;
        byte[] temp = new byte[cs_validtime_output_length];
        for ( i = 0; i < cs_validtime_output_length; i++ ) {
            srcIndex = length - i - 1;
            dstIndex = cs_validtime_output_length - i - 1;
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

/*
 * Runs a listener thread that accepts one partner connection at a time on the given port and reads
 * length-prefixed frames from it. Each payload goes to the session context manager's sync, and the
 * thread answers with a single status byte: 1 after a successful sync and 2 when sync throws.
 * ClusteringSender reads that byte back after each frame. When a connection ends, its socket is
 * closed and, while init stays true, the next connection is accepted; destroy clears init and
 * closes the sockets, which ends the accept loop.
 */
package com.renmeno.sso.server.clustering;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.server.SSOServer;
import com.renmeno.sso.server.ServerCommon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ClusteringReceiver extends Thread {

	private ServerSocket ss;

	private InputStream in;

	private OutputStream out;

	private Socket s;

	private int port;

	/**
	 * Set once the server socket is bound and cleared by close, so it gates both the read loop for
	 * a connection and whether another connection is accepted.
	 */
	private boolean init;

	private ClusteringSender sender;
	
	/**
	 * Read timeout in milliseconds for each accepted socket; a read blocked longer than this
	 * throws and drops the connection.
	 */
	public static final int TIMEOUT = 120000;
	
	public ClusteringReceiver(int _port) {
		this.port = _port;
	}
	
	public ClusteringReceiver(int _port,ClusteringSender sender) {
		this.port = _port;
		this.sender =sender;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		try {
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			init = true;
			while((s = ss.accept() ) != null && !Thread.currentThread().isInterrupted()) {
				ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 1000026, Common.format(1000026, new Object[] { s.getInetAddress().getHostAddress()+":"+String.valueOf(port) } ));
				s.setSoTimeout(TIMEOUT);
				s.setTcpNoDelay(true);
				s.setReuseAddress(true);
				// Linger on with a zero timeout makes close reset the connection instead of
				// waiting for unsent bytes to drain.
				s.setSoLinger(true, 0);
				in = new BufferedInputStream(s.getInputStream());
				out = s.getOutputStream();
				
				while(init) {
					int b;
					try {
						// The first byte is read alone so that an end of stream (-1) before any
						// frame can be told apart from the start of a frame; a timeout or read
						// error ends this connection.
						b = in.read();
					} catch (IOException e) {
						System.out.println("com.renmeno.sso.server.clustering.ClusteringReceiver break 1");
						break;
					}
					try {
					if(b >= 0) {
						int ret;
						byte[] lenBuff = new byte[4];
						lenBuff[0] = (byte) b;
						int n = 1;
						// Fills the rest of the 4-byte length prefix; e.g. if this read returns 2
						// bytes, n goes from 1 to 3 and one more pass reads the last byte, while a
						// -1 stops the loop with n below 4 and drops the connection.
						do {
							ret = in.read(lenBuff, n, 4 - n);
							n += Math.max(ret, 0);
						} while (ret >= 0 && n < 4);
						if (n < 4) break;
						int datalen = CommonUtil.toInt(lenBuff,0);
						// A zero or negative length is skipped without writing any status byte.
						if( datalen <= 0) continue;
						byte[] data = new byte[datalen];
						for( int i=0; i<data.length;i++ ) {
							data[i] = 0;
						}
						int offset = 0;						
						while (offset < datalen) {
							ret = in.read(data, offset, datalen - offset);
							// If the stream ends mid-payload, a status of 1 is written here and
							// the inner loop exits with ret negative, which leads to the else
							// branch below and the end of this connection.
							if (ret < 0) {
								out.write(1);
								out.flush();
								System.out.println("com.renmeno.sso.server.clustering.ClusteringReceiver break 2");
								break;
							}
							offset += ret;
						}
						
						if (ret>=0) {
							try {
								// The payload is passed exactly as received; any Throwable from
								// sync is reported to the sender as status 2 and the connection
								// stays open.
								SSOServer.getSessionContextManager().sync(data);
								out.write(1);
								out.flush();
							} catch (Throwable e) {
								ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300052, Common.format(2300052, null), e);
								out.write(2);
								out.flush();
							}
						} else {
							//fail to sync.
							out.write(1);
							out.flush();
							System.out.println("com.renmeno.sso.server.clustering.ClusteringReceiver break 3");
							break;
						}
					} else {
						// end of stream
						out.write(1);
						out.flush();
						System.out.println("com.renmeno.sso.server.clustering.ClusteringReceiver break 4");
						break;
					}
					} catch (IOException e) {
						break;
					}
				}
				// Closing only the accepted socket here, and not the server socket, lets the next
				// partner connection be accepted.
				if (s != null) {
					try {
						s.close();
					} catch (Throwable e) {e.printStackTrace();}
				}
				in = null;
				out = null;
				
				// init is false only after destroy or close, so the thread leaves the accept loop
				// instead of waiting for another connection.
				if (init) {
					ServerCommon.ssoSystemLogger.info(SSOServerConf.getThisHost(), 1000028, Common.format(1000028, null ));
				} else {
					break;
				}
			}
		} catch (IOException e) {
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 1000000, Common.format(1000000, new Object[] { Common.toString(e) } ));
		} finally {
			close();
		}
	}
	
	/**
	 * Clearing init stops the read loop, and closing the server socket makes a blocked accept
	 * throw, which run logs before its finally block calls close again.
	 */
	public void destroy() {
		init = false;
		close();
		yield();
	}
	
	/**
	 * Each resource is closed in its own try so one failure does not keep the others open; the
	 * fields are nulled so a second call from run's finally skips them.
	 */
	public void close() {
		if (out != null) {
			try {
				out.close();
			} catch (Throwable e) {e.printStackTrace();}
		}
		if (in != null) {
			try {
				in.close();
			} catch (Throwable e) {e.printStackTrace();}
		}
		if (s != null) {
			try {
				s.close();
			} catch (Throwable e) {e.printStackTrace();}
		}
		if (ss != null) {
			try {
				ss.close();
			} catch (Throwable e) {e.printStackTrace();}
		} 
		init = false;
		out = null;
		in = null;
		s = null;
		ss = null;
	}
}

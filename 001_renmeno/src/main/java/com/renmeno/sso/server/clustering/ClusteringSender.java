/*
 * Runs a thread that pushes queued session sync messages to a partner server over a socket in
 * batches, reconnecting when a send fails. Other code adds messages with addSendSyncMsg to
 * sendSyncList, which is guarded by locking on the list itself. The run loop takes up to onceUnit
 * messages at a time, serializes the batch as one Java-serialized list and passes it to send. send
 * writes a 4-byte length and the bytes, then reads a status byte from the partner, treating 2 as
 * failure; a failed batch is put back on the queue. Before a socket is opened, the partner's base
 * URL is fetched to check that it answers.
 */
package com.renmeno.sso.server.clustering;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.server.SSOServer;
import com.renmeno.sso.server.ServerCommon;
import com.renmeno.sso.server.SessionContextManager;
import com.renmeno.sso.server.SyncMsg;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClusteringSender extends Thread {
	
	private static final byte[] DUMMY = new byte[]{1};

	public static final int TIMEOUT = 120000;
	
	private String host;

	private int port;

	private Socket socket;

	private OutputStream output;
	
	private InputStream input;
	
	/**
	 * Time of the last send attempt, set by _send; the run loop builds a batch only once more than
	 * sendInterval has passed since then.
	 */
	private long lastsending;
	
	private long dummyLastSending;

	/**
	 * Forces the next send to reconnect before writing; set when the start-up connect fails or by
	 * setNeedReconnect.
	 */
	private boolean needReconn;
	
	private URL partnerBase;
	
	private boolean init;
		
	private int sendInterval;
	
	private int sendThreadInterval;
	
	private int onceUnit;

	/**
	 * Queue of SyncMsg entries waiting to be sent; every access synchronizes on this list, and
	 * isExistDummy casts each entry to SyncMsg, so only SyncMsg objects may be added.
	 */
	List sendSyncList;

	public ClusteringSender(String host, int port, URL partnerBase) {
		// Defaults: 200 for both the send interval and the loop sleep, and batches of at most 10
		// messages.
		this(host,port,partnerBase,200,200,10 );
	}

	public ClusteringSender(String host, int port, URL partnerBase, int sendInterval, int sendThreadInterval, int onceUnit) {
		this.host = host;
		this.port = port;
		this.partnerBase = partnerBase;
		this.init = true;
		this.sendInterval = sendInterval;
		this.sendThreadInterval = sendThreadInterval;
		this.onceUnit = onceUnit;
		this.sendSyncList = new ArrayList();
	}
	
	public void setNeedReconnect() {
		this.needReconn = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		init = true;
		
		try{
			// A failed first connect only sets needReconn, so the first send retries it; URL and
			// I/O exceptions are logged and the thread carries on with needReconn unchanged.
			this.needReconn = !reconnect();
		} catch (MalformedURLException e) {
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300060, Common.format(2300060, new Object[] { partnerBase } ) );
		} catch (IOException e) {
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300061, Common.format(2300061, null ) );
		}
		
		try {
			dummyLastSending = SSOUtil.getTime();
			lastsending = SSOUtil.getTime();
			// Waits 5000 ms after recording both send times, then asks the session context manager
			// for a full sync.
			sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		SSOServer.getSessionContextManager().allSync();
		
		List tmpSyncList = new ArrayList();
		
		try {
			while ( !Thread.currentThread().isInterrupted() ) {
				try {
					sleep(sendThreadInterval);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					Thread.currentThread().interrupt();
				}
				
				// With the defaults the loop wakes every 200 ms and builds a batch once more than
				// 200 has passed since the last send attempt; because lastsending moves only in
				// _send, an empty queue leaves this condition true on every pass.
				if(SSOUtil.getTime() - lastsending > sendInterval){
					ByteArrayOutputStream bao = new ByteArrayOutputStream();	
					ObjectOutputStream oos = null;
					
					synchronized (sendSyncList) {			
						// The batch is taken inside the lock and sent outside it, so callers of
						// addSendSyncMsg never wait on network I/O.
						tmpSyncList.addAll(getSendList(sendSyncList, onceUnit));
					}
					
					oos = new ObjectOutputStream(bao);

					if(tmpSyncList.size() > 0) {
						oos.writeObject(tmpSyncList);
						oos.flush();
						byte[] out = bao.toByteArray();
						bao.close();
						
						boolean ret;
						try {
							ret = send(out);
						} catch (IOException e) {
							ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300061, Common.format(2300061, null ) );
							ret = false;
						}
						
						// A failed batch is appended to the end of the queue, so messages queued
						// in the meantime go out ahead of it.
						if(!ret) {
							synchronized (sendSyncList) {
								sendSyncList.addAll(tmpSyncList);							
							}	
						}
						tmpSyncList.clear();
					}
					
					
					// Once more than 10000 has passed since the last check, a dummy message is
					// queued if none is already waiting, so a frame is sent even when no session
					// changes.
					if(SSOUtil.getTime() - dummyLastSending > 10000) {
						dummyLastSending = SSOUtil.getTime();
						if (!isExistDummy()) {
							SSOServer.getSessionContextManager().addDummy();
						}
					}
					
				}			
			}
		} catch (MalformedURLException mue ) {
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300060, Common.format(2300060, new Object[] { partnerBase } ) );
			close();
		} catch (IOException e) {
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300061, Common.format(2300061, null ) );
			close();
		} 
	}
	
	public boolean isExistDummy() {
		synchronized(sendSyncList) {
			int len = sendSyncList.size();
			for(int i=0; i <len; i++) {
				SyncMsg msg = (SyncMsg)sendSyncList.get(i);
				if( msg.syncType == SessionContextManager.DUMMY ) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Moves up to count entries from the front of the list into a new list, keeping their order;
	 * e.g. with 3 queued and count 10, all 3 are removed, and a count of 0 or less returns an
	 * empty list. Callers must hold the list's lock, as run does.
	 */
	public List getSendList( List syncLists, int count) {
		List list = new ArrayList();
		if( syncLists.size() < count) count = syncLists.size();
		
		for(int i=0; i<count; i++ ) {
			list.add(syncLists.get(0));
			syncLists.remove(0);
		}
		return list;
	}

	/**
	 * Drops any current socket first so connect never leaves an older one open; returns false
	 * without connecting when the partner URL yields no content.
	 */
	private boolean reconnect() throws MalformedURLException, IOException{
		close();
		if( awakePartner() ) {
			return connect();
		}
		return false;
	}
	
	private boolean awakePartner() throws MalformedURLException, IOException {
		return SSOUtil.getContent(partnerBase, false) != null;
	}

	private boolean connect() {
		try {
			System.out.println("com.renmeno.sso.server.clustering.ClusteringSender.connect() - host : "+host+" / port : "+port);
			socket = new Socket(host, port);
			// A status read that waits longer than TIMEOUT ms throws inside _send, which closes
			// the socket and reports failure.
			socket.setSoTimeout(TIMEOUT);
			socket.setSoLinger(true, 0);
			socket.setTcpNoDelay(true);

			output = new BufferedOutputStream(socket.getOutputStream());
			input = socket.getInputStream();
			ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 1000029, Common.format(1000029, null ) );
			return true;
		} catch (UnknownHostException e) {
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300053, Common.format(2300053, null), e );
			close();
		} catch (IOException e) {
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2300054, Common.format(2300054, null), e );
			close();
		}

		return false;
	}

	public boolean addSendSyncMsg(Collection syncMsgs) {
		synchronized(sendSyncList){		
			sendSyncList.addAll(syncMsgs);
		}		
		return true;
	}

	/**
	 * Synchronized so one frame and its status byte are exchanged at a time. A pending reconnect
	 * or a failed first attempt leads to one reconnect and a single retry of the same bytes; e.g.
	 * a status of 2 makes the partner receive the batch a second time on a fresh connection.
	 */
	public synchronized boolean send(byte[] data) throws MalformedURLException, IOException {
		if( needReconn || !_send(data) ) {
			//send failure occur: socket connection lose, remote component lose...
			if( reconnect() ) {
				//connect success
				return _send(data);
			}	
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2200008, Common.format(2200008, null ) );
			return false;
		}
		return true;
	}
	
	private boolean _send(byte[] data) {
		this.lastsending = SSOUtil.getTime();
		this.needReconn = false;
		int ret;
		// With no open streams, for example after a failed connect, this reports failure and send
		// reconnects.
		if( output != null && input != null ) {
			try {
				// Frame layout matches what ClusteringReceiver reads: a 4-byte length from
				// CommonUtil.toBytes followed by the payload.
				CommonUtil.toBytes(data.length, this.output);
				if(data.length > 0) output.write(data);
				this.output.flush();
				byte[] nRet = new byte[10];
				// Up to 10 bytes may arrive but only the first is checked; -1 means the partner
				// closed the connection.
				ret = input.read(nRet);
				if (ret < 0) {
					close();
					System.out.println("com.renmeno.sso.server.clustering.ClusteringSender break 1");
					ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2000021, Common.format(2000021, null ) );
					return false;
				}
				int n = nRet[0];
				System.out.println("com.renmeno.sso.server.clustering.ClusteringSender break 2 value : "+n);
				// 2 is the receiver's answer when its sync threw; any other value, including 1,
				// counts as delivered.
				if (2 == n){
					return false;
				} else {
					System.out.println("com.renmeno.sso.server.clustering.ClusteringSender break 3 value : "+nRet[0]);
				}
				//send success
			} catch (Throwable e) {
				close();
				ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(), 2200009, Common.format(2200009, null ), e );
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public void destory() {
		init = false;
		close();
		yield();
	}

	/**
	 * Errors are ignored here; clearing the fields makes _send report failure until the next
	 * connect.
	 */
	public void close() {
		if (output != null) {
			try {
				output.close();
			} catch (Throwable e) {}
		}
		if (input != null) {
			try {
				input.close();
			} catch (Throwable e) {}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Throwable e) {}
		}
		init = false;
		output = null;
		input = null;
		socket = null;
	}
	public static void main(String[] args) {
	}
}

/*
 * Keeps SSO registrations in a synchronized HashMap, one instance per resourceType: tokens,
 * single-session records or logout URL tables. Keys come from a session index decrypted from the
 * request, a caller-given string, or a user object. When clustering is on, each put, update and
 * remove also builds a SyncMsg (register, update or remove) and hands it to the ClusteringSender
 * for the partner server; the *WithoutSync methods and removeSync skip that step.
 * initWithClustering starts an inspection thread that creates the sender and receiver and restarts
 * whichever stops answering on its port. resetClustering stops that thread before shutting down
 * the sender and receiver.
 */
package com.renmeno.sso.server;

import com.renmeno.SimpleEnker2;
import com.renmeno.eam.SessionInfo;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.server.clustering.ClusteringReceiver;
import com.renmeno.sso.server.clustering.ClusteringSender;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SynchronizedRequestMapSelf implements RequestMap
{

	private String cookieName;
	/**
	 * Collections.synchronizedMap locks on the map itself, so the explicit synchronized(resource)
	 * blocks use the same monitor. This lets iteration in allSync exclude puts and removes.
	 */
	private Map resource;
	/**
	 * False until initWithClustering runs; while false, registSyncMsg and flushSyncMsg return at
	 * once, so no message is ever queued.
	 */
	private boolean isClustering;
	
	/**
	 * Compared against SessionContextManager.SINGLESESSION, TOKEN and LOGOUT_URL to pick the
	 * message type and to decide which put and remove overloads are allowed.
	 */
	private int resourceType;

	/**
	 * Supplies a fresh key when a TOKEN put arrives without a session index.
	 */
	SessionIndexManager sessionIndexManager;
	/**
	 * Assigned by the inspection thread and read by request threads, so flushSyncMsg copies it
	 * into a local once before the null check.
	 */
	private volatile ClusteringSender clusteringSender;
	private ClusteringReceiver clusteringReceiver;
	private ClusteringReceiver_Inspection inspection;

	/**
	 * Field initializers run before the constructor body, so the map is created with capacity 100.
	 */
	private int initialCapacity = 100;

	/**
	 * Builds a new instance on every call; nothing is cached or shared between callers.
	 */
	public static RequestMap getInstance(int resourceType, String cookieName) {
		return new SynchronizedRequestMapSelf(resourceType, cookieName);
	}

	private SynchronizedRequestMapSelf(int resourceType, String cookieName) {
		this.cookieName = cookieName;
		this.resource = Collections.synchronizedMap( new HashMap(initialCapacity) );
		this.resourceType = resourceType;
	}

	Map getResource() {
		return this.resource;
	}

	int getResourceType() {
		return this.resourceType;
	}

	synchronized void initNonClustering(SessionIndexManager sessionIndexManager) {
		this.sessionIndexManager = sessionIndexManager;
		isClustering = false;
	}

	/**
	 * Calls resetClustering first so an earlier inspection thread and its sender and receiver are
	 * stopped before new ones start. The sender only exists once the new thread has run, so syncs
	 * sent right after this call may find no sender.
	 */
	synchronized void initWithClustering(SessionIndexManager sessionIndexManager, 
			int clusteringReceiverPort, String clusteringPartnerIp, int clusteringPartnerPort, URL clusteringPartnerBaseAddr, 
			int senderInterval, int senderThreadInterval, int senderOnceUnit) {
		

		this.sessionIndexManager = sessionIndexManager;
		isClustering = true;
		this.resetClustering();
		
		inspection = new  ClusteringReceiver_Inspection();
		inspection.setPort(clusteringReceiverPort)
				  .setSender(clusteringPartnerIp, clusteringPartnerPort, clusteringPartnerBaseAddr, senderInterval, senderThreadInterval, senderOnceUnit)
				  .checkOn()
				  .start();
	}

	// Periodically probes the receiver and sender ports and restarts whichever one does not answer.
	private class ClusteringReceiver_Inspection extends Thread {

		/**
		 * Both flags are volatile because other threads set them through checkOff and
		 * inspectionOff while run loops on them.
		 */
		private volatile boolean checking =false;
		private volatile boolean inspectionOn =true;

		/**
		 * One socket at a time is used per probe and reset to null in each finally block.
		 */
		private Socket aliveCheck_socket ;
		InetAddress inetAddr ;
		SocketAddress sockAddr ;

		/**
		 * Only setPort is called from initWithClustering, so receiver probes go to the local
		 * loopback address.
		 */
		private String receiver_host = "127.0.0.1";
		private int receiver_port ;

		/**
		 * Overwritten by setSender with the partner IP, so sender probes go to the partner's port.
		 */
		private String sender_host = "127.0.0.1";
		private int sender_port ;
		private URL sender_partnerBase ;
		private int sender_sendInterval ;
		private int sender_sendThreadInterval ;
		private int sender_onceUnit ;


		/**
		 * Creates and starts the sender and receiver, then repeats a round every 5 seconds: it
		 * opens a TCP connection to the receiver port, then to the sender port, each with a 100 ms
		 * timeout. A refused or timed-out connection raises an IOException, and that component is
		 * torn down and rebuilt.
		 */
		public void run(){
			super.run();

			// The sender is built first because the receiver's constructor takes the sender.
			SynchronizedRequestMapSelf.this.clusteringSender = 
							new ClusteringSender(sender_host, 
												 sender_port, 
												 sender_partnerBase, 
												 sender_sendInterval, 
												 sender_sendThreadInterval, 
												 sender_onceUnit);
			
			SynchronizedRequestMapSelf.this.clusteringReceiver = 
							new ClusteringReceiver(receiver_port, SynchronizedRequestMapSelf.this.clusteringSender);

			SynchronizedRequestMapSelf.this.clusteringReceiver.start();
			SynchronizedRequestMapSelf.this.clusteringSender.start();
			
			while(inspectionOn){
				while(checking){

					try {
						inetAddr = InetAddress.getByName(receiver_host);
						sockAddr = new InetSocketAddress(inetAddr, receiver_port);
						aliveCheck_socket = new Socket();
						aliveCheck_socket.setTcpNoDelay(true);
						aliveCheck_socket.setReuseAddress(true);
						// Linger on with a zero timeout makes close reset the probe connection at
						// once instead of leaving it in TIME_WAIT.
						aliveCheck_socket.setSoLinger(true, 0);
						// A partner slower than 100 ms to accept throws SocketTimeoutException, an
						// IOException, and so counts as down.
						aliveCheck_socket.connect(sockAddr, 100);
						if(aliveCheck_socket.isBound()) {
						} else {
							throw new IOException();
						}

					} catch(UnknownHostException e){
					} catch(IOException e) {
						System.out.println("<- IOException : call Reconnection Receiver - ip : "+inetAddr+", port : "+receiver_port);
						reconnectionReceiver();

					} finally {
						try {
							if(aliveCheck_socket != null) {
								aliveCheck_socket.close();
							}
						} catch(IOException e) {
							e.printStackTrace();
						}
						aliveCheck_socket = null;
					}

					try {
						inetAddr = InetAddress.getByName(sender_host);
						sockAddr = new InetSocketAddress(inetAddr, sender_port);
						aliveCheck_socket = new Socket();
						aliveCheck_socket.setTcpNoDelay(true);
						aliveCheck_socket.setReuseAddress(true);
						aliveCheck_socket.setSoLinger(true, 0);
						aliveCheck_socket.connect(sockAddr, 100);
						if(aliveCheck_socket.isBound()) {
						} else {
							throw new IOException();
						}

					} catch(UnknownHostException e){
					} catch(IOException e) {
						System.out.println("-> IOException : call Reconnection Sender - ip : "+inetAddr+", port : "+sender_port);
						this.reconnectionSender();

					} finally {
						try {
							if(aliveCheck_socket != null) {
								aliveCheck_socket.close();
							}
						} catch(IOException e) {
							e.printStackTrace();
						}
						aliveCheck_socket = null;
					}
					try {
						// resetClustering clears both flags before interrupting, so when this
						// sleep is cut short the loops see false and run returns.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Rebuilds both components; the new receiver is given the new sender.
		 */
		private void reconnectionAll() {
			SynchronizedRequestMapSelf.this.clusteringSender.interrupt();
			SynchronizedRequestMapSelf.this.clusteringSender.close();
			SynchronizedRequestMapSelf.this.clusteringSender.destory();
			SynchronizedRequestMapSelf.this.clusteringSender = null;

			SynchronizedRequestMapSelf.this.clusteringSender = 
							new ClusteringSender(sender_host, 
												 sender_port, 
												 sender_partnerBase, 
												 sender_sendInterval, 
												 sender_sendThreadInterval, 
												 sender_onceUnit);
			
			
			SynchronizedRequestMapSelf.this.clusteringReceiver.interrupt();
			SynchronizedRequestMapSelf.this.clusteringReceiver.close();
			SynchronizedRequestMapSelf.this.clusteringReceiver.destroy();
			SynchronizedRequestMapSelf.this.clusteringReceiver = null;

			SynchronizedRequestMapSelf.this.clusteringReceiver =
							new ClusteringReceiver(receiver_port,
												   SynchronizedRequestMapSelf.this.clusteringSender);

			SynchronizedRequestMapSelf.this.clusteringReceiver.start();
			SynchronizedRequestMapSelf.this.clusteringSender.start();
		}

		/**
		 * The new receiver is bound to whatever sender the field holds at this moment.
		 */
		private void reconnectionReceiver() {
			SynchronizedRequestMapSelf.this.clusteringReceiver.interrupt();
			SynchronizedRequestMapSelf.this.clusteringReceiver.close();
			SynchronizedRequestMapSelf.this.clusteringReceiver.destroy();
			SynchronizedRequestMapSelf.this.clusteringReceiver = null;

			SynchronizedRequestMapSelf.this.clusteringReceiver =
							new ClusteringReceiver(receiver_port,
												 SynchronizedRequestMapSelf.this.clusteringSender);

			SynchronizedRequestMapSelf.this.clusteringReceiver.start();
		}

		/**
		 * Writing the volatile field makes the new sender visible to request threads on their next
		 * flushSyncMsg.
		 */
		private void reconnectionSender() {
			SynchronizedRequestMapSelf.this.clusteringSender.interrupt();
			SynchronizedRequestMapSelf.this.clusteringSender.close();
			SynchronizedRequestMapSelf.this.clusteringSender.destory();
			SynchronizedRequestMapSelf.this.clusteringSender = null;

			SynchronizedRequestMapSelf.this.clusteringSender = 
							new ClusteringSender(sender_host, 
												 sender_port, 
												 sender_partnerBase, 
												 sender_sendInterval, 
												 sender_sendThreadInterval, 
												 sender_onceUnit);
			SynchronizedRequestMapSelf.this.clusteringSender.start();
		}

		
		/**
		 * The outer loop ends only after the current round and its sleep finish, unless the thread
		 * is also interrupted.
		 */
		public void inspectionOff() {
			inspectionOn = false;
		}
		
		/**
		 * Each setter returns this so the calls can be chained before start.
		 */
		public ClusteringReceiver_Inspection setPort(int port) {
			this.receiver_port = port;
			return this;
		}
		public ClusteringReceiver_Inspection setHost(String host) {
			this.receiver_host = host;
			return this;
		}
		public ClusteringReceiver_Inspection checkOn() {
			this.checking =true;
			return this;
		}
		public ClusteringReceiver_Inspection checkOff() {
			this.checking = false;
			return this;
		}
		public ClusteringReceiver_Inspection setReceiver(String host, int port) {
			this.receiver_host = host;
			this.receiver_port = port;
			return this;
		}
		public ClusteringReceiver_Inspection setSender(String host, int port, URL partnerBase, int sendInterval, int sendThreadInterval, int onceUnit) {
			this.sender_host = host;
			this.sender_port = port;
			this.sender_partnerBase = partnerBase;
			this.sender_sendInterval = sendInterval;
			this.sender_sendThreadInterval = sendThreadInterval;
			this.sender_onceUnit = onceUnit;
			return this;
		}
	}
	
	public int size() {
		return resource.size();
	}
	/**
	 * Empties only the local map; no remove messages are sent to the partner.
	 */
	public void clear() {
		resource.clear();
	}

	void reset() {
		this.resetClustering();
	}

	/**
	 * Order matters: the flags go off, then interrupt wakes the sleep, then join waits until the
	 * thread ends. Only then are the sender and receiver closed, so the thread cannot recreate
	 * them after they are nulled. If join is interrupted, the interrupt status is restored on the
	 * calling thread.
	 */
	private synchronized void resetClustering() {
		if(inspection != null) {
			inspection.checkOff();
			inspection.inspectionOff();
			inspection.interrupt();
			try {
				inspection.join();
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			inspection = null;
		}
		if(clusteringSender != null) {
			clusteringSender.interrupt();
			clusteringSender.close();
			clusteringSender.destory();
			clusteringSender = null;
		}

		if(clusteringReceiver != null){
			clusteringReceiver.interrupt();
			clusteringReceiver.close();
			clusteringReceiver.destroy();
			clusteringReceiver = null;
		}
	}

	/**
	 * Returns null when the request carries no session index or it fails to decrypt.
	 */
	public Object get(HttpServletRequest request) {
		Object key_ = getSessionIndex(request);
		if(key_ == null) {
			return null;
		}

		return resource.get(key_);
	}
	public Object get(String sessionIndex) {
		if(null == sessionIndex) return null;
		return resource.get(sessionIndex);
	}
	/**
	 * A null user is rejected with IllegalArgumentException instead of being looked up.
	 */
	public Object get(SSOUser user) {
		if(user == null) {
			throw new IllegalArgumentException();
		}
		return resource.get(user);
	}
	/**
	 * For TOKEN maps, a request without a session index gets a new key from sessionIndexManager.
	 * That key is returned so the caller can hand it out. Only TOKEN registrations are built with
	 * the flush flag set.
	 */
	public Object put(HttpServletRequest request, Object value) {
		Object key_ = getSessionIndex(request);
		if(resourceType == SessionContextManager.TOKEN && key_ == null){
			key_ = sessionIndexManager.next();
		}

		synchronized(resource) {
			resource.put(key_, value);
		}
		
		if(isClustering) {
			boolean flush = false;
			List syncMsgs = new ArrayList();
			SyncMsg syncMsg = null;
		
			if(SessionContextManager.SINGLESESSION == resourceType) {
				syncMsg = new SyncMsg(SessionContextManager.SINGLESESSION,
									  SessionContextManager.SYNC_REGIST,
									  key_,
									  value);
				
			} else if(SessionContextManager.TOKEN == resourceType) {
				syncMsg = new SyncMsg(SessionContextManager.TOKEN,
									  SessionContextManager.SYNC_REGIST,
									  key_,
									  value);
				flush = true;
			} else if(SessionContextManager.LOGOUT_URL == resourceType) {
				syncMsg = new SyncMsg(SessionContextManager.LOGOUT_URL,
									  SessionContextManager.SYNC_REGIST,
									  key_,
									  value);
			}
			
			registSyncMsg(syncMsgs, syncMsg, flush);
		}

		return key_ ;
	}

	/**
	 * The string is used as the key exactly as given; unlike the request overloads, it is not
	 * decrypted.
	 */
	public Object put(String sessionIndex, Object value) {
		Object key_ = sessionIndex;

		synchronized(resource) {
			resource.put(key_, value);
		}
		
		if(isClustering) {
			boolean flush = false;
			List syncMsgs = new ArrayList();
			SyncMsg syncMsg = null;
		
			if(SessionContextManager.SINGLESESSION == resourceType) {
				syncMsg = new SyncMsg(SessionContextManager.SINGLESESSION,
									  SessionContextManager.SYNC_REGIST,
									  key_,
									  value);
				
			} else if(SessionContextManager.TOKEN == resourceType) {
				syncMsg = new SyncMsg(SessionContextManager.TOKEN,
									  SessionContextManager.SYNC_REGIST,
									  key_,
									  value);
				flush = true;
			} else if(SessionContextManager.LOGOUT_URL == resourceType) {
				syncMsg = new SyncMsg(SessionContextManager.LOGOUT_URL,
									  SessionContextManager.SYNC_REGIST,
									  key_,
									  value);
			}
			
			registSyncMsg(syncMsgs, syncMsg, flush);
		}

		return key_ ;
	}
	

	/**
	 * Accepted only for SINGLESESSION maps; any other type throws UnsupportedOperationException.
	 * The user object itself is the key and the return value.
	 */
	public Object put(SSOUser user, Object value) {
		if(SessionContextManager.SINGLESESSION != resourceType) {
			throw new UnsupportedOperationException("resourceType : " + resourceType);
		}

		synchronized(resource) {
			resource.put(user, value);
		}
		
		if(isClustering) {
			boolean flush = false;
			List syncMsgs = new ArrayList();
			SyncMsg syncMsg = null;
		
			syncMsg = new SyncMsg(SessionContextManager.SINGLESESSION,
									  SessionContextManager.SYNC_REGIST,
									  user,
									  value);

			registSyncMsg(syncMsgs, syncMsg, flush);
		}

		return user;
	}

	/**
	 * Reads and writes the map without building any sync message, so the change stays local.
	 */
	Object getWithoutSync(Object key_) {
		return resource.get(key_);
	}

	Object putWithoutSync(Object key_, Object value) {
		Object previous_value = null;
		synchronized(resource) {
			previous_value = resource.put(key_, value);
		}
		return previous_value;
	}

	/**
	 * Removes and then puts, so the value returned is null unless another thread stored the key
	 * between the two steps. The cluster message is always typed TOKEN and SYNC_UPDATE, whatever
	 * resourceType is.
	 */
	public Object update(HttpServletRequest request, Object value) {
		Object previous_value = null;
		String key = null;

		key = getSessionIndex(request);
		
		removeSync(key);
		previous_value = putWithoutSync(key, value);

		if(isClustering) {
			List syncMsgs = new ArrayList();
			registSyncMsg(syncMsgs, new SyncMsg(SessionContextManager.TOKEN,
												SessionContextManager.SYNC_UPDATE,
												key,
												value), true);

		}

		return previous_value;
	}

	/**
	 * Returns null at once for any map other than TOKEN; otherwise replaces the entry locally with
	 * no message.
	 */
	Object updateTokenSync(Object key, Object value) {
		Object key_ = null;
		if(SessionContextManager.TOKEN != resourceType) return null;

		removeSync(key);
		key_ = putWithoutSync(key, value);
		return key_;
	}

	/**
	 * A message is queued only when a value was actually removed, so removing an absent key sends
	 * nothing. The message is appended to the caller's list, which may still hold earlier unsent
	 * messages that get flushed together.
	 */
	public Object remove(String key, List syncMsgs) {
		Object removed = null;
		synchronized(resource){
			removed = resource.remove(key);
		}

		if((removed != null) && isClustering) {
			SyncMsg syncMsg = null;
			
			boolean flush = false;

			if(SessionContextManager.SINGLESESSION == resourceType) {
				syncMsg = new SyncMsg(SessionContextManager.SINGLESESSION,
									  SessionContextManager.SYNC_REMOVE,
									  key,
									  null);
				
			}else if(SessionContextManager.TOKEN == resourceType){
				syncMsg = new SyncMsg(SessionContextManager.TOKEN,
									  SessionContextManager.SYNC_REMOVE,
									  key,
									  null);
				flush = true;
			} else if(SessionContextManager.LOGOUT_URL == resourceType) {
				syncMsg = new SyncMsg(SessionContextManager.LOGOUT_URL,
									  SessionContextManager.SYNC_REMOVE,
									  key,
									  null);
			}

			registSyncMsg(syncMsgs, syncMsg, flush);
		}

		return removed;
	}

	public Object remove(HttpServletRequest request, List syncMsgs) {
		String sessionIndex = getSessionIndex(request);
		if(null == sessionIndex) {
			Common.println("[SSO Server] (request map test) remove fail, not exist sessionIndex");
			return null;
		}
		return remove(sessionIndex, syncMsgs);
	}

	/**
	 * Uses a fresh list that is dropped on return, so a remove message the sender refuses is lost.
	 */
	public Object remove(HttpServletRequest request) {
		Object removed = null;

		String sessionIndex = getSessionIndex(request);
		if(null == sessionIndex) {
			Common.println("[SSO Server] (request map test) remove fail, not exist sessionIndex");
			return null;
		}

		List syncMsgs = new ArrayList();
		removed = remove(sessionIndex, syncMsgs);

		return removed;
	}

	/**
	 * Accepted only for SINGLESESSION maps; any other type throws UnsupportedOperationException.
	 */
	public Object remove(SSOUser user, Collection syncMsgs){
		Object removed = null;

		if(SessionContextManager.SINGLESESSION != resourceType) {
			throw new UnsupportedOperationException("resourceType : " + resourceType);
		}

		synchronized(resource) {
			removed = resource.remove(user);
		}

		if((removed != null) && isClustering) {
			SyncMsg syncMsg = null;
			
			boolean flush = false;

			syncMsg = new SyncMsg(SessionContextManager.SINGLESESSION,
									  SessionContextManager.SYNC_REMOVE,
									  user,
									  null);

			registSyncMsg(syncMsgs, syncMsg, flush);
		}

		return removed;
	}

	Object removeSync(Object key) {
		Object removed = null;
		synchronized(resource){
			removed = resource.remove(key);
		}
		return removed;
	}

	/**
	 * Takes the index from Common.getSessionIndexAnyway or, failing that, from the request
	 * parameter. It then decrypts it and, when enhanced indexes are configured, checks it against
	 * the client address. Any exception yields null. An empty string or the text "null" skips
	 * decryption and is returned unchanged, not as null.
	 */
	private String getSessionIndex(HttpServletRequest request) {
		String sessionIndex = null;
		sessionIndex = Common.getSessionIndexAnyway(request);

		sessionIndex = Common.getSessionIndexAnyway(request);
		if(sessionIndex == null) {
			sessionIndex = request.getParameter("tmaxsso_sessionindex");
		}

		if(sessionIndex != null && sessionIndex.length()>0 && !sessionIndex.equals("null")) {
			try {
				sessionIndex = SimpleEnker2.decrypt(sessionIndex);
				if(SSOServerConf.isEnhancedSessionIndex()) {
					sessionIndex = SSOServer.checkEnhancedSessionIndex(sessionIndex, Common.getRemoteAddr(request, SSOServerConf.getRemoteaddr()));
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				sessionIndex = null;
			}
		}

		return sessionIndex;
	}

	void registSyncMsg(List syncMsgs, SyncMsg msg) {
		registSyncMsg(syncMsgs, msg, false);
	}

	/**
	 * Appends the message, logs the list size, then hands the whole collection to flushSyncMsg.
	 */
	void registSyncMsg(Collection syncMsgs, SyncMsg msg, boolean flush) {
		if(!isClustering) return;

		syncMsgs.add(msg);
		int size = syncMsgs.size();
		ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(),
								  2000051, Common.format(1000001, new Object[]{String.valueOf(size)}));


		flushSyncMsg(syncMsgs);
	}

	/**
	 * Returns without touching the list when clustering is off, the sender is missing or the list
	 * is empty. Messages left there stay queued in the caller's collection.
	 */
	void flushSyncMsg(Collection syncMsgs) {
		int size = 0;
		if(!isClustering) return;

		ClusteringSender sender = clusteringSender;
		if(sender == null) {
			ServerCommon.ssoSystemLogger.error(SSOServerConf.getThisHost(),
									  2300064, 
														Common.format(2300064, null));
			return;
		}
		if(null == syncMsgs) return;

		size = syncMsgs.size();

		if(size == 0) {
			return;
		}

		// On success the list is emptied. On refusal the messages are kept for a later flush,
		// unless more than 1000 are pending: for example, 1001 refused messages are logged and
		// cleared, while 500 stay.
		boolean rs = sender.addSendSyncMsg(syncMsgs);
		if(rs) {
			syncMsgs.clear();
		} else if(size > 1000) {
			ServerCommon.ssoSystemLogger.warn(SSOServerConf.getThisHost(),
									 2200013, 
														Common.format(2200013, null));
			syncMsgs.clear();
	    }
	}

	/**
	 * Queues an op 11 put for every entry so the partner can rebuild its copy. The map lock is
	 * held throughout, which blocks puts and removes until the loop ends. Keys are passed on as stored.
	 */
	void allSync(List syncMsgs) {
		synchronized(resource) {
			for (Iterator iterator = resource.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();

				Object sessionIndex = entry.getKey();

				// Each value is cast by resourceType, so a value of another type throws
				// ClassCastException. Every message is flushed on its own, inside the lock.
				if(SessionContextManager.TOKEN == resourceType) {
					TmaxSSOManagedToken managedToken = (TmaxSSOManagedToken)entry.getValue();
					registSyncMsg(syncMsgs, 
								  new SyncMsg(SessionContextManager.TOKEN,
											  SessionContextManager.SYNC_REGIST,
											  sessionIndex,
											  managedToken), true);

				} else if(SessionContextManager.SINGLESESSION == resourceType) {
					SessionInfo sessionInfo = (SessionInfo)entry.getValue();
					registSyncMsg(syncMsgs,
								  new SyncMsg(SessionContextManager.SINGLESESSION,
											  SessionContextManager.SYNC_REGIST,
											  sessionIndex,
											  sessionInfo), true);

				} else if(SessionContextManager.LOGOUT_URL == resourceType) {
					Hashtable list = (Hashtable)entry.getValue();
					registSyncMsg(syncMsgs,
								  new SyncMsg(SessionContextManager.LOGOUT_URL,
											  SessionContextManager.SYNC_REGIST,
											  sessionIndex,
											  list), true);

				}
			}

		}

	}
}

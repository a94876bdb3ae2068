/*
 * Keeps a server's single sign-on state in three RequestMap storages: SSO tokens, per-session
 * SessionInfo records, and per-session tables of logout URLs by service. One of the two init
 * methods must run first. It chooses storage inside the servlet HttpSession or in application
 * memory, and application memory can be clustered with a partner server over three consecutive
 * ports. Request-facing methods register, read, refresh and remove entries. checkInvalidToken
 * purges expired tokens, and checkDate clears everything once the day has changed. Serialized
 * SyncMsg lists arriving from a partner go through sync, which applies each change to the matching
 * storage.
 */
package com.renmeno.sso.server;

import com.renmeno.SimpleEnker2;
import com.renmeno.eam.SessionInfo;
import com.renmeno.eam.URLInfo;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.token.TmaxSSOToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class SessionContextManager {
	/**
	 * These are the storage modes for init and resourceManagedType. Before any init the field
	 * holds 0, which matches neither, so getSessionInfo and both removeSession methods throw
	 * UnsupportedOperationException.
	 */
	public static final int MANAGED_MAPMEMORY = 100;
	public static final int MANAGED_HTTPSESSION = 101;

	/** constant for sessioncontext index. */
	public static final int TOKEN = 0;
	/**
	 * These indexes serve both as the uid of a SyncMsg and as the storage id passed to
	 * RequestMapFactory; sync dispatches on them.
	 */
	public static final int SINGLESESSION = 1;
	public static final int LOGOUT_URL = 3;
	public static final int ALL_SYNC = 4;
	public static final int DUMMY = 5;

	/**
	 * These are the values for SyncMsg.syncType. sync applies UPDATE only to tokens and ignores it
	 * for session records and logout URLs.
	 */
	static final int SYNC_REMOVE = 10;
	static final int SYNC_REGIST = 11;
	static final int SYNC_UPDATE = 12;

	/**
	 * resourceManagedType (MANAGED_MAPMEMORY or
	 * MANAGED_HTTPSESSION).
	 * MANAGED_MAPMEMORY:AP Map memory.
	 * MANAGED_HTTPSESSION:HttpSession in Servlet Engine.
	 */
	private int resourceManagedType;

	/** TmaxSSOToken storage.(key = HttpServletRequest) */
	private RequestMap tokens;

	/**
	 * Tmax SSO Session information.
	 * (
	 * 	key  =  
	 * 		HttpServletRequest(HttpSession) 
	 * 		or HttpServletRequest
	 * 		or SessionIndex
	 * )
	 * 
	 */
	private RequestMap singleSession;

	/**
	 * logout url storage.
	 * (
	 * 	key  =  
	 * 		HttpSession  
	 * 		or SessionIndex
	 * 
	 * )
	 * 
	 */
	private RequestMap logouts;

    /** calendar. */
	private final Calendar calendar = new GregorianCalendar();

	/** year. */
	private int year;
	/** today. */
	private int today;

	/**
	 * Either init creates this only in map-memory mode, where all three storages share it; in
	 * HttpSession mode it stays null.
	 */
	private SessionIndexManager sessionIndexManager;

	/*
	 -----------------------------------------------------------------------
	 INITIALIZE
	 -----------------------------------------------------------------------
	 */
	/**
	 * Creates the token, session and logout storages for the given type.
	 * @param sessionContextManagerType MANAGED_MAPMEMORY or MANAGED_HTTPSESSION
	 * @param tokenValidTime token valid time
	 * @return true
	 * @exception IllegalArgumentException sessionContextManagerType is illegal.
	 */
    public synchronized boolean init(int sessionContextManagerType, int tokenValidTime) {
		// Any other value is rejected before any field is assigned, so a failed call leaves
		// previously built storages in place.
		if ((MANAGED_HTTPSESSION != sessionContextManagerType) && (MANAGED_MAPMEMORY != sessionContextManagerType)) {
			throw new IllegalArgumentException(
			Common.format(2300089, null));
		}
		
		// In HttpSession mode, tokens and logout URLs use session-bound maps. Session records use
		// a map built with no index manager, a valid time of 0 and no parameter name.
		if (MANAGED_HTTPSESSION == sessionContextManagerType) {
			tokens = RequestMapFactory.createSynchronizedRequestMapbySession(
					SessionContextManager.this,
					MANAGED_HTTPSESSION,
					TOKEN
					);
			
			singleSession = RequestMapFactory.createSynchronizedRequestMap(
					SessionContextManager.this,
					null,
					MANAGED_HTTPSESSION,
					SINGLESESSION,
					0,
					null
					);
			logouts = RequestMapFactory.createSynchronizedRequestMapbySession(
					SessionContextManager.this,
					MANAGED_HTTPSESSION,
					LOGOUT_URL
					);
			resourceManagedType = MANAGED_HTTPSESSION;
		} else {
			
			// In map memory without clustering, one SessionIndexManager is initialised with
			// clustering off, so indexes step by one. It backs all three maps, each given
			// tokenValidTime and the tmaxsso_sessionindex name.
			sessionIndexManager = new SessionIndexManager();
			sessionIndexManager.init(false, false);
			
			tokens = RequestMapFactory.createSynchronizedRequestMap(
					SessionContextManager.this,
					sessionIndexManager,
					MANAGED_MAPMEMORY,
					TOKEN,
					tokenValidTime,
					"tmaxsso_sessionindex"
					);
			
			singleSession = RequestMapFactory.createSynchronizedRequestMap(
					SessionContextManager.this,
					sessionIndexManager,
					MANAGED_MAPMEMORY,
					SINGLESESSION,
					tokenValidTime,
					"tmaxsso_sessionindex"
					);
			logouts = RequestMapFactory.createSynchronizedRequestMap(
					SessionContextManager.this,
					sessionIndexManager,
					MANAGED_MAPMEMORY,
					LOGOUT_URL,
					tokenValidTime,
					"tmaxsso_sessionindex"
					);
			resourceManagedType = MANAGED_MAPMEMORY;
		}
		// Records today's year and day of year as the baseline for checkDate. Without it, the zero
		// defaults would differ from the real date, and the first checkDate after 03:00 would
		// clear every storage.
		calendar.setTimeInMillis(SSOUtil.getTime());
		this.year = calendar.get(Calendar.YEAR);
		this.today = calendar.get(Calendar.DAY_OF_YEAR);
		return true;
	}
    
    /**
     * This is the clustered variant. It checks no mode value, so anything other than
     * MANAGED_HTTPSESSION builds clustered map-memory storages. The odd flag decides which half of
     * the index numbering this server issues.
     */
    public synchronized void init(int sessionContextManagerType, boolean odd, int clusteringReceiverPort, String partnerIp, int partnerPort, URL partnerBaseAddr, int tokenValidTime) {
      
    	if (MANAGED_HTTPSESSION == sessionContextManagerType) {
			tokens = RequestMapFactory.createSynchronizedRequestMapbySession(
					SessionContextManager.this,
					MANAGED_HTTPSESSION,
					TOKEN
					);
			
			singleSession = RequestMapFactory.createSynchronizedRequestMap(
					SessionContextManager.this,
					null,
					MANAGED_HTTPSESSION,
					SINGLESESSION,
					0,
					null
					);

			logouts = RequestMapFactory.createSynchronizedRequestMapbySession(
					SessionContextManager.this,
					MANAGED_HTTPSESSION,
					LOGOUT_URL
					);
			resourceManagedType = MANAGED_HTTPSESSION;
			
    	} else {
    		
    			sessionIndexManager = new SessionIndexManager();
    			// With clustering on, indexes step by two. An odd server starts at -1 and yields
    			// 1, 3, 5, while an even one yields 2, 4, 6.
    			sessionIndexManager.init(true, odd);
    			
  	          // All three clustered storages take the same sender interval, thread interval and
  	          // unit from SSOServerConf. Tokens use the given receiver and partner ports
  	          // unchanged.
  	          tokens = RequestMapFactory.createSynchronizedRequestMapClustering(
  	        		  SessionContextManager.this,
  	        		  sessionIndexManager,
  	        		  MANAGED_MAPMEMORY,
  	        		  TOKEN,
  	        		  tokenValidTime,
  	        		  "tmaxsso_sessionindex",
  	        		  clusteringReceiverPort,
  	        		  partnerIp, 
  	        		  partnerPort,
  	        		  partnerBaseAddr,
  	        		  SSOServerConf.getClusteringSenderInterval(),
  	        		  SSOServerConf.getClusteringSenderThreadInterval(),
  	        		  SSOServerConf.getClusteringSenderOnceUnit()  
      				);
    			
    			// Logout URLs use both ports plus one. For example, receiver 9000 and partner 9100
    			// become 9001 and 9101.
    			logouts = RequestMapFactory.createSynchronizedRequestMapClustering(
    					SessionContextManager.this,
    					sessionIndexManager,
    					MANAGED_MAPMEMORY,
     	        		LOGOUT_URL,
    					tokenValidTime,
    					"tmaxsso_sessionindex",
    					clusteringReceiverPort + 1,
    					partnerIp, 
    					partnerPort + 1,
    					partnerBaseAddr,
    					SSOServerConf.getClusteringSenderInterval(),
  	        		    SSOServerConf.getClusteringSenderThreadInterval(),
						SSOServerConf.getClusteringSenderOnceUnit()    					
  					);
    			
    			
    			// Session records use both ports plus two, so the three storages never share a
    			// port pair.
    			singleSession = RequestMapFactory.createSynchronizedRequestMapClustering(
        			  SessionContextManager.this,
        			  sessionIndexManager,
        			  MANAGED_MAPMEMORY,
        			  SINGLESESSION,
        			  tokenValidTime,
        			  "tmaxsso_sessionindex",
        			  clusteringReceiverPort + 2,
        			  partnerIp, 
        			  partnerPort + 2,
        			  partnerBaseAddr,
        			  SSOServerConf.getClusteringSenderInterval(),
  	        		  SSOServerConf.getClusteringSenderThreadInterval(),
					  SSOServerConf.getClusteringSenderOnceUnit() 
  				);

				resourceManagedType = MANAGED_MAPMEMORY;
    	}
		
		calendar.setTimeInMillis(SSOUtil.getTime());
		this.year = calendar.get(Calendar.YEAR);
		this.today = calendar.get(Calendar.DAY_OF_YEAR);
	}
	

	/**
	 * Clears all three storages once per calendar day. When the year or day of year differs from
	 * the stored pair, it waits for hour 3 or later. At 02:30 on the new day it returns without
	 * recording the date, so a later call retries. At 03:05 it stores the new date and clears
	 * session records, logout URLs, then tokens, each under its own map's lock.
	 */
	void checkDate() {
		calendar.setTimeInMillis(SSOUtil.getTime());
		int _year = calendar.get(Calendar.YEAR);
		int _today = calendar.get(Calendar.DAY_OF_YEAR);

		if ((_year != this.year) || (_today != this.today)) {
			int _hour = calendar.get(Calendar.HOUR_OF_DAY);
			if (_hour < 3) {
				return;
			}
			this.year = _year;
			this.today = _today;

			synchronized (singleSession) {				
				singleSession.clear();
			}
			
			synchronized (logouts) {
				logouts.clear();
			}
			synchronized (tokens) {
				tokens.clear();
			}

		}
	}

	/**
	 * Purges expired tokens in map-memory mode only; HttpSession mode returns at once. Each
	 * expired token's session index is removed from all three storages through
	 * removeRegistedInfomation, which is handed syncMsgs.
	 */
	void checkInvalidToken(int tokenValidTime, List syncMsgs) {

		if (resourceManagedType == MANAGED_HTTPSESSION) {
			return;
		}

		if (tokens == null) {
			return;
		}

		long currentTime = SSOUtil.getTime();
		TmaxSSOManagedToken managedToken = null;
		String sessionIndex = null;
		
		// Reads the backing map of the self-managed token storage. currentTime was read once
		// before the loop, so every entry is judged against the same instant.
		Map target = ((SynchronizedRequestMapSelf) tokens).getResource();
		Iterator iterator = new ArrayList(target.entrySet()).iterator(); //to avoid ConcurrentModificationException.
		Map.Entry mapEntry = null;
		while (iterator.hasNext()) {
			mapEntry = (Map.Entry) iterator.next();
			// Only String keys are treated as session indexes. Entries under any other key type
			// are left alone.
			if (!(mapEntry.getKey() instanceof String)) {
				continue;
			}
			
			sessionIndex = (String) mapEntry.getKey();
			managedToken = (TmaxSSOManagedToken) mapEntry.getValue();
						
			// A tokenValidTime below 0 disables expiry here. Otherwise TmaxSSOManagedToken.isValid
			// decides, given currentTime and the valid time.
			if ((tokenValidTime >= 0)
				&& !managedToken.isValid(currentTime, tokenValidTime)) {
					ServerCommon.ssoSystemLogger.debug(
						SSOServerConf.getThisHost(),
						2000024,
						Common.format(2000024, new Object[] {sessionIndex}));
					removeRegistedInfomation(sessionIndex, syncMsgs);
			}
		}
	}

	/**
	 * Drops one session index from all three storages. tokens is touched only when it is a
	 * SynchronizedRequestMapSelf, while the other two are cast without a check.
	 */
	void removeRegistedInfomation(String sessionIndex, List syncMsgs) {
		if (tokens instanceof SynchronizedRequestMapSelf) ((SynchronizedRequestMapSelf) tokens).remove(sessionIndex, syncMsgs);	
		((SynchronizedRequestMapSelf) singleSession).remove(sessionIndex, syncMsgs);
		((SynchronizedRequestMapSelf) logouts).remove(sessionIndex, syncMsgs);
	}

	/**
	 * Resolves the caller's session index and returns its SessionInfo. The index comes from
	 * Common.getSessionIndexAnyway, or else from the tmaxsso_sessionindex request parameter.
	 */
	public SessionInfo getSessionInfo(HttpServletRequest request) {
		SessionInfo result = null;
		if ((resourceManagedType == MANAGED_MAPMEMORY) || (resourceManagedType == MANAGED_HTTPSESSION)) {
			
			String clientIP = request.getParameter("tmaxsso_clienitip");
			String sessionIndex = Common.getSessionIndexAnyway(request);
			
			if (sessionIndex == null) {
				sessionIndex = request.getParameter("tmaxsso_sessionindex");
			}
			
			// A non-empty value other than the literal string "null" is decrypted with
			// SimpleEnker2. When enhanced indexes are configured, it is then passed with the
			// tmaxsso_clienitip parameter to SSOServer.checkEnhancedSessionIndex.
			if (sessionIndex != null && sessionIndex.length() > 0 && !sessionIndex.equals("null")) {
				
				try {
					sessionIndex = SimpleEnker2.decrypt(sessionIndex);
					if (SSOServerConf.isEnhancedSessionIndex())
						sessionIndex = SSOServer.checkEnhancedSessionIndex(sessionIndex, clientIP);
				} catch (Exception e) 
				{
					// A failure is only printed. The lookup goes on with whatever sessionIndex
					// holds, for example the still-encrypted string if decrypt threw.
					e.printStackTrace();
				}
			}
				
			// An empty, missing or "null" index reaches this lookup without being decrypted.
			synchronized (singleSession ) {
				result =  (SessionInfo) ((SynchronizedRequestMapSelf) singleSession).get(sessionIndex);
			}
						
		} else {
			// Reached only before init, while the mode is still 0.
			throw new UnsupportedOperationException("resourceManagedType : " + resourceManagedType);
		}
		return result;
	}

	/**
	 * Stores a new SessionInfo under sessionIndex in the session storage. ssoUser is only
	 * null-checked; the record is built from the other arguments.
	 */
	public void addSession(SSOUser ssoUser, String sessionIndex, String tokenId, String requestSessionId, long time, String clientIp, List syncMsgs) {
		
		if (null == ssoUser) {
			throw new IllegalArgumentException(
				Common.format(
					2300089,
					new Object[] { "SSOUser", ssoUser }));
		}
		SessionInfo sessionInfo = new SessionInfo(sessionIndex, tokenId, requestSessionId, time, clientIp);

		synchronized (singleSession) {
			((SynchronizedRequestMapSelf) singleSession).put(sessionIndex, sessionInfo);
		}
	} 

	/**
	 * Removes the session record keyed by the SSOUser. It logs 2000025 when a record was found and
	 * 2000026 otherwise, and both log calls are skipped while ServerCommon.ssoSystemLogger is
	 * null.
	 */
	public void removeSession(SSOUser user, List syncMsgs) {
		boolean existSession = false;
		
		if (null == user) {
			throw new IllegalArgumentException(Common.format(2300089, new Object[] { "SSOUser", user }));
		}

		if ((resourceManagedType == MANAGED_MAPMEMORY) || (resourceManagedType == MANAGED_HTTPSESSION)) {
			synchronized (singleSession) {
				existSession = (((SynchronizedRequestMapSelf) singleSession).remove(user, syncMsgs) != null);	
			}			
		} else {
			throw new UnsupportedOperationException("resourceManagedType : " + resourceManagedType);
		}
				
		if (existSession) {
			if (ServerCommon.ssoSystemLogger != null) {
				ServerCommon.ssoSystemLogger.debug(
						SSOServerConf.getThisHost(),
						2000025,
						Common.format(2000025, null));
			}
		} else {
			if (ServerCommon.ssoSystemLogger != null) {
				ServerCommon.ssoSystemLogger.debug(
						SSOServerConf.getThisHost(),
						2000026,
						Common.format(2000026, null));
			}
		}
	}


	/**
	 * Same as the SSOUser variant, but the storage resolves the record from the request.
	 */
	public void removeSession(HttpServletRequest request, List syncMsgs) {
		boolean existSession = false;
		
		if ((resourceManagedType == MANAGED_MAPMEMORY) || (resourceManagedType == MANAGED_HTTPSESSION)) {
			synchronized (singleSession) {
				existSession = (((SynchronizedRequestMapSelf) singleSession).remove(request, syncMsgs) != null);				
			}
			
		} else {
			throw new UnsupportedOperationException("resourceManagedType : " + resourceManagedType);
		}

		if (existSession) {
			if (ServerCommon.ssoSystemLogger != null) {
				ServerCommon.ssoSystemLogger.debug(
						SSOServerConf.getThisHost(),
						2000025,
						Common.format(2000025, null));
			}
		} else {
			if (ServerCommon.ssoSystemLogger != null) {
				ServerCommon.ssoSystemLogger.debug(
						SSOServerConf.getThisHost(),
						2000026,
						Common.format(2000026, null));
			}
		}
	}

	/**
	 * Returns -1 when the token storage is not a SynchronizedRequestMapSelf, since only that type
	 * is asked for a size here.
	 */
	int getTokenCount() {
		if (tokens instanceof SynchronizedRequestMapSelf) {
			return ((SynchronizedRequestMapSelf) tokens).size();
		} else {
			return -1;
		}		
	}

	/**
	 * Returns -1 for the same reason as getTokenCount, applied to the session storage.
	 */
	int getSessionCount() {

		if (singleSession instanceof SynchronizedRequestMapSelf) {
			return ((SynchronizedRequestMapSelf) singleSession).size();
		} else {
			return -1;
		}
	}
	/**
		 -----------------------------------------------------------------------
		 Logout URL information.
		 -----------------------------------------------------------------------
	 */
		
	public void addLogoutURL(HttpServletRequest request, String sessionIndex, String service, String url, String sessionid) {
		// request, sessionIndex and service are required. url and sessionid are passed to URLInfo
		// unchecked.
		if (null == request) {
			throw new IllegalArgumentException(Common.format(2300089, new Object[] { "request", request }));
		}			
		if (null == sessionIndex) {
			throw new IllegalArgumentException(Common.format(2300089, new Object[] { "sessionIndex", sessionIndex }));
		}			
		if (null == service) {
			throw new IllegalArgumentException(Common.format(2300089, new Object[] { "service", service }));
		}

		Object obj;
		// Get-or-create runs under the logouts lock, so two calls for the same index share one
		// Hashtable instead of each storing its own.
		synchronized (logouts) {
			obj = ((SynchronizedRequestMapSelf) logouts).get(sessionIndex);
			if (null == obj) {
				obj = new Hashtable();
				logouts.put(sessionIndex, obj);
			}
		}

		// The service entry is added after the lock is released. Hashtable.put synchronizes on its
		// own, and a later URL for the same service replaces the earlier one. request.getSession()
		// creates an HttpSession if none exists, so a server session id is always available.
		URLInfo urlInfo = new URLInfo(url, sessionid);
		urlInfo.setServerSessionId(request.getSession().getId());
		((Hashtable) obj).put(service, urlInfo);
	} 

	/**
	 * Returns the service-to-URLInfo table for a session index and leaves it stored. It logs the
	 * table's size, or logs a warning and returns null when none exists.
	 */
	public Hashtable getLogoutURL(String sessionIndex, List syncMsgs) {

		Hashtable h = null;
		synchronized (logouts) {
			h = (Hashtable) ((SynchronizedRequestMapSelf) logouts).get(sessionIndex);
		}
		
		if (h != null) {

			if (ServerCommon.ssoSystemLogger != null) {
				ServerCommon.ssoSystemLogger.debug(
					SSOServerConf.getThisHost(),
					2000011,
					Common.format(2000011, new Object[] { String.valueOf(h.size())}));
			}
			
		} else {

			if (ServerCommon.ssoSystemLogger != null) {
				ServerCommon.ssoSystemLogger.warn(
					SSOServerConf.getThisHost(),
					2200012,
					Common.format(2200012, null));
			}
		}

		return h;
	} 
	
	/**
	 * Unlike the session-index variant, this removes the table for the request, so a second call
	 * finds nothing and returns null.
	 */
	public Hashtable getLogoutURL(HttpServletRequest request, List syncMsgs) {
		Hashtable h;
		synchronized (logouts) {
			h = (Hashtable) logouts.remove(request);
		}
		if (h != null) {

			ServerCommon.ssoSystemLogger.debug(
				SSOServerConf.getThisHost(),
				2000011,
				Common.format(2000011, new Object[] { String.valueOf(h.size())}));
			
		} else {

			if (ServerCommon.ssoSystemLogger != null) {
				ServerCommon.ssoSystemLogger.warn(
					SSOServerConf.getThisHost(),
					2200012,
					Common.format(2200012, null));
			}
		}
		return h; 
	}
	


	/**
	 * TmaxSSOToken관리 부분에 대한 Method
	 */
	public TmaxSSOToken getToken(HttpServletRequest request) {
		/***********************************************************
		 * tmax sso token의 invalidation을 보장하기 위해서 synchronized 구문이 필요.
		 */
		synchronized (tokens) {
			// Validity is judged against SSOServerConf's token valid time at this moment. An
			// expired token stays stored, and null is returned just as when none exists.
			TmaxSSOManagedToken token = (TmaxSSOManagedToken) tokens.get(request);
			if (token != null) {
				if (token.isValid(SSOUtil.getTime(), SSOServerConf.getTokenValidTime())) {
					return token.getToken();
				} else {
					return null;
				}				
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the stored wrapper with no validity check, so expired tokens come back too.
	 */
	public TmaxSSOManagedToken getTmaxSSOManagedToken(HttpServletRequest request) {
		TmaxSSOManagedToken token = null;
		
		synchronized (tokens) {
			token = (TmaxSSOManagedToken) tokens.get(request);
		}

		return token;
	}


	/**
	 * Wraps the token with the current time and stores it under the request. The return value is
	 * the String that the storage's put yields, held as the session index.
	 */
	public String registToken(HttpServletRequest request, TmaxSSOToken token, List syncMsgs) {
		if (null == token) {
			throw new IllegalArgumentException(
				Common.format(
					2300089,
					new Object[] { "token", null }));
		}
		String sessionIndex = null;
		TmaxSSOManagedToken managedToken = null;
		synchronized (tokens) {
			managedToken = new TmaxSSOManagedToken(token, SSOUtil.getTime());
			sessionIndex = (String) tokens.put(request, managedToken);
		}
		return sessionIndex;
	} 

	/**
	 * Removes by request alone; unlike registToken, it takes no lock on tokens.
	 */
	public void unregistToken(HttpServletRequest request, List syncMsgs) {
		tokens.remove(request);

	} 
	
	/**
	 * Removes by session index through the self-managed map, passing syncMsgs along.
	 */
	public void unregistTokenBySessionIndex(String sessionIndex, List syncMsgs) {
		((SynchronizedRequestMapSelf)tokens).remove(sessionIndex, syncMsgs);
	}
	
	/**
	 * Replaces the stored token with a new wrapper stamped with the current time.
	 */
	public void updateToken(HttpServletRequest request, TmaxSSOToken token, List syncMsgs) {
		
		TmaxSSOManagedToken managedToken = new TmaxSSOManagedToken(token, SSOUtil.getTime());
		tokens.update(request, managedToken);

	}

	/**
	 * Precondition: a token must be stored for the request. Otherwise get returns null and setTime
	 * throws NullPointerException. The same wrapper is restamped and written back through update.
	 */
	public void updateManagedTokenTime(HttpServletRequest request, List syncMsgs) {
		TmaxSSOManagedToken managedToken = (TmaxSSOManagedToken) tokens.get(request);
		managedToken.setTime(SSOUtil.getTime());
		tokens.update(request, managedToken);
	}
	
    /**
     * Same as the variant above, without the syncMsgs argument.
     */
    public void updateManagedTokenTime(HttpServletRequest request) {
        TmaxSSOManagedToken managedToken = (TmaxSSOManagedToken) tokens.get(request);
        managedToken.setTime(SSOUtil.getTime());
        tokens.update(request, managedToken);       
    }

	/**
	 * Entry point for partner data: deserializes one ArrayList of SyncMsg objects and applies it.
	 * resolveClass throws InvalidClassException for any class outside the isSyncClass prefixes
	 * before that class is loaded, so the batch fails and nothing is applied.
	 */
	public void sync(byte data[]) throws IOException, ServletException, ClassNotFoundException {
		ObjectInputStream ois= new ObjectInputStream(new ByteArrayInputStream(data)) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isSyncClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "class not allowed in sync data");
				}
				return super.resolveClass(desc);
			}
		};
		// A top-level object that is not an ArrayList raises ClassCastException here, also before
		// any message is applied.
		ArrayList list = (ArrayList) ois.readObject();
		ois.close();
		
		sync(list);
		ServerCommon.ssoSystemLogger.debug(
				SSOServerConf.getThisHost(),
				2000050,
				Common.format(2000050, null));
	}
	
	private static boolean isSyncClass(String name) {
		String n = name;
		if (n.startsWith("[")) {
			while (n.startsWith("[")) {
				n = n.substring(1);
			}
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		return n.startsWith("com.renmeno.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}

	/**
	 * Applies the sync messages received from the partner server.
	 */
	private void sync(List msgs) {
		// Each message is handled separately. A break inside an if leaves the switch for that
		// message only, so a message with a null key or value is skipped and the loop continues.
		if (null == msgs) {
			return;
		}

		ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2000051, Common.format(2000051, new Object[]{String.valueOf(msgs.size())}));		

		Iterator itr = msgs.iterator();
		
		while (itr.hasNext()) {
			SyncMsg msg = (SyncMsg) itr.next();

			// Keys are cast to String, so a non-String key throws ClassCastException and the rest
			// of the batch is not applied. Unknown syncTypes reach the closing break and change
			// nothing.
			switch (msg.uid) {
			
			case SessionContextManager.TOKEN:

				if (msg.syncType == SessionContextManager.SYNC_REGIST) {
					if (msg.key == null || msg.value == null) {
						break;
					}
					
					((SynchronizedRequestMapSelf) tokens).putWithoutSync((String) msg.key, (TmaxSSOManagedToken) msg.value);			
				} else if (msg.syncType == SessionContextManager.SYNC_REMOVE) {
					if (msg.key == null) {
						break;
					}
					((SynchronizedRequestMapSelf) tokens).removeSync((String) msg.key);
				} else if (msg.syncType == SessionContextManager.SYNC_UPDATE) {
					if (msg.key == null || msg.value == null) {
						break;
					}
					((SynchronizedRequestMapSelf) tokens).updateTokenSync((String) msg.key, (TmaxSSOManagedToken) msg.value);			
				}

				break;
			
			case SessionContextManager.SINGLESESSION:
				
				if (msg.syncType == SessionContextManager.SYNC_REGIST) {
					if (msg.key == null || msg.value == null) {
						break;
					}
					
					((SynchronizedRequestMapSelf) singleSession).putWithoutSync((String) msg.key, (SessionInfo) msg.value);
				} else if (msg.syncType == SessionContextManager.SYNC_REMOVE) {
					if (msg.key == null) {
						break;
					}
					((SynchronizedRequestMapSelf) singleSession).removeSync((String) msg.key);
					
									
				}
				break;
			case SessionContextManager.LOGOUT_URL:
				
				if (msg.syncType == SessionContextManager.SYNC_REGIST) {
					
					if (msg.key == null || msg.value == null) {
						break;
					}
					
					((SynchronizedRequestMapSelf) logouts).putWithoutSync((String) msg.key, (Map) msg.value);

				} else if (msg.syncType == SessionContextManager.SYNC_REMOVE) {
					if (msg.key == null) {
						break;
					}
					((SynchronizedRequestMapSelf) logouts).removeSync((String) msg.key);
				}
				break;
			// ALL_SYNC also requires syncType ALL_SYNC, as allSync builds it. DUMMY and unknown
			// uids fall to default and change nothing.
			case SessionContextManager.ALL_SYNC:
				if (msg.syncType == SessionContextManager.ALL_SYNC) {
					addAllSync();
				}
				break;
			default:
				// nothing
				break;
			}
		}
	}
	
	/**
	 * Has each storage add its entries to one fresh list through allSync: tokens first, then
	 * session records, then logout URLs.
	 */
	private void addAllSync() {
		List syncMsgs = new ArrayList();		
		((SynchronizedRequestMapSelf) tokens).allSync(syncMsgs);
		((SynchronizedRequestMapSelf) singleSession).allSync(syncMsgs);
		((SynchronizedRequestMapSelf) logouts).allSync(syncMsgs);	
	}
	
	/**
	 * Registers a DUMMY message with empty-string key and value on the token storage. When
	 * sync(List) receives it, it drops the message in the default case.
	 */
	public void addDummy() {
		List syncMsgs = new ArrayList();		
		((SynchronizedRequestMapSelf) tokens).registSyncMsg(syncMsgs, new SyncMsg(SessionContextManager.DUMMY, SessionContextManager.DUMMY, "", ""), true);
	}
	
	/**
	 * Registers an ALL_SYNC message on the token storage. When a server's sync(List) applies it,
	 * that server calls addAllSync.
	 */
	public void allSync() {
		ServerCommon.ssoSystemLogger.debug(SSOServerConf.getThisHost(), 2000052, Common.format(2000052, null));
		List syncMsgs = new ArrayList();		
		((SynchronizedRequestMapSelf) tokens).registSyncMsg(syncMsgs, new SyncMsg(SessionContextManager.ALL_SYNC, SessionContextManager.ALL_SYNC, "", ""), true);
	}

	/**
	 * Returns 0 until one of the init methods has run.
	 */
	public int getResourceManagedType() {
		return resourceManagedType;
	}


}

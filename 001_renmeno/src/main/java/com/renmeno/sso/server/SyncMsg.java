package com.renmeno.sso.server;

import java.io.Serializable;

public class SyncMsg implements Serializable {
	
	private static final long serialVersionUID = -6495730611718936195L;
	
	public int uid;
	public Object key;
	public Object value;
	public int syncType;

	/**
	 * 
	 * @param _uid( 0 : token, 1 : singlesession, 3 : logout, 4 : all sync, 5 : dummy)
	 * @param _syncType( 10 : remove,  11 : regist, 12 : update)
	 * @param _key key of the entry
	 * @param _value value of the entry
	 */
	public SyncMsg(int _uid, int _syncType, Object _key, Object _value) {
		this.uid = _uid;
		this.syncType = _syncType;
		this.key = _key;
		this.value = _value;
	}
}

package com.renmeno.sso.saml;

import java.net.URI;
import java.util.TreeMap;

/**
 * RelayState를 key 값으로 로그인 요청하는 Transaction들을 관리하는 객체
 * 
 */
public class TransactionManager {
	/**
	 * TreeMap orders its keys by natural ordering, so a null relayState makes put, get and remove
	 * throw NullPointerException.
	 */
	private TreeMap transactions;

	/**
	 * 생성자
	 */
	public TransactionManager() {
		this.transactions = new TreeMap();
	}

	/**
	 * 요청하는 Transaction객체를 생성하여 등록합니다.
	 * @param relayState
	 * @param requestId
	 * @param recipientUrl
	 */
	public void register(String relayState, String requestId, URI recipientUrl) {
		// Registering an existing relayState replaces the earlier Transaction, so only the most
		// recent one is kept.
		this.transactions.put(relayState, new Transaction(relayState, requestId, recipientUrl));
	}

	/**
	 * 등록된 Transaction객체 중 relayState 값과 일치하는 객체를 반환합니다. <br/>
	 * 동일 relayState 값을 갖는 Transaction이 2개 이상 등록된 경우, 최근에 등록된 객체가 반환됩니다. <br/>
	 * 또한 delete 값이 true일 경우, 해당 Transaction을 삭제합니다.
	 * @param relayState
	 * @param delete
	 */
	public Transaction get(String relayState, boolean delete) {
		// remove returns and deletes the entry in one step, so a second call with delete=true
		// returns null.
		if (delete) {
			return (Transaction) this.transactions.remove(relayState);
		}

		return (Transaction) this.transactions.get(relayState);
	}
}

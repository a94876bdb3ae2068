/*
 * Mutable holder for one login attempt, made up of a relay state, a request ID and a recipient
 * URI. TransactionManager creates one per register call and stores it under the relay state. The
 * setters can change any value after the object is stored.
 */
package com.renmeno.sso.saml;

import java.net.URI;

/**
 * RelayState를 key 값으로 로그인 요청하는 ACS를 정리하여 보관하는 객체
 * 
 */
public class Transaction {
	private String relayState;
	private String requestId;
	private URI recipientUrl;

	/**
	 * 생성자
	 * @param relayState
	 * @param requestId
	 * @param recipientUrl
	 */
	public Transaction(String relayState, String requestId,
			URI recipientUrl) {
		this.relayState = relayState;
		this.requestId = requestId;
		this.recipientUrl = recipientUrl;
	}

	public URI getRecipientUrl() {
		return recipientUrl;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getRelayState() {
		return relayState;
	}

	public void setRecipientUrl(URI recipientUrl) {
		this.recipientUrl = recipientUrl;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Changing the relay state here does not move the entry to a new key in TransactionManager,
	 * which still finds it under the old value.
	 */
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}
}

/*
 * Extracts values from a single-logout request without validating them: the issuer, the first
 * SessionIndex, and the KeepOne flag and UltimateDestinationUrl from SyskeeperIAMExtensions. parse
 * returns nothing and raises no error for missing parts, so absent values stay null or false.
 */
package com.renmeno.sso.saml;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.ext.SessionInvalidation;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.ext.UltimateDestinationUrl;
import com.renmeno.saml2.protocol.Extensions;
import com.renmeno.saml2.protocol.LogoutRequest;
import com.renmeno.saml2.protocol.SessionIndex;

import java.util.Iterator;
import java.util.List;

/**
 * 싱글 로그아웃 시 받는 LogoutRequest의 정보를 저장하는 객체
 * 
 */
public class LogoutRequestInfo {
	private String issuer;
	private String sessionIndex;
	private boolean keepOne;
	private String nextUrl;

	/**
	 * LogoutRequest을 파싱하여 정보를 저장합니다.
	 * @param logoutRequest
	 */
	public void parse(LogoutRequest logoutRequest) {
		this.issuer = logoutRequest.getIssuer().getValue();
		List sessionIdxs = logoutRequest.getSessionIndex();

		// Only the first session index is kept; an empty or null list leaves sessionIndex null.
		if ((sessionIdxs != null) && (sessionIdxs.size() > 0)) {
			this.sessionIndex = ((SessionIndex) sessionIdxs.get(0)).getValue();
		}

		Extensions extensions = logoutRequest.getExtensions();

		// These early returns keep the issuer and session index already read, with keepOne left
		// false and nextUrl left null.
		if (null == extensions) return;
		if (null == extensions.getExtensions()) return;

		List list = extensions.getExtensions();
		Iterator _itr = list.iterator();

		while (_itr.hasNext()) {
			SAMLEncodable _encodable = (SAMLEncodable) _itr.next();
			String _n = _encodable.getLocalName();

			if (!"SyskeeperIAMExtensions".equals(_n)) {
				continue;
			}
			SyskeeperIAMExtensions exts = (SyskeeperIAMExtensions) _encodable;

			// Entries are processed in order, so a repeated SessionInvalidation or
			// UltimateDestinationUrl overwrites the value taken from an earlier one.
			for (Iterator itr = exts.getExtensions().iterator(); itr.hasNext();) {
				SAMLEncodable encodable = (SAMLEncodable) itr.next();
				String n = encodable.getLocalName();

				// Only KeepOne is taken from SessionInvalidation here; its URL and session ID are
				// not stored.
				if (n.equals("SessionInvalidation")) {
					SessionInvalidation sessionInvalidation = (SessionInvalidation) encodable;

					this.keepOne = sessionInvalidation.isKeepOne();
				}
				else if (n.equals("UltimateDestinationUrl")) {
					UltimateDestinationUrl ultimateDestinationUrl = (UltimateDestinationUrl) encodable;

					this.nextUrl = ultimateDestinationUrl.getValue();
				}
			}
		}
	}

	/**
	 * Issuer 값을 반환합니다.
	 * @return Issuer
	 */
	public String getIssuer() {
		return this.issuer;
	}

	/**
	 * LogoutRequest의 SessionIndex element 값을 반환합니다.
	 * @return SessionIndex
	 */
	public String getSessionIndex() {
		return this.sessionIndex;
	}

	/**
	 * SessionInvalidation 엑스트렌션의 KeepOne 속성 값을 반환합니다.
	 * @return KeepOne
	 */
	public boolean isKeepOne() {
		return this.keepOne;
	}

	/**
	 * UltimateDestinationUrl 엑스트렌션의 값을 반환합니다.
	 * @return UltimateDestinationUrl
	 */
	public String getNextUrl() {
		return this.nextUrl;
	}
}

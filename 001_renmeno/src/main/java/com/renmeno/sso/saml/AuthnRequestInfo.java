package com.renmeno.sso.saml;

import com.renmeno.saml2.Identifiers;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.exception.InvalidResourceException;
import com.renmeno.saml2.exception.ResourceNotFoundException;
import com.renmeno.saml2.ext.EncryptionInfo;
import com.renmeno.saml2.ext.SessionInvalidation;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.ext.UltimateDestinationUrl;
import com.renmeno.saml2.protocol.AuthnRequest;

import java.util.Iterator;
import java.util.List;

/**
 * IdP에서 받는 AuthnRequest의 정보를 저장하는 객체
 * 
 */
public class AuthnRequestInfo {
	private String issuer;
	private int tokenType;
	private String logoutURL;
	private boolean keepOne;
	private String returnURL;
	private String nextURL;
	private String sessionId;
	private String requestId;
	private String encryptionAlgorithm;
	private int keySize;
	private String keyType;

	/**
	 * Fills the fields from the request and throws when the SPNameQualifier is neither entity nor
	 * persistent, or when SessionInvalidation or UltimateDestinationUrl is missing. Fields
	 * assigned before the throw keep their values.
	 */
	void parse(AuthnRequest authnRequest) {
		this.issuer = authnRequest.getIssuer().getValue();
		this.requestId = authnRequest.getID();

		// Without a NameIDPolicy, tokenType keeps its default 0, which matches neither 1 nor 2.
		if (authnRequest.getNameIDPolicy() != null) {
			String _tokenType = authnRequest.getNameIDPolicy().getSPNameQualifier();

			// SPNameQualifier 값에 따라 TokenType 결정 (entity = 2, persistent = 1)
			if (Identifiers.NAMEID_ENTITY.toString().equals(_tokenType)) {
				this.tokenType = 2;
			} else if (Identifiers.NAMEID_PERSISTENT.toString().equals(_tokenType)) {
				this.tokenType = 1;
			} else {
				throw new InvalidResourceException("SPNameQualifier=" + _tokenType);
			}
		}

		this.returnURL = authnRequest.getAssertionConsumerServiceURL().toString();

		List list = authnRequest.getExtensions() == null ? null : authnRequest.getExtensions().getExtensions();

		if (list != null) {
			Iterator _itr = list.iterator();

			while (_itr.hasNext()) {
				SAMLEncodable _encodable = (SAMLEncodable) _itr.next();
				String _n = _encodable.getLocalName();

				// Only the children of SyskeeperIAMExtensions are read, and other extensions are
				// skipped. If a child appears more than once, the last one overwrites the earlier
				// values.
				if ("SyskeeperIAMExtensions".equals(_n)) {
					SyskeeperIAMExtensions exts = (SyskeeperIAMExtensions) _encodable;

					for (Iterator itr = exts.getExtensions().iterator(); itr.hasNext();) {
						SAMLEncodable encodable = (SAMLEncodable) itr.next();
						String n = encodable.getLocalName();

						if ("SessionInvalidation".equals(n)) {
							SessionInvalidation sessionInvalidation = (SessionInvalidation) encodable;
							this.logoutURL = sessionInvalidation.getURL();
							this.keepOne = sessionInvalidation.isKeepOne();
							this.sessionId = sessionInvalidation.getSessionid();
						} else if ("UltimateDestinationUrl".equals(n)) {
							this.nextURL = ((UltimateDestinationUrl) encodable).getValue();
						} else if ("EncryptionInfo".equals(n)) {
							// EncryptionInfo is optional. Without it, the algorithm and key type
							// stay null and keySize stays 0.
							EncryptionInfo info = (EncryptionInfo)encodable;
							encryptionAlgorithm = info.getAlgorithm();
							keyType = info.getKeyType();
							keySize = info.getKeySize();
						}
					}
				}
			}
		}

		// The logout URL is checked first, so a request lacking both extensions reports
		// SessionInvalidation. A SessionInvalidation whose URL is null fails here as well.
		if (this.logoutURL == null) {
			throw new ResourceNotFoundException("SessionInvalidation");
		} else if (this.nextURL == null) {
			throw new ResourceNotFoundException("UltimateDestinationUrl");
		}
	}

	/**
	 * IdP의 ID를 반환합니다.
	 * @return Issuer
	 */
	public String getIssuer() {
		return this.issuer;
	}

	/**
	 * SessionInvalidation 엑스트렌션의 KeepOne 속성 값을 반환합니다.
	 * @return KeepOne
	 */
	public boolean isKeepOne() {
		return keepOne;
	}

	/**
	 * SessionInvalidation 엑스트렌션의 URL 값을 반환합니다.
	 * @return URL
	 */
	public String getLogoutURL() {
		return this.logoutURL;
	}

	/**
	 * login() 메소드 호출 후 리디랙션할 UltimateDestinationUrl 엑스트렌션의 값을 반환합니다.
	 * @return UltimateDestinationUrl
	 */
	public String getNextURL() {
		return this.nextURL;
	}

	/**
	 * AssertionConsumerServiceURL 값을 반환합니다.
	 * @return String
	 */
	public String getReturnURL() {
		return this.returnURL;
	}

	/**
	 * NameIDPolicy element의 SPNameQualifier attribute 값을 기반으로 결정된 TokenType 값을 반환합니다.
	 * @return int
	 */
	public int getTokenType() {
		return this.tokenType;
	}

	/**
	 * SessionInvalidation 엑스트렌션의 SessionId 값을 반환합니다.
	 * @return SessionId
	 */
	public String getSessionId() {
		return this.sessionId;
	}
	
	/**
	 * 요청된 AuthnRequest의 ID 값을 반환합니다.
	 * @return ID
	 */
	public String getRequestId() {
		return this.requestId;
	}

	/**
	 * @return encryptionAlgorithm
	 */
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	/**
	 * @return keySize
	 */
	public int getKeySize() {
		return keySize;
	}

	/**
	 * @return keyType
	 */
	public String getKeyType() {
		return keyType;
	}
}

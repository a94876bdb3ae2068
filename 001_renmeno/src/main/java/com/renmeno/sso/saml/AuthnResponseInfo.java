/*
 * Checks a SAML Response and keeps selected values from it, returning 0 (Constants.SUCCESS) or a
 * numeric error code. parse first scans the response extensions for UltimateDestinationUrl, then
 * walks the first Assertion, its first SubjectConfirmation and its first statement. Along that
 * path it applies several checks: recipient against the consumer URL, expiry against the given
 * time, InResponseTo against the request ID, an optional Address against the host, and that the
 * first statement is an AuthnStatement. Each failed check logs a fatal message and returns at
 * once, so later fields stay unset.
 */
package com.renmeno.sso.saml;

import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.AuthnStatement;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.Subject;
import com.renmeno.saml2.SubjectConfirmation;
import com.renmeno.saml2.SubjectConfirmationData;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.ext.UltimateDestinationUrl;
import com.renmeno.saml2.protocol.Response;
import com.renmeno.saml2.util.Formatter;

import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * IdP에서 받는 SAMLResponse의 정보를 저장하는 객체
 * 
 */
public class AuthnResponseInfo {
	/**
	 * Fields are filled in the order parse reaches them, so after an error return only the values
	 * read before the failing check hold data from this response.
	 */
	private String _subject;
	private Date sessionNotOnOrAfter;
	private URI recipient;
	private Date notOnOrAfter;
	private String inResponseTo;
	private String sessionIdx;
	private String address;

	/**
	 * Read from the extensions before any check runs, so it can be set even when parse returns an
	 * error code.
	 */
	private String nextUrl;

	/**
	 * SAMLResponse을 파싱하여 정보를 저장합니다.
	 * @param targetResponse
	 * @param requestId
	 * @param consumerUrl
	 * @param time
	 * @param host
	 * @param logger
	 * @return int
	 */
	public int parse(Response targetResponse, String requestId, URI consumerUrl, Date time, String host, Log logger) {
		// Only children of SyskeeperIAMExtensions entries are examined; if several
		// UltimateDestinationUrl entries appear, the last one read overwrites the earlier ones.
		List list = targetResponse.getExtensions() == null ? null : targetResponse.getExtensions().getExtensions();

		if (list != null) {
			Iterator _itr = list.iterator();

			while (_itr.hasNext()) {
				SAMLEncodable _encodable = (SAMLEncodable) _itr.next();
				String _n = _encodable.getLocalName();

				if ("SyskeeperIAMExtensions".equals(_n)) {
					SyskeeperIAMExtensions exts = (SyskeeperIAMExtensions) _encodable;

					for (Iterator itr = exts.getExtensions().iterator(); itr.hasNext();) {
						SAMLEncodable encodable = (SAMLEncodable) itr.next();
						String n = encodable.getLocalName();

						if ("UltimateDestinationUrl".equals(n)) {
							UltimateDestinationUrl ultimateDestinationUrl = (UltimateDestinationUrl) encodable;
							this.nextUrl = ultimateDestinationUrl.getValue();
						}
					}
				}
			}
		}

		List assertions = targetResponse.getAssertions();

		// The same code 5011004 is returned for a missing Assertion, SubjectConfirmation or
		// AuthnStatement; only the logged argument tells the cases apart.
		if (assertions == null || assertions.size() == 0) {
			logger.fatal(Formatter.format(5011004, new Object[] { "Assertion" }));

			return 5011004;
		}

		// Only the first assertion is used; any further assertions are ignored.
		Assertion assertion = (Assertion)assertions.iterator().next();
		Subject subject = assertion.getSubject();
		_subject = subject.getNameID().getValue();
		List subjectConfirmations = subject.getSubjectConfirmation();

		if ((subjectConfirmations == null) || (subjectConfirmations.size() == 0)) {
			logger.fatal(Formatter.format(5011004, new Object[] { "SubjectConfirmation" }));

			return 5011004;
		}

		SubjectConfirmation subjectConfirmation = (SubjectConfirmation) subjectConfirmations.iterator().next();
		SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
		this.recipient = subjectConfirmationData.getRecipient();

		// URI.equals is an exact comparison, so a recipient that differs only by a trailing slash
		// from consumerUrl is rejected.
		if (!this.recipient.equals(consumerUrl)) {
			logger.fatal(Formatter.format(5011005, new Object[] { subjectConfirmationData.getRecipient() }));

			return 5011005;
		}

		this.notOnOrAfter = subjectConfirmationData.getNotOnOrAfter();

		// The check is strict: if notOnOrAfter equals time, after() is false and the response is
		// rejected with 5011003.
		if (!this.notOnOrAfter.after(time)) {
			logger.fatal(Formatter.format(5011003, null));

			return 5011003;
		}

		this.inResponseTo = subjectConfirmationData.getInResponseTo();

		// A missing InResponseTo is treated the same as one that does not match requestId.
		if (this.inResponseTo == null || !this.inResponseTo.equals(requestId)) {
			logger.fatal(Formatter.format(5011006, new Object[] { requestId, subjectConfirmationData.getInResponseTo() }));

			return 5011006;
		}

		this.address = subjectConfirmationData.getAddress();

		// Address is optional; when it is absent the host check is skipped rather than failed.
		if ((this.address != null) && (!this.address.equals(host))) {
			logger.fatal(Formatter.format(5011007, new Object[] { this.address }));

			return 5011007;
		}

		List statements = assertion.getStatements();

		if ((statements == null) || (statements.size() == 0)) {
			logger.fatal(Formatter.format(5011004, new Object[] { "AuthnStatement" }));

			return 5011004;
		}

		Object _statement = statements.iterator().next();

		// Only the first statement is tested, so a response whose first statement is of another
		// type fails even if an AuthnStatement comes later.
		if (!(_statement instanceof AuthnStatement)) {
			logger.fatal(Formatter.format(5011004, new Object[] { "AuthnStatement" }));

			return 5011004;
		}

		AuthnStatement authnStatement = (AuthnStatement) _statement;
		this.sessionIdx = authnStatement.getSessionIndex();
		this.sessionNotOnOrAfter = authnStatement.getSessionNotOnOrAfter();

		// Reached only when every check above has passed, and only then are sessionIdx and
		// sessionNotOnOrAfter filled.
		return Constants.SUCCESS;
	}

	/**
	 * SubjectConfirmationData element의 Address attribute 값을 반환합니다.
	 * @return Address
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * SubjectConfirmationData element의 InResponseTo attribute 값을 반환합니다.
	 * @return InResponseTo
	 */
	public String getInResponseTo() {
		return this.inResponseTo;
	}

	/**
	 * SubjectConfirmationData element의 NotOnOrAfter attribute 값을 반환합니다.
	 * @return NotOnOrAfter
	 */
	public Date getNotOnOrAfter() {
		return this.notOnOrAfter;
	}

	/**
	 * SubjectConfirmationData element의 Recipient attribute 값을 반환합니다.
	 * @return Recipient
	 */
	public URI getRecipient() {
		return this.recipient;
	}

	/**
	 * AuthnStatement element의 SessionNotOnOrAfter attribute 값을 반환합니다.
	 * @return SessionNotOnOrAfter
	 */
	public Date getSessionNotOnOrAfter() {
		return this.sessionNotOnOrAfter;
	}

	/**
	 * UltimateDestinationUrl 엑스트렌션의 값을 반환합니다.
	 * @return UltimateDestinationUrl
	 */
	public String getNextUrl() {
		return this.nextUrl;
	}

	/**
	 * AuthnStatement element의 SessionIndex attribute 값을 반환합니다.
	 * @return SessionIndex
	 */
	public String getSessionIndex() {
		return this.sessionIdx;
	}

	/**
	 * Subject element의 값을 반환합니다.
	 * @return Subject
	 */
	public String getSubject() {
		return this._subject;
	}
	
	/**
	 * Joins all stored fields with semicolons; fields not reached by parse print as null.
	 */
	public String toString() {
		return new StringBuffer()
		.append("Subject=").append(this._subject)
		.append(";SessionIndex=").append(this.sessionIdx)
		.append(";SessionNotOnOrAfter=").append(this.sessionNotOnOrAfter)
		.append(";Recipient=").append(this.recipient)
		.append(";NotOnOrAfter=").append(this.notOnOrAfter)
		.append(";InResponseTo=").append(this.inResponseTo)
		.append(";Address=").append(this.address)
		.append(";NextURL=").append(this.nextUrl).toString();
	}
}

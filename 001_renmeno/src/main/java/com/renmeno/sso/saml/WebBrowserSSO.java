/*
 * Builds, signs, sends and parses SAML 2.0 Web Browser SSO and logout messages: authentication
 * requests, logout requests and status responses, carried over the HTTP-Redirect or HTTP-POST
 * bindings. Outgoing requests get a fresh relay state, which is registered in the static
 * transaction manager together with the request ID and, for authentication, the assertion consumer
 * URL. Inbound messages go through parseInbound, which picks the binding from the HTTP method,
 * checks signatures and stores the binding in an instance field. The response parsers then read
 * the relay state from that field to find the matching transaction, so they must run on the same
 * instance right after parseInbound. All timestamps come from one clock object that is set when
 * the instance is created.
 */
package com.renmeno.sso.saml;

import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.AuthnContext;
import com.renmeno.saml2.AuthnStatement;
import com.renmeno.saml2.Identifiers;
import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.Signature;
import com.renmeno.saml2.Statement;
import com.renmeno.saml2.Subject;
import com.renmeno.saml2.SubjectConfirmation;
import com.renmeno.saml2.SubjectConfirmationData;
import com.renmeno.saml2.authn.RestrictedLength;
import com.renmeno.saml2.authn.RestrictedPassword;
import com.renmeno.saml2.authn.pword.AuthenticationContextDeclaration;
import com.renmeno.saml2.authn.pword.Authenticator;
import com.renmeno.saml2.authn.pword.AuthnMethod;
import com.renmeno.saml2.binding.HttpPost;
import com.renmeno.saml2.binding.HttpRedirect;
import com.renmeno.saml2.binding.Samlv2Binding;
import com.renmeno.saml2.exception.InvalidResourceException;
import com.renmeno.saml2.exception.RequesterException;
import com.renmeno.saml2.exception.ResponderException;
import com.renmeno.saml2.exception.Samlv2Exception;
import com.renmeno.saml2.ext.EncryptionInfo;
import com.renmeno.saml2.ext.HttpParameters;
import com.renmeno.saml2.ext.SessionInvalidation;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.ext.UltimateDestinationUrl;
import com.renmeno.saml2.protocol.Artifact;
import com.renmeno.saml2.protocol.ArtifactResolve;
import com.renmeno.saml2.protocol.AuthnRequest;
import com.renmeno.saml2.protocol.Extensions;
import com.renmeno.saml2.protocol.LogoutRequest;
import com.renmeno.saml2.protocol.NameIDPolicy;
import com.renmeno.saml2.protocol.Response;
import com.renmeno.saml2.protocol.SessionIndex;
import com.renmeno.saml2.protocol.Status;
import com.renmeno.saml2.protocol.StatusCode;
import com.renmeno.saml2.protocol.StatusMessage;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.IdGenerator;
import com.renmeno.saml2.util.MeanTime;
import com.renmeno.saml2.util.XMLUtil;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.util.SunBase64;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebBrowserSSO {
	private Log logger;
	/**
	 * Reset to null and then assigned by parseInbound, and set to null by doLogoutDirect; the
	 * response parsers read getRelayState() from it, so it holds state from the most recent
	 * inbound parse on this instance.
	 */
	private Samlv2Binding binding;

	/**
	 * Source of every issue instant built here; its base time is set once in the constructor from
	 * SSOUtil.getTime().
	 */
	private MeanTime meanTime =new MeanTime();
	
	/**
	 * Static, so it is shared by all instances: send methods register relayState → (request ID,
	 * recipient URL), and the response parsers look entries up by the relay state taken from the
	 * inbound binding.
	 */
	private static final TransactionManager transactionManager = new TransactionManager();
	
	/**
	 * 10*60*1000 = 600000 ms, ten minutes; the trailing l makes this long arithmetic.
	 * postAuthnResponse adds it to the issue time to get the bearer confirmation's NotOnOrAfter.
	 */
	public static final long EXPIRATION=10*60*1000l;
	public static final String SHA1WITHDSA = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	public static final String SHA1WITHRSA = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";	
	
	public WebBrowserSSO() {
		super();
		// Fixes the clock base before any message is built, because every later getDate() call
		// depends on it.
		meanTime.setTime(SSOUtil.getTime());
		// A SimpleLog set to LOG_LEVEL_ALL, so every log level is emitted; it is passed into all
		// marshalling, signing and parsing calls.
		SimpleLog l=new SimpleLog(WebBrowserSSO.class.getName());
		l.setLevel(SimpleLog.LOG_LEVEL_ALL);
		logger=l;
	}

	/**
	 * Sends a bare success Response with no assertion. The XML itself is not signed; the key and
	 * algorithm go to the redirect binding through setSigningInfo instead.
	 */
	public void sendRedirectSuccess(	
			HttpServletResponse response,
			String relayState,
			String action,
			PrivateKey privateKey,
			String sigAlg) {
		Status status=new Status(new StatusCode(StatusCode.SUCCESS));
		Response _response=new Response(status, IdGenerator.generateId(), meanTime.getDate());
		byte[] nodeBytes=XMLUtil.toBytes(_response, logger);
		
		HttpRedirect samlv2Binding=new HttpRedirect();		
		samlv2Binding.setData("SAMLResponse", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.setSigningInfo(privateKey, sigAlg);
		samlv2Binding.binding(response, action);	
	}

	/**
	 * Signs an assertion-free success Response and returns its bytes. The Response is first
	 * converted to a DOM element, and sign() then writes the signature into that element.
	 */
	public byte[] generateSuccess(			
			PrivateKey privateKey,
			X509Certificate cert,
			String sigAlg) {
		Status status=new Status(new StatusCode(StatusCode.SUCCESS));
		Response _response=new Response(status, IdGenerator.generateId(), meanTime.getDate());
		Element responseEl=XMLUtil.toElement(_response, logger);

		_response.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));
		try {
			// Signing works on the DOM element produced just above, so the returned bytes must
			// come from responseEl and not from _response; any signing failure is rethrown as
			// ResponderException.
			_response.sign(responseEl, logger);
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		return XMLUtil.toBytes(responseEl);
	}

	/**
	 * Unpacks a Samlv2Exception into its status code and message for the public overload.
	 */
	private byte[] generateError(Samlv2Exception ex, 
			PrivateKey privateKey,
			X509Certificate cert,
			String sigAlg) {
		return generateError(ex.getStatusCode(), ex.getMessage(), privateKey, cert, sigAlg); 
	}
	
	/**
	 * Builds a signed error Response. The StatusMessage is added only when msg is non-null, so a
	 * null message gives a status that carries just the code.
	 */
	public byte[] generateError(	
			java.net.URI errorCode,
			String msg,
			PrivateKey privateKey,
			X509Certificate cert,
			String sigAlg) {
		Status status=new Status(new StatusCode(errorCode));
		if (msg != null) {
			status.setStatusMessage(new StatusMessage(msg));
		}
		Response _response=new Response(status, IdGenerator.generateId(), meanTime.getDate());
		_response.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));
		Element responseEl=XMLUtil.toElement(_response, logger);
		try {
			_response.sign(responseEl, logger);
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		
		return XMLUtil.toBytes(responseEl);
	}

	/**
	 * Convenience overload that takes the status code and message from the exception.
	 */
	public void postError(
			HttpServletResponse response,
			String returnURL,
			Samlv2Exception ex,
			String relayState,
			PrivateKey privateKey,
			X509Certificate cert, 
			String sigAlg) {
		postError(response, returnURL, ex.getStatusCode(), ex.getMessage(), relayState, privateKey, cert, sigAlg);
	}
	
	/**
	 * Posts a signed error Response to returnURL through the HTTP-POST binding, passing a null
	 * writer.
	 */
	public void postError(
			HttpServletResponse response,
			String returnURL,
			java.net.URI errorCode,
			String msg,
			String relayState,
			PrivateKey privateKey,
			X509Certificate cert, 
			String sigAlg) {
		byte[] nodeBytes=generateError(errorCode, msg, privateKey, cert, sigAlg);
		HttpPost samlv2Binding=new HttpPost();
		samlv2Binding.setData("SAMLResponse", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.binding(response, null, returnURL);
	}	

	/**
	 * Same as the overload above, but also hands nextURL to the POST binding as an extra argument.
	 */
	public void postError(
			HttpServletResponse response,
			String returnURL,
			String nextURL, 
			java.net.URI errorCode,
			String msg,
			String relayState,
			PrivateKey privateKey,
			X509Certificate cert, 
			String sigAlg) {
		byte[] nodeBytes=generateError(errorCode, msg, privateKey, cert, sigAlg);
		HttpPost samlv2Binding=new HttpPost();
		samlv2Binding.setData("SAMLResponse", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.binding(response, null, returnURL, nextURL);
	}		

	/**
	 * Issues the login result. It builds a bearer Subject, a password AuthnStatement and an
	 * Assertion, wraps them in a success Response, signs only the embedded Assertion, and posts it
	 * to returnURL together with the caller's relay state.
	 */
	public void postAuthnResponse(
			HttpServletResponse response,
			String issuer,
			String returnURL,
			String identity,
			String requestId,
			String nextURL, 
			String relayState,
			String sessionIdx,
			PrivateKey privateKey,
			X509Certificate cert,
			String sigAlg) {
		// A null key is rejected before anything is built; the message is formatted from code
		// 2300089 with the parameter name and value.
		if(null == privateKey) {
			throw new IllegalArgumentException(Common.format(2300089, new Object[]{"privateKey", privateKey}));
		}
		Date issueDate=meanTime.getDate();		
		Issuer _issuer=new Issuer(issuer);
		// The confirmation's recipient is returnURL and its lifetime is issue time + EXPIRATION; a
		// message issued at t ms is valid until t + 600000 ms.
		Subject subject=generateSimpleSubject(identity, requestId, returnURL, new Date(issueDate.getTime()+EXPIRATION));
		AuthnStatement statement=new AuthnStatement(generatePasswordContext(), issueDate);
		statement.setSessionIndex(sessionIdx);
		Assertion assertion=generateSimpleAssertion(_issuer, subject, statement, issueDate);
		// Only the Assertion carries a signature; the enclosing Response stays unsigned.
		assertion.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));
		Response _response=generateSimpleResponse(assertion, issueDate, nextURL);

		// The Response is converted to DOM first, and the Assertion child is then located by SAML
		// assertion namespace and signed in place. Signing the Assertion object alone would leave
		// the serialized Response without the signature.
		Element responseEl=XMLUtil.toElement(_response, logger);
		try {
			assertion.sign(
					XMLUtil.getFirstChildElement(responseEl, "urn:oasis:names:tc:SAML:2.0:assertion",
							"Assertion"), logger);
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		
		// Serialized after signing, so the posted bytes include the signature element.
		byte[] nodeBytes=XMLUtil.toBytes(responseEl);
		HttpPost samlv2Binding=new HttpPost();
		samlv2Binding.setData("SAMLResponse", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.binding(response, null, returnURL);
	}
	
	/**
	 * Sends a redirect AuthnRequest signed by the binding, then registers the relay state against
	 * the request ID and ACS URL so that parseAuthnResponse can match the reply. Registration
	 * comes after binding(), so a failure while sending leaves no transaction behind.
	 */
	public void sendRedirectAuthnRequest(
			HttpServletResponse response, 
			String ssoServerURL,
			String _issuer, 
			int tokenType, 
			String logoutURL, 
			boolean keepOne,
			String returnURL, 
			String nextURL,
			Map parameters,
			String keyType,
			String alg,
			int keySize,
			PrivateKey privateKey,
			String sigAlg) {
		
		AuthnRequest authnRequest = generateAuthnRequest(_issuer, tokenType, logoutURL, keepOne, returnURL, nextURL, parameters, keyType, alg, keySize);
		String relayState=Samlv2Binding.generateRelayState();
		byte[] nodeBytes=XMLUtil.toBytes(authnRequest,logger);

		HttpRedirect samlv2Binding = new HttpRedirect();
		samlv2Binding.setData("SAMLRequest", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.setSigningInfo(privateKey, sigAlg);
		samlv2Binding.binding(response, ssoServerURL);

		transactionManager.register(relayState, authnRequest.getID(),
				authnRequest.getAssertionConsumerServiceURL());
	}
	
	/**
	 * Builds the AuthnRequest shared by both send paths: new ID, issuer, ACS URL taken from
	 * returnURL, a NameIDPolicy with AllowCreate, and an extensions block. Any tokenType other
	 * than 1 or 2 throws InvalidResourceException before the extensions are built.
	 */
	protected AuthnRequest generateAuthnRequest(
			String _issuer, 
			int tokenType, 
			String logoutURL, 
			boolean keepOne,
			String returnURL, 
			String nextURL,
			Map parameters,
			String keyType,
			String alg,
			int keySize) {
		Date issueDate=meanTime.getDate();
		AuthnRequest authnRequest=new AuthnRequest(IdGenerator.generateId(),	issueDate);
		Issuer issuer=new Issuer(_issuer);
		authnRequest.setIssuer(issuer);
		
		// URI.create throws IllegalArgumentException for a malformed returnURL and
		// NullPointerException for a null one.
		authnRequest.setAssertionConsumerServiceURL(java.net.URI.create(returnURL));
		
		NameIDPolicy nameIDPolicy=new NameIDPolicy();
		nameIDPolicy.setAllowCreate(true);
		// tokenType 2 selects the entity identifier URI and 1 the persistent one; for example,
		// tokenType 3 throws with the message "TokenType=3".
		if (tokenType == 2){
			nameIDPolicy.setSPNameQualifier(Identifiers.NAMEID_ENTITY.toString());
		} else if (tokenType == 1){
			nameIDPolicy.setSPNameQualifier(Identifiers.NAMEID_PERSISTENT.toString());
		} else{
			throw new InvalidResourceException("TokenType="+tokenType);
		}
		authnRequest.setNameIDPolicy(nameIDPolicy);
		
		// The custom extension container always holds session invalidation (the keepOne flag plus
		// logoutURL), the ultimate destination nextURL and the encryption info. HTTP parameters
		// are added only for a non-null, non-empty map.
		Extensions extensions = new Extensions();
		SyskeeperIAMExtensions skExtensions = new SyskeeperIAMExtensions();
		SessionInvalidation sessionInvalidation=new SessionInvalidation(	keepOne);
		sessionInvalidation.setURL(logoutURL);
		UltimateDestinationUrl ultimateDestinationUrl=new UltimateDestinationUrl(nextURL);
		skExtensions.addExtension(sessionInvalidation);
		skExtensions.addExtension(ultimateDestinationUrl);
		if (parameters != null && parameters.size()>0){
			HttpParameters httpParameters = new HttpParameters(parameters);
			skExtensions.addExtension(httpParameters);
		}
		EncryptionInfo encryptionInfo = new EncryptionInfo(alg);
		encryptionInfo.setKeySize(keySize);
		encryptionInfo.setKeyType(keyType);
		skExtensions.addExtension(encryptionInfo);
		extensions.addExtension(skExtensions);
		authnRequest.setExtensions(extensions);
		return authnRequest;
	}

	/**
	 * POST variant of sendRedirectAuthnRequest: the AuthnRequest is signed as XML here rather than
	 * by the binding, and it is written through the given writer to ssoServerURL.
	 */
	public void postAuthnRequest(
			HttpServletResponse response,
			Writer writer, 
			String ssoServerURL,
			String _issuer, 
			int tokenType, 
			String logoutURL, 
			boolean keepOne,
			String returnURL, 
			String nextURL, 
			Map parameters,
			String keyType,
			String alg,
			int keySize,
			PrivateKey privateKey,
			X509Certificate cert,
			String sigAlg) throws RequesterException {		
		if(null == privateKey) {
			throw new IllegalArgumentException(Common.format(2300089, new Object[]{"privateKey", privateKey}));
		}
		AuthnRequest authnRequest = generateAuthnRequest(_issuer, tokenType, logoutURL, keepOne, returnURL, nextURL, parameters, keyType, alg, keySize);

		String relayState=Samlv2Binding.generateRelayState();
		Element _authnRequest=XMLUtil.toElement(authnRequest, logger);
		// The signer is attached after the DOM conversion, and sign() then operates on that
		// element; a signing failure becomes RequesterException.
		authnRequest.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));
		try {
			authnRequest.sign(_authnRequest, logger);
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}
		
		byte[] nodeBytes=XMLUtil.toBytes(_authnRequest);
		HttpPost samlv2Binding=new HttpPost();
		samlv2Binding.setData("SAMLRequest", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.binding(response, writer, ssoServerURL); 
		
		// Registered only after the POST page has been produced, keyed by the relay state that
		// went out with it.
		transactionManager.register(relayState, 
				authnRequest.getID(), 
				authnRequest.getAssertionConsumerServiceURL());		
	}
	
	
	/**
	 * Returns true only for an unmarshalled Response whose status is SUCCESS, and false for a
	 * non-success status or when unmarshalling fails. It throws RequesterException for an inbound
	 * parse or signature failure or for an unknown relay state.
	 */
	public boolean parseLogoutResponse(HttpServletRequest request,
			KeyStore certs,
			X509Certificate cert) {
		Element root = null;
		try {
			root = parseInbound(request, certs, cert, "SAMLResponse");
		} catch (Exception ex) {
			// 서명이 유효하지 않는 경우
			throw new RequesterException(Formatter.toString(ex));
		}

		Response response=new Response();
		
		if (response.unmarshall(root, logger)){
			// The transaction is looked up before the status is examined, so a failure response
			// with an unregistered relay state still throws; the relay state comes from the
			// binding set by parseInbound.
			Transaction transaction = transactionManager
					.get(binding.getRelayState(), true);
			if (transaction == null) {
				throw new RequesterException(
						Common.format(1200109,
								new String[] { binding.getRelayState() }));
			}
			
			if (StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())){
				//로그아웃 성공
				return true;
			}else{
				//로그아웃 실패
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Parses a login Response. A non-success status returns null before any transaction lookup. On
	 * success the transaction's request ID and recipient URL, the current time and the client's
	 * remote address are passed to AuthnResponseInfo.parse.
	 */
	public AuthnResponseInfo parseAuthnResponse(HttpServletRequest request,
			KeyStore certs,
			X509Certificate cert) {
		Element root = null;
		try {	
			root = parseInbound(request, certs, cert, "SAMLResponse");
		} catch (Exception ex) {
			// 서명이 유효하지 않는 경우
			throw new RequesterException(Formatter.toString(ex));
		}
		
		Response response=new Response();
		
		if (response.unmarshall(root, logger)) {
			if (!StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue())){
				return null;
			}
			AuthnResponseInfo authnResponseInfo=new AuthnResponseInfo();
			Transaction transaction=transactionManager.get(binding.getRelayState(), true);
			if (transaction != null) {
				authnResponseInfo.parse(response, transaction.getRequestId(), transaction.getRecipientUrl()
						, meanTime.getDate(), Common.getRemoteAddr(request), logger);
			} else {
				// An unregistered relay state is reported with message code 1200109 and the
				// offending relay state.
				throw new RequesterException(Common.format(1200109, new String[]{binding.getRelayState()}));
			}
			
			return authnResponseInfo;	
		} else {
			// Unmarshalling failure is only printed to standard output, and the caller receives
			// null.
			System.out.println("[ERROR] response.unmarshall \u5360\uc3d9\uc619\u5360\uc3d9\uc619");
			return null;
		}
	}
	
	/**
	 * The method check ignores case, so GET uses HTTP-Redirect and any other method, not just
	 * POST, goes to the POST branch. Redirect messages are verified by the binding with cert,
	 * which must be non-null (message code 1200108). POST messages are checked against the
	 * keystore by verifyMessageSignatures. The binding field is assigned only after a successful
	 * decode, so a failed parse leaves it null.
	 */
	private Element parseInbound(HttpServletRequest request, KeyStore certs, X509Certificate cert, 
			String paramName) throws Exception {
		binding=null;
		if (request.getMethod().equalsIgnoreCase("get")) {
			HttpRedirect httpRedirect = new HttpRedirect();
			
			if(null == cert) {
				throw new Exception(Common.format(1200108, null));
			}
			httpRedirect.setVerifingInfo(cert);

			httpRedirect.parse(request, paramName);
			byte[] data = httpRedirect.getData();
			
			Document doc = XMLUtil.parseXmlInput(new ByteArrayInputStream(data));
			
			binding=httpRedirect;
			
			return doc.getDocumentElement(); 
		} else {
			HttpPost httpPost =new HttpPost();
			httpPost.parse(request, paramName);
			byte[] data = httpPost.getData();
			Document doc = XMLUtil.parseXmlInput(new ByteArrayInputStream(data));
			Element root = doc.getDocumentElement();
			verifyMessageSignatures(root, certs);
			
			binding=httpPost;
			
			return root;
		}
	}
	
	/**
	 * Inbound AuthnRequest: parse or signature failures and AuthnRequestInfo.parse failures become
	 * ResponderException, while an unmarshall failure returns null.
	 */
	public AuthnRequestInfo parseAuthnRequest(HttpServletRequest request,
			KeyStore certs,
			X509Certificate cert) {
		Element root=null;
		try {
			root=parseInbound(request, certs, cert, "SAMLRequest");	
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		
		AuthnRequest authnRequest=new AuthnRequest();
		if (authnRequest.unmarshall(root, logger)) {
			try {
				AuthnRequestInfo authnRequestInfo=new AuthnRequestInfo();
				authnRequestInfo.parse(authnRequest);
				return authnRequestInfo;
			} catch (Exception ex) {
				throw new ResponderException(Formatter.toString(ex));
			}
		} else {
			return null;
		}		
	}

	/**
	 * Redirect logout request signed by the binding. It is registered with a null recipient URL
	 * because a logout has no assertion consumer.
	 */
	public void sendRedirectLogoutRequest(
			HttpServletResponse response,
			String issuer,
			String identity,
			String sessionIdx, 
			String ssoServerURL,
			PrivateKey privateKey,
			String sigAlg) {
		
		LogoutRequest logoutRequest=new LogoutRequest(new NameID(identity),	IdGenerator.generateId(), meanTime.getDate());
		logoutRequest.setIssuer(new Issuer(issuer));
		// The session index is added unconditionally here, whereas the POST variant adds it only
		// when non-null.
		logoutRequest.addSessionIndex(new SessionIndex(sessionIdx));
		
		String relayState=Samlv2Binding.generateRelayState();
		byte[] nodeBytes=XMLUtil.toBytes(logoutRequest,logger);

		HttpRedirect samlv2Binding=new HttpRedirect();
		samlv2Binding.setData("SAMLRequest", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.setSigningInfo(privateKey, sigAlg);
		samlv2Binding.binding(response, ssoServerURL);

		transactionManager.register(relayState, logoutRequest.getID(),null);
	}

	/**
	 * POST logout request with XML signature. The session index is added only when it is non-null,
	 * SessionInvalidation(true) only when singleLogout is set, and the ultimate destination
	 * returnURL always.
	 */
	public void postLogoutRequest(HttpServletResponse response,
			Writer writer,
			String issuer, 
			String identity,
			String sessionIdx, 
			String ssoServerURL, 
			String returnURL,
			boolean singleLogout,
			PrivateKey privateKey,
			X509Certificate cert,
			String sigAlg) {
		LogoutRequest logoutRequest=new LogoutRequest(new NameID(identity),	IdGenerator.generateId(), meanTime.getDate());
		logoutRequest.setIssuer(new Issuer(issuer));
		if (sessionIdx != null){
			logoutRequest.addSessionIndex(new SessionIndex(sessionIdx));
		}
		SyskeeperIAMExtensions syskeeperIAMExtensions=new SyskeeperIAMExtensions();
		
		if (singleLogout){
			syskeeperIAMExtensions.addExtension(new SessionInvalidation(true));
		}
		syskeeperIAMExtensions.addExtension(new UltimateDestinationUrl(returnURL));
		
		Extensions extensions=new Extensions(syskeeperIAMExtensions);
		logoutRequest.setExtensions(extensions);
		
		logoutRequest.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));
		Element _logoutRequest=XMLUtil.toElement(logoutRequest, logger);
		try {
			logoutRequest.sign(_logoutRequest, logger);
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}
		
		
		// The relay state is generated after signing, so it travels alongside the signed XML and
		// is not part of it.
		String relayState=Samlv2Binding.generateRelayState();

		byte[] nodeBytes=XMLUtil.toBytes(_logoutRequest);
		HttpPost samlv2Binding=new HttpPost();
		samlv2Binding.setData("SAMLRequest", nodeBytes);
		samlv2Binding.setRelayState(relayState);
		samlv2Binding.binding(response, writer, ssoServerURL); 
		
		transactionManager.register(relayState, logoutRequest.getID(), null);
	}
	
	/**
	 * Back-channel logout that needs no browser. It posts SAMLRequest=<URL-encoded Base64 of the
	 * signed XML> to ssoServerURL through SSOUtil.getContent and expects a Base64 body back. It
	 * decodes that body, checks its signatures against the keystore, and returns normally only for
	 * a SUCCESS Response; otherwise it throws a bare Exception.
	 */
	public void doLogoutDirect(
			String issuer, 
			String identity,
			String sessionIdx, 
			String ssoServerURL, 
			PrivateKey privateKey,
			X509Certificate cert,
			KeyStore certs,
			String sigAlg) throws Exception {
		LogoutRequest logoutRequest=new LogoutRequest(new NameID(identity),	IdGenerator.generateId(), meanTime.getDate());
		logoutRequest.setIssuer(new Issuer(issuer));
		if (sessionIdx != null){
			logoutRequest.addSessionIndex(new SessionIndex(sessionIdx));
		}
		
		logoutRequest.setSignature(new Signature.Signer(privateKey, Signature.getSKIBytesFromCert(cert), sigAlg));
		Element _logoutRequest=XMLUtil.toElement(logoutRequest, logger);
		try {
			logoutRequest.sign(_logoutRequest, logger);
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}
		
		byte[] nodeBytes=XMLUtil.toBytes(_logoutRequest);
		String body="SAMLRequest="+java.net.URLEncoder.encode(SunBase64.byteArrayToBase64(nodeBytes), "utf-8"); 
		byte[] data = SSOUtil.getContent(ssoServerURL, true, body);
		
		// No binding takes part here, so the field is cleared to avoid leaving a relay state from
		// an earlier parse.
		binding=null;
		
		if(null == data){
			throw new Exception("data is null");
		}
		// new String(data) uses the platform default charset before Base64 decoding.
		data = SunBase64.base64ToByteArray(new String(data));

		Document doc = XMLUtil.parseXmlInput(new ByteArrayInputStream(data));
		Element root = doc.getDocumentElement();
		verifyMessageSignatures(root, certs);
			
		Response response=new Response();
		if (response.unmarshall(root, logger)){
			if (!StatusCode.SUCCESS.equals(response.getStatus().getStatusCode().getValue()))
				throw new Exception();
		}else{
			throw new Exception();
		}
		
	}
	
	/**
	 * Inbound LogoutRequest: parse or signature failures become ResponderException, and an
	 * unmarshall failure returns null.
	 */
	public LogoutRequestInfo parseLogoutRequest(HttpServletRequest request, 
			KeyStore certs,
			X509Certificate cert) {
		Element root=null;
		try {
			root=parseInbound(request, certs, cert, "SAMLRequest");	
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
		LogoutRequest logoutRequest=new LogoutRequest();
		if (logoutRequest.unmarshall(root, logger)) {
			LogoutRequestInfo logoutRequestInfo=new LogoutRequestInfo();
			logoutRequestInfo.parse(logoutRequest);
			return logoutRequestInfo;
		} else {
			return null;
		}		
	}
	
	/**
	 * If the root has Signature children, those are verified and the method returns without
	 * looking at any assertions. Otherwise every Assertion child must carry its own Signature. For
	 * example, an unsigned Response holding two signed assertions passes, but if one assertion is
	 * unsigned, or there are no assertions at all, it throws "Signature is missing".
	 */
	private void verifyMessageSignatures(Element root, KeyStore certs) throws Exception {
		List signatures=XMLUtil.getChildrenElements(root, "http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (signatures != null && !signatures.isEmpty()) {
			verifySignatureElements(signatures, certs);
			return;
		}
		List assertions=XMLUtil.getChildrenElements(root, "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
		if (assertions == null || assertions.isEmpty()) {
			throw new Exception("Signature is missing");
		}
		Iterator itr = assertions.iterator();
		while(itr.hasNext()) {
			Element assertion = (Element) itr.next();
			List assertionSignatures=XMLUtil.getChildrenElements(assertion, "http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (assertionSignatures == null || assertionSignatures.isEmpty()) {
				throw new Exception("Signature is missing");
			}
			verifySignatureElements(assertionSignatures, certs);
		}
	}

	/**
	 * Each Signature element gets a fresh Verifier built from the keystore. The first failure
	 * throws an Exception whose message is that signature's ID, and the remaining signatures are
	 * not checked.
	 */
	private void verifySignatureElements(List signatures, KeyStore certs) throws Exception {
		Iterator itr = signatures.iterator();
		while(itr.hasNext()) {
			Element signature = (Element) itr.next();
			Signature sig = new Signature.Verifier(certs);
			if(!sig.verifySignature(signature, logger)) {
				throw new Exception(sig.getXMLSignature().getId());
			}	
		}
	}
	
	private MeanTime getMeanTime() {
		return meanTime;
	}

	public Log getLogger() {
		return logger;
	}	

	/**
	 * Minimal AuthnRequest; a NameIDPolicy with AllowCreate is attached only when _allowCreate is
	 * true.
	 */
	private AuthnRequest generateSimpleAuthnRequest(String _issuer, boolean _allowCreate, Date issueDate) {
		AuthnRequest authnRequest=new AuthnRequest(IdGenerator.generateId(),
				issueDate);
		Issuer issuer=new Issuer(_issuer);
		authnRequest.setIssuer(issuer);
		if (_allowCreate) {
			NameIDPolicy nameIDPolicy=new NameIDPolicy();
			nameIDPolicy.setAllowCreate(true);
			authnRequest.setNameIDPolicy(nameIDPolicy);
		}
		return authnRequest;
	}

	/**
	 * Wraps one assertion in a success Response with a new ID and the given issue time, plus an
	 * extension that carries nextURL as the ultimate destination.
	 */
	private Response generateSimpleResponse(Assertion assertion, Date issueDate, String nextURL) {
		StatusCode statusCode=new StatusCode(StatusCode.SUCCESS);
		Response response=new Response(new Status(statusCode),
				IdGenerator.generateId(), issueDate);
		response.addAssertion(assertion);
		
		SyskeeperIAMExtensions skExtensions = new SyskeeperIAMExtensions();
		skExtensions.addExtension(new UltimateDestinationUrl(nextURL));
		response.setExtensions(new Extensions(skExtensions));
		
		return response;
	}

	/**
	 * Bearer subject: the same NameID object is set on both the subject and its confirmation, and
	 * the confirmation data ties it to requestId via InResponseTo, the nextURI recipient and
	 * expireDate.
	 */
	private Subject generateSimpleSubject(String identity, String requestId, String nextURI, Date expireDate) {
		Subject subject=new Subject();
		NameID nameID=new NameID(identity);
		subject.setNameID(nameID);
		SubjectConfirmation subjectConfirmation=new SubjectConfirmation(
				SubjectConfirmation.BEARER);
		subjectConfirmation.setNameID(nameID);
		
		SubjectConfirmationData subjectConfirmationData=new SubjectConfirmationData();
		// URI.create throws IllegalArgumentException for a malformed nextURI; postAuthnResponse
		// passes returnURL here.
		subjectConfirmationData.setRecipient(java.net.URI.create(nextURI));
		subjectConfirmationData.setNotOnOrAfter(expireDate);
		subjectConfirmationData.setInResponseTo(requestId);
		subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);
		
		subject.addSubjectConfirmation(subjectConfirmation);
		return subject;
	}

	/**
	 * Builds the password declaration from the inside out: restricted length inside restricted
	 * password, inside authenticator, inside authn method, inside the declaration. Each level uses
	 * the same Password class URI and "pword" pair.
	 */
	private AuthnContext generatePasswordContext() {
		RestrictedLength restrictedLength=new RestrictedLength(
				"urn:oasis:names:tc:SAML:2.0:ac:classes:Password","pword");
		RestrictedPassword restrictedPassword=new RestrictedPassword(
				restrictedLength, "urn:oasis:names:tc:SAML:2.0:ac:classes:Password","pword");
		Authenticator authenticator=new Authenticator(restrictedPassword,"urn:oasis:names:tc:SAML:2.0:ac:classes:Password","pword");
		AuthnMethod authnMethod=new AuthnMethod(authenticator,"urn:oasis:names:tc:SAML:2.0:ac:classes:Password","pword");
		AuthenticationContextDeclaration authenticationContextDeclaration=
			new AuthenticationContextDeclaration(authnMethod);
		
		AuthnContext authnContext=new AuthnContext();
		authnContext.setAuthnContextDecl(authenticationContextDeclaration);
		return authnContext;
	}
	
	/**
	 * Assertion with a new ID, the given issuer and issue time, one subject and one statement.
	 */
	private Assertion generateSimpleAssertion(Issuer issuer, Subject subject, Statement statement, Date issueDate){
		Assertion assertion=new Assertion(issuer,
				IdGenerator.generateId(), issueDate);
		assertion.setSubject(subject);
		assertion.addStatement(statement);	
		return assertion;
	}
	
	/**
	 * Builds an ArtifactResolve around the literal artifact value "artifact" and prints its XML
	 * through Common.println. If UTF-8 is unsupported, the stack trace is printed and the object
	 * is still returned.
	 */
	private ArtifactResolve generateArtifactResolve(
			String _issuer 
			) {
		Date issueDate=meanTime.getDate();
		
		Artifact artifact=new Artifact("artifact");
		ArtifactResolve artifactResolve=new ArtifactResolve(artifact,IdGenerator.generateId(),	issueDate);
		
		Issuer issuer=new Issuer(_issuer);
		artifactResolve.setIssuer(issuer);
		
		Node artifactNode=XMLUtil.toElement(artifactResolve,logger);
		byte[] nodeBytes=XMLUtil.toBytes(artifactNode);
		try {
			Common.println(new String(nodeBytes,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return artifactResolve;
	}
}

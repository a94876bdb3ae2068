/*
 * Signs license XML files and later checks them. generate parses an input license and turns its
 * info/product section into a Product via convertProduct; signProduct then builds a new license
 * document stamped with the current time, signs the exclusive canonical form of its info subtree,
 * and inserts the base64 signature in front of it. verify parses a signed license, checks the
 * signature against the embedded certificate with verifySignature, then compares the restrictions
 * (hostname, validity days, address, port, container) with the local host, the current time and
 * the caller's values. main is a command-line wrapper that loads a key and a certificate from a
 * keystore to generate files, signature-check them, or both. The static date format is shared, so
 * the creation stamp written at signing is parsed back with it at verification.
 */
package com.renmeno.sso.license;

import com.renmeno.sso.ntp.Util;
import com.renmeno.sso.xml.XMLUtil;
import com.renmeno.util.SunBase64;
import com.renmeno.xml.security.c14n.CanonicalizationException;
import com.renmeno.xml.security.c14n.Canonicalizer;
import com.renmeno.xml.security.c14n.InvalidCanonicalizerException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Manage TMAXEAM product's license.
 *
 */
public class License {
	/**
	 * signProduct writes creation stamps with this pattern and verify parses them with it, so a
	 * changed pattern makes parse throw ParseException for licenses written in the old layout.
	 */
	private static final SimpleDateFormat simpleDateFormat
		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

	/**
	 * Base64 form of the DER X.509 certificate whose public key verify(InputStream, ...) uses;
	 * only licenses signed by the matching private key pass that method. main's verification uses
	 * the keystore certificate instead.
	 */
	private static final String CERTIFICATE_BASE64 = "MIIDpzCCA2WgAwIBAgICAWIwCwYHKoZIzjgEAwUAMIGQMQswCQYDVQQGEwJVUzELMAkGA1UECBMCQ0ExEjAQBgNVBAcTCVBhbG8gQWx0bzEdMBsGA1UEChMUU3VuIE1pY3Jvc3lzdGVtcyBJbmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWduaW5nMRwwGgYDVQQDExNKQ0UgQ29kZSBTaWduaW5nIENBMB4XDTAyMTExNTAxNDc0N1oXDTA3MTExOTAxNDc0N1owVzEdMBsGA1UEChMUU3VuIE1pY3Jvc3lzdGVtcyBJbmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWduaW5nMREwDwYDVQQDEwhUbWF4U29mdDCCAbcwggEsBgcqhkjOOAQBMIIBHwKBgQD9f1OBHXUSKVLfSpwu7OTn9hG3UjzvRADDHj+AtlEmaUVdQCJR+1k9jVj6v8X1ujD2y5tVbNeBO4AdNG/yZmC3a5lQpaSfn+gEexAiwk+7qdf+t8Yb+DtX58aophUPBPuD9tPFHsMCNVQTWhaRMvZ1864rYdcq7/IiAxmd0UgBxwIVAJdgUI8VIwvMspK5gqLrhAvwWBz1AoGBAPfhoIXWmz3ey7yrXDa4V7l5lK+7+jrqgvlXTAs9B4JnUVlXjrrUWU/mcQcQgYC0SRZxI+hMKBYTt88JMozIpuE8FnqLVHyNKOCjrh4rs6Z1kW6jfwv6ITVi8ftiegEkO8yk8b6oUZCJqIPf4VrlnwaSi2ZegHtVJWQBTDv+z0kqA4GEAAKBgHSTq5S+RRDIbi39BoN35Uy8UASRumTDZkhbu3pCG4cf/lmSYZsknHOaRl+FSNpfkwQKrFk2hofcH+MEFGyvseipax4rO00QK6PSkMaV+NHCzHcz4z5UBtfyBOXPQH7t9P6j2SzhWS8wK9ucbLymLnZ9KA5BCfyUQd84jvIK/uq/o4GFMIGCMBEGCWCGSAGG+EIBAQQEAwIEEDAOBgNVHQ8BAf8EBAMCBeAwHQYDVR0OBBYEFLlX70p11yzxZxcRODx6J7yg1HWSMB8GA1UdIwQYMBaAFGXi9IbJ007wkU5Yomr12HhamsGmMB0GA1UdEQQWMBSBEnJveGV0dGVAdG1heC5jby5rcjALBgcqhkjOOAQDBQADLwAwLAIUAObts+pFgii4Z2458Pm+WRMdMhkCFEHyt13BKQX7lPXOVhayEtv0OxNu";

	/**
	 * signing with the input-stream's license xml file, and save.
	 * @param inputFileName file path of input-stream license xml file
	 * @param privateKey private key for signing
	 * @param outputFileName file path of output-stream
	 */
	public boolean generate(String inputFileName, PrivateKey privateKey, String outputFileName)
		throws IOException, InvalidKeyException,InvalidCanonicalizerException
		,CanonicalizationException,NoSuchAlgorithmException,SignatureException
	{
		// This stream is closed inside generate(InputStream, PrivateKey) once parsing has
		// succeeded, not here.
		FileInputStream fileInputStream = new FileInputStream(inputFileName);

		// signing
		byte[] result = generate(fileInputStream, privateKey);

		// null means signProduct could not get the current time or create a document; returning
		// here means the output file is never opened, so nothing is created or truncated.
		if (null == result) return false;

		FileOutputStream fileOutputStream = new FileOutputStream(outputFileName);
		try {
			// Canonical output carries no XML declaration, so one is written first to make the
			// file a standalone UTF-8 XML document.
			fileOutputStream.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
			fileOutputStream.write(result);
		}
		finally {
			if ( null != fileOutputStream ) {
				try {
					fileOutputStream.close();
				}
				catch ( IOException ioe ) {
				}
				fileOutputStream = null;
			}
		}

		return true;
	}

	/**
	 * signing with the input-stream's license xml file.
	 * @param input license xml file of input-stream
	 * @param privateKey private key for signing
	 * @return byte array to signature-stream
	 */
	public byte[] generate(InputStream input, PrivateKey privateKey)
		throws InvalidKeyException,InvalidCanonicalizerException
			  ,CanonicalizationException,NoSuchAlgorithmException,SignatureException
	{
		Product product=null;
		Document document=null;
		try {
			// Any parse failure is wrapped in an unchecked RuntimeException, outside the declared
			// checked exceptions.
			document=XMLUtil.parse(input);
		}
		catch ( Exception e ) {
			throw new RuntimeException(e);
		}
		try {
			// Only the name and restrictions from the input carry over; signProduct stamps a new
			// creation time rather than reusing the input's.
			product = convertProduct(document);
		}
		finally {
			// Once parsing has succeeded the stream is closed here whether or not conversion
			// succeeds; if parsing throws, the exception leaves before this block is reached.
			if (null != input) {
				try {
					input.close();
				}
				catch ( IOException ioe ) {
				}
				input = null;
			}
		}
		return signProduct(product, privateKey);
	}

	/**
	 * at xml file argument's, verifying with own public key.
	 * @param inputFileName license xml file
	 * @param productName product name
	 * @param version product version
	 * @param addr eam's ip address
	 * @param port eam's port
	 * @param container eam's container
	 */
	public boolean verify(String inputFileName, String productName, String version,String addr,String port,String container)
		throws FileNotFoundException,InvalidKeyException,CertificateException
			  ,SignatureException,InvalidCanonicalizerException,CanonicalizationException
			  ,NoSuchAlgorithmException,ParseException 
	{
		boolean ret = false;
		// A null name is rejected before any I/O; a missing file surfaces as FileNotFoundException
		// from the constructor below.
		if ( null == inputFileName ) {
			throw new IllegalArgumentException("input file name is not exist");
		}

		FileInputStream fileInputStream = new FileInputStream(inputFileName);
		try {
			// All checks happen in the stream overload; the finally block closes the file even
			// when those checks throw.
			ret = verify(fileInputStream, productName, version, addr,port,container);
		}
		finally {
			if ( null != fileInputStream ) {
				try {
					fileInputStream.close();
				}
				catch ( IOException ioe ) {
				}
				fileInputStream = null;
			}
		}
		return ret;
	}

	/**
	 * at license xml argument's, verifying with own publick key.
	 * @param input inputstream of license-xml
	 * @param productName product name
	 * @param version production version
	 * @param addr product server ip address
	 * @param port product server port
	 * @param container eam's container
	 */
	public boolean verify(InputStream input, String productName, String version,String addr,String port,String container)
		throws CertificateException,InvalidKeyException,SignatureException
		,InvalidCanonicalizerException,CanonicalizationException
		,NoSuchAlgorithmException,ParseException
	{
		Product product=null;
		Document document=null;
		boolean ret = false;

		// The embedded certificate is decoded and parsed on every call; a bad encoding raises
		// CertificateException.
		ByteArrayInputStream certInputStream =
			new ByteArrayInputStream(
				SunBase64.base64ToByteArray(CERTIFICATE_BASE64));

		X509Certificate cert = (X509Certificate)
			CertificateFactory.getInstance("X.509").generateCertificate(certInputStream);


		try {
			document = XMLUtil.parse(input);
		}
		catch ( Exception e ) {
			throw new RuntimeException(e);
		}

		// The signature is checked before any restriction is read, so restriction values come only
		// from a document whose info subtree matches its signature.
		ret = verifySignature(document,cert);
		if ( !ret ) return false;
		product = convertProduct(document);

		
		// A license without a hostname restriction gives null here, and the equals test below then
		// fails, so such a license never passes.
		String hostname = (String)product.restrictions.get("hostname");
		try {
			// Matching is exact and case-sensitive, as String.equals compares character by
			// character.
			String localHostname = InetAddress.getLocalHost().getHostName();
			if(null == localHostname) {
				new Exception().printStackTrace();
				return false;
			}
			
			if(!localHostname.equals(hostname)) {
				new Exception().printStackTrace();
				return false;
			}
		}
		catch(UnknownHostException uhe) {
			throw new RuntimeException("hostname check fail");
		}


		// license check
		String validDate = (String)product.restrictions.get("valid_date");
		// Expiry is checked only when both valid_date and the creation stamp exist; otherwise this
		// method applies no time limit.
		if(null!=validDate) {
			String licenseCreationDate = product.creationDate;
			if(null!=licenseCreationDate) {
				// valid_date is a day count added to the creation instant: with "30", a license
				// created at instant T expires at T plus 30 calendar days, and a check at T plus
				// 31 days returns false. A non-numeric value makes parseInt throw
				// NumberFormatException.
				Date licenseDate = (Date)simpleDateFormat.parse(licenseCreationDate);
				Calendar calcDate = Calendar.getInstance();
				calcDate.setTime(licenseDate);
				// When Util.getCurrentDate returns null, the local system clock is used instead.
				Date currentTime = Util.getCurrentDate();
				if(null==currentTime) {
					currentTime = new Date(System.currentTimeMillis());
				}
				calcDate.add(Calendar.DAY_OF_MONTH, Integer.parseInt(validDate));
				// Only an expiry instant strictly earlier than now fails; an equal instant still
				// passes.
				if(calcDate.getTimeInMillis() < currentTime.getTime()) {
					Exception e = new Exception("date expire");
					e.printStackTrace();
					return false;
				}
			}
		}


		// ip address check
		if(null != addr) {
			String licenseIP = (String)product.restrictions.get("addr");
			if(licenseIP != null) {
				if(!addr.equals(licenseIP)) {
					Exception e = new Exception("address invalid : " + licenseIP);
					e.printStackTrace();
					return false;
				}
			}
		}

		// port check
		if(null != port) {
			String licensePort = (String)product.restrictions.get("port");
			if(licensePort != null) {
				if(!port.equals(licensePort)) {
					Exception e = new Exception("port invalid : " + licensePort);
					e.printStackTrace();
					return false;
				}
			}
		}

		// container check
		if(null != container) {
			String licenseContainer = (String)product.restrictions.get("container");
			if(licenseContainer != null) {
				if(!container.equals(licenseContainer)) {
					Exception e = new Exception("container invalid : " + licenseContainer);
					e.printStackTrace();
					return false;
				}
			}
		}

		// Reaching here means the signature, the hostname and every applicable restriction all
		// passed.
		return true;
	}

	/**
	 * Builds a Product from the first info element found under the root in the root's namespace,
	 * requiring exactly one product child with exactly one name. Each restriction element must
	 * hold a hostname; addr, port, container, service_agent_max_number and valid_date are
	 * optional. With several restriction elements, later ones overwrite earlier values under the
	 * same key. Every element read must have a text first child, because values come from
	 * getFirstChild(). Structural failures throw RuntimeException with an "invalid license"
	 * message.
	 */
	private Product convertProduct(Document document) {
		// get product name
		Element root = document.getDocumentElement();

		// getElementsByTagNameNS searches all descendants, so info is found at any depth, not only
		// as a direct child of the root.
		NodeList infoList = root.getElementsByTagNameNS(root.getNamespaceURI(), "info");
		if(0 == infoList.getLength()) {
			throw new RuntimeException("invalid license : no info element");
		}

		Element infoElement = (Element)infoList.item(0);

		// Both zero and more than one product element are rejected below.
		List products = XMLUtil.getChildElements(infoElement, infoElement.getNamespaceURI(), "product");
		if(0 == products.size()) {
			throw new RuntimeException("invalid license : no product info");
		}
		else if(1 != products.size()){
			throw new RuntimeException("invalid license : over product info");
		}

		// creation is optional; when absent, creationDate stays null, which turns off the expiry
		// check in verify.
		List creations = XMLUtil.getChildElements(
				infoElement, infoElement.getNamespaceURI(), "creation");

		Element productElement = (Element)products.get(0);

		List names = XMLUtil.getChildElements(productElement, 
				productElement.getNamespaceURI(), "name");
		if(names.size() != 1) {
			throw new RuntimeException("invalid license : no product name");
		}

		List restrictions = XMLUtil.getChildElements(productElement, productElement.getNamespaceURI(), "restriction");

		Map restrictionMap = new Hashtable();
		Iterator iterator = restrictions.iterator();
		Element element;
		String constraintValue;
		while(iterator.hasNext()) {
			element = (Element)iterator.next();

			// Lookups under each restriction use the product element's namespace, the same one the
			// restriction elements were found with.
			List hostname = XMLUtil.getChildElements(element, productElement.getNamespaceURI(), "hostname");
			if(0 == hostname.size()) {
				throw new RuntimeException("invalid license : not exist hostname information");
			}
			else {
				// Only the first matching element's text is used; further hostname elements in the
				// same restriction are ignored.
				constraintValue = ((Node)hostname.get(0)).getFirstChild().getNodeValue();
					restrictionMap.put("hostname", constraintValue);
			}

			List addr = XMLUtil.getChildElements(element, productElement.getNamespaceURI(), "addr");
			if(0 != addr.size()) {
				constraintValue = ((Node)addr.get(0)).getFirstChild().getNodeValue();
				restrictionMap.put("addr", constraintValue);
			}

			List port = XMLUtil.getChildElements(element, productElement.getNamespaceURI(), "port");
			if(0 != port.size()) {
				constraintValue = ((Node)port.get(0)).getFirstChild().getNodeValue();
				restrictionMap.put("port", constraintValue);
			}

			List container = XMLUtil.getChildElements(element, productElement.getNamespaceURI(), "container");
			if(0 != container.size()) {
				constraintValue = ((Node)container.get(0)).getFirstChild().getNodeValue();
				restrictionMap.put("container", constraintValue);
			}

			List serviceAgentMaxNumber = XMLUtil.getChildElements(element, productElement.getNamespaceURI(), "service_agent_max_number");
			if(0 != serviceAgentMaxNumber.size()) {
				constraintValue = ((Node)serviceAgentMaxNumber.get(0)).getFirstChild().getNodeValue();
				restrictionMap.put("service_agent_max_number", constraintValue);
			}

			List validDate = XMLUtil.getChildElements(element, productElement.getNamespaceURI(), "valid_date");
			if(0 != validDate.size()) {
				constraintValue = ((Node)validDate.get(0)).getFirstChild().getNodeValue();
				restrictionMap.put("valid_date", constraintValue);
			}

		}

		// Only the first creation element counts.
		String creationDate = null;
		if(0 != creations.size()) {
			creationDate = ((Node)creations.get(0)).getFirstChild().getNodeValue();
		}

		// version and description are left null, so a Product built here carries neither into
		// signProduct.
		Product product =  new Product(
			creationDate
			, ((Node)names.get(0)).getFirstChild().getNodeValue()
			, restrictionMap);

		return product;
	}

	/**
	 * Builds a new document with license, info, creation, product, name, optional description and
	 * version, and a single restriction element holding whichever of the six recognised keys the
	 * map has; any other key is dropped. Whitespace text nodes give the indentation, and since
	 * they sit inside info they are part of the signed bytes. Returns null when the current time
	 * or a new document cannot be obtained.
	 */
	private byte[] signProduct(Product product, PrivateKey privateKey) 
		throws InvalidCanonicalizerException,CanonicalizationException,
		NoSuchAlgorithmException,InvalidKeyException,SignatureException {
		// Unlike verify, there is no fallback to the system clock: without a time from
		// Util.getCurrentDate nothing is signed.
		Date currentTime = Util.getCurrentDate();
		if (null == currentTime) {
			new Exception("[TMAXEAM] can't get accurate time").printStackTrace();
			return null;
		}

		Document document=null;
		try {
			document=XMLUtil.newDocument();
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
		Element licenseElement = document.createElement("license");
		document.appendChild(licenseElement);

		Element infoElement = document.createElement("info");
		licenseElement.appendChild(document.createTextNode("\n\t"));
		licenseElement.appendChild(infoElement);

		Element creation = document.createElement("creation");
		infoElement.appendChild(document.createTextNode("\n\t\t"));
		infoElement.appendChild(creation);
		// The creation stamp is the signing time, formatted with the shared pattern that verify
		// parses.
		creation.appendChild(document.createTextNode(simpleDateFormat.format(currentTime)));

		Element productElement = document.createElement("product");
		infoElement.appendChild(document.createTextNode("\n\t\t"));
		infoElement.appendChild(productElement);

		Element nameElement = document.createElement("name");
		productElement.appendChild(document.createTextNode("\n\t\t\t"));
		productElement.appendChild(nameElement);
		nameElement.appendChild(document.createTextNode(product.name));

		// These elements are added only when the Product carries description or version.
		if ( product.description != null ) {
			Element desc = document.createElement("description");
			productElement.appendChild(document.createTextNode("\n\t\t\t"));
			productElement.appendChild(desc);
			desc.appendChild(document.createTextNode(product.description));
		}

		if ( product.version != null ) {
			Element version = document.createElement("version");
			productElement.appendChild(document.createTextNode("\n\t\t\t"));
			productElement.appendChild(version);
			version.appendChild(document.createTextNode(product.version));
		}

		// Hashtable key iteration order decides the order of restriction children; verification
		// canonicalizes the parsed info again, so the order only matters within one written file.
		Iterator restrictionIterator = product.restrictions.keySet().iterator();
		String restrictionKey;
		String restrictionValue;
		// The restriction element is always written, even when the map is empty.
		Element restriction = document.createElement("restriction");
		productElement.appendChild(document.createTextNode("\n\t\t\t"));
		productElement.appendChild(restriction);
		while(restrictionIterator.hasNext()) {
			restrictionKey = (String)restrictionIterator.next();
			restrictionValue = (String)product.restrictions.get(restrictionKey);
			if(restrictionKey.equals("hostname")) {
				Element hostnameElement = document.createElement("hostname");
				restriction.appendChild(document.createTextNode("\n\t\t\t\t"));
				restriction.appendChild(hostnameElement);
				hostnameElement.appendChild(document.createTextNode(restrictionValue));
			}
			else if(restrictionKey.equals("addr")) {
				Element addrElement = document.createElement("addr");
				restriction.appendChild(document.createTextNode("\n\t\t\t\t"));
				restriction.appendChild(addrElement);
				addrElement.appendChild(document.createTextNode(restrictionValue));
			}
			else if(restrictionKey.equals("port")) {
				Element portElement = document.createElement("port");
				restriction.appendChild(document.createTextNode("\n\t\t\t\t"));
				restriction.appendChild(portElement);
				portElement.appendChild(document.createTextNode(restrictionValue));
			}
			else if(restrictionKey.equals("container")) {
				Element containerElement = document.createElement("container");
				restriction.appendChild(document.createTextNode("\n\t\t\t\t"));
				restriction.appendChild(containerElement);
				containerElement.appendChild(document.createTextNode(restrictionValue));
			}
			else if(restrictionKey.equals("service_agent_max_number")) {
				Element maxElement = document.createElement("service_agent_max_number");
				restriction.appendChild(document.createTextNode("\n\t\t\t\t"));
				restriction.appendChild(maxElement);
				maxElement.appendChild(document.createTextNode(restrictionValue));
			}
			else if(restrictionKey.equals("valid_date")) {
				Element validDateElement = document.createElement("valid_date");
				restriction.appendChild(document.createTextNode("\n\t\t\t\t"));
				restriction.appendChild(validDateElement);
				validDateElement.appendChild(document.createTextNode(restrictionValue));
			}
		}
		// These closing whitespace nodes give each end tag its indentation.
		restriction.appendChild(document.createTextNode("\n\t\t\t"));
		productElement.appendChild(document.createTextNode("\n\t\t"));
		infoElement.appendChild(document.createTextNode("\n\t"));
		licenseElement.appendChild(document.createTextNode("\n"));

		
		// make signature
		Canonicalizer canonicalizer = Canonicalizer.getInstance(
			"http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
		
		// info is canonicalized before the signature element exists, and the signature is later
		// placed beside info rather than inside it, so these bytes are exactly what
		// verifySignature recomputes from info.
		byte[] bytes = canonicalizer.canonicalizeSubtree(infoElement);

		// The algorithm name follows the key type: a DSA key gives "SHA1WithDSA" and an RSA key
		// "SHA1WithRSA"; a key type without such a SHA-1 algorithm raises
		// NoSuchAlgorithmException.
		Signature sig = Signature.getInstance("SHA1With"+privateKey.getAlgorithm());
		sig.initSign(privateKey);
		sig.update(bytes);
		byte[] sigValue = sig.sign();

		// info was created without a namespace, so this URI is null and the signature element
		// likewise has none, matching the lookup by the root's namespace during verification.
		Element signatureElement = document.createElementNS(infoElement.getNamespaceURI(),"signature");
		signatureElement.appendChild(document.createTextNode(SunBase64.byteArrayToBase64(sigValue)));
		
		// Resulting order under license: newline, signature, newline, info; the second
		// insertBefore puts the newline between them.
		licenseElement.insertBefore(signatureElement, infoElement);
		licenseElement.insertBefore(document.createTextNode("\n\t"), infoElement);

		// The whole license subtree is canonicalized again to form the returned bytes; generate
		// writes these after an XML declaration.
		return canonicalizer.canonicalizeSubtree(licenseElement);
	}

	/**
	 * Recomputes the exclusive canonical form, comments kept, of the first info element and checks
	 * it against the base64 text of the first signature element using the certificate's public
	 * key. It returns true or throws: a mismatch raises RuntimeException, as does a missing
	 * signature or info element. The signature element must have a text child holding the value.
	 */
	boolean verifySignature(Document document, X509Certificate certificate) 
		throws SignatureException,InvalidCanonicalizerException,CanonicalizationException
			  ,NoSuchAlgorithmException,InvalidKeyException {
		if ( null == certificate ) {
			throw new IllegalArgumentException();
		}

		if ( null == document ) {
			throw new IllegalArgumentException();
		}

		Element root = document.getDocumentElement();
		NodeList signatures = root.getElementsByTagNameNS(root.getNamespaceURI(), "signature");
		if(0 == signatures.getLength()) {
			throw new RuntimeException("invalid license : no signature element");
		}

		Element signatureElement = (Element)signatures.item(0);
		NodeList infos = root.getElementsByTagNameNS(root.getNamespaceURI(), "info");
		if(0 == infos.getLength()) {
			throw new RuntimeException("invalid license : no info element");
		}
		Element infoElement = (Element)infos.item(0);

		Canonicalizer canon = Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
		byte[] bytes = canon.canonicalizeSubtree(infoElement);
		// Decoding takes only the first child node, so the whole base64 value must be in that one
		// text node.
		byte[] sigvalue = SunBase64.base64ToByteArray(
				signatureElement.getFirstChild().getNodeValue());

		// The algorithm is chosen from the certificate key type the same way signProduct does, so
		// signer and verifier must use the same key family.
		Signature sig = Signature.getInstance("SHA1With"+certificate.getPublicKey().getAlgorithm());
		sig.initVerify(certificate);
		sig.update(bytes);

		if(!sig.verify(sigvalue)) {
			throw new RuntimeException("invalid license:invalid signature");
		}
		return true;
	}


	/**
	 * getting information of restriction from XML-InputStream
	 */
	public String getRestrictionValue(InputStream input, String name)
		throws FileNotFoundException
	{
		Product product=null;
		Document document=null;

		// Both arguments are required.
		if ( null == input || null == name ) {
			throw new IllegalArgumentException();
		}
		try {
			document = XMLUtil.parse(input);
			// No signature check happens here, so returned values are taken from the file as it
			// stands; parse and conversion errors come out as RuntimeException, and the caller's
			// stream is left open.
			product = convertProduct(document);
		}
		catch( Exception e) {
			throw new RuntimeException(e);
		}
		// Returns null when the license has no restriction stored under that name.
		return (String)product.restrictions.get(name);
	}

	/**
	 * @see #getRestrictionValue(InputStream, String)
	 */
	public String getRestrictionValue(String inputFile, String name )
		throws FileNotFoundException
	{
		FileInputStream input = null;
		String ret = null;
		if ( null == inputFile || null == name ) {
			throw new IllegalArgumentException();
		}
		try {
			// Any failure, including a missing file, is wrapped in RuntimeException, so the
			// declared FileNotFoundException does not reach the caller as such.
			input = new FileInputStream(inputFile);
			ret = getRestrictionValue(input, name);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			if ( null != input ) {
				try {
					input.close();
				} catch ( Exception e) {
				}
				input = null;
			}
		}

		return ret;
	}

	static void usage() {
		// Printed whenever an option is missing its value or a required option is absent.
		System.out.println("[exe] [-gen | -verify] [-keystore | -storepass | -storetype | -keypass | -alias ] -in -out ");
		System.out.println("\t [exe] -gen -keystore mystore.jks -storepass mypass -alias myalias -in unsigned.xml -out signed.xml");
		System.out.println("\t [exe] -verify -keystore mystore.jceks -storetype jceks -storepass mypass -alias myalias -in signed.xml");

	}

	/**
	 * main argument's
	 * <Process Cycle> -gen - generate signature, and verifying<br>
	 * <Process Cycle> -verify - verifying signed file<br>
	 * -storetype - key store type (jks,jceks,pkcs12..e.g:)<br>
	 * -keystore - key store path<br>
	 * -storepass - key store password<br>
	 * -keypass - key password<br>
	 * -alias - key alias<br>
	 * -in - input file path<br>
	 * -out - output file path<br>
	 */
	public static void main(String args[]) {
		// Defaults: store password "changeit" and store type JKS; the key password falls back to
		// the store password below.
		String keystore = null;
		String storepass = "changeit";
		String keypass = null;
		String alias = null;
		String storetype = "JKS";
		String in = null;
		String out= null;
		boolean gen = false;
		boolean verify = false;

		if(args != null && args.length>0) {
			for(int i=0;i<args.length;i++) {
				// Options match by lower-cased prefix, so "-GEN" counts as -gen and "-inputfile"
				// as -in; unrecognised arguments are skipped. Value options consume the next
				// argument by pre-incrementing i, and one given last prints usage and exits with
				// status 1.
				if(args[i].toLowerCase().startsWith("-gen")) gen=true;
				else if(args[i].toLowerCase().startsWith("-verify")) verify=true;
				else if(args[i].toLowerCase().startsWith("-keystore")) {
					if(i+1<args.length) keystore = args[++i];
					else {
						usage();
						System.exit(1);
					}
				}
				else if(args[i].toLowerCase().startsWith("-storepass")) {
					if(i+1<args.length) storepass = args[++i];
					else {
						usage();
						System.exit(1);
					}
				}
				else if(args[i].toLowerCase().startsWith("-storetype")) {
					if(i+1<args.length) storetype = args[++i];
					else {
						usage();
						System.exit(1);
					}
				}
				else if(args[i].toLowerCase().startsWith("-keypass")) {
					if(i+1<args.length) keypass = args[++i];
					else {
						usage();
						System.exit(1);
					}
				}
				else if(args[i].toLowerCase().startsWith("-alias")) {
					if(i+1<args.length) alias = args[++i];
					else {
						usage();
						System.exit(1);
					}
				}
				else if(args[i].toLowerCase().startsWith("-in")) {
					if(i+1<args.length) in = args[++i];
					else {
						usage();
						System.exit(1);
					}
				}
				else if(args[i].toLowerCase().startsWith("-out")) {
					if(i+1<args.length) out = args[++i];
					else {
						usage();
						System.exit(1);
					}
				}
			}

			// Checks run in this order and stop at the first missing item; -out is required only
			// when generating.
			if(!gen && !verify) {
				System.out.println("one of \'-gen\' and \'-verify\' needed");
				usage();
				return;
			}
			else if(keystore == null) {
				System.out.println("keystore path not specified");
				usage();
				return;
			}
			else if(alias == null) {
				System.out.println("alias path not specified");
				usage();
				return;
			}
			else if(in == null) {
				System.out.println("license input path not specified");
				usage();
				return;
			}
			else if(gen && out==null) {
				System.out.println("license output path not specified");
				usage();
				return;
			}

			License licenseChecker = new License();
			boolean ret = false;

			PrivateKey key = null;
			X509Certificate cert = null;
			FileInputStream fis = null;
			List ps=null;
			if(keypass==null)keypass=storepass;
			try {
				// get private key 
				fis = new FileInputStream(keystore);
				KeyStore ks = KeyStore.getInstance(storetype);
				ks.load(fis,storepass.toCharArray());
				// The keystore stream is closed right after loading so the variable can be reused
				// for the license files below.
				fis.close();
				key = (PrivateKey)ks.getKey(alias, keypass.toCharArray());
				// The first certificate of the alias chain is used for verification, not the
				// embedded certificate, so main checks files against the keystore's own key pair.
				cert = (X509Certificate)ks.getCertificateChain(alias)[0];

				// With both flags, the newly written output file is signature-checked right after
				// generation; neither mode runs the restriction checks that verify performs.
				if(gen&&verify) {			
					// generate and verify license file
					System.out.println("generating license...");
					if(licenseChecker.generate(in, key, out))
						System.out.println("license generated successfully");
					else {
						System.out.println("generating license failure");
						return;
					}
					System.out.println("verifing license...");
					try {
						fis = new FileInputStream(out);
						Document document = null;

						try {
							document = XMLUtil.parse(fis);
						}
						catch ( Exception e ) {
							e.printStackTrace();
							throw new RuntimeException(e);
						}
						finally {
							if (null != fis) {
								try {
									fis.close();
								}
								catch ( IOException ioe ) {
								}
								fis = null;
							}
						}
						// verifySignature throws on a mismatch, and the catch below prints that
						// exception's message and returns.
						ret = licenseChecker.verifySignature(document,cert);
					}
					catch(Exception ex) {
						System.out.println(ex.getMessage());
						return;
					}
					
					if(ret)
						System.out.println("license verified successfully");
					else 
						System.out.println("license verified fail");
				}
				else if(gen) {
					// generate license file
					System.out.println("generating license...");
					if(licenseChecker.generate(in, key, out))
						System.out.println("license generated successfully");
					else {
						System.out.println("generating license failure");
					}
				}
				else if(verify) {
					try {
						fis = new FileInputStream(in);
						Document document = null;
						try {
							document = XMLUtil.parse(fis);
						}
						catch ( Exception e ) {
							e.printStackTrace();
							throw new RuntimeException(e);
						}
						finally {
							if (null != fis) {
								try {
									fis.close();
								}
								catch ( IOException ioe ) {
								}
								fis = null;
							}
						}
						ret = licenseChecker.verifySignature(document,cert);
					}
					catch(Exception ex) {
						System.out.println(ex.getMessage());
						return;
					}
					if(ret)
						System.out.println("license verified successfully");
					else 
						System.out.println("license verified fail");
				}
			}
			catch(Exception ex) {
				// Any keystore, key or generation failure in the outer block ends here with a
				// stack trace.
				System.out.println("[TMAXEAM]");
				ex.printStackTrace();
			}
		}
		else {
			// With no arguments the program exits with status 1 without printing usage.
			System.exit(1);
		}
	}


	/**
	 * product informations
	 */
	public static class Product {
		public String name;
		public String version;
		public String description;
		public String creationDate;
		public String expireDate;
		/**
		 * Keys are restriction element names such as "hostname" or "valid_date"; values are their
		 * text.
		 */
		public Map restrictions;

		/**
		 * version, description and expireDate stay null after construction.
		 */
		public Product(String creation, String name, Map restrictions) {
			this.creationDate = creation;
			this.name = name;
			this.restrictions = restrictions;
		}

		/**
		 * Equality uses name and version only; creation date, description and restrictions are
		 * ignored, and two null versions count as equal.
		 */
		public boolean equals(Object object) {
			if ( null == object || false == object instanceof Product ) {
				return false;
			}

			Product product = (Product)object;
			return (name.equals(product.name)
					&& ((null == version && null == product.version) 
						|| (version != null && version.equals(product.version))));
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Product name=");
			sb.append(name);
			if ( version != null ) {
				sb.append("\n\tversion=");
				sb.append(version);
			}

			if(description!=null) {
				sb.append("\n\tdescription=");
				sb.append(description);
			}

			Object value;

			// Restriction lines follow the map's key iteration order.
			Iterator itr = restrictions.keySet().iterator();
			while ( itr.hasNext() ) {
				value = itr.next();
				sb.append("\n\trestriction(" + value + ")=");	
				sb.append(restrictions.get(value));
			}

			return sb.toString();
		}
	}
}

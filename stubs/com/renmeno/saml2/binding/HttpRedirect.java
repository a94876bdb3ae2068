// Stand-in for the maker's SAML 2.0 library: HTTP-Redirect binding. The message is deflated, base64-
// and URL-encoded into the query; with a signing key the query carries SigAlg and a Signature over
// "name=..&RelayState=..&SigAlg=.." (SAML bindings 3.4.4.1), checked on parse with the certificate set.
package com.renmeno.saml2.binding;

import com.renmeno.saml2.exception.RequesterException;
import com.renmeno.saml2.exception.ResponderException;
import com.renmeno.saml2.exception.UnsupportedAlgorithmException;
import com.renmeno.saml2.util.Formatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpRedirect extends Samlv2Binding {
	private PrivateKey privateKey;
	private String sigAlg;
	private X509Certificate cert;

	public void setSigningInfo(PrivateKey privateKey, String sigAlg) {
		this.privateKey = privateKey;
		this.sigAlg = sigAlg;
	}

	public void setVerifingInfo(X509Certificate cert) {
		this.cert = cert;
	}

	/** Redirects response to url with the message in the query. */
	public void binding(HttpServletResponse response, String url) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true));
			z.write(data);
			z.close();
			String query = name + "=" + URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), "UTF-8");
			if (relayState != null) {
				query += "&RelayState=" + URLEncoder.encode(relayState, "UTF-8");
			}
			if (privateKey != null) {
				query += "&SigAlg=" + URLEncoder.encode(sigAlg, "UTF-8");
				Signature s = Signature.getInstance(jcaName(sigAlg));
				s.initSign(privateKey);
				s.update(query.getBytes("UTF-8"));
				query += "&Signature=" + URLEncoder.encode(Base64.getEncoder().encodeToString(s.sign()), "UTF-8");
			}
			response.sendRedirect(url + (url.indexOf('?') < 0 ? "?" : "&") + query);
		} catch (UnsupportedAlgorithmException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
	}

	/** Reads the message from the query string; with a certificate set, its signature must verify. */
	public void parse(HttpServletRequest request, String paramName) {
		Map<String, String> raw = new HashMap<String, String>();
		String query = request.getQueryString();
		for (String p : (query == null ? "" : query).split("&")) {
			int i = p.indexOf('=');
			if (i > 0) {
				raw.put(p.substring(0, i), p.substring(i + 1));
			}
		}
		if (raw.get(paramName) == null) {
			throw new RequesterException(paramName + " is missing");
		}
		try {
			if (cert != null) {
				if (raw.get("Signature") == null || raw.get("SigAlg") == null) {
					throw new RequesterException("Signature is missing");
				}
				String signed = paramName + "=" + raw.get(paramName)
						+ (raw.containsKey("RelayState") ? "&RelayState=" + raw.get("RelayState") : "")
						+ "&SigAlg=" + raw.get("SigAlg");
				Signature s = Signature.getInstance(jcaName(URLDecoder.decode(raw.get("SigAlg"), "UTF-8")));
				s.initVerify(cert.getPublicKey());
				s.update(signed.getBytes("UTF-8"));
				if (!s.verify(Base64.getMimeDecoder().decode(URLDecoder.decode(raw.get("Signature"), "UTF-8")))) {
					throw new RequesterException("Signature is not valid");
				}
			}
			InputStream in = new InflaterInputStream(new ByteArrayInputStream(
					Base64.getMimeDecoder().decode(URLDecoder.decode(raw.get(paramName), "UTF-8"))), new Inflater(true));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			name = paramName;
			data = out.toByteArray();
			relayState = raw.containsKey("RelayState") ? URLDecoder.decode(raw.get("RelayState"), "UTF-8") : null;
		} catch (RequesterException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RequesterException(Formatter.toString(ex));
		}
	}

	/** JCA name of an XML signature method URI: "...#rsa-sha256" is SHA256withRSA. */
	private static String jcaName(String uri) {
		String alg = uri.substring(uri.indexOf('#') + 1);
		int dash = alg.indexOf('-');
		if (uri.indexOf('#') < 0 || dash < 0) {
			throw new UnsupportedAlgorithmException(uri);
		}
		return alg.substring(dash + 1).toUpperCase() + "with" + alg.substring(0, dash).toUpperCase();
	}
}

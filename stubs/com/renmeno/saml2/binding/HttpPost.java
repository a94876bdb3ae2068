// Stand-in for the maker's SAML 2.0 library: HTTP-POST binding. The message goes base64-encoded in an
// auto-submitting HTML form, with RelayState and, when given, NextURL.
package com.renmeno.saml2.binding;

import com.renmeno.saml2.exception.RequesterException;
import com.renmeno.saml2.exception.ResponderException;
import com.renmeno.saml2.util.Formatter;

import java.io.IOException;
import java.io.Writer;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpPost extends Samlv2Binding {

	public void binding(HttpServletResponse response, Writer writer, String url) {
		binding(response, writer, url, null);
	}

	/** Writes the form to writer, or to response when writer is null. */
	public void binding(HttpServletResponse response, Writer writer, String url, String nextURL) {
		StringBuilder b = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">\n<form method=\"post\" action=\"")
				.append(escape(url)).append("\">\n");
		field(b, name, Base64.getEncoder().encodeToString(data));
		field(b, "RelayState", relayState);
		field(b, "NextURL", nextURL);
		b.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>\n</form></body></html>\n");
		try {
			if (writer == null) {
				response.setContentType("text/html; charset=UTF-8");
				writer = response.getWriter();
			}
			writer.write(b.toString());
			writer.flush();
		} catch (IOException ex) {
			throw new ResponderException(Formatter.toString(ex));
		}
	}

	public void parse(HttpServletRequest request, String paramName) {
		String value = request.getParameter(paramName);
		if (value == null) {
			throw new RequesterException(paramName + " is missing");
		}
		name = paramName;
		data = Base64.getMimeDecoder().decode(value);
		relayState = request.getParameter("RelayState");
	}

	private static void field(StringBuilder b, String name, String value) {
		if (value != null) {
			b.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(value)).append("\"/>\n");
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

// Stand-in for the maker's XML security library: XML canonicalization by Apache Santuario.
package com.renmeno.xml.security.c14n;

import java.io.ByteArrayOutputStream;

import org.w3c.dom.Node;

public class Canonicalizer {

	private final org.apache.xml.security.c14n.Canonicalizer canonicalizer;

	private Canonicalizer(org.apache.xml.security.c14n.Canonicalizer canonicalizer) {
		this.canonicalizer = canonicalizer;
	}

	/** algorithm: a canonicalization URI, e.g. http://www.w3.org/2001/10/xml-exc-c14n#WithComments */
	public static Canonicalizer getInstance(String algorithm) throws InvalidCanonicalizerException {
		org.apache.xml.security.Init.init();
		try {
			return new Canonicalizer(org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithm));
		} catch (org.apache.xml.security.c14n.InvalidCanonicalizerException e) {
			throw new InvalidCanonicalizerException(e);
		}
	}

	public byte[] canonicalizeSubtree(Node node) throws CanonicalizationException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			canonicalizer.canonicalizeSubtree(node, out);
		} catch (org.apache.xml.security.c14n.CanonicalizationException e) {
			throw new CanonicalizationException(e);
		}
		return out.toByteArray();
	}
}

// Stand-in for the maker's SAML 2.0 library: DOM helpers (JDK DOM and identity transformer).
package com.renmeno.saml2.util;

import com.renmeno.saml2.SAMLEncodable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtil {

	public static Document parseXmlInput(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(in);
	}

	/** object as the root element of a new document, namespace declarations added. */
	public static Element toElement(SAMLEncodable object, Log logger) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(object.toElement(doc));
			doc.normalizeDocument();
			return doc.getDocumentElement();
		} catch (Exception ex) {
			logger.error("Cannot build " + object.getLocalName(), ex);
			throw new IllegalStateException(ex);
		}
	}

	public static byte[] toBytes(SAMLEncodable object, Log logger) {
		return toBytes(toElement(object, logger));
	}

	/** node serialized as UTF-8, without an XML declaration. */
	public static byte[] toBytes(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The direct child elements of parent with that namespace and local name (any name when null). */
	public static List getChildrenElements(Element parent, String ns, String localName) {
		List list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && ns.equals(n.getNamespaceURI())
					&& (localName == null || localName.equals(n.getLocalName()))) {
				list.add(n);
			}
		}
		return list;
	}

	public static Element getFirstChildElement(Element parent, String ns, String localName) {
		List list = getChildrenElements(parent, ns, localName);
		return list.isEmpty() ? null : (Element) list.get(0);
	}
}

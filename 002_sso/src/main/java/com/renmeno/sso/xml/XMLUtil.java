/*
 * Creates and parses namespace-aware, validating DOM documents whose builders get an
 * IgnoreAllErrorHandler, and collects element children that match a local name and, optionally, a
 * namespace. The static block calls Init.init() once when the class loads, so it runs before any
 * of these methods. Unlike newDocument, parse turns off external general and parameter entities,
 * external DTD loading and XInclude, and enables secure processing.
 */
package com.renmeno.sso.xml;

import com.renmeno.xml.security.Init;
import com.renmeno.xml.security.utils.IgnoreAllErrorHandler;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtil {
	static{
		Init.init();
	}
	public static Document newDocument() throws Exception{
		DocumentBuilderFactory documentBuildFactory =DocumentBuilderFactory.newInstance();
		documentBuildFactory.setNamespaceAware(true);
		documentBuildFactory.setValidating(true);
		DocumentBuilder documentBuilder = documentBuildFactory.newDocumentBuilder();
		documentBuilder.setErrorHandler(new IgnoreAllErrorHandler());
		return documentBuilder.newDocument();
	}
	
	/**
	 * Only direct children of the node are checked, not deeper descendants, so a non-element node
	 * gives an empty list; a null namespace matches children by local name alone, in any
	 * namespace.
	 */
	public static List getChildElements(Node node, String namespace, String localname){
		List list= new ArrayList();


		if(node.getNodeType() == Node.ELEMENT_NODE){
			Node n = node.getFirstChild();
			while(n != null){
				if(n.getNodeType() == Node.ELEMENT_NODE){
					if(n.getLocalName().equals(localname)){
						if(namespace==null){
							list.add(n);
						}
						else{
							if(n.getNamespaceURI().equals(namespace)){
								list.add(n);
							}
						}
					}
				}
				n = n.getNextSibling();
			}

		}
		return list;
	}
	
	public static Document parse(InputStream file) throws Exception {
    	DocumentBuilderFactory dfactory =DocumentBuilderFactory.newInstance();
    	dfactory.setNamespaceAware(true);
    	dfactory.setValidating(true);
    	// Do not resolve external entities
    	dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	dfactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    	dfactory.setXIncludeAware(false);
    	DocumentBuilder documentBuilder = dfactory.newDocumentBuilder();
    	documentBuilder.setErrorHandler(new IgnoreAllErrorHandler());
    	// Any entity the parser still asks for is read from an empty string, so nothing is fetched
    	// from the entity's system id.
    	documentBuilder.setEntityResolver(new EntityResolver() {
    		public InputSource resolveEntity(String publicId, String systemId) {
    			return new InputSource(new StringReader(""));
    		}
    	});
    	return documentBuilder.parse(file);
    }
}

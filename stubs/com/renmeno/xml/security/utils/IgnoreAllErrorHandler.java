// Stand-in for the maker's XML security library: Apache Santuario's SAX error handler that ignores errors.
package com.renmeno.xml.security.utils;

public class IgnoreAllErrorHandler extends org.apache.xml.security.utils.IgnoreAllErrorHandler {
}

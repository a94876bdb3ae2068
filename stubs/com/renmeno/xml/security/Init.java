// Stand-in for the maker's XML security library: initialisation of Apache Santuario.
package com.renmeno.xml.security;

public class Init {

	public static void init() {
		org.apache.xml.security.Init.init();
	}
}

// Stand-in for the maker's XML security library: the JCE provider Apache Santuario uses (null = default).
package com.renmeno.xml.security.algorithms;

public class JCEMapper {

	public static void setProviderId(String providerId) {
		org.apache.xml.security.algorithms.JCEMapper.setProviderId(providerId);
	}
}

// Stand-in for the maker's util library: hex encoding over Bouncy Castle's Hex (lower-case output).
package com.renmeno.util;

public class Hex {

	public static String encode(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.toHexString(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}

	public static byte[] decode(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}

// Stand-in for the maker's TmaxSSL library: hex decoding over Bouncy Castle's Hex.
package com.renmeno.tmaxssl.util;

public class Hex {

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}

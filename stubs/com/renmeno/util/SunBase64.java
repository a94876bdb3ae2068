// Stand-in for the maker's util library: Base64 over java.util.Base64; encodes on one line and
// decodes MIME-style input (line breaks and other non-alphabet characters are skipped).
package com.renmeno.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SunBase64 {

	public static String byteArrayToBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64ToByteArray(String data) {
		return Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
	}
}

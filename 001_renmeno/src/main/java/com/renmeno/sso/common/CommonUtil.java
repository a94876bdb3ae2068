/*
 * Converts values to and from the byte and text forms used on the wire: property maps to and from
 * "key=value" lines; ints, longs and length-prefixed strings in big-endian order on streams; hex
 * text; and escaped forms of characters above 255. The stream writers and readers pair up as
 * toBytes(int)/getInt, toBytes(long)/getLong and toBytes(String)/getString. generateMac builds an
 * HMAC-SHA1 keyed by the hex SHA-1 of a password, using the one SHA-1 digest created when the
 * class loads.
 */
package com.renmeno.sso.common;

import com.renmeno.util.Hex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtil {

	static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	static final String paramPrefix = "tmaxsso_param_prefix_";
	
	private static MessageDigest digest;
	static {
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// generateMac reports message 1200037 while digest stays null
		}
	}
	public static String language;
	static final String PHPSESSIONID = "PHPSESSID";

	CommonUtil(){}

	public static String formatDate(long time) {
		synchronized (sdf) {
			return sdf.format(new Date(time));
		}
	}

	public static byte[] toBytes(Hashtable props) throws IOException {
		return toBytes(props, "utf-8");
	}

	/**
	 * Keys come out in the map's sorted order, so equal maps give identical bytes, unlike the
	 * Hashtable overloads.
	 */
	public static byte[] toBytes(SortedMap props) throws IOException {
		return toBytes(props, "utf-8");	
	}

	/**
	 * Each entry becomes "key=value\n" in the given encoding, e.g. {a=1} gives the bytes of
	 * "a=1\n"; keys must be Strings.
	 */
	public static byte[] toBytes(Hashtable props, String encoding) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			bao.write((k+'='+props.get(k)+'\n').getBytes(encoding));
		}
		return bao.toByteArray();
	}

	public static byte[] toBytes(SortedMap props, String encoding) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		Iterator iterator = props.keySet().iterator();
		while (iterator.hasNext()) {
			String k = (String) iterator.next();
			bao.write((k+'='+props.get(k)+'\n').getBytes(encoding));
		}
		return bao.toByteArray();
	}

	public static Hashtable toHashtable(byte in[], String delemeter) throws IOException {
		return toHashtable(in, "utf-8", delemeter);
	}

	/**
	 * Splits on every character of delemeter and keeps everything after the first '=' as the
	 * value, so "a=1\nb=x=y" with "\n" gives a=1 and b=x=y. Tokens with no '=' or starting with
	 * '=' are dropped, and a repeated key keeps its last value.
	 */
	public static Hashtable toHashtable(byte in[], String encoding, String delemeter) throws IOException {
		StringTokenizer st = new StringTokenizer(new String(in, encoding), delemeter);
		Hashtable table = new Hashtable();
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			int idx = t.indexOf('=');
			if (idx > 0) {
				table.put(t.substring(0, idx), t.substring(idx + 1));
			}
		}
		return table;
	}

	/**
	 * Joins entries as "name=value" separated by '&' in enumeration order, e.g. "a=1&b=2", without
	 * URL encoding; entries with an empty name are skipped and values must be Strings.
	 */
	public static String makeListToString(Hashtable list)
	{
		StringBuffer strBuffer = new StringBuffer();
		if(null != list && list.size() > 0)
		{
			Enumeration item = list.keys();
			String name = null;
			String value = null;

			boolean isFirst = true;
			while(item.hasMoreElements())
			{
				name = (String)item.nextElement();
				value = (String)list.get(name);
				if(null != name && name.length() > 0)
				{
					if(!isFirst)
					{
						strBuffer.append('&');
					}
					strBuffer.append(name);
					strBuffer.append('=');
					strBuffer.append(value);
					isFirst = false;
				}
			}
		}

		return strBuffer.toString();
	}

	/**
	 * Writes the four bytes most significant first into buf at off, e.g. 0x01020304 becomes 01 02
	 * 03 04; buf must have four bytes free from off.
	 */
	public static void toBytes(int i, byte[] buf, int off) {
		buf[off] = (byte) (i>>24);
		buf[off+1] = (byte) (i>>16);
		buf[off+2] = (byte) (i>>8);
		buf[off+3] = (byte) (i & 0xFF);
	}

	public static void toBytes(int i, OutputStream output) throws IOException {
		byte[] buf = new byte[4];
		toBytes(i, buf, 0);
		output.write(buf,0, 4);
	}

	/**
	 * Each byte is masked with 0xFF before shifting so a negative byte does not sign-extend over
	 * the higher bits, e.g. FF FF FF FE reads back as -2.
	 */
	public static int toInt(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 24)
		| ((buf[off+1] & 0xFF) << 16)
		| ((buf[off+2] & 0xFF) << 8)
		| (buf[off+3] &0xFF);
	}

	public static int getInt(InputStream input) throws IOException {
		byte[] buf = new byte[4];
		// readFully blocks until all four bytes arrive and throws EOFException if the stream ends
		// first.
		new DataInputStream(input).readFully(buf, 0, 4);
		return toInt(buf, 0);
	}

	public static void toBytes(long l, byte[] out, int off) {
		out[off] = (byte) (l >> 56);
		out[off+1] = (byte) (l >> 48);
		out[off+2] = (byte) (l >> 40);
		out[off+3] = (byte) (l >> 32);

		out[off+4] = (byte) (l >> 24);
		out[off+5] = (byte) (l >> 16);
		out[off+6] = (byte) (l >> 8);
		out[off+7] = (byte) (l);
	}

	public static void toBytes(long l, OutputStream output) throws IOException {
		byte[] buf = new byte[8];
		toBytes(l, buf, 0);
		output.write(buf, 0, 8);
	}

	/**
	 * Each byte is widened to long before shifting; an int shift of 32 or more would wrap the
	 * shift count and lose the upper half.
	 */
	public static long toLong(byte[] in, int off) {
		return  ((((long) in[off]) & 0xFFL) << 56)
		| ((((long) in[off+1]) & 0xFFL) << 48)
		| ((((long) in[off+2]) & 0xFFL) << 40)
		| ((((long) in[off+3]) & 0xFFL) << 32)
		| ((((long) in[off+4]) & 0xFFL) << 24)
		| ((((long) in[off+5]) & 0xFFL) << 16)
		| ((((long) in[off+6]) & 0xFFL) << 8)
		| (((long) in[off+7]) & 0xFFL);
	}

	public static long getLong(InputStream input) throws IOException {
		byte[] buf = new byte[8];
		new DataInputStream(input).readFully(buf, 0, 8);
		return toLong(buf, 0);
	}

	// Writes a 2-byte big-endian length followed by the UTF-8 bytes
	public static void toBytes(String s, OutputStream output) throws IOException {
		byte[] bytes = s.getBytes("utf-8");
		int len = bytes.length;
		// Lengths above 65535 are cut to 65535 bytes so the count fits the two-byte prefix, which
		// can split a multi-byte UTF-8 character at the end.
		if (len > 0xFFFF) len = 0xFFFF;
		output.write((byte) (len>>8));
		output.write((byte) len);
		output.write(bytes, 0, len);
	}

	/**
	 * Reads the layout written by toBytes(String, OutputStream): for input 00 02 61 62 the length
	 * is 2 and the result "ab". If the stream ends at either length byte, len becomes negative and
	 * an IOException is thrown.
	 */
	public static String getString(InputStream input) throws IOException {
		int len = (input.read()<<8)|input.read();
		if (len < 0) throw new IOException();
		byte[] buf = new byte[len];
		int i = 0;
		// A single read may return fewer bytes than asked, so j advances by each count until len
		// bytes are in; a read returning zero or end of stream fails.
		for (int j = 0; j < len; j+= i) {
			if ((i = input.read(buf, j, len-j)) <= 0) throw new IOException();
		}
		return new String(buf, "utf-8");
	}

	/**
	 * Null and empty strings are returned unchanged; otherwise the UTF-8 bytes are hex-encoded.
	 */
	public static String encodeToHex(String raw) throws IOException {
		if (null ==raw || 0 == raw.length()) return raw;
		byte b[] = raw.getBytes("utf-8");
		return Hex.encode(b);
	}

	public static String decodeFromHex(String encoded) throws IOException {
		if (encoded == null || encoded.length()==0) return encoded;
		byte decoded[] = Hex.decode(encoded);
		return new String(decoded, "utf-8"); 
	}

	/**
	 * Replaces each char above 255 with a decimal HTML character reference, e.g. U+20AC becomes
	 * "&#8364;"; chars up to 255 pass through, and a surrogate pair becomes two references.
	 */
	public static String native2AsciiInHtml(String unicode) {
		String tc = unicode;
		StringBuffer sb = new StringBuffer();
		char[] ca = tc.toCharArray();
		for (int x = 0; x < ca.length; x++) {
			char c = ca[x];
			if (c > 255) {
				sb.append("&#");
				sb.append((int)c);
				sb.append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String native2AsciiInJava(String unicode) {
		String tc = unicode;
		StringBuffer sb = new StringBuffer();
		char[] ca = tc.toCharArray();
		for (int x = 0; x < ca.length; x++) {
			char c = ca[x];
			if (c > 255) {
				sb.append("\\u");
				sb.append(Integer.toHexString(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Hashes passwd with SHA-1, uses the hex text of that hash as the HMAC-SHA1 key, and returns
	 * the HMAC of seed as hex; both strings are converted with the platform default charset.
	 * Returns null, after printing a message, when the digest is missing or the MAC fails.
	 */
	public static String generateMac(String passwd, String seed) {
		if (digest == null) {
			new Exception("[TMAXEAM]"+Common.format(1200037, null)).printStackTrace();
			return null;
		}
		String ret = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			String tmp = Hex.encode(digest.digest(passwd.getBytes()));
			mac.init(new SecretKeySpec(tmp.getBytes(), "HmacSHA1"));
			ret = Hex.encode(mac.doFinal(seed.getBytes()));
		} catch (Exception e) {
			Common.println(Common.format(1000000, new Object[] { Common.toString(e) }));
		}
		return ret;
	}

	/** Closes the result set and then the statement, each if not null; a failure is printed, not thrown. */
	public static void closeQuietly(ResultSet resultSet, Statement statement) {
		try {
			if(resultSet != null) resultSet.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if(statement != null) statement.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

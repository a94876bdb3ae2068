/*
 * Represents a sign-on token for one user of one service and converts it to and from a compact
 * byte layout. The argument constructors derive a token ID by hashing the service name, the
 * resolved user and the time. They also compute a hash value over the identifying fields, and both
 * digests come from TokenEncoderUtil. encode writes length-prefixed UTF-8 fields followed by an
 * 8-byte time, and decode reads that layout back, optionally after hex-decoding and deciphering a
 * string with a Key. The user is resolved through getIdentity, which prefers identity, then
 * common, then uniqueID.
 */
package com.renmeno.sso.token;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.tmaxssl.util.Hex;
import com.renmeno.util.SunBase64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Key;

public class TmaxSSOToken implements Comparable, Serializable {

    /**
     * Kept fixed so serialized instances stay readable as long as the fields are unchanged.
     */
    private static final long serialVersionUID = -6035468725953404842L;
  

    /**
     * Remains Long.MIN_VALUE only for objects built with the no-argument constructor, because
     * every other constructor sets it.
     */
    private long time = Long.MIN_VALUE;
    
    private String tokenID;
    
    /**
     * identity, common and uniqueID are alternative user keys, and getIdentity picks the first
     * non-empty one in that order.
     */
    private String identity;
	
	private String password;
	
	private String uniqueID;
	
	private String serviceName;
	
	private String role;
	
	private String common;
	
	private String etc;

	private String clientip;
	
	/**
	 * Base64 digest set once by each argument constructor through generateHashValue. It is null
	 * when TokenEncoderUtil.hash yields no digest.
	 */
	private String hashValue;

    public TmaxSSOToken() {
    }

    public TmaxSSOToken(String serviceName,
					String identity,
					String password,
					String common,
					String etc,
					String clientip) {
		// Delegates with null uniqueID and role, so the user must resolve from identity or common,
		// or token ID generation throws.
		this(serviceName, identity, password, null, null, common, etc, clientip);		
    }
    
    public TmaxSSOToken(String serviceName,
					String identity,
					String password,
					String uniqueID,
					String role,
					String common,
					String etc,
					String clientip) {

    	this.serviceName = serviceName;
    	this.identity = identity;
    	this.password = password;
    	this.uniqueID = uniqueID;
    	this.role = role;
    	this.common = common;
    	// time must be set before the token ID is derived from it, and identity, common and
    	// uniqueID must already be assigned because generateTokenID goes through getIdentity.
    	this.time = SSOUtil.getTime();
    	this.tokenID = generateTokenID(serviceName, getIdentity(), String.valueOf(time));
    	this.etc = etc;
    	this.clientip = clientip;
    	// Runs after etc is assigned, since the hash value includes etc.
    	this.hashValue = generateHashValue();
    }

    /**
     * Keeps a caller-supplied token ID but stamps the current time, so the stored time need not
     * match the time that produced the ID.
     */
    public TmaxSSOToken(
	        String      serviceName,
			String      identity,
			String      password,
			String		uniqueID,
			String      role,
			String		common,
			String      tokenID,
			String		etc,
			String      clientip) {

    	this.serviceName = serviceName;
    	this.identity = identity;
    	this.password = password;
    	this.uniqueID = uniqueID;
    	this.role = role;
    	this.common = common;
    	this.tokenID = tokenID;
    	this.time = SSOUtil.getTime();
    	this.etc = etc;
    	this.clientip = clientip;
		this.hashValue = generateHashValue();
    }

    /**
     * Restores every field as given, including time. decode uses this form so a decoded token
     * keeps its original time.
     */
    public TmaxSSOToken(
		    String      serviceName,
		    String      identity,
		    String      password,
		    String		uniqueID,
		    String      role,
		    String		common,
		    String      tokenID,
		    String		etc,
		    long   		time,
		    String      clientip) {
		
		this.serviceName = serviceName;
    	this.identity = identity;
    	this.password = password;
    	this.uniqueID = uniqueID;
    	this.role = role;
    	this.common = common;
    	this.tokenID = tokenID;
    	this.time = time;
    	this.etc = etc;
    	this.clientip = clientip;
    	this.hashValue = generateHashValue();
    }

    

    /**
     * Joins the parts as serviceName**identity**time, e.g. svc**alice**1000, hashes that text and
     * Base64-encodes the digest. If the hash returns null, the joined text itself becomes the
     * token ID. A null identity, as when identity, common and uniqueID are all empty, throws
     * IllegalArgumentException.
     */
    private String generateTokenID(String serviceName, String identity, String time) { 	
    	if (null == serviceName)
    		throw new IllegalArgumentException(Common.format(2300084, null));
    	
    	if (null == identity)
    		throw new IllegalArgumentException(Common.format(2300083, null));
    	
    	if (null == time)
    		throw new IllegalArgumentException(Common.format(2300089, new Object[]{"time", time}));
    	
    	StringBuffer sb = new StringBuffer();
    	String tokenID = null;
    	
    	sb.append(serviceName).append("**").append(identity).append("**").append(time);
    	
    	byte digest[] = TokenEncoderUtil.hash(sb.toString());
    	if( digest != null ) {
    		tokenID = SunBase64.byteArrayToBase64(digest);
    	} else {
    		tokenID = sb.toString();
    	}
    	
    	return tokenID;
    }

    /**
     * Hashes serviceName**id, then adds **password, **common and **etc for each of them that is
     * non-null, e.g. svc**alice**pw when common and etc are null. An empty string still adds a
     * separator, while a null resolved identity is appended as the text null.
     */
    String generateHashValue() {
    	if (null == serviceName)
			throw new IllegalArgumentException();
			
			StringBuffer sb = new StringBuffer();
			String hashValue = null;
			String id = getIdentity();
			
			sb.append(serviceName).append("**").append(id);
		
			if (null != password)
				sb.append("**").append(password);
		
			if (null != common)
				sb.append("**").append(common);
		
			if (null != etc)
				sb.append("**").append(etc);
				
			byte digest[] = TokenEncoderUtil.hash(sb.toString());
			if( digest != null ) {
		    	hashValue = SunBase64.byteArrayToBase64(digest);
			} else {
				return null;
			}
		
			return hashValue;
    }
    
    /**
     * Two tokens are equal when token ID and service name match. Identity and time are then
     * compared only when both sides resolve a non-null identity; otherwise the first two fields
     * decide.
     */
    public boolean equals(Object o) {
    	if (null == o || !(o instanceof TmaxSSOToken))
    		return false;

    	boolean result = false;
    	TmaxSSOToken  tmaxSSOToken = (TmaxSSOToken)o;

    	result = tokenID.equals(tmaxSSOToken.tokenID) && serviceName.equals(tmaxSSOToken.serviceName);

    	if (result) {
			String identity = getIdentity();
			if (identity != null && tmaxSSOToken.getIdentity() != null) {
				result = identity.equals(tmaxSSOToken.getIdentity());

				if (result) {
					result = (time == tmaxSSOToken.getTime());
				}	
			}
    	}
    	
    	return result;
    }

    /**
     * Uses only token ID and service name, which every equal pair shares, so it agrees with
     * equals.
     */
    public int hashCode() {
    	return (tokenID == null ? 0 : tokenID.hashCode()) * 31
    			+ (serviceName == null ? 0 : serviceName.hashCode());
    }

    /**
     * True for a shared non-null common, a shared non-null uniqueID, or the same service with the
     * same raw identity field. Token ID and time are ignored, and identity is read directly rather
     * than through getIdentity.
     */
    public boolean isTheSameUser(Object o) {
        if (o == null || !(o instanceof TmaxSSOToken)) {
            return false;
        }
        
        TmaxSSOToken s = (TmaxSSOToken) o;

        return (common != null && s.common != null && common.equals(s.common)) ||
               (uniqueID != null && s.uniqueID != null && uniqueID.equals(s.uniqueID)) || 
               (serviceName.equals(s.serviceName) && (identity != null && s.identity != null && identity.equals(s.identity)));
    }

    /**
     * Compares other against this, which reverses the usual order: service A against other's B
     * gives B.compareTo(A), a positive value, so A sorts after B. Ties fall to the resolved
     * identity, compared the same reversed way, and null or a non-token gives -1.
     */
    public int compareTo(Object o) {
        int i = 0;
        TmaxSSOToken other = null;
        if (o == null || !(o instanceof TmaxSSOToken)) {
        	return -1;  
        }
        other = (TmaxSSOToken) o;
        i = other.serviceName.compareTo(serviceName);
        if (0 == i) {
        	return other.getIdentity().compareTo(this.getIdentity());
        }
        else {
        	return i;
        }
    }
    
    public String getTokenID() {
		return tokenID;
    }

    public void setETC(String etc) {
		this.etc = etc;
    }
    
    public String getETC() {
		return etc;
    }
    
    public String getClientIP() {
    	return clientip;
    }

    public String getHashValue(){
    	return hashValue;
    }


    /**
     * Reads a field written by convertStringToBytes. The byte at off, masked to 0..255, is the
     * length, and that many following bytes are decoded; for example 3,'a','b','c' gives abc, and
     * a zero length gives an empty string.
     */
    private static String convertBytesToString(byte[] b, int off, String coding)
            throws UnsupportedEncodingException {
        int len = b[off] & 0xFF;
        if (len <= 0)
            return new String(new byte[0]);

        byte[] tmp = new byte[len];
        System.arraycopy(b, off + 1, tmp, 0, tmp.length);
        return new String(tmp, coding);
    }

    /**
     * Reads a field written by convertStringToShort: a two-byte big-endian length followed by that
     * many bytes. For example 0x01 0x2C gives 300, and masking each byte keeps a byte above 0x7F
     * from turning the length negative.
     */
    private static String convertShortToString(byte[] b, int off, String coding)
            throws UnsupportedEncodingException {

        byte[] sByte = new byte[2];
        int len = 0;
        System.arraycopy(b, off, sByte, 0, sByte.length);

        if ((sByte[0] == 0) && (sByte[1] == 0))
            return new String(new byte[0]);

        len = (len | (((sByte[0] << 8)) & 0xff00));
        len = (len | (sByte[1] & 0x00ff));

        byte[] tmp = new byte[len];
        System.arraycopy(b, off + 2, tmp, 0, tmp.length);
        return new String(tmp, coding);
    }

    /**
     * Writes tokenID, serviceName, the resolved identity, password, uniqueID, role and common,
     * each with a one-byte length, then etc with a two-byte length, then the time in 8 bytes.
     * decode reads exactly this order, so both must change together, and the client IP is not
     * written.
     */
    public static byte[] encode(TmaxSSOToken  token) throws SSOException,
            UnsupportedEncodingException {
    	if( null == token ) throw new IllegalArgumentException();

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		
		if (token.getServiceName() == null || token.getServiceName().length() == 0) {
			throw new SSOException(Common.format(1200035, null));
		}

		byte[] b0 = convertStringToBytes(token.getTokenID(), "utf-8");
		bao.write(b0, 0, b0.length);

		byte[] b1 = convertStringToBytes(token.getServiceName(), "utf-8");
		bao.write(b1, 0, b1.length);

		// getIdentity may yield common or uniqueID here. After decode, a token with a non-empty
		// common comes back with identity null, and one with only uniqueID gets that value copied
		// into common.
		byte[] b2 = convertStringToBytes(token.getIdentity(), "utf-8");
		bao.write(b2, 0, b2.length);

		byte[] b3 = convertStringToBytes(token.getPassword(), "utf-8");
		bao.write(b3, 0, b3.length);

		byte[] b4 = convertStringToBytes(token.getUniqueID(), "utf-8");
		bao.write(b4, 0, b4.length);
				
		byte[] b5 = convertStringToBytes(token.getRole(), "utf-8");
		bao.write(b5, 0, b5.length);

		byte[] b6 = convertStringToBytes(token.getCommon(), "utf-8");
		bao.write(b6, 0, b6.length);

		byte[] b7 = convertStringToShort(token.getETC(), "utf-8");
		bao.write(b7, 0, b7.length);

		byte[] b9 = new byte[8];
		CommonUtil.toBytes(token.getTime(), b9, 0);
		bao.write(b9, 0, b9.length);
		
		return bao.toByteArray();
    }

    public static TmaxSSOToken decode(String encodedToken, Key key) {
        // TokenEncoderUtil.decodeCipher turns the hex-decoded cipher bytes into the plain layout
        // read by decode(byte[]).
        byte[] cipherText = Hex.decode(encodedToken);
        byte[] plainText = TokenEncoderUtil.decodeCipher(cipherText, key);
        return decode(plainText);
    }

    /**
     * Rejects null or empty input, then walks the encode layout. idx advances past each field by
     * the UTF-8 length of the decoded string plus its prefix, e.g. by 4 after abc.
     */
    public static TmaxSSOToken decode(byte[] b) {

        if (null == b || b.length == 0 )
            throw new RuntimeException(Common.format(1200033, null));

        int idx = 0;

        String serviceName = null;
        String tokenID = null;
        String identity = null;
        String password = null;
        String uniqueID = null;
        String role = null;
        String common = null;
        String etc = null;
        String clientip = null;
        long time;
        try {
            idx = 0;
            tokenID = convertBytesToString(b, idx, "utf-8");

            idx += tokenID.getBytes("utf-8").length + 1;
            serviceName = convertBytesToString(b, idx, "utf-8");

            idx += serviceName.getBytes("utf-8").length + 1;
            identity = convertBytesToString(b, idx, "utf-8");

            idx += identity.getBytes("utf-8").length + 1;
            password = convertBytesToString(b, idx, "utf-8");

            idx += password.getBytes("utf-8").length + 1;
            uniqueID = convertBytesToString(b, idx, "utf-8");

            idx += uniqueID.getBytes("utf-8").length + 1;
            role = convertBytesToString(b, idx, "utf-8");

            idx += role.getBytes("utf-8").length + 1;
            common = convertBytesToString(b, idx, "utf-8");

            idx += common.getBytes("utf-8").length + 1;
            etc = convertShortToString(b, idx, "utf-8");

            // etc carries a two-byte length prefix, so the step adds 2 rather than 1.
            idx += etc.getBytes("utf-8").length + 2;
            time = CommonUtil.toLong(b, idx);

        } catch (Exception _e) {
            // Any parsing failure, such as a length that runs past the end of the array, ends up
            // as this one RuntimeException.
            throw new RuntimeException(Common.format(1200034, null));
        }

        // A non-empty common wins and identity is cleared; otherwise common takes the identity
        // value, so after decode common holds the resolved user.
        if (common != null
                && common.length() > 0 && (!common.equals(""))) {
            identity = null;
        } else {
            common = identity;
        }

        // Empty uniqueID and role become null, while empty password and etc stay empty strings.
        // The client IP is always null in the result.
        return new TmaxSSOToken(serviceName, identity, password,
                uniqueID.length() > 0 ? uniqueID : null, role.length() > 0 ? role : null,
                common, tokenID, etc, time, clientip);
    }


    /**
     * Prefixes the UTF-8 bytes with one length byte, so a field holds at most 255 bytes. Longer
     * input throws SSOException, and null or empty gives the single byte 0.
     */
    private static byte[] convertStringToBytes(String str, String coding)
            throws UnsupportedEncodingException, SSOException {
		if( str == null || str.length() == 0)
			return new byte[]{0};
    		
		byte[] b = str.getBytes(coding);
		if (b.length > 0xFF)
			throw new SSOException(Common.format(1200034, null));
		byte[] result = new byte[1+b.length];
		// A length such as 200 becomes a negative byte here; convertBytesToString masks it with
		// 0xFF to read 200 back.
		result[0] = (byte)b.length;
		System.arraycopy(b, 0, result, 1, b.length);
		return result;
    }
    
    /**
     * Like convertStringToBytes but with a two-byte big-endian length, allowing up to 65535 bytes.
     * Null or empty gives 0,0.
     */
    private static byte[] convertStringToShort(String str, String coding)
            throws UnsupportedEncodingException, SSOException {
		if( str == null || str.length() == 0)
			return new byte[]{0, 0};

		byte[] b = str.getBytes(coding);
		if (b.length > 0xFFFF)
			throw new SSOException(Common.format(1200034, null));
		byte[] result = new byte[2+b.length];
		short len = (short)b.length;
		
		// For 300 bytes this writes 0x01 then 0x2C.
		result[0] = (byte) ((len & 0xFF00)>>8);
		result[1] = (byte) (len & 0x00FF);
		
		System.arraycopy(b, 0, result, 2, b.length);

		return result;
    }

    public long getTime() {
		return time;
    }

	/**
	 * Private, so role reaches callers only through encode and the string methods.
	 */
	private String getRole(){
		return role;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getCommon() {
		return common;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	/**
	 * Tags which field getIdentity would return, checked in the same order: (I) identity, (C)
	 * common, (U) uniqueID, (X) none.
	 */
	public String getIdentityType() {
		if ( this.identity != null && this.identity.length() > 0) {
			return "(I)";
		} else if (this.common != null && this.common.length() > 0 ) {
			return "(C)";
		} else if (this.uniqueID != null && this.uniqueID.length() > 0 ) {
			return "(U)";
		}
		return "(X)";
	}
	
	/**
	 * Returns the raw identity field, which decode clears whenever common is non-empty.
	 * getIdentity gives the resolved user.
	 */
	public String getUserId() {
		return this.identity;
	}
	
	/**
	 * Returns the first non-empty of identity, common and uniqueID, or null. The token ID, hash
	 * value, encode and compareTo all depend on it.
	 */
	public String getIdentity() {
		if (this.identity != null && this.identity.length() > 0)
			return this.identity;
		else if (this.common != null && this.common.length() > 0)
			return this.common;
		else if (this.uniqueID != null && this.uniqueID.length() > 0)
			return this.uniqueID;
		
		return null;
	}
	
	public String getPassword() {
		return password;
	}

	
	/**
	 * Semicolon-joined labelled fields formatted from message codes, including password and etc.
	 * getTokenInfo and toString leave the password out.
	 */
	public String getTokenAllInfo(){
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(Common.format(1100115, new Object[] { getTokenID() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100116, new Object[] { Common.formatDate(getTime()) }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100108, new Object[] { getServiceName() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100109, new Object[] { getUserId() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100110, new Object[] { getPassword() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100111, new Object[] { getCommon() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100112, new Object[] { getUniqueID() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100113, new Object[] { getRole() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100114, new Object[] { getETC() }, false));
		return stringbuffer.toString();
	}

	/**
	 * Shorter summary of time, service, raw identity, common and uniqueID, without token ID,
	 * password, role or etc.
	 */
	public String getTokenInfo(){
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(Common.format(1100116, new Object[] { Common.formatDate(getTime()) }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100108, new Object[] { getServiceName() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100109, new Object[] { getUserId() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100111, new Object[] { getCommon() }, false));
		stringbuffer.append(';');
		stringbuffer.append(Common.format(1100112, new Object[] { getUniqueID() }, false));
		return stringbuffer.toString();
	}

	/**
	 * Same fields as getTokenAllInfo minus password and etc.
	 */
	public String toString(){
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Common.format(1100115, new Object[] { getTokenID() }, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100116, new Object[] { Common.formatDate(getTime()) }, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100108, new Object[] { getServiceName() }, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100109, new Object[] { getUserId() }, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100111, new Object[] { getCommon() }, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100112, new Object[] { getUniqueID() }, false));
		stringBuffer.append(';');
		stringBuffer.append(Common.format(1100113, new Object[] { getRole() }, false));
		return stringBuffer.toString();
	}

}

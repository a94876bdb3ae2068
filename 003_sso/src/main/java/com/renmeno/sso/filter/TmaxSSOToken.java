/*
 * Holds a user id and password either as plain fields or as a byte record, which getEncoded passes
 * to Util.encrypt and the string constructor gets from Util.decrypt. Whichever form is missing is
 * built lazily by encode or decode on first use. The record is a length byte and then EUC-KR bytes
 * for the user id, followed by a length byte and bytes for the password.
 */
package com.renmeno.sso.filter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class TmaxSSOToken implements Serializable{
    private byte[] _encoded;
    private String _userid;
    private String _password;
    
    /**
     * If decryption throws, _encoded stays null, so decode returns early and the getters return
     * null.
     */
    public TmaxSSOToken(String encrypted){
	try{
	    _encoded = Util.decrypt(encrypted);
	}//end of try
	catch(Exception err){
	    err.printStackTrace();
	}//end of catch
    }

    public TmaxSSOToken(String userid, String password){
	_userid = userid;
	_password = password;
    }

    // 형식: [userid 길이][userid 바이트][password 길이][password 바이트]
    private void decode(){
	if(_encoded == null)
	    return;

	// Lengths are read as unsigned, so a stored byte 0xC8 gives 200, not -56.
	int ulen = _encoded[0] & 0xFF;
	if(ulen > _encoded.length || (_encoded[1 + ulen] & 0xFF) > _encoded.length){
	    System.out.println("Invalid format");
	    return;
	}//end of if
	int plen = _encoded[1 + ulen] & 0xFF;
	    
	try{
	    _userid = new String(_encoded, 1, ulen, "EUC-KR");
	    // The password starts after the user id length byte, the user id bytes and the password
	    // length byte, so for a 3-byte id it begins at offset 5.
	    _password = new String(_encoded, 1 + ulen + 1, plen, "EUC-KR");
	}catch(UnsupportedEncodingException e){
	    _userid = new String(_encoded, 1, ulen);
	    _password = new String(_encoded, 1 + ulen + 1, plen);
	}
    }
	    
    private void encode(){
	if(_userid == null)
	    return;

	byte[] useridb = null, passwordb = null;
	
	try{
	    useridb = _userid.getBytes("EUC-KR"); 
	}catch(UnsupportedEncodingException e){
	    useridb = _userid.getBytes();
	}
	    
	if(_password != null){
	    try{
		passwordb = _password.getBytes("EUC-KR");
	    }catch(UnsupportedEncodingException e){
		passwordb = _password.getBytes();
	    }
				
	    _encoded = new byte[1 + useridb.length + 1 + passwordb.length];
	    // Each length takes one byte, so only lengths in the 0-255 range that decode reads back
	    // are kept as written.
	    _encoded[0] = (byte)useridb.length;
	    System.arraycopy(useridb, 0, _encoded, 1, useridb.length);
	    _encoded[1 + useridb.length] = (byte)passwordb.length;
	    System.arraycopy(passwordb, 0, _encoded, 1 + useridb.length + 1, passwordb.length);
	}//end of if
	else{
	    _encoded = new byte[1 + useridb.length + 1];
	    _encoded[0] = (byte)useridb.length;
	    System.arraycopy(useridb, 0, _encoded, 1, useridb.length);
	    // With no password a zero length byte is written, so decode later reads an empty password.
	    _encoded[1 + useridb.length] = 0;
	}//end of else
    }
    
    public String getEncoded(){
	if(_encoded == null)
	    encode();
	return Util.encrypt(_encoded);
    }

    public String getUserid(){
	if(_userid == null)
	    decode();
	return _userid;
    }
    public String getPassword(){
	// This checks _userid rather than _password, because one decode call fills both fields.
	if(_userid == null)
	    decode();
	return _password;
    }

    public String toString(){
	StringBuffer buffer = new StringBuffer();
	if(_encoded == null)
	    encode();
	if(_encoded != null){
	    buffer.append("userid[");buffer.append(_encoded[0] & 0xFF);buffer.append(']');
	    buffer.append(new String(_encoded, 1, _encoded[0] & 0xFF));
	    
	    buffer.append(";password[");
	    buffer.append(_encoded[1 + (_encoded[0] & 0xFF)] & 0xFF);
	    buffer.append(']');
	    buffer.append(new String(_encoded, 1 + (_encoded[0] & 0xFF) + 1, _encoded[1 + (_encoded[0] & 0xFF)] & 0xFF));
	}//end of if
	
	return buffer.toString();
    }
}

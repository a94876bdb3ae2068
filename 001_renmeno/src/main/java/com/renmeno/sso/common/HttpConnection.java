/*
 * Performs one HTTP request and captures its status, body, a session cookie and HMAC verification
 * of the body in a result object. Both shorter overloads call the six-argument getContent. It can
 * move a jsessionid path parameter into a Cookie header, writes a UTF-8 message body when one is
 * given, and then reads the response. Only 2xx responses fill in the body, MAC, server id and
 * cookie. 3xx responses set the body to the empty OK array, and any other status leaves only the
 * code set. The getters return the captured fields.
 */
package com.renmeno.sso.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpConnection {
    /**
     * Shared zero-length array used as the body for 2xx responses that have no content and for
     * every 3xx response.
     */
    public static final byte[] OK = {};
    
    private int code;
    private String macValue;
    private byte[] body;
    private boolean macVerified;
    private String serverUID;
    private String responseCookie;
    
    /**
     * Shortcut for a request with no session id, no message body, no keep-alive and no extra
     * cookie.
     */
    public static HttpConnection getContent(String url, boolean followRedirect) throws MalformedURLException, IOException {
        return getContent(url, null, followRedirect, null, false);
    }
    
    public static HttpConnection getContent(String url, String sessionID, boolean followRedirect, String message, boolean keepalive) throws MalformedURLException, IOException {
        return getContent(url, sessionID, followRedirect, message, keepalive, null);
    }
    
    /**
     * A non-null message gives the request a body, and HttpURLConnection then sends it as a POST.
     * With a null message it is a plain GET.
     */
    public static HttpConnection getContent(String url, String sessionID, boolean followRedirect, String message, boolean keepalive, String cookie) throws MalformedURLException, IOException {
        HttpConnection result = new HttpConnection();
        
        String strUrl = null;
        if(null == url) throw new IllegalArgumentException(Common.format(2300095, null));

        /*
         * sessionID가 없는 경우 url에 붙은 jsessionid를 추출하여
         * 쿠키에 붙여서 날리도록 한다.
         */
        if (sessionID == null) {
            String sessionID_pattern = ";jsessionid=";
            // The search runs on the lowercased url but the offsets are applied to the original
            // string, which works because lowercasing keeps the length here. A match at index 0 is
            // ignored.
            int index = url.toLowerCase().indexOf(sessionID_pattern);
            if(index > 0) {
                int endIndex = url.indexOf('?', index + sessionID_pattern.length());
                if(endIndex > 0) {
                    sessionID = new StringBuffer()
                    .append("JSESSIONID=")
                    .append(url.substring(index + sessionID_pattern.length(), endIndex)).toString();
                    strUrl = new StringBuffer()
                    .append(url.substring(0, index))
                    .append(url.substring(endIndex)).toString();
                }else {
                    sessionID = new StringBuffer()
                    .append("JSESSIONID=")
                    .append(url.substring(index + sessionID_pattern.length())).toString();
                    strUrl = url.substring(0, index);
                    Common.println("jsessionid sessionid : " + sessionID);
                }
            }else {
                strUrl = url;
            }
        }else {
            strUrl = url;
        }

        HttpURLConnection con = null;
        con = (HttpURLConnection) new URL(strUrl).openConnection();
        con.setInstanceFollowRedirects(followRedirect);
        // Read timeout of 10 seconds; the connect timeout is left at its default.
        con.setReadTimeout(10000);
        if(sessionID != null) {
            con.setRequestProperty("Cookie", sessionID);
        }
        
        // setRequestProperty replaces the earlier Cookie value, so when both are present they are
        // sent together in one header.
        if(cookie != null) {
        	con.setRequestProperty("Cookie", sessionID != null ? sessionID + "; " + cookie : cookie);
        }
        
        if(keepalive) {
            con.setRequestProperty("Connection", "Keep-Alive");
        }
        
        con.setDoInput(true);
        
        if(message == null) {
            con.setDoOutput(false);
        }else {
            con.setDoOutput(true);
            
            // The body has to be written before getResponseCode, because that call sends the
            // request.
            BufferedOutputStream output = new BufferedOutputStream(con.getOutputStream());
            output.write(message.getBytes("utf-8"));
            output.flush();
        }
        
        result.code = con.getResponseCode();
        
        // Integer division groups status codes, for example 204 / 100 = 2 and 302 / 100 = 3.
        int responseClass = result.code / 100;
        
        if (responseClass == 2) {
            InputStream input =  (InputStream) con.getContent();
            
            //read body
            int len = con.getContentLength();
            byte[] buf = null;
            
            if (input != null) {
                input = new BufferedInputStream(input);
                try {
                // Reading one byte first separates an empty stream (-1) from real content. An
                // empty stream leaves buf null, so the body falls back to OK.
                int firstByte = input.read();
                
                if (firstByte >= 0) {
                    if (len < 0) {
                        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                        bytesOut.write(firstByte);                  
                        
                        byte[] chunk = new byte[4096];
                        
                        int count = 0;
                        
                        while ((count  = input.read(chunk)) > 0)
                            bytesOut.write(chunk, 0, count);
                        
                        buf = bytesOut.toByteArray();
                    }else {
                        buf = new byte[len];
                        buf[0] = (byte) firstByte;
                        int count = 0;
                        
                        // Fills the fixed buffer from offset 1 until len bytes are read or the
                        // stream ends. For len = 10, up to 9 more bytes are read after the first.
                        // If the stream ends early, the remaining slots stay zero.
                        for (int offset = 1; offset < len && (count = input.read(buf, offset, len - offset)) > 0; offset += count);
                    }
                }
                } catch (IOException e) {
                    con.disconnect();
                    throw e;
                } finally {
                    input.close();
                }
            }
            
            if(buf == null) {
                buf = OK;
            }
            
            //cookie 설정
            String headerName = null;
            // getHeaderField returns only one value for a repeated header, so it serves here only
            // as a presence check. The full list of values is scanned below.
            String headerValue = con.getHeaderField("Set-Cookie");
            
            if(headerValue != null) {
                Map headerFields = con.getHeaderFields();
                Set headerNames = headerFields.keySet();
                Iterator iterator = headerNames.iterator();
                while ( iterator.hasNext()) {
                    headerName = (String) iterator.next();
                    if ( headerName != null){
                        // The name match is exact and case-sensitive. If several Set-Cookie values
                        // start with the prefix, the last one wins.
                        if (headerName.equals("Set-Cookie") ) {
                            headerFields.get(headerName);
                            Collection headerValues = (Collection) headerFields.get(headerName);
                            Iterator headerValuesIterator = headerValues.iterator();
                            while (headerValuesIterator.hasNext() ) {
                                String s = (String) headerValuesIterator.next();
                                if ( s.startsWith("tmaxsso_sessionindex") )
                                    result.responseCookie = s;
                            }
                        }
                    }
                }
            }
            
            //handle response
            result.macValue = con.getHeaderField("TmaxSysKeeperHMac");
            
            if (result.macValue != null)
                try {
                    // The MAC is checked against the complete body bytes. If the algorithm is
                    // unavailable, macVerified stays false.
                    result.macVerified = SSOUtil.verifyHmac(buf, result.macValue);
                }catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            
            result.serverUID = con.getHeaderField("TmaxSysKeeperSID");
            // A 2xx response with no content still ends up with the OK array here, never null.
            result.body = buf;
        }else if (responseClass == 3)
            result.body = OK;
        
        // Runs for every status. Codes outside 2xx and 3xx return with only the code set and a
        // null body.
        if(con != null)
            con.disconnect();
        
        return result;
    }

    public int getCode() {
        return code;
    }

    public String getMacValue() {
        return macValue;
    }

    public byte[] getBody() {
        return body;
    }

    public boolean isMacVerified() {
        return macVerified;
    }

    public String getServerUID() {
        return serverUID;
    }

    public String getResponseCookie() {
        return responseCookie;
    }
}

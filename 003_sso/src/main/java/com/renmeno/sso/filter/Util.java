/*
 * Holds the static helpers shared by a servlet single sign-on filter. It can reversibly scramble
 * bytes by bit rotation and hex, read the auth and closing cookies into one status code, and write
 * small HTML pages that move the browser on by script or by an auto-submitted form. It also
 * rewrites query strings and return URLs. Access rules live in five parallel static lists:
 * writeList fills them from a file that updateACFile downloads, and accessValidate reads them on
 * each request. serverAlive and the getAlive methods pick a server by how recently its heartbeat
 * file changed.
 */
package com.renmeno.sso.filter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Util
{
	public static final int SHIFT = 1;

    public static final String ENCODING = "EUC-KR";

    public static final String authenticatedCookieName = "TMAXSSOAUTH";
    public static final String closingCookieName = "TMAXSSOCLOS";
    public static final String shiftkeyCookieName = "tmaxssokey";
    public static final String hostHeaderName = "TMAXHOST";
    public static final String iDHeaderName = "TMAXSSOUSER";
    public static final String logURLName = "TMAXLOGURL";
    public static final String nextPageHeaderName = "TMAXSSONEXT";
    public static final String passHeaderName = "TMAXSSOPASS";
    public static final String registUserHeaderName = "TMAXSSORGST";
    public static final String rtnURLName = "TMAXRTNURL";
    public static final String ssoCookieName = "TMAXSSOCOOK";
    public static final String timeoutHeaderName = "TMAXSSOOUT";
    public static final String writeLogFlagName = "TMAXWRITELOGFLAG";
    public static final String writeLogURLName = "TMAXWRITELOGURL";

    public static final String logKeyName = "tmaxsso_log";
    public static final String nextURLKeyName = "tmaxsso_next";
    public static final String nextActionURLKeyName = "tmaxsso_nextaction";
    public static final String noSSOKeyName = "tmaxsso_nsso";
    public static final String refererKeyName = "tmaxsso_rfrr";
    public static final String returnURLKeyName = "tmaxsso_rtrn";
    public static final String serviceserverKeyName = "tmaxsso_serv";
    public static final String tokenKeyName = "tmaxsso_tokn";
    public static final String writeLogKeyName = "tmaxsso_logdone";
    public static final String logValueKeyName = "tmaxsso_logvalue";
	public static final String sessionidKeyName = "tmaxsso_sid";

    /**
     * Status codes are distinct powers of two, but isAuthenticated returns exactly one of them,
     * never a combination.
     */
    public static final int UNKNOWN = 1;
    public static final int TIMEOUT = 2;
    public static final int SSO = 4;
    public static final int CLOSED = 8;
    public static final int SINGLE = 16;

    
    // For Access control
    public static LinkedList sTimeList;
    /**
     * Entry i of each list together forms rule i; accessValidate takes its count from sTimeList
     * and reads the other lists by the same index, so all five must hold as many entries.
     */
    public static LinkedList eTimeList;
    public static LinkedList sIPList;
    public static LinkedList eIPList;
    public static LinkedList pageList;
    
    private static final boolean ACCESS = true;
    private static final boolean NO_ACCESS = false;
    
    public static final String IP_H_NAME="X-Forwarded-For";
    

    /**
     * Rotates every byte left by one bit, then hex-encodes the result; for example byte 0x81
     * becomes 0x03.
     */
    public static String encrypt(byte abyte0[])
    {
        return Hex.encode(_encrypt(1, abyte0, 0, abyte0.length));
    }

    /**
     * Returns null for a shift outside 0..8. Shifts 0 and 8 copy the bytes unchanged, since
     * rotating a byte by 8 bits is the identity. Masking with 0xff stops negative bytes from
     * sign-extending, and the byte cast drops the bits pushed past bit 7: shift 3 on 0xE1 gives
     * 0x708 | 0x07 = 0x70F, stored as 0x0F.
     */
    public static byte[] _encrypt(int shift, byte data[], int off, int len)
    {
        if(shift < 0 || shift > 8)
            return null;
        byte abyte1[] = new byte[len];
        if(shift == 0 || shift == 8)
            System.arraycopy(data, off, abyte1, 0, len);
        else
        {
            int l = off;
            for(int i1 = 0; i1 < len; i1++)
            {
                abyte1[i1] = (byte)((data[l] & 0xff) << shift | (data[l] & 0xff) >> 8 - shift);
                l++;
            }

        }
        return abyte1;
    }

    /**
     * Inverse of encrypt: hex-decodes, then rotates each byte right by one, so 0x03 returns to
     * 0x81.
     */
    public static byte[] decrypt(String s)
    {
        byte abyte0[] = Hex.decode(s);
        return _decrypt(1, abyte0, 0, abyte0.length);
    }

    public static byte[] _decrypt(int shift, byte data[], int off, int len)
    {
        if(shift < 0 || shift > 8)
            return null;
        byte abyte1[] = new byte[len];
        if(shift == 0 || shift == 8)
            System.arraycopy(data, off, abyte1, 0, len);
        else
        {
            int l = off;
            for(int i1 = 0; i1 < len; i1++)
            {
                // Right rotation mirrors _encrypt: shift 3 on 0x0F gives 0x01 | 0x1E0 = 0x1E1,
                // stored as 0xE1, undoing the example above.
                abyte1[i1] = (byte)((data[l] & 0xff) >> shift | (data[l] & 0xff) << 8 - shift);
                l++;
            }

        }
        return abyte1;
    }

    /**
     * Cookie names and values match case-insensitively, and the literals equal
     * authenticatedCookieName and closingCookieName. Flags are only ever set, so duplicate cookies
     * act as an OR. A closing value of single wins over everything. Otherwise auth plus closing
     * gives SSO, auth alone gives CLOSED, closing alone gives TIMEOUT, and neither (including no
     * cookies) gives UNKNOWN.
     */
    public static int isAuthenticated(HttpServletRequest httpservletrequest)
    {
        Cookie cookies[] = httpservletrequest.getCookies();
        boolean authYes = false;
        boolean closingYes = false;
        boolean closingSingle = false;

        if(cookies != null)
        {
        	Util.debugmsg(1, SSOConf.debug, "[Filter] Util : cookies.length =" + cookies.length);
            // Walking backwards does not change the result, because no flag is ever cleared.
            for(int i = cookies.length - 1; i >= 0; i--)
            {
            	Util.debugmsg(3, SSOConf.debug, "[Filter] Util : Cookie name=" + cookies[i].getName() +" value=" + cookies[i].getValue() );
                if(cookies[i].getName().equalsIgnoreCase("TMAXSSOAUTH"))
                {
                    if(cookies[i].getValue().equalsIgnoreCase("yes"))
                        authYes = true;
                }
                else
                if(cookies[i].getName().equalsIgnoreCase("TMAXSSOCLOS"))
                {
                    if(cookies[i].getValue().equalsIgnoreCase("yes"))
                        closingYes = true;
                    else
                    if(cookies[i].getValue().equalsIgnoreCase("single"))
                        closingSingle = true;
                }
            }

        }
        if(closingSingle)
            return SINGLE;
        if(authYes && closingYes)
            return SSO;
        if(authYes && !closingYes)
            return CLOSED;
        return !closingYes ? UNKNOWN : TIMEOUT;
    }

    /**
     * Writes each byte as a backslash plus three octal digits of its unsigned value; the & 3 on
     * the top digit discards sign bits. For example 65 gives \101 and -1 gives \377. A null or
     * empty array gives an empty string.
     */
    public static String toOctetString(byte abyte0[])
    {
        if(abyte0 == null || abyte0.length == 0)
            return "";
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < abyte0.length; i++)
        {
            stringbuffer.append('\\');
            stringbuffer.append(abyte0[i] >> 6 & 3);
            stringbuffer.append(abyte0[i] >> 3 & 7);
            stringbuffer.append(abyte0[i] & 7);
        }

        return stringbuffer.toString();
    }

    public static void sendNoSSO(HttpServletResponse httpservletresponse, String s, String s1)
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<html>\n");
        stringbuffer.append("<body>\n<script>\ndocument.location.href='");
        stringbuffer.append(escapeJsString(s1));
        // A '?' at position 0 does not count as a query, so '?' is added. For example /a?b=1
        // becomes /a?b=1&tmaxsso_nsso=yes, and /a becomes /a?tmaxsso_nsso=yes.
        if(s1.indexOf('?') > 0)
            stringbuffer.append('&');
        else
            stringbuffer.append('?');
        stringbuffer.append("tmaxsso_nsso");
        stringbuffer.append("=yes';\n</script>\n</body>\n</html>\n");
        httpservletresponse.setContentType("text/html;charset=EUC-KR");
        ServletOutputStream servletoutputstream = httpservletresponse.getOutputStream();
        // The bytes are encoded in EUC-KR to match the charset named in the content type just set.
        servletoutputstream.write(stringbuffer.toString().getBytes("EUC-KR"));
        servletoutputstream.flush();
    }

    /**
     * Writes a page whose form submits itself on load, with method s and action s1. The token and
     * next-URL hidden fields are added only when s2 or s3 is non-null. Every value is HTML-escaped
     * because it sits inside single-quoted attributes.
     */
    public static void serverRedirect(HttpServletResponse httpservletresponse, String s, String s1, String s2, String s3)
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<html>\n");
        stringbuffer.append("<body>\n<form name='fm' method='");
        stringbuffer.append(escapeHtml(s));
        stringbuffer.append("' action='");
        stringbuffer.append(escapeHtml(s1));
        stringbuffer.append("'>\n");
        if(s2 != null)
        {
            stringbuffer.append("<input type=hidden name='");
            stringbuffer.append("tmaxsso_tokn");
            stringbuffer.append("' value='");
            stringbuffer.append(escapeHtml(s2));
            stringbuffer.append("'>\n");
        }
        if(s3 != null)
        {
            stringbuffer.append("<input type=hidden name='");
            stringbuffer.append("tmaxsso_next");
            stringbuffer.append("' value='");
            stringbuffer.append(escapeHtml(s3));
            stringbuffer.append("'>\n");
        }
        stringbuffer.append("</form>\n<script>\ndocument.fm.submit();\n</script>\n</body>\n</html>\n");
        httpservletresponse.setContentType("text/html;charset=EUC-KR");
        ServletOutputStream servletoutputstream = httpservletresponse.getOutputStream();
        servletoutputstream.write(stringbuffer.toString().getBytes("EUC-KR"));
        servletoutputstream.flush();
    }

    /**
     * Pairs names and values by index into hidden fields of a self-posting form. Lists of
     * different sizes throw IOException before anything is written. A pair is skipped when either
     * side is null or empty, and null lists post an empty form.
     */
    public static void sendRedirect(HttpServletResponse response, String url, ArrayList names, ArrayList values)
        throws IOException
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<html>\n");
        stringbuffer.append("<body>\n<form name='fm' method='post' action='");
        stringbuffer.append(escapeHtml(url));
        stringbuffer.append("'>\n");
        if(names != null && values != null)
        {
            int nameCnt = names.size();
            int valueCnt = values.size();
            if(nameCnt != valueCnt)
                throw new IOException("[Server] Util.sendRedirect : nameCnt and valueCnt do NOT match");
            for(int k = 0; k < nameCnt; k++)
            {
                Object obj = names.get(k);
                Object obj1 = values.get(k);
                String s1 = obj != null ? obj.toString() : "";
                String s2 = obj1 != null ? obj1.toString() : "";
                if(s1.length() <= 0 || s2.length() <= 0)
                    continue;
                stringbuffer.append("<input type=hidden name='");
                stringbuffer.append(escapeHtml(s1));
                stringbuffer.append("' value='");
                stringbuffer.append(escapeHtml(s2));
                stringbuffer.append("'>\n");
            }

        }
        stringbuffer.append("</form>\n<script>\ndocument.fm.submit();\n</script>\n</body>\n</html>\n");
        response.setContentType("text/html;charset=EUC-KR");
        ServletOutputStream servletoutputstream = response.getOutputStream();
        // The whole page is logged only at debug level 3 and above.
        Util.debugmsg(3, SSOConf.debug, "[Filter] Util.sendRedirect:\n" + stringbuffer.toString());
        servletoutputstream.write(stringbuffer.toString().getBytes("EUC-KR"));
        servletoutputstream.flush();
    }

    /**
     * Replaces the five characters that could end an attribute or open a tag with entities; for
     * example a'b becomes a&#39;b. Null is returned as null.
     */
    private static String escapeHtml(String s)
    {
        if(s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJsString(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                || c < 0x20 || c == '\u2028' || c == '\u2029')
            {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for(int p = hex.length(); p < 4; p++)
                    sb.append('0');
                sb.append(hex);
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * True only when no bit above bit 6 is set, that is for codes 0..127; 'A' (0x41) gives true
     * and 0xE9 gives false.
     */
    public static boolean isAscii(char c)
    {
        if((c & 0xff80) == 0)
            return true;
        else
            return false;
    }

    /**
     * Rebuilds a query string from the request parameters. It skips the next, return, user,
     * password and service-server names, which equal nextURLKeyName, returnURLKeyName,
     * iDHeaderName, passHeaderName and serviceserverKeyName. getParameter gives only the first
     * value of each name.
     */
    public static String getParams(HttpServletRequest httpservletrequest)
    {
        Enumeration enumeration = httpservletrequest.getParameterNames();
        StringBuffer stringbuffer = new StringBuffer();
        while(enumeration.hasMoreElements())
        {
            String name = (String)enumeration.nextElement();
            if(name.equals("tmaxsso_next") || name.equals("tmaxsso_rtrn") || name.equals("TMAXSSOUSER") || name.equals("TMAXSSOPASS") || name.equals("tmaxsso_serv"))
                continue;
            stringbuffer.append(name);
            stringbuffer.append('=');
            try
            {
                stringbuffer.append(URLEncoder.encode(httpservletrequest.getParameter(name), SSOConf.encoding));
            }
            catch(java.io.UnsupportedEncodingException e)
            {
                // If SSOConf.encoding is not a supported charset, the raw value is appended
                // unencoded.
                stringbuffer.append(httpservletrequest.getParameter(name));
            }
            stringbuffer.append('&');
        }

        // Drops the trailing '&' left by the loop, so a=1&b=2& becomes a=1&b=2; no parameters give
        // "".
        if(stringbuffer.length() > 0)
            return stringbuffer.substring(0, stringbuffer.length() - 1);
        else
            return "";
    }

    /**
     * Strips the tmaxsso_nsso=yes pair from a query. Any query shorter than 18 characters (12 for
     * the name plus 6) gives "". A pair at the end is cut along with the separator before it, so
     * a=1&tmaxsso_nsso=yes gives a=1. A pair at the start is cut through the first '&', so
     * tmaxsso_nsso=yes&a=1 gives a=1.
     */
    public static String removeNoSSO(String query)
    {
        String result = "";
        if(query.length() < "tmaxsso_nsso".length() + 3 + 3)
            return "";
        if(query.endsWith("tmaxsso_nsso=yes") || query.endsWith("tmaxsso_nsso=yes&"))
            result = query.substring(0, query.indexOf("tmaxsso_nsso") - 1);
        else
        if(query.indexOf("tmaxsso_nsso") == 0)
        {
            result = query.substring(query.indexOf("&") + 1);
        } else
        {
            // Middle case: removes the name plus the five characters =yes&, so
            // a=1&tmaxsso_nsso=yes&b=2 gives a=1& + b=2. The marker must be present, or
            // substring(0, -1) throws.
            int i = query.indexOf("tmaxsso_nsso");
            result = query.substring(0, i);
            result = result + query.substring(i + "tmaxsso_nsso".length() + 3 + 2);
        }
        return result;
    }

    /**
     * Appends ?s1=s2 only when both parts are non-empty, with no URL encoding; for example /p,
     * tmaxsso_next, /x gives /p?tmaxsso_next=/x.
     */
    public static String genReturnURL(String s, String s1, String s2)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(s);
        if(s1.length() > 0 && s2.length() > 0)
        {
            stringbuffer.append('?');
            stringbuffer.append(s1);
            stringbuffer.append('=');
            stringbuffer.append(s2);
        }
        return stringbuffer.toString();
    }

    /**
     * Splits a URL into base, the next key, its value and the referer value. For example
     * /p?tmaxsso_next=/x&tmaxsso_rfrr=/r gives /p, tmaxsso_next, /x, /r. The base stops one
     * character before the marker, dropping its '?' or '&'. If the marker is absent or at position
     * 0, the whole string is the base and the rest stay "".
     */
    public static String[] divideReturnURL(String s)
    {
        String s1 = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        int i = s.indexOf("tmaxsso_next");
        if(i > 0)
        {
            s1 = s.substring(0, i - 1);
            int j = s.indexOf('=', i);
            if(j > 0)
            {
                s2 = s.substring(i, j);
                int k = s.indexOf("tmaxsso_rfrr", j + 1);
                if(k < 0)
                    s3 = s.substring(j + 1);
                else
                {
                    s3 = s.substring(j + 1, k - 1);
                    int l = s.indexOf('=', k);
                    if(l > 0)
                        s4 = s.substring(l + 1);
                }
            }
        } else
        {
            s1 = s;
        }
        return (new String[] {
            s1, s2, s3, s4
        });
    }

    /**
     * Splits at the first '?' and the first '=' after it; for example /p?k=v=w gives /p, k, v=w.
     * With no '=' only the base is filled, and a '?' that is absent or at position 0 makes the
     * whole string the base.
     */
    public static String[] divideReturnURL2(String s)
    {
        String s1 = "";
        String s2 = "";
        String s3 = "";
        int i = s.indexOf('?');
        if(i > 0)
        {
            s1 = s.substring(0, i);
            int j = s.indexOf('=', i + 1);
            if(j > 0)
            {
                s2 = s.substring(i + 1, j);
                s3 = s.substring(j + 1);
            }
        } else
        {
            s1 = s;
        }
        return (new String[] {
            s1, s2, s3
        });
    }

    public static void printError(PrintWriter printwriter)
    {
        printwriter.write("<html><body bgcolor='red'><center><b><br><br><font size='+1'>");
        printwriter.write("Invalid Parameters or User access</font><br><br><br>Examplesoft</b></center></body></html>");
        printwriter.flush();
    }

    /**
     * Prints to standard output when the message level is at least the configured level. With
     * serverLevel 2, levels 2 and 3 print and level 1 does not, so a higher setting prints less.
     */
    public static void debugmsg(int logLevel, int serverLevel, String msg)
    {
    	if(logLevel >= serverLevel)
    	{
    		System.out.println(msg);
    	}
    }

    /**
     * All five lists are replaced with empty ones first, so earlier rules are gone even when the
     * file then cannot be read. Each byte is taken as one char, and only lines starting with st=,
     * et=, si=, ei= or pg= are kept, minus the prefix. A line counts only when a 0x0a byte ends
     * it.
     */
    public static void writeList(String filepath)
    	throws Exception
    {
    	Util.debugmsg(2, SSOConf.debug, "[Filter] Util.writelist called");
		Util.sTimeList = new LinkedList();
		Util.eTimeList = new LinkedList();
		Util.sIPList = new LinkedList();
		Util.eIPList = new LinkedList();
		Util.pageList = new LinkedList();
		String line="";
	    // read file
	    File f = new File(filepath);
	    	
		if(!f.canRead())
			throw new ServletException("invalid com.renmeno.sso.filter.ssoserver.log2db.url");
		
		FileInputStream fin = new FileInputStream(f);

		int fl = fin.available();
		byte[] fileb = new byte[fl] ;
		fin.read(fileb);
		fin.close();

		for(int i=0;i<fileb.length;i++)
		{
			if(fileb[i] == 0x0a)
			{
				if (line.indexOf("st=") == 0) // stime
				{	
					Util.sTimeList.add(line.substring(3));
				}
				else if (line.indexOf("et=") == 0)	// etime
				{
					Util.eTimeList.add(line.substring(3));
				}
				else if (line.indexOf("si=") == 0)	// sip
				{
					Util.sIPList.add(line.substring(3));
				}
				else if (line.indexOf("ei=") == 0)	// eip
				{
					Util.eIPList.add(line.substring(3));
				}
				else if (line.indexOf("pg=") == 0)	// page
				{
					Util.pageList.add(line.substring(3));
				}
				line = "";
			}
			else
				line += (char)fileb[i];
		}
		
		// Logs rule i from every list, and relies on each list being at least as long as
		// sTimeList.
		for(int i=0;i<Util.sTimeList.size();i++)
		{
			Util.debugmsg(1, SSOConf.debug, "[Filter] Util : stime = " +Util.sTimeList.get(i));
			Util.debugmsg(1, SSOConf.debug, "[Filter] Util : etime = " +Util.eTimeList.get(i));
			Util.debugmsg(1, SSOConf.debug, "[Filter] Util : sip = " +Util.sIPList.get(i));
			Util.debugmsg(1, SSOConf.debug, "[Filter] Util : eip = " +Util.eIPList.get(i));
			Util.debugmsg(1, SSOConf.debug, "[Filter] Util : page = " +Util.pageList.get(i));
		}
	}
	
	// Access control function
	public static boolean accessValidate(HttpServletRequest httpservletrequest, String orgurl)
	{
		
		// When writeList has never run, all lists are null and every request is allowed.
		Util.debugmsg(2, SSOConf.debug, "[Filter] Util.accessValidate called");
		if(Util.sTimeList == null && Util.eTimeList == null && Util.sIPList == null && Util.eIPList == null && Util.pageList == null)
		{
			return ACCESS;
		}
		int count = Util.sTimeList.size();
		// Date.toString uses the pattern EEE MMM dd HH:mm:ss zzz yyyy in the default time zone, so
		// the two characters before the first colon are the hour; a time of 14:03:22 gives 14.
		String dt = new Date().toString();
		int u = dt.indexOf(":");
		int curTime = Integer.parseInt(dt.substring(u-2, u)); 
		
		String curIP = httpservletrequest.getHeader(IP_H_NAME);
		if(curIP == null)
			curIP = httpservletrequest.getRemoteAddr();
		else if(curIP.indexOf(',') > 0)
			curIP = curIP.substring(0, curIP.indexOf(','));

		// a rule refuses access when the page, the hour (start inclusive, end exclusive) and the IP all fall in it;
		// "null" holds every value, the first rule that holds the request refuses it
		for(int i=0;i<count;i++)
		{
			int st;// start time
			int et; // end time
			String sip; // start ip
			String eip; // end ip
			String pg; // page
			
			// null Check
			if(Util.sTimeList.get(i).equals("null"))
				st=-1;
			else
				st = Integer.parseInt((String)Util.sTimeList.get(i));
				
			if(Util.eTimeList.get(i).equals("null"))
				et=-1;
			else
				et = Integer.parseInt((String)Util.eTimeList.get(i));
			
			sip = new StringBuffer((String)Util.sIPList.get(i)).toString();
			eip = new StringBuffer((String)Util.eIPList.get(i)).toString();				
			pg = new StringBuffer((String)Util.pageList.get(i)).toString();
			
			// A missing bound widens the window to 0..24. When start exceeds end the window wraps
			// midnight: st=9, et=18 covers hours 9 to 17, while st=22, et=6 covers 22, 23 and 0 to
			// 5.
			if(st < 0) st = 0;
			if(et < 0) et = 24;
			boolean inTime = st <= et ? curTime >= st && curTime < et : curTime >= st || curTime < et;
			// Addresses are compared as numbers from ipValue. The upper-bound test also needs the
			// client address to parse (value 0 or more), so an unparseable address fails any rule
			// with a set end IP.
			boolean inIP = (sip.equals("null") || ipValue(curIP) >= ipValue(sip)) && (eip.equals("null") || ipValue(curIP) >= 0 && ipValue(curIP) <= ipValue(eip));
			// The page entry is handed to AccessControl, and the rule applies only when
			// needAuthentication reports true for the request URI.
			AccessControl pages = new AccessControl();
			pages.initACL(pg.equals("null") ? "" : pg);
			if(inTime && inIP && pages.needAuthentication(httpservletrequest.getRequestURI()))
				return NO_ACCESS;
		}
		// no rule holds the request
		return ACCESS;
	}
	
	private static long ipValue(String ip)
	{
		long v = 0;
		StringTokenizer st = new StringTokenizer(ip.trim(), ".");
		try {
			while(st.hasMoreTokens())
				v = v * 256 + Long.parseLong(st.nextToken().trim());
		} catch(NumberFormatException e) {
			return -1;
		}
		return v;
	}
	
	// Download the access control file from the server
	public static void updateACFile(String servurl, String datafile)
	{
		// Reads the whole response into memory and closes the connection, then overwrites the data
		// file only on status 200. Any other status leaves the existing file untouched. Exceptions
		// are printed and swallowed, so the caller never learns of a failure.
		Util.debugmsg(2, SSOConf.debug, "[Util] updateACFile called");
		File f = new File(datafile);
		try {
			URL url = new URL(servurl);	
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(false);

			int resp = conn.getResponseCode();
			
			InputStream cin = (InputStream)conn.getContent();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				for(int c = cin.read(); c != -1; c = cin.read())
					buf.write(c);
			} finally {
				cin.close();
				conn.disconnect();
			}
			byte[] fa = buf.toByteArray();
			
			if(resp == 200)
			{
				FileOutputStream fileoutputstream = new FileOutputStream(f);			
				try {
					fileoutputstream.write(fa);
				} finally {
					fileoutputstream.close();
				}
			}
			else
				Util.debugmsg(3, SSOConf.debug, "[Filter] Util : SSO server dead"+ System.currentTimeMillis());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	

	// Heartbeat function
	public static boolean serverAlive(String serverFileName, int disTime)
	{
		File f = new File(serverFileName);
		// Alive means the heartbeat file changed less than disTime seconds ago: with 30, a change
		// 10 s ago gives true and 45 s ago gives false. A missing file has lastModified 0, so it
		// reads as not alive.
		if((System.currentTimeMillis() - f.lastModified()) < disTime*1000)
			return true;
		else	
			return false;
	}

	/**
	 * The primary URL is returned whenever its heartbeat file is fresh. The secondary is returned
	 * only when failover is enabled and its own file is fresh. Otherwise the result is null, which
	 * callers must handle.
	 */
	public static String getAliveRegister(String RegisterFileName1, String RegisterFileName2, String RegisterURL1, String RegisterURL2, int disTime, boolean failover)
	{
		if(Util.serverAlive(RegisterFileName1, disTime))
				return RegisterURL1;
		else if(Util.serverAlive(RegisterFileName2, disTime) && failover)
				return RegisterURL2;
		else
			return null;
	}


	/**
	 * Same selection as getAliveRegister, applied to the log-writer pair of heartbeat files and
	 * URLs.
	 */
	public static String getAliveWriter(String WriterFileName1, String WriterFileName2, String WriterURL1, String WriterURL2, int disTime, boolean failover)
	{
		if(Util.serverAlive(WriterFileName1, disTime))
				return WriterURL1;
		else if(Util.serverAlive(WriterFileName2, disTime) && failover)
				return WriterURL2;
		else
			return null;
	}
}

/*
 * Holds one session record and converts it to and from bytes: sessionIndex, requestSessionId and
 * clientIp as strings, then time. tokenId is not part of the encoding, so an instance built from
 * bytes has it null.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class SessionInfo implements Serializable
{
    public String sessionIndex;
    public String tokenId;
    public String requestSessionId;
    public long time;
    public String clientIp;

    public SessionInfo(){}

    public SessionInfo(String sessionIndex, String tokenId, String requestSessionId, long time, String clientIp){
        this.sessionIndex = sessionIndex;
        this.tokenId = tokenId;
        this.requestSessionId = requestSessionId;
        this.time = time;
        this.clientIp = clientIp;
    }

    public SessionInfo(byte [] encoded) throws IOException
    {
        if(encoded == null) throw new IOException(Common.format(1200057, null));

        ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
        sessionIndex = CommonUtil.getString(bis);
        requestSessionId = CommonUtil.getString(bis);
        clientIp = CommonUtil.getString(bis);

        byte t[] = new byte[8];
        // After the three strings exactly eight bytes must remain for time. Any other count means
        // the layout does not match, and the remaining bytes are consumed before the IOException
        // is thrown.
        if(bis.available() != 8) {
            bis.read(t, 0, bis.available());
            throw new IOException(Common.format(1200058, null));
        }
        bis.read(t, 0, 8);
        time = CommonUtil.toLong(t, 0);
    }

    /**
     * The field order must stay in step with the byte-array constructor. Returns null after
     * logging if writing fails.
     */
    public byte [] getEncoded()
    {
        try{
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            CommonUtil.toBytes(sessionIndex, bao);
            CommonUtil.toBytes(requestSessionId, bao);
            CommonUtil.toBytes(clientIp, bao);
            CommonUtil.toBytes(time, bao);
            return bao.toByteArray();
        }    
        catch(IOException ex)
            {
		Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
            }
        return null;
    }
}

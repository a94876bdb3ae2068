/*
 * Keeps a log of sessions. Each SSOSession, identified by sid, holds SubSession records for
 * services that logged in or out under it. All three levels encode to and decode from a byte
 * stream in a fixed nested order, and the two directions must stay in step. filter keeps only
 * records of a chosen status, and merge joins two logs, newest action first, with optional paging.
 * Both return an AnalyzedData with status counts. A record's status is worked out on demand from
 * its login, logout and timeout times.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.common.SSOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class SessionLog implements Serializable
{
    static public final byte RELOGIN =  2; // 로그아웃 이후 다시 인증된 상태. status=1과 동일한 개념
    static public final byte ACTIVE  =  1; // 특정 사이트에서 인증된 상태
    static public final byte LOGOUT  = -1; // 로그아웃 되었다.
    static public final byte TIMEOUT =  0; // 만료된 시점을 의미. 
    
    /**
     * Holds SSOSession entries; filter and merge build their results from these same objects.
     */
    public ArrayList list;
    /**
     * Carried as one byte in the encoding; merge keeps the flag of the current log.
     */
    public boolean remote;

    /**
     * Reads what encode writes: a flag byte, a session count, then each SSOSession. A read() of -1
     * at end of stream gives remote false. Any IOException is logged and null is returned, so
     * callers must check for null.
     */
    static public SessionLog getInstance(InputStream bai)
    {
        try
            {
                boolean remote = bai.read() > 0;
                int size = CommonUtil.getInt(bai);
                ArrayList list = new ArrayList();

                for(int i=0; i< size; i++){
                    list.add(SSOSession.getInstance(bai));
                }

                return new SessionLog(remote, list);
            }
        catch(IOException ex)
            {
                Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
                return null;
            }
    }

    /**
     * One service's record within a session. timeout is stored already multiplied by 1000, and a
     * value of zero or less means the record never expires.
     */
    static public class SubSession implements java.io.Serializable
    {
        public long login;
        public long timeout;
        public long lastlogin; // 다시 로그인(재로그인, 다시 인증 시점)
        public long lastaction; // 최종 사용시간(인증받은 시간)
        public long logout;
        public String session;
        public String servicename;
        public String clientip;
        public String identity;
        public String idtype;
        
        private SubSession(long timeout, long login, long lastlogin, long lastaction, long logout, String session, String servicename, String clientip, String identity, String idtype){
            this.timeout = timeout;
            this.login = login;
            this.lastlogin = lastlogin;
            this.lastaction = lastaction;
            this.logout = logout;
            this.session = session;
            this.servicename = servicename;
            this.clientip = clientip;
            this.identity = identity;
            this.idtype = idtype;
        }
        /**
         * Used by addLogin and addLogout both to create records and as a probe for indexOf, which
         * matches on session alone.
         */
        SubSession(String session, String servicename, String identity, String idtype){
            this.session = session;
            this.servicename = servicename;
            this.identity = identity;
            this.idtype = idtype;
        }

        /**
         * Reads five longs, then five strings, in exactly the order encode writes them.
         */
        static public SubSession getInstance(InputStream bai) throws IOException
        {
            long timeout = CommonUtil.getLong(bai);
            long login = CommonUtil.getLong(bai);
            long lastlogin = CommonUtil.getLong(bai);
            long lastaction = CommonUtil.getLong(bai);
            long logout = CommonUtil.getLong(bai);
            String session = CommonUtil.getString(bai);
            String servicename = CommonUtil.getString(bai);
            String clientip = CommonUtil.getString(bai);
            String identity = CommonUtil.getString(bai);
            String idtype = CommonUtil.getString(bai);

            return new SubSession(timeout, login, lastlogin, lastaction, logout, session, servicename, clientip, identity, idtype);
        }

        public byte [] encode()
        {
            try{
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                CommonUtil.toBytes(timeout, bao);
                CommonUtil.toBytes(login, bao);
                CommonUtil.toBytes(lastlogin, bao);
                CommonUtil.toBytes(lastaction, bao);
                CommonUtil.toBytes(logout, bao);

                CommonUtil.toBytes(session, bao);
                CommonUtil.toBytes(servicename, bao);
                CommonUtil.toBytes(clientip, bao);
                CommonUtil.toBytes(identity, bao);
                CommonUtil.toBytes(idtype, bao);
                return bao.toByteArray();
            }    
            catch(IOException ex)
                {
                    Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
                }
            return null;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("{service=");
            sb.append(servicename);
            sb.append(";identity=");
            sb.append(identity);
            sb.append(";login=");
            sb.append(login);
            sb.append(";logout=");
            sb.append(logout);
            sb.append(";clientip=");
            sb.append(clientip);
            sb.append('}');
            return sb.toString();
        }
        /**
         * Scales by 1000: setTimeout(30) stores 30000, which getStatus compares with the time
         * elapsed since lastlogin.
         */
        void setTimeout(long timeout){this.timeout = timeout * 1000;}
        void setClientIP(String clientip){this.clientip = clientip;}

        /**
         * Status is derived at call time, so a record can move from ACTIVE to TIMEOUT without any
         * update. For example, logout=100, lastlogin=200, timeout=0 gives ACTIVE, and logout=200,
         * lastlogin=100 gives LOGOUT. With no logout, timeout=30000 and 40000 elapsed since
         * lastlogin, it gives TIMEOUT.
         */
        public byte getStatus() 
        {
            if(logout > 0){ // 로그아웃된 상태
                if(lastlogin > logout){ // 로그아웃 이후에 다시 로그인(재인증)된 시점이 있다. 따라서 (re)active상태다.
                    if(timeout <= 0) return ACTIVE; // 로그아웃 이후에 다시 로그인되어, 영구적으로 유지됨(timeout=0)
                    if(SSOUtil.getTime() - lastlogin > timeout) return TIMEOUT; // 경과 시간이 지정된 timeout시간보다 크다.
                    return RELOGIN;
                }
                return LOGOUT; // 최종적으로 정상적으로 로그아웃된 상태를 나타냄
            }
            if(timeout <= 0) return ACTIVE;
            if(SSOUtil.getTime() - lastlogin > timeout) return TIMEOUT; // 경과 시간이 지정된 timeout시간보다 크다.
            return ACTIVE;
        }

        /**
         * The first call sets both login and lastlogin; later calls keep the original login and
         * move only lastlogin. A record created through setLogout has login 0, so its first
         * setLogin counts as the initial login.
         */
        void setLogin(long login){
            lastaction = login;
            if(this.login > 0){
                lastlogin = login;
            }else{
                this.login = login; // for initialize
                lastlogin = login;
            }
        }


        /**
         * The earlier logout time is overwritten. A later setLogin with a greater time makes
         * getStatus report a relogin.
         */
        void setLogout(long logout){
            lastaction = logout;
            this.logout = logout;
        }

        /**
         * Two records are equal when their session strings are equal. indexOf in addLogin and
         * addLogout, and remove in filter, depend on this.
         */
        public boolean equals(Object o){
            if(o != null && o instanceof SubSession){
                SubSession s = (SubSession) o;
                return s.session.equals(session);
            }
            return false;
        }
    }

    /**
     * Groups SubSession records under one sid. Equality and ordering differ: equals compares sid
     * only, while compareTo puts the newest lastaction first and uses sid only to break ties.
     */
    static public class SSOSession implements java.io.Serializable, Comparable
    {
        public String sid;
        public long total;
        public ArrayList list = new ArrayList();

        private SSOSession(String sid, long total, ArrayList list)
        {
            this.sid = sid;
            this.total = total;
            this.list = list;
        }

        /**
         * Reads sid, total and a count, then that many SubSessions, matching encode.
         */
        static public SSOSession getInstance(InputStream bai) throws IOException
        {
            String sid = CommonUtil.getString(bai);
            long total = CommonUtil.getLong(bai);
            int size = CommonUtil.getInt(bai);
            ArrayList list = new ArrayList();

            for(int i=0; i< size; i++){
                list.add(SubSession.getInstance(bai));
            }

            return new SSOSession(sid, total, list);
        }

        /**
         * Writes sid, total and the record count, then each SubSession's bytes. Returns null after
         * logging if writing fails.
         */
        public byte [] encode()
        {
            try{
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                CommonUtil.toBytes(sid, bao);
                CommonUtil.toBytes(total, bao);
                int size = list.size();
                CommonUtil.toBytes(size, bao);
                for(Iterator itr = list.iterator();itr.hasNext();){
                    SubSession ss = (SubSession) itr.next();
                    bao.write(ss.encode());
                }
                return bao.toByteArray();
            }    
            catch(IOException ex)
                {
                    Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
                }
            return null;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("sid=");
            sb.append(sid);
            sb.append(";total=");
            sb.append(total);
            sb.append(";list=");

            for(int i=0; i< list.size(); i++){
                sb.append(list.get(i).toString());   
            }
            return sb.toString();
        }
        /**
         * Starts with the empty list from the field initializer and a total of 0.
         */
        public SSOSession(String sid)
        {
            this.sid = sid;
        }
        
        // 로그인/로그아웃 중 어느 것이 먼저 호출되어도 서브세션이 기록된다.
        public void addLogin(long timeout, long login, String session, String servicename, String identity, String idtype, String clientip)
        {
            // The probe is added only if no record has the same session. Otherwise only the
            // existing record's login time moves, and the new timeout, clientip and names are
            // ignored.
            SubSession ss = new SubSession(session, servicename, identity, idtype);
            int idx = list.indexOf(ss);
            if(idx < 0){
                ss.setLogin(login);
                ss.setTimeout(timeout);
                ss.setClientIP(clientip);
                list.add(ss);
            }else{
                SubSession _ss = (SubSession)list.get(idx);
                _ss.setLogin(login);
            }
        }

        public void addLogout(long timeout, long logout, String session, String servicename, String identity, String idtype, String clientip)
        {
            // Uses the same lookup as addLogin. A record first seen here gets a logout time but
            // keeps login 0.
            SubSession ss = new SubSession(session, servicename, identity, idtype);

            int idx = list.indexOf(ss);
            if(idx < 0){
                ss.setLogout(logout);
                ss.setTimeout(timeout);
                ss.setClientIP(clientip);
                list.add(ss);
            }else{
                SubSession _ss = (SubSession)list.get(idx);
                _ss.setLogout(logout);
            }
        }

        // 가장 최신의 구간.
        long getMaxActionTime()
        {
            // An empty list yields -1, so compareTo treats it as older than any session with a
            // non-negative time.
            if(list.size() == 0) return -1;

            long max = -1;

            SubSession ss;
            Iterator itr = list.iterator();
            do{
                ss = (SubSession) itr.next();
                if(max < 0)
                    max = ss.lastaction;
                else

                    max = Math.max(max, ss.lastaction);
            } while(itr.hasNext());
            return max;
        }

        // @return   1 이면 o가 큰값
        //           0 이면 o가 같은 값
        //          -1 이면 자신이 큰값
        public int compareTo(Object o)
        {
            // Example: with this session's maximum at 500 and the other's at 800 it returns 1,
            // placing this session after the other, so newer sessions come first. Equal times fall
            // back to sid order. An argument that is not an SSOSession gives -1.
            if(o !=  null && o instanceof SSOSession){
                SSOSession s = (SSOSession) o;
                long thisMin = getMaxActionTime();
                long sMin = s.getMaxActionTime();

                if(thisMin < sMin) return 1;
                if(thisMin > sMin) return -1;
                return sid.compareTo(s.sid);
            }
            return -1;
        }

        public boolean equals(Object o)
        {
            if(o !=  null && o instanceof SSOSession){
                SSOSession s = (SSOSession) o;
                return s.sid.equals(sid);
            }
            return false;
            
        }
    }

    /**
     * total, active, timeout and logout count SubSession records, not sessions; RELOGIN records
     * are counted as active.
     */
    static public class AnalyzedData
    {
        public SessionLog session;
        public int total;
        public int active;
        public int timeout;
        public int logout;
    }
    /**
     * @param status either ACTIVE, LOGOUT, TIMEOUT or a value below -1 (i.e., every status) 
     */
    static public AnalyzedData filter(SessionLog log, byte status)
    {
        // Non-matching records are removed from the SSOSession lists of log itself, so the input
        // log is changed. The result holds the same SSOSession objects.
        ArrayList _list = new ArrayList();
        SSOSession s;
        SubSession ss;
        int active, timeout, logout, total;

        active = timeout = logout = total = 0;
        for(int i=0; i < log.list.size(); i++){
            s = (SSOSession) log.list.get(i);

            for(int j=0;j < s.list.size();){
                ss = (SubSession) s.list.get(j);
                byte _status = ss.getStatus();

                // Values below -1 skip filtering. Otherwise a record is dropped when the two
                // statuses' product is zero or negative and they differ. For status ACTIVE,
                // RELOGIN is kept (1*2=2) but LOGOUT (1*-1=-1) and TIMEOUT (product 0, unequal)
                // are dropped. Status TIMEOUT keeps only TIMEOUT, and status LOGOUT keeps only
                // LOGOUT.
                if(status > -2){
                    if(status * _status <= 0 && status != _status){
                        s.list.remove(ss);
                        // j is not advanced because the removal shifts the next record into slot
                        // j.
                        continue;
                    }
                }

                switch(_status){
                    case LOGOUT : logout++;break;
                    case ACTIVE :
                    case RELOGIN :
                        active++;break;
                    // Of the four status constants, only TIMEOUT reaches the default branch.
                    default:timeout++;break;
                }
                total++;     
                j++;
            }

            // Sessions left with no records are left out of the result.
            if(!s.list.isEmpty()) _list.add(s);
        }

        AnalyzedData ad = new AnalyzedData();
        ad.active = active;
        ad.timeout = timeout;
        ad.logout = logout;
        ad.total = total;
        ad.session = new SessionLog(log.remote, _list);
        return ad;
    }

    /**
     * @param offIdx zero-based index of the first session to return
     **/
    static public AnalyzedData merge(SessionLog current, SessionLog other, int offIdx, int len)
    {
        // 최근 동작 시간(lastaction)이 늦은 세션이 먼저 오도록 정렬된다.
        TreeSet _list = new TreeSet();
        
        // With another log, sessions sharing a sid are joined. The other session's records are
        // appended to the current one, and the match is removed from other.list, so both inputs
        // are modified. Unmatched sessions of other are added afterwards.
        if(other != null){
            for(int i=0;i < current.list.size(); i++){
                SSOSession s = (SSOSession) current.list.get(i);
                int idx = other.list.indexOf(s);

                if(idx >= 0){
                    SSOSession s2 = (SSOSession) other.list.remove(idx);
                    s.list.addAll(s2.list);
                }
                // The TreeSet orders by compareTo, which is evaluated after the lists are joined.
                // It drops any session that compares equal, with the same newest time and sid, to
                // one already added.
                _list.add(s);
            } 
            _list.addAll(other.list);
        }else{
            _list.addAll(current.list);
        }

        ArrayList l = new ArrayList();
        SSOSession o;
        SubSession ss;
        Iterator itr2;
        Iterator itr = _list.iterator();

        int active, timeout, logout, total, i;
        active = timeout = logout = total = 0;
        for(i=0;itr.hasNext();i++)
            {
                o = (SSOSession) itr.next();
                itr2 = o.list.iterator();

                while(itr2.hasNext()){
                    ss = (SubSession) itr2.next();

                    switch(ss.getStatus()){
                        case LOGOUT : logout++;break;
                        case ACTIVE :
                        case RELOGIN :active++;break;
                        default:timeout++;break;
                    }
                    total++;
                }

                // Paging counts positions in sorted order: offIdx 10 with len 5 keeps positions 10
                // to 14. A negative offIdx or a len of 0 or less keeps all sessions. The counts
                // above cover every session, not only the page.
                if(offIdx >= 0 && len > 0){
                    if(i == offIdx || (i > offIdx && i < offIdx+len)) l.add(o);
                }        
                else l.add(o);
            }

        

        AnalyzedData ad = new AnalyzedData();
        ad.active = active;
        ad.timeout = timeout;
        ad.logout = logout;
        ad.total = total;
        // The result takes the remote flag of current.
        ad.session = new SessionLog(current.remote, l);
        return ad;
    }

    /**
     * Linear search by sid; returns null if none matches.
     */
    public SSOSession getSession(String sid)
    {
        for(Iterator itr = list.iterator(); itr.hasNext(); )
            {
                SSOSession sso = (SSOSession) itr.next();

                if(sso.sid.equals(sid))
                    return sso;
            }
        return null;
    }

    /**
     * Writes a flag byte (1 or 0), the session count, then each session's bytes, mirroring
     * getInstance. Returns null after logging if writing fails.
     */
    public byte [] encode()
    {
        try
            {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                bao.write(remote?1:0);

                int size = list.size();
                CommonUtil.toBytes(size, bao);
                for(Iterator itr=list.iterator(); itr.hasNext();){
                    SSOSession ss = (SSOSession) itr.next();
                    bao.write(ss.encode());
                }
                    
                return bao.toByteArray();
            }
        catch(IOException ex)
            {
                Common.println(Common.format(1000000, new Object[]{Common.toString(ex)}));
            }
        return null;
    }

    /**
     * @param status  one of ACTIVE, RELOGIN, LOGOUT or TIMEOUT
     */
    static public String toString(int status)
    {
        // Any value other than the four status constants gives "(unknown)".
        switch(status){
            case LOGOUT: return "logout";
            case TIMEOUT: return "timeout";
            case ACTIVE: return "active";
            case RELOGIN: return "(re)active";
            default: return "(unknown)";
        }
    }

    public SessionLog(boolean remote, ArrayList list)
    {
        // The given list is kept itself, not copied.
        this.remote = remote;
        this.list = list;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // Concatenates each session's text with no separator between them.
        for(int i=0; i < list.size(); i++){
            sb.append(list.get(i).toString());
        }
        return sb.toString();
    }
}

/*
 * Uses the same deny-then-accept scheme as the id variant but matches client addresses. Each entry
 * holds an IPRestriction for its address part plus weekday and time restrictions. init reads
 * ';'-separated ip/weekday/time entries, each with an optional leading '!' and optional
 * parentheses. isAccessible returns DENY for the first deny entry whose address, weekday and time
 * all match, otherwise ACCEPT for the first such accept entry, otherwise NOTACCEPTABLE.
 */
package com.renmeno.eam.restriction;

import com.renmeno.sso.common.Common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CompositeRestriction_IP implements Restriction {

    private ArrayList accept = new ArrayList();
    private ArrayList deny = new ArrayList();
    private String reason;

    public void init(String configs) throws Exception {

        StringTokenizer st = new StringTokenizer(configs, ";");

        String ip;
        String weekday;
        String time;

        while (st.hasMoreTokens()) {
            String t = st.nextToken().trim();

            boolean not = false;

            if (t.startsWith("!")) {
                not = true;
                t = t.substring(1);
            }

            if (t.startsWith("(")) t = t.substring(1);
            if (t.endsWith(")")) t = t.substring(0, t.length() - 1);

            StringTokenizer st2 = new StringTokenizer(t, "/");

            // Entries without exactly three '/' parts are dropped silently.
            if (st2.countTokens() == 3) {

                ip = st2.nextToken().trim();
                if (ip.startsWith("!")) {
                    throw new Exception(Common.format(1200041, new Object[] { t }));
                }
                weekday = st2.nextToken().trim();
                if (weekday.startsWith("!")) {
                    throw new Exception(Common.format(1200041, new Object[] { t }));
                }
                time = st2.nextToken().trim();
                if (time.startsWith("!")) {
                    throw new Exception(Common.format(1200041, new Object[] { t }));
                }

                // Deny entries get a '!' before each address so that IPRestriction lists them as
                // denied; a match then shows up as DENY below.
                if (!not)
                    accept.add(new Composite(ip, weekday, time));
                else
                    deny.add(new Composite("!" + ip.replaceAll(",", ",!"), weekday, time));

            }

        }

    }

    public String getReason() {
        return reason;
    }

    public byte isAccessible(String ip) {

        Iterator itr = deny.iterator();

        while (itr.hasNext()) {
            Composite comp = (Composite) itr.next();

            if (comp.ipR.isAccessible(ip)==DENY) {

                if (comp.wR.isAccessible() == ACCEPT && comp.tR.isAccessible() == ACCEPT) {
                    // ip and time/weekday not acceptable
                    reason = " ";

                    String wr = comp.wR.getReason();
                    String tr = comp.tR.getReason();

                    if (wr != null) {
                        reason += wr;
                        if (tr != null) {
                            reason += (" " + tr);
                        }
                    } else if (tr != null) {
                        reason += tr;
                    } else {
                        reason += Common.format(1100031, null, false);
                    }

                    // The reason is laid out as in the id variant, then wrapped with the address.
                    reason = Common.format(1180012, new Object[] { ip, reason });

                    return DENY;
                }
            }
        }

        itr = accept.iterator();
        while (itr.hasNext()) {
            Composite comp = (Composite) itr.next();

            // An accept entry whose address part was empty or "*" accepts every address, because
            // IPRestriction with no ranges returns ACCEPT before parsing anything.
            if (comp.ipR.isAccessible(ip) == ACCEPT) 
            	if (comp.wR.isAccessible() == ACCEPT && comp.tR.isAccessible() == ACCEPT) {
            		return ACCEPT;
            	}
        }

        // Nothing matched. As in the deny path, an ACCEPT result leaves reason unchanged.
        reason = Common.format(1180013, new Object[] { ip });

        return NOTACCEPTABLE;

    }
    
    private static class Composite {
        /**
         * Built once per entry during init, so a parse error in the address part propagates out of
         * init.
         */
        IPRestriction ipR;
        TimeRestriction tR;
        WeekDayRestriction wR;
        
    	public Composite(String ips, String weekday, String time) throws Exception {
    		ipR = new IPRestriction();
    		ipR.init(ips);
            tR = new TimeRestriction();
            tR.init(time);
            wR = new WeekDayRestriction();
            wR.init(weekday);    		
    	}
    }

}

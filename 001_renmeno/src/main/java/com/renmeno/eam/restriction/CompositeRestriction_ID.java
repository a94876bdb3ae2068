/*
 * Decides whether a user id may get in, by combining an id list with weekday and time
 * restrictions. init splits the config on ';' into ids/weekday/time entries, and a leading '!'
 * marks an entry as deny. isAccessible checks every deny entry before any accept entry. The
 * refusal message goes into a field that getReason reads, so it reflects the most recent DENY or
 * unmatched call on this instance.
 */
package com.renmeno.eam.restriction;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.exception.SSORestrictionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class CompositeRestriction_ID implements Restriction {

    private ArrayList accept = new ArrayList();
    private ArrayList deny = new ArrayList();
    private String reason;

    public void init(String configs) throws SSORestrictionException {

        StringTokenizer st = new StringTokenizer(configs, ";");

        String ids;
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

            // Entries that do not split into exactly three parts are skipped without error. A '!'
            // inside any part throws, because only the whole entry may be negated.
            if (st2.countTokens() == 3) {

                ids = st2.nextToken().trim();
                if (ids.startsWith("!")) {
                    throw new SSORestrictionException(Common.format(1200041, new Object[] { t }));
                }
                weekday = st2.nextToken().trim();
                if (weekday.startsWith("!")) {
                    throw new SSORestrictionException(Common.format(1200041, new Object[] { t }));
                }
                time = st2.nextToken().trim();
                if (time.startsWith("!")) {
                    throw new SSORestrictionException(Common.format(1200041, new Object[] { t }));
                }

                if (!not)
                    accept.add(new Composite(ids, weekday, time));
                else
                    deny.add(new Composite(ids, weekday, time));

            }

        }

    }

    public String getReason() {
        return reason;
    }

    /**
     * A null id is NOTACCEPTABLE and leaves reason as it was. An ACCEPT result does not touch
     * reason either.
     */
    public byte isAccessible(String id) {

        if (id == null) {
            return NOTACCEPTABLE;
        }

        Iterator itr = deny.iterator();

        while (itr.hasNext()) {
            Composite comp = (Composite) itr.next();

            // An empty id set, or one holding "*", matches every id. Otherwise the id must be in
            // the set exactly; tokens are not trimmed, so "a, b" stores " b".
            if (comp.ids.size() != 0 && !comp.ids.contains("*") && !comp.ids.contains(id)) {
                continue;
            }

            // The reason reads " <weekday reason> <time reason>", dropping any part that is null.
            // If both are null it falls back to a stock message, and the result is then wrapped
            // with the id.
            if (comp.wR.isAccessible() == ACCEPT && comp.tR.isAccessible() == ACCEPT) {
                // id and time/weekday not acceptable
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

                reason = Common.format(1180009, new Object[] { id, reason });

                return DENY;
            }
        }

        // Reached only when no deny entry applied. The first matching accept entry whose weekday
        // and time both accept wins.
        itr = accept.iterator();
        while (itr.hasNext()) {
            Composite comp = (Composite) itr.next();

            if (comp.ids.size() != 0 && !comp.ids.contains("*"))
                if (!comp.ids.contains(id)) {
                    continue;
                }

            if (comp.wR.isAccessible() == ACCEPT && comp.tR.isAccessible() == ACCEPT) {
                return ACCEPT;
            }
        }

        reason = Common.format(1180011, new Object[] { id });

        return NOTACCEPTABLE;

    }
    
    private static class Composite {
    	/**
    	 * Ids are split on ',' into a sorted set, so repeats collapse. An empty ids part leaves
    	 * the set empty.
    	 */
    	TreeSet ids = new TreeSet();
        TimeRestriction tR;
        WeekDayRestriction wR;
        
    	public Composite(String ids, String weekday, String time) {
    		StringTokenizer st2 = new StringTokenizer(ids, ",");
            while (st2.hasMoreTokens()) this.ids.add(st2.nextToken());
            tR = new TimeRestriction();
            tR.init(time);
            wR = new WeekDayRestriction();
            wR.init(weekday);    		
    	}
    }

}

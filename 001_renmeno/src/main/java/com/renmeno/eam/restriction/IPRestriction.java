/*
 * Matches dotted IPv4 addresses against inclusive ranges. init parses a comma list in which each
 * item is one address or start~end, optionally in parentheses, and a leading '!' sends the item to
 * the deny list. isAccessible packs the address into an int and checks deny ranges before accept
 * ranges. An empty or "*" config accepts everything.
 */
package com.renmeno.eam.restriction;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.exception.SSORestrictionException;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class IPRestriction implements Restriction {

    private ArrayList denyIPList = new ArrayList();
    private ArrayList acceptIP = new ArrayList();
    private String reason;

    /**
     * Both lists are cleared first, so calling init again replaces the rules instead of adding to
     * them.
     */
    public void init(String ips) throws SSORestrictionException {

        denyIPList.clear();
        acceptIP.clear();

        if (ips.equals("") || ips.equals("*")) return;

        StringTokenizer st = new StringTokenizer(ips, ",");
        while (st.hasMoreTokens()) {

            String t = st.nextToken().trim();

            boolean not = false;

            if (t.startsWith("!")) {
                not = true;
                t = t.substring(1);
            }

            IPEntry se = toIPs(t);

            if (se == null) {
                throw new SSORestrictionException(Common.format(1200024, new Object[] { t }));
            }
            if (not)
                denyIPList.add(se);
            else
                acceptIP.add(se);
        }
    }

    public static int convertIPtoInt(String ip) throws SSOException {
        StringTokenizer st = new StringTokenizer(ip, ".");

        int a, b, c, d;
        if (st.countTokens() == 4) {
            a = Integer.parseInt(st.nextToken());
            b = Integer.parseInt(st.nextToken());
            c = Integer.parseInt(st.nextToken());
            d = Integer.parseInt(st.nextToken());

            if (a <= 255 && b <= 255 && c <= 255 && d <= 255 && a >= 0 && b >= 0 && c >= 0 && d >= 0)
                return (a << 24) | (b << 16) | (c << 8) | d;
            else
                throw new SSOException(Common.format(1200024, new Object[] { ip }));
        } else {
            throw new SSOException(Common.format(1200024, new Object[] { ip }));
        }
    }

    public static IPEntry toIPs(String d) {

        String startIP, endIP;

        String t = d.trim();
        if (t.startsWith("(")) t = t.substring(1);
        if (t.endsWith(")")) t = t.substring(0, t.length() - 1);

        int idx = t.indexOf('~');

        if (idx > 0) {
            startIP = t.substring(0, idx).trim();
            endIP = t.substring(idx + 1).trim();
            return new IPEntry(startIP, convertIPtoInt(startIP), endIP, convertIPtoInt(endIP));
        } else
            return new IPEntry(t, convertIPtoInt(t), t, convertIPtoInt(t));
    }

    public String getReason() {
        return reason;
    }

    public byte isAccessible(String ip) {

        // With no rules, any string is accepted, even one that is not an address, since this check
        // runs before parsing.
        if (denyIPList.isEmpty() && acceptIP.isEmpty()) return ACCEPT;

        reason = "";
        int i;
        int v = 0;
        try {
            // An address that fails to parse is NOTACCEPTABLE, and the parser's message becomes
            // the reason.
            v = convertIPtoInt(ip);
        } catch (SSOException se) {
            reason = se.getMessage();

            return NOTACCEPTABLE;
        }

        for (i = 0; i < denyIPList.size(); i++) {
            IPEntry ipEntry = (IPEntry) denyIPList.get(i);

            // Compares the packed values unsigned; a range whose start exceeds its end never
            // matches.
            if (Integer.compareUnsigned(v, ipEntry.start) >= 0 && Integer.compareUnsigned(v, ipEntry.end) <= 0) {
                reason = Common.format(2200103, new Object[] { ip });

                return DENY;
            }
        }

        for (int j = 0; j < acceptIP.size(); j++) {
            IPEntry ipEntry = (IPEntry) acceptIP.get(j);

            if (Integer.compareUnsigned(v, ipEntry.start) >= 0 && Integer.compareUnsigned(v, ipEntry.end) <= 0) {
                // On accept, the reason holds the bare address rather than a formatted message.
                reason = ip;

                return ACCEPT;
            }
        }

        // The address falls in no range, so the result is NOTACCEPTABLE.
        reason = Common.format(1180006, new Object[] { ip });
        return NOTACCEPTABLE;
    }

    /**
     * One inclusive range, kept in both text and packed form. A single address has start equal to
     * end.
     */
    static class IPEntry {

        String startIP, endIP;
        int end, start;

        IPEntry(String startIP, int start, String endIP, int end) {
            this.startIP = startIP;
            this.endIP = endIP;
            this.start = start;
            this.end = end;
        }
    }
}

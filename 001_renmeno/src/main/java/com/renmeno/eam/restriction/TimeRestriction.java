/*
 * Turns a comma-separated list of time windows into minute-of-day ranges and checks a time against
 * them. Windows marked with "!" are deny ranges and the rest are accept ranges. Deny ranges are
 * checked first, then accept ranges, and a time that is in neither gets NOTACCEPTABLE. init must
 * run before isAccessible, and reason holds the text from the latest check that had ranges to
 * test.
 */
package com.renmeno.eam.restriction;

import com.renmeno.sso.agent.EAMFilter;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.exception.SSORestrictionException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * 특정 시간 이외에만 접근 가능하도록 하거나, 특정 시간에만 접근 가능하도록 제한하는 클래스이다.
 */

public class TimeRestriction implements Restriction
{
    private ArrayList denyTime   = new ArrayList();
    private ArrayList acceptTime = new ArrayList();
    private String    reason;

    /**
    * TimeRestriction을 초기화한다. 
    * "*" 이거나 ""이면 시간 제한 없이 접근을 허용한다.
    * !표시로 지정된 시간에는 접근을 거부한다.
    * 시간은 24시간 표기이다. 14:00, 12:59, 00:15, 24:00 등이 가능하다.
    * 접근거부시 사유에는 현재 시간을 기록한다.
    * 12:00~34:00 -> 시간 범위 오류(시간범위는 0~24시 세팅 가능)
    * >>>>>>>>>> 시간 조건 포맷
    *    (HH:mm~HH:mm),(......)
    */

    public void init(String value)
    {
        // Clearing first makes a second init replace the earlier ranges rather than add to them.
        denyTime.clear();
        acceptTime.clear();

        // Both lists stay empty, which isAccessible treats as no restriction at all.
        if (value.equals("") || value.equals("*")) {
            return;
        }

        // No window contains a comma, so "(09:00~12:00),!(12:00~13:00)" splits into two tokens,
        // and StringTokenizer skips empty tokens.
        StringTokenizer tokenizer = new StringTokenizer(value, ",");

        while (tokenizer.hasMoreTokens()) {
            String  token  = tokenizer.nextToken().trim();
            boolean accept = true;
            if (token.startsWith("!")) {
                accept = false;
                token  = token.substring(1);
            }

            SE ts = toSE(token);
            if (ts == null) {
                // toSE returns null when the token has no "~" or no ":" on each side, and the
                // message carries the token without its "!".
                throw new SSORestrictionException(Common.format(2300309, new Object[]{ token }));
            }
            if (accept == false)    denyTime.add(ts);
            else                    acceptTime.add(ts);
        }
    }

    /**
     * Holds one window as minutes since midnight, and both ends are inclusive in isAccessible.
     */
    static class SE
    {
        SE(int begin, int end) {
            this.start = begin;
            this.end   = end;
        }
        int start;
        int end;
    }

    /**
     * Strips one "(" and one ")", splits at the first "~" and each side at its first ":", so
     * "(09:30~18:00)" gives SE(570, 1080). A non-numeric part throws NumberFormatException. Hours
     * up to 24 pass the check, so "24:00" gives 1440. A start later than the end is not rejected,
     * and such a window matches no time.
     */
    public static SE toSE(String time) {
        String value = time.trim();

        if(value.startsWith("("))
          value = value.substring(1);

        if(value.endsWith(")"))
          value = value.substring(0,value.length()-1);

        int idx = value.indexOf('~');
        if (idx > 0) {
            String tmpStart  = value.substring(0, idx).trim();
            String tmpEnd    = value.substring(idx + 1).trim();
            int    startPos  = tmpStart.indexOf(':');
            int    endPos    = tmpEnd.indexOf(':');

            // 12:00~17:00
            if (startPos > 0 && endPos > 0) {
                int startH    = Integer.parseInt(tmpStart.substring(0, startPos).trim());
                int startM    = Integer.parseInt(tmpStart.substring(startPos + 1).trim());
                int endH      = Integer.parseInt(tmpEnd.substring(0, endPos).trim());
                int endM      = Integer.parseInt(tmpEnd.substring(endPos + 1).trim());

                if (startH > 24 || endH > 24 || startM > 59 || endM > 59 || startH < 0 || endH < 0
                    || startM < 0 || endM < 0) {
                    throw new SSORestrictionException(Common.format(1200045, new Object[]{ time }));
                }

                return new SE(startH * 60 + startM, endH * 60 + endM);
            }
        }

        return null;
    }

    public String getReason()
    {
        return reason;
    }

    /**
    * 시간에 따른 접근 가능 유무를 판단한다.
    */

    public byte isAccessible() {
    	GregorianCalendar cal = new GregorianCalendar();
    	int hour   =  cal.get(Calendar.HOUR_OF_DAY);
        int minute =  cal.get(Calendar.MINUTE);
        return isAccessible(hour, minute);
    }

    /**
     * Left-pads to two digits by keeping the last two characters: 7 gives "007" and then "07".
     */
    public String toS(int value) {
        String tmp = "00" + value;
        return tmp.substring(tmp.length() - 2);
    }

    /**
     * 570 minutes gives "09:30".
     */
    public String toHM(int totalMinute) {
        return toS(totalMinute / 60) + ":" + toS(totalMinute % 60);
    }

    /**
    * 시간에 따른 접근 가능 유무를 판단한다.
    */

    public byte isAccessible(int hour, int minute) {
        // Nothing configured means every time is accepted, and reason is left as it was.
        if (denyTime.isEmpty() && acceptTime.isEmpty()) {
            return ACCEPT;
        }

        reason = "";
        int totalMin = hour * 60 + minute;

        // Because deny ranges are tested first, a time that falls in both a deny range and an
        // accept range is denied.
        for (int i = 0; i < denyTime.size(); i++   ) {
            SE ts = (SE) denyTime.get(i);
            EAMFilter.getSSOSystemLogger().debug(SSOAgentConf.getThisHost(), 2000119, Common.format(2000119, new Object[]{toHM(totalMin),toHM(ts.start), toHM(ts.end) }));
            // 18:00 matches a window that ends at 18:00, because the compare is inclusive.
            if (totalMin >= ts.start && totalMin <= ts.end) {
                reason = Common.format(1180007, new Object[]{ toS(hour) + ":" + toS(minute) });
                return DENY;
            }
        }

        for (int i = 0; i < acceptTime.size(); i++   ) {
            SE ts = (SE) acceptTime.get(i);
            EAMFilter.getSSOSystemLogger().debug(SSOAgentConf.getThisHost(), 2000120, Common.format(2000120, new Object[]{toHM(totalMin),toHM(ts.start), toHM(ts.end) }));
            if (totalMin >= ts.start && totalMin <= ts.end) {
                reason = toS(hour) + ":" + toS(minute);
                return ACCEPT;
            }
        }

        // This is also reached when only deny ranges exist, so "!12:00~13:00" alone makes every
        // time outside that window NOTACCEPTABLE too.
        reason = Common.format(1180007, new Object[]{ toHM(totalMin) });
        return NOTACCEPTABLE;
    }
}

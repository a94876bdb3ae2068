/*
 * Keeps a list of allowed Calendar.DAY_OF_WEEK numbers, 1 for Sunday through 7 for Saturday, and
 * checks today's day against it. An empty list accepts every day. Otherwise a day that is not in
 * the list gives NOTACCEPTABLE, and reason names the day in the text that toW returns.
 */
package com.renmeno.eam.restriction;

import com.renmeno.sso.agent.EAMFilter;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.exception.SSORestrictionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * 요일에 따라 접근 가능 여부를 결정하는 클래스이다.
 */

public class WeekDayRestriction implements Restriction {
    private ArrayList acceptDay = new ArrayList();
    private String    reason;

    public String getReason() {
        return reason;
    }

    /**
    * 요일에 따른 접근 가능여부 초기화...
    * "*"은 모든 요일 포함
    * ""는 매치시키지 않고 모든 요일 포함
    * 요일 값은 Calendar.DAY_OF_WEEK 기준의 1~7
    * >>>>>>>>>> 포맷
    *    1,2,3,4,5,6,7
    */

    public void init(String value) {
        acceptDay.clear();

        if (value.equals("") || value.equals("*")) {
            return;
        }

        try {
            StringTokenizer tokens = new StringTokenizer(value, ",");

            while (tokens.hasMoreTokens()) {
                // Values are not range-checked, so an entry such as 8 is stored but never matches
                // a day.
                acceptDay.add(new Integer(tokens.nextToken().trim()));
            }
        } catch (NumberFormatException nfe) {
            // A failed parse leaves the list empty rather than partly filled, so every day is
            // accepted until the next successful init.
            acceptDay.clear();
            throw new SSORestrictionException(nfe);
        }

    }

    /**
    * 주어진 요일 값들을 접근 가능 요일에 추가한다.
    */

    public void init(Integer[] value) {
        // Unlike init(String), this adds to the existing list without clearing it first.
        acceptDay.addAll(Arrays.asList(value));
        EAMFilter.getSSOSystemLogger().info(SSOAgentConf.getThisHost(), 2100112, Common.format(2100112, null));
    }

    /**
     * Maps 1 to 7 to message codes in Calendar order, and any other value falls to one shared
     * fallback code.
     */
    public static String toW(int dayOfWeek) {
        switch (dayOfWeek) {
        case 1:
            return Common.format(1100100, null, false);
        case 2:
            return Common.format(1100101, null, false);
        case 3:
            return Common.format(1100102, null, false);
        case 4:
            return Common.format(1100103, null, false);
        case 5:
            return Common.format(1100104, null, false);
        case 6:
            return Common.format(1100105, null, false);
        case 7:
            return Common.format(1100106, null, false);
        default :
            return Common.format(1100047, null, false);
        }
    }

    /**
    * 요일에 따른 접근 가능 유무를 판단한다.
    */

    public byte isAccessible() {
        if (acceptDay.isEmpty()) {
            return ACCEPT;
        }

        reason = "";

        GregorianCalendar cal = new GregorianCalendar();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // contains compares Integer objects by value, so a fresh Integer matches an equal stored
        // value.
        boolean containFlag = acceptDay.contains(new Integer(dayOfWeek));

        if (!containFlag) {
            reason = Common.format(1180008, new Object[]{ toW(dayOfWeek) });;
        } else {
            reason =toW(dayOfWeek);
        }

        return containFlag ? ACCEPT : NOTACCEPTABLE;
    }
}

/*
 * Turns a comma-separated list of target words into four boolean flags, one per recognized word.
 */
package com.renmeno.eam;

import java.util.StringTokenizer;

/**
 * Log target class
 */
public class LogTarget {
    public boolean runtime;
    public boolean session;
    public boolean access;
	public boolean statics;

    /**
     * Tokens are trimmed and lower-cased; unknown words are ignored, null leaves all flags false,
     * and "statistics" sets statics.
     */
    public static LogTarget getInstance(String target) {
        LogTarget lt = new LogTarget();
		if(target==null) return lt;

		StringTokenizer st = new StringTokenizer(target, ",");
		while(st.hasMoreTokens()) {
            String t = st.nextToken().trim().toLowerCase();
            if(t.equals("runtime"))lt.runtime=true;
			else if(t.equals("session"))lt.session=true;
			else if(t.equals("access"))lt.access=true;
			else if(t.equals("statistics"))lt.statics=true;
        }

        return lt;
    }
}

/*
 * Throttles repeated failures for one identity, resource and IP address, using a shared buffer
 * kept oldest first. check returns true while a matching record recurs within INTERVAL ms of its
 * last occurrence no more than MAXCOUNT times. On the fourth repeat it returns false. The record
 * is not put back, so the next call starts a fresh record. Every call then trims stale records.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.SSOUtil;

import java.util.ArrayList;
import java.util.List;

public class AccessFailure {
	public String identity, resource, ipaddr;
	public long time;
	public int count;

	public AccessFailure(String identity, String ipaddr, String resource) {
		time = SSOUtil.getTime();
		this.identity = identity;
		this.resource = resource;
		this.ipaddr = ipaddr;
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof AccessFailure)) {
			return false;
		}
		AccessFailure af = (AccessFailure) o;
		// Time and count are ignored, so indexOf in check finds the record for the same triple.
		return identity.equals(af.identity) && resource.equals(af.resource) && ipaddr.equals(af.ipaddr);
	}

	static final long INTERVAL = 10000L;
	static final int MAXCOUNT = 3;
	private static List buffer;

	public static boolean check(String identity, String ipaddr, String resource) {
		return check(new AccessFailure(identity, resource, ipaddr));
	}

	public static synchronized boolean check(AccessFailure af) {
		int idx = buffer.indexOf(af);
		long curr = SSOUtil.getTime();
		try {
			if (idx < 0) {
				buffer.add(af);
				return true;
			}
			AccessFailure existing = (AccessFailure) buffer.remove(idx);
			// A stale match is replaced by the new record; entries before idx are older still and
			// are cleared as well.
			if (curr - existing.time > INTERVAL) {
				int pi = idx;
				if (pi < buffer.size()) {
					buffer.subList(0, pi).clear();
				} else {
					buffer.clear();
				}
				buffer.add(af);
				return true;
			}
			// Repeats one to three raise count and refresh the time; the record is appended at the
			// end, which keeps the buffer ordered by time.
			existing.count++;
			if (existing.count <= MAXCOUNT) {
				existing.time = curr;
				buffer.add(existing);
				return true;
			}
		} finally {
			// drop entries older than the interval, scanning from the newest
			for (int i = buffer.size() - 1; i >= 0; i--) {
				AccessFailure afc = (AccessFailure) buffer.get(i);
				if (curr - afc.time > INTERVAL) {
					// Everything up to and including the newest stale entry goes, because all
					// earlier entries are older.
					int pi = i + 1;
					if (pi < buffer.size()) {
						buffer.subList(0, pi).clear();
					} else {
						buffer.clear();
					}
					break;
				}
			}
		}
		return false;
	}

	static {
		buffer = new ArrayList();
	}
}

/*
 * Collects success and failure counts per resource for one service and encodes them to a byte
 * stream and back. Stream layout: a remote flag byte, the service string, the from and to ints, a
 * Resource count, then each Resource as a success byte, resource string, entry count and 12-byte
 * entries. Each entry is an 8-byte time and a 4-byte count. getInstance must read fields in the
 * order encode writes them. add merges counts by resource, success flag and exact time. getCount
 * sums entries whose minute of the day falls in a range.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class AccessLog implements Serializable {

	public boolean remote;
	public String service;
	public int from;
	public int to;
	public ArrayList list;

	/**
	 * Returns null, after printing the error, when the stream ends early or fails to read.
	 */
	public static AccessLog getInstance(InputStream bai) {
		try {
			boolean remote = bai.read() > 0;
			String service = CommonUtil.getString(bai);
			int from = CommonUtil.getInt(bai);
			int to = CommonUtil.getInt(bai);
			int size = CommonUtil.getInt(bai);
			ArrayList list = new ArrayList();
			for (int i = 0; i < size; i++) {
				list.add(Resource.getInstance(bai));
			}
			return new AccessLog(remote, service, from, to, list);
		} catch (IOException ex) {
			Common.println(Common.format(1000000, new Object[] { Common.toString(ex) }));
		}
		return null;
	}

	public byte[] encode() {
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			bao.write(remote ? 1 : 0);
			CommonUtil.toBytes(service, bao);
			CommonUtil.toBytes(from, bao);
			CommonUtil.toBytes(to, bao);
			int size = list.size();
			CommonUtil.toBytes(size, bao);
			for (Iterator itr = list.iterator(); itr.hasNext();) {
				Resource ss = (Resource) itr.next();
				bao.write(ss.encode());
			}

			return bao.toByteArray();
		} catch (IOException ex) {
			Common.println(Common.format(1000000, new Object[] { Common.toString(ex) }));
		}
		return null;
	}

	public static class Resource implements Serializable {

		public boolean suc;
		public ACFile resource;
		public ArrayList list;

		/**
		 * Only the hour and minute of each timestamp are compared, so entries from any date match;
		 * both bounds are inclusive, in minutes since midnight, e.g. 01:30 gives 90.
		 */
		public ArrayList subList(long from, long to) {
			Iterator itr = list.iterator();
			ArrayList sub = new ArrayList();
			Calendar resourceCal = Calendar.getInstance();
			Calendar fromCal = Calendar.getInstance();
			Calendar toCal = Calendar.getInstance();
			fromCal.setTimeInMillis(from);
			toCal.setTimeInMillis(to);
			int fromtime = fromCal.get(Calendar.HOUR_OF_DAY) * 60 + fromCal.get(Calendar.MINUTE);
			int resourcetime = 0;
			int totime = toCal.get(Calendar.HOUR_OF_DAY) * 60 + toCal.get(Calendar.MINUTE);
			while (itr.hasNext()) {
				Entry e = (Entry) itr.next();
				resourceCal.setTimeInMillis(e.time);
				resourcetime = resourceCal.get(Calendar.HOUR_OF_DAY) * 60 + resourceCal.get(Calendar.MINUTE);
				if (resourcetime >= fromtime && resourcetime <= totime) {
					sub.add(e);
				}
			}
			return sub;
		}

		public static Resource getInstance(InputStream bai) throws IOException {

			boolean suc = bai.read() > 0;
			String resource = CommonUtil.getString(bai);
			int size = CommonUtil.getInt(bai);
			ArrayList list = new ArrayList();
			for (int i = 0; i < size; i++) {
				list.add(Entry.getInstance(bai));
			}
			return new Resource(suc, resource, list);
		}

		public byte[] encode() {
			try {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				bao.write(suc ? 1 : 0);
				// Stored as ACFile.toString, so a "?*" wildcard and parameter order are not kept
				// exactly, and a directory is written without its trailing slash.
				CommonUtil.toBytes(resource.toString(), bao);
				int size = list.size();
				CommonUtil.toBytes(size, bao);
				for (Iterator itr = list.iterator(); itr.hasNext();) {
					Entry ss = (Entry) itr.next();
					bao.write(ss.encode());
				}
				return bao.toByteArray();
			} catch (IOException ex) {
				Common.println(Common.format(1000000, new Object[] { Common.toString(ex) }));
			}
			return null;
		}

		public Resource(boolean suc, String resource) {
			list = new ArrayList();
			this.suc = suc;
			this.resource = new ACFile(resource);
		}

		private Resource(boolean suc, String resource, ArrayList list) {
			this.list = new ArrayList();
			this.suc = suc;
			this.resource = new ACFile(resource);
			this.list = list;
		}

		/**
		 * Entries with the same time are merged by summing counts, and the merged entry moves to
		 * the end of the list.
		 */
		public void add(long time, int count) {
			Entry t = new Entry(time, count);
			int idx = list.indexOf(t);
			if (idx >= 0) {
				t = (Entry) list.remove(idx);
				t.count += count;
			}
			list.add(t);
		}

		static class Entry {

			long time;
			int count;

			Entry(long time, int count) {
				this.time = time;
				this.count = count;
			}

			public boolean equals(Object o) {
				if (o == null || !(o instanceof Entry)) {
					return false;
				}
				// Count is ignored, so two entries are equal when they carry the same timestamp.
				return time == ((Entry) o).time;
			}

			public byte[] encode() {
				byte buf[] = new byte[12];
				CommonUtil.toBytes(time, buf, 0);
				CommonUtil.toBytes(count, buf, 8);
				return buf;
			}

			public static Entry getInstance(InputStream bai) throws IOException {
				long time = CommonUtil.getLong(bai);
				int count = CommonUtil.getInt(bai);
				return new Entry(time, count);
			}
		}

		public boolean equals(Object o) {
			if (o == null || !(o instanceof Resource)) {
				return false;
			} else {
				Resource r = (Resource) o;
				// Resource identity comes from the ACFile comparison plus the success flag, so
				// success and failure for one path are kept apart.
				return resource.equals(r.resource) && suc == r.suc;
			}
		}

	}

	private AccessLog(boolean remote, String service, int from, int to, ArrayList list) {
		this.list = new ArrayList();
		this.remote = remote;
		this.service = service;
		this.from = from;
		this.to = to;
		this.list = list;
	}

	/**
	 * from and to are minutes of the day: a negative from becomes 0 and a negative to becomes
	 * 1440, the end of the day.
	 */
	public AccessLog(String service, boolean remote, int from, int to) {
		list = new ArrayList();
		this.remote = remote;
		this.service = service;
		this.from = from;
		if (this.from < 0) {
			this.from = 0;
		}
		this.to = to;
		if (this.to < 0) {
			this.to = 60 * 24;
		}
	}

	/**
	 * A new Resource is built as a search key; if one already matches, its stored instance is
	 * reused and moved to the end of the list.
	 */
	public void add(long time, boolean suc, String resource, int count) {
		Resource r = new Resource(suc, resource);
		int idx = list.indexOf(r);
		if (idx >= 0) {
			r = (Resource) list.remove(idx);
		}
		r.add(time, count);
		list.add(r);
	}

	/**
	 * from and to are minutes of the day: from=90 becomes 01:30 today as milliseconds, and subList
	 * then reduces it back to minute 90, so only the time of day counts.
	 */
	public int getCount(long from, long to, boolean suc, String resource) {
		Resource r = new Resource(suc, resource);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, (int) from / 60);
		c.set(Calendar.MINUTE, (int) from % 60);
		from = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, (int) to / 60);
		c.set(Calendar.MINUTE, (int) to % 60);
		to = c.getTimeInMillis();
		int idx = list.indexOf(r);
		if (idx >= 0) {
			r = (Resource) list.get(idx);
			ArrayList entries = r.subList(from, to);
			int count = 0;
			if (!entries.isEmpty()) {
				for (Iterator itr = entries.iterator(); itr.hasNext();) {
					count += ((Resource.Entry) itr.next()).count;
				}

			}
			return count;
		}
		// No matching resource and success flag yields 0, as does a range with no entries.
		return 0;
	}

}

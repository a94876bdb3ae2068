/*
 * Appends lines to one CSV file per day, named dir/prefix_year_month_day.csv, and removes old
 * files by date. init must run before log; it creates the directory, records the current day and
 * year, and pre opens today's file for appending. log rolls over to a new file when newFile sees
 * the day or year change. delete closes the writer, removes files dated before the cutoff and
 * calls init again. The shared calendar and writer are used by log, delete and destroy, which are
 * synchronized.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FileLogger {

	public void init(String dir, String fileprefix) throws IOException {
		File _dir = new File(dir);
		if (!_dir.exists() && !_dir.mkdirs()) {
			throw new IOException(Common.format(1200047, new Object[] { dir }));
		}
		init = true;
		prefix = fileprefix;
		this.dir = dir;
		calendar.setTimeInMillis(SSOUtil.getTime());
		today = calendar.get(Calendar.DAY_OF_YEAR);
		year = calendar.get(Calendar.YEAR);
		pre();
	}

	/**
	 * Uses its own calendar for each call.
	 */
	public static String format(String dir, String prefix, long date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(date);
		// Month and day are not zero-padded, and the month is shifted from Calendar's zero-based
		// value.
		return (new StringBuffer().append(dir).append(File.separator).append(prefix).append("_").append(calendar.get(Calendar.YEAR))
				.append("_").append(calendar.get(Calendar.MONTH) + 1).append("_").append(calendar.get(Calendar.DATE)).append(".csv"))
				.toString();
	}

	public synchronized void delete(int days) {
		File root = new File(dir);
		if (!root.exists() || !root.canRead()) {
			return;
		}
		destroy();
		// The cutoff is now minus days whole days, computed in long to avoid int overflow for
		// large counts.
		_FileFilter ff = new _FileFilter(prefix, SSOUtil.getTime() - days * 24L * 60 * 60 * 1000);
		File fs[] = root.listFiles(ff);
		for (int i = 0; i < fs.length; i++) {
			fs[i].delete();
		}

		try {
			init(dir, prefix);
		} catch (IOException ex) {
			Common.println(Common.format(1000000, new Object[] { Common.toString(ex) }));
		}
	}

	static class _FileFilter implements FileFilter {

		SimpleDateFormat sdf;
		long _before;

		/**
		 * Names that don't parse as prefix_yyyy_MM_dd.csv are kept; a file is deleted only when
		 * its date falls before the cutoff.
		 */
		public boolean accept(File pathname) {
			String n = pathname.getName();
			try {
				Date d = sdf.parse(n);
				long t = d.getTime();
				if (t >= _before) {
					return false;
				} else {
					return true;
				}
			} catch (ParseException ex) {

			}
			return false;
		}

		_FileFilter(String prefix, long before) {
			sdf = new SimpleDateFormat((new StringBuffer()).append("'").append(prefix).append("'_yyyy_MM_dd'.csv'").toString());
			// The cutoff is truncated to a whole multiple of 86400000 ms and then moved back by
			// 32400000 ms.
			_before = before / 86400000L * 86400000L - 32400000L;
		}

	}

	public synchronized void destroy() {
		if (w != null) {
			try {
				w.close();
			} catch (IOException ex) {
			}
			w = null;
		}
		init = false;
	}

	private void pre() throws IOException {
		if (w != null) {
			w.close();
		}
		String name = (new StringBuffer().append(dir).append(File.separator).append(prefix).append("_").append(year).append("_").append(calendar.get(Calendar.MONTH) + 1)
				.append("_").append(calendar.get(Calendar.DATE)).append(".csv")).toString();
		File f = new File(name);
		// "rw" creates the file if absent; seeking to its length makes writes append instead of
		// overwriting existing lines.
		w = new RandomAccessFile(name, "rw");
		if (f.exists()) {
			w.seek(f.length());
		}
	}

	private boolean newFile() {
		calendar.setTimeInMillis(SSOUtil.getTime());
		int _today = calendar.get(Calendar.DAY_OF_YEAR);
		int _year = calendar.get(Calendar.YEAR);
		// A null writer also counts as a new file, so log reopens after destroy has closed it.
		if (w == null || _today != today || _year != year) {
			today = _today;
			year = _year;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void log(String msg) {
		// Without a prior init, the message is dropped and only a stack trace is printed.
		if (!init) {
			(new Exception(Common.format(1200048, null))).printStackTrace();
			return;
		}
		try {
			if (newFile()) {
				pre();
			}
			// getBytes uses the platform default charset, and each message is ended with a single
			// '\n'.
			w.write(msg.getBytes());
			w.write('\n');
		} catch (IOException ex) {
			Common.println((new StringBuffer().append("[TMAXEAM]").append(Common.format(1000000, new Object[] { Common.toString(ex) }))).toString());
		}
	}

	private Calendar calendar = new GregorianCalendar();
	private int year;
	private int today;
	private RandomAccessFile w;
	private String prefix;
	private String dir;
	private boolean init;

}

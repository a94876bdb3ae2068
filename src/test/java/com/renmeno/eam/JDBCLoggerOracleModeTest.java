package com.renmeno.eam;

import static org.junit.Assert.assertEquals;

import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.dbconnector.JConnectionPoolwithDirect;
import com.renmeno.sso.dbconnector.JDataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Logger's access statistics (Oracle SQL) on H2 in Oracle mode, on the shipped schema. */
public class JDBCLoggerOracleModeTest {
	static final String URL = "jdbc:h2:mem:eam;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:syskeeper_eam_log.sql'";
	static final LogTarget ALL = LogTarget.getInstance("runtime,session,access");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Logger logger = new Logger();

	@After
	public void destroy() {
		SSOUtil.initTime(0);
		logger.destroy();
	}

	/** Rows of 2026-03-05 09:30 (kim /a.jsp and /b.jsp merged per resource in one flush, lee /a.jsp in another) and a refusal on 03-12 14:00. */
	@Test
	public void statisticsCountTheRowsPerUserResourceDayAndHour() throws Exception {
		logger.init("svc", tmp.getRoot().getPath(), "tmaxeamagent", ALL,
				new JConnectionPoolwithDirect(new JDataSource("org.h2.Driver", URL, "sa", "", 2)), ALL, Logger.DEBUG);
		at(12, 14);
		logger.logAccessFailure("svc", "kim", "127.0.0.1", "/a.jsp");
		at(5, 9);
		logger.logAccessSuccess("svc", "kim", "127.0.0.1", "/a.jsp");
		logger.logAccessSuccess("svc", "kim", "127.0.0.1", "/a.jsp");
		logger.logAccessSuccess("svc", "kim", "127.0.0.1", "/b.jsp");
		logger.flushAccessSuccess();
		logger.logAccessSuccess("svc", "lee", "127.0.0.1", "/a.jsp");
		logger.flushAccessSuccess();

		assertEquals(Arrays.asList("kim=3", "lee=1"), counts(logger.getUserStatistics(2026, 3), s -> s.id));
		assertEquals(Arrays.asList("/a.jsp=3", "/b.jsp=1"), counts(logger.getResourceStatistics(2026, 3), s -> s.resource));
		assertEquals(Arrays.asList("12=1", "5=3"), counts(logger.getDayStatistics(2026, 3), s -> s.day));
		assertEquals(Arrays.asList("9=3"), counts(logger.getHourStatistics(2026, 3, 5), s -> s.hour));
		assertEquals(Arrays.asList("14=1", "9=3"), counts(logger.getHourStatistics(2026, 3), s -> s.hour));
		assertEquals(Collections.emptyList(), counts(logger.getUserStatistics(2026, 4), s -> s.id));
	}

	/** With the access file on and the database's access channel off, success hits reach the file alone. */
	@Test
	public void successesGoToTheChannelsThatTakeAccess() throws Exception {
		String dir = tmp.getRoot().getPath();
		logger.init("svc", dir, "tmaxeamagent", ALL, new JConnectionPoolwithDirect(new JDataSource("org.h2.Driver",
				URL.replace("mem:eam", "mem:eamfile"), "sa", "", 2)), LogTarget.getInstance("runtime,session"), Logger.DEBUG);
		logger.logAccessSuccess("svc", "kim", "127.0.0.1", "/a.jsp");
		logger.flushAccessSuccess();
		assertEquals(1, Files.readAllLines(new File(FileLogger.format(dir, "tmaxeamagent_access", SSOUtil.getTime())).toPath()).size());
		GregorianCalendar now = new GregorianCalendar();
		assertEquals(Collections.emptyList(), counts(logger.getUserStatistics(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH) + 1), s -> s.id));
	}

	/** The logger's clock at that day and hour of March 2026, local time. */
	static void at(int day, int hour) {
		SSOUtil.initTime(new GregorianCalendar(2026, 2, day, hour, 30).getTimeInMillis() - System.currentTimeMillis());
	}

	static List<String> counts(Collection<?> stats, Function<LogStatistics, Object> key) {
		List<String> out = new ArrayList<String>();
		for (Object o : stats) out.add(key.apply((LogStatistics) o) + "=" + ((LogStatistics) o).accessCount);
		Collections.sort(out);
		return out;
	}
}

package com.renmeno.eam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renmeno.sso.common.SSOUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Logger with FileLogger and JDBCLogger on the shipped schema (database eamlog_test). */
public class JDBCLoggerTest {
	static final LogTarget ALL = LogTarget.getInstance("runtime,session,access");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Logger logger = new Logger();

	@Before
	public void init() throws Exception {
		LogDb.schema("/syskeeper_eam_log.sql");
		logger.init("svc", tmp.getRoot().getPath(), "tmaxeamagent", ALL, LogDb.pool(), ALL, Logger.DEBUG);
	}

	@After
	public void destroy() {
		SSOUtil.initTime(0);
		logger.destroy();
	}

	@Test
	public void recordsReachTheTablesAndTheAccessLogReadsBack() throws Exception {
		logger.logInfo("tok1", "s1", Logger.LOGIN, "svc", "u1", "(I)", "127.0.0.1");
		logger.log(Logger.WARN, "svc", false, Logger.RUNTIME, "[1203]bad token");
		logger.logAccessSuccess("svc", "u1", "127.0.0.1", "/a.jsp");
		logger.logAccessSuccess("svc", "u1", "127.0.0.1", "/a.jsp");
		logger.logAccessFailure("svc", "u2", "127.0.0.1", "/b.jsp");
		logger.flushAccessSuccess();

		assertEquals(Arrays.asList("tok1,s1,1,svc,u1,(I),127.0.0.1"),
				LogDb.rows("select f_sid,f_session,f_oper,f_service,f_id,f_idtype,f_client from syskeeper_eam_session"));
		assertEquals(Arrays.asList("svc,3,1203,4,0,bad token"),
				LogDb.rows("select f_service,f_level,f_code,f_oper,f_suc,f_desc from syskeeper_eam_log"));
		assertEquals(Arrays.asList("/a.jsp,1,u1,2", "/b.jsp,0,u2,1"), LogDb.rows(
				"select f_resource,f_suc,f_identity,sum(f_count) from syskeeper_eam_accesslog group by 1,2,3 order by 1"));

		AccessLog db = LogAnalyzer.parseRemoteAccess(LogDb.pool(), "svc", true, "", 0, 0);
		AccessLog back = AccessLog.getInstance(new ByteArrayInputStream(db.encode()));
		assertEquals(1, back.list.size());
		assertEquals(2, back.getCount(0, 1439, true, "/a.jsp"));
	}

	@Test
	public void oldLogsGoAfterThePreservePeriod() throws Exception {
		SSOUtil.initTime(-3 * 86400000L);
		logger.logInfo("old", "s0", Logger.LOGIN, "svc", "u0", "(I)", "127.0.0.1");
		logger.logAccessFailure("svc", "u0", "127.0.0.1", "/old.jsp");
		File oldFile = new File(FileLogger.format(tmp.getRoot().getPath(), "tmaxeamagent_sess", SSOUtil.getTime()));
		SSOUtil.initTime(0);
		logger.logInfo("new", "s1", Logger.LOGIN, "svc", "u1", "(I)", "127.0.0.1");
		logger.logAccessFailure("svc", "u1", "127.0.0.1", "/new.jsp");
		assertTrue(oldFile.exists());

		logger.setDeletion(2, new String[] { "svc" });
		logger.deleteOldLog();
		assertFalse(oldFile.exists());
		assertTrue(new File(FileLogger.format(tmp.getRoot().getPath(), "tmaxeamagent_sess", SSOUtil.getTime())).exists());
		assertEquals(Arrays.asList("new"), LogDb.rows("select f_sid from syskeeper_eam_session"));
		assertEquals(Arrays.asList("/new.jsp"), LogDb.rows("select f_resource from syskeeper_eam_accesslog"));
	}

	/** A hit logged without a resource (access-control checks log none) is flushed; the timer keeps flushing after it. */
	@Test
	public void nullResourceKeepsTheFlushTimerRunning() throws Exception {
		logger.logAccessSuccess("svc", "u1", "127.0.0.1", null);
		logger.logAccessSuccess("svc", "u1", "127.0.0.1", null);
		waitForRow("select f_count from syskeeper_eam_accesslog where f_resource='null'");
		logger.logAccessSuccess("svc", "u1", "127.0.0.1", "/a.jsp");
		waitForRow("select f_count from syskeeper_eam_accesslog where f_resource='/a.jsp'");
	}

	static void waitForRow(String sql) throws Exception {
		for (int i = 0; i < 100 && LogDb.rows(sql).isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, LogDb.rows(sql).size());
	}
}

/*
 * Drives one Logger through init, a login entry, an access success and an access failure, then
 * destroy, writing into a temporary folder. It then reads back the daily session and access CSV
 * files that FileLogger.format names, and checks their line counts and field order.
 */
package com.renmeno.eam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmeno.sso.common.SSOUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {

	/**
	 * The rule makes and deletes a fresh folder for each test, so files from earlier runs never
	 * add lines.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesSessionAndAccessLinesToDailyCsv() throws Exception {
		String dir = tmp.getRoot().getPath();
		Logger logger = new Logger();
		logger.init("agent1", dir, "tmaxeamagent", LogTarget.getInstance("runtime,session,access,statistics"), null, null,
				Logger.DEBUG);
		logger.logInfo("tok1", "sess1", Logger.LOGIN, "agent1", "user1", "(I)", "127.0.0.1");
		logger.logAccessSuccess("agent1", "user1", "127.0.0.1", "/index.jsp");
		logger.logAccessFailure("agent1", "user2", "127.0.0.1", "/admin.jsp");
		// destroy comes before any read, because the assertions count finished lines in the files.
		logger.destroy();

		// The file names carry the day of this time, which matches the day the lines were written.
		long now = SSOUtil.getTime();
		List<String> sess = Files.readAllLines(new File(FileLogger.format(dir, "tmaxeamagent_sess", now)).toPath());
		assertEquals(1, sess.size());
		// Only the two ends are fixed; the field between "1," and ",agent1" is left open.
		assertTrue(sess.get(0), sess.get(0).startsWith("tok1,sess1,1,") && sess.get(0).endsWith(",agent1,user1,(I),127.0.0.1"));

		List<String> access = Files.readAllLines(new File(FileLogger.format(dir, "tmaxeamagent_access", now)).toPath());
		assertEquals(2, access.size());
		// The failure line is expected first, although the success was logged first.
		assertTrue(access.get(0), access.get(0).endsWith(",false,user2,127.0.0.1,/admin.jsp,1"));
		assertTrue(access.get(1), access.get(1).endsWith(",true,user1,127.0.0.1,/index.jsp,1"));
	}
}

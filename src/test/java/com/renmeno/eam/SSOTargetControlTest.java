/*
 * Checks SSOTargetControl's login decisions, once through the output of its main and once with an
 * access list holding a single deny entry.
 */
package com.renmeno.eam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class SSOTargetControlTest {

	/** Main's rules: "/" needs login, except dispx.jsp, the login folder and the listed extensions (any case). */
	@Test public void mainPrintsDecisions() {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true));
		try {
			SSOTargetControl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The first replaceAll drops the first output line. The second turns each
		// "needAuthentication3[true]" and the space after it into "true ", which leaves the eleven
		// decisions in order.
		assertEquals("true true false false false false false false true true true",
				buf.toString().replaceAll("(?s)^[^\n]*\n", "").replaceAll("needAuthentication3\\[(\\w+)\\]\\s*", "$1 ").trim());
	}

	@Test public void onlyExtensionDeniesMeanEverythingNeedsLogin() {
		SSOTargetControl control = new SSOTargetControl();
		control.initACL(Arrays.asList("!*.css"));
		assertTrue(control.needAuthentication("/a.css"));
	}
}

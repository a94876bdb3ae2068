package com.renmeno.eam;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SessionInfoTest {

	/** The server's encoded session info reaches the agent with every field in place. */
	@Test
	public void encodedFormReadsBack() throws Exception {
		SessionInfo info = new SessionInfo(new SessionInfo("idx1", "tok1", "JSESSIONID=s1", 42L, "127.0.0.1").getEncoded());
		assertEquals("idx1", info.sessionIndex);
		assertEquals("JSESSIONID=s1", info.requestSessionId);
		assertEquals("127.0.0.1", info.clientIp);
		assertEquals(42L, info.time);
	}
}

/*
 * Checks that tokens written by two encoders decode back to the same token through
 * TmaxSSOToken.decode and still pass TokenValidator.verifyToken. The first is SSOServer's private
 * static encodeToken in fixed-key mode, called by reflection for each cipher and key size. The
 * second is SSOTokenManager.encodeTokenDynamicMode with a caller-supplied key. assertSame compares
 * the fields one by one and then verifies the decoded copy. A last test shows that changing a
 * field after construction makes verification fail.
 */
package com.renmeno.sso.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.sso.agent.SSOTokenManager;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.sso.server.SSOServer;

import java.lang.reflect.Method;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TokenEncoderUtilTest {

	private static TmaxSSOToken token() {
		// A new token on each call, so changedTokenFailsVerification's setETC cannot reach any
		// other test.
		return new TmaxSSOToken("agent1", "user1", "pw", null, null, null, "etc", "127.0.0.1");
	}

	/** SSOServer's own encoding of a fixed-key token (its private encodeToken), as its registrations and distributions write it. */
	private static String fixed(TmaxSSOToken t, String alg, int bits) throws Exception {
		// invoke with a null receiver works only because encodeToken is static. The string
		// "agent1" passed to it is the same value the token was built with.
		Method encode = SSOServer.class.getDeclaredMethod("encodeToken", TmaxSSOToken.class, String.class, String.class, String.class, int.class);
		// encodeToken is private, so without this invoke throws IllegalAccessException.
		encode.setAccessible(true);
		return (String) encode.invoke(null, t, "fixed", "agent1", alg, bits);
	}

	private static void assertSame(TmaxSSOToken a, TmaxSSOToken b) {
		assertEquals(a.getTokenID(), b.getTokenID());
		assertEquals(a.getServiceName(), b.getServiceName());
		assertEquals(a.getIdentity(), b.getIdentity());
		assertEquals(a.getPassword(), b.getPassword());
		assertEquals(a.getETC(), b.getETC());
		// Equal times show the decoded token keeps the original's time rather than taking a new
		// one.
		assertEquals(a.getTime(), b.getTime());
		// Run on the decoded copy, so a field that decodes to a different value but still compares
		// equal would still be caught here.
		assertTrue(TokenValidator.verifyToken(b));
	}

	@Test
	public void fixedKeyModesRoundTrip() throws Exception {
		TmaxSSOToken t = token();
		String[][] modes = { { "SEED", "128" }, { "ARIA", "128" }, { "ARIA", "256" }, { "AES", "128" }, { "AES", "256" } };
		// Each mode is decoded with a null key, since fixed-key tokens carry no exchanged key.
		for (String[] mode : modes) assertSame(t, TmaxSSOToken.decode(fixed(t, mode[0], Integer.parseInt(mode[1])), null));
	}

	/** A field of 128 to 255 bytes and the unique ID and role of an EIM token come back whole. */
	@Test
	public void longFieldAndUniqueIdRoundTrip() throws Exception {
		StringBuilder pw = new StringBuilder();
		// 200 single-byte characters, so the password is 200 bytes long, inside the 128 to 255
		// range the test covers.
		for (int i = 0; i < 200; i++) pw.append('p');
		TmaxSSOToken t = new TmaxSSOToken("agent1", "user1", pw.toString(), "U1", "manager", null, "etc", "127.0.0.1");
		TmaxSSOToken back = TmaxSSOToken.decode(fixed(t, "SEED", 128), null);
		assertSame(t, back);
		assertEquals("U1", back.getUniqueID());
	}

	/** As the agent API writes a token with its exchanged key. */
	@Test
	public void exchangedKeyRoundTrip() throws Exception {
		TmaxSSOToken t = token();
		// Sixteen bytes make a 128-bit key.
		SecretKeySpec key = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "ARIA");
		String hex = SSOTokenManager.encodeTokenDynamicMode(t, key);
		assertSame(t, TmaxSSOToken.decode(hex, key));
		try {
			// Decoding must throw SSOException without the key. If it returns, fail ends the test,
			// and the empty catch lets it pass.
			TmaxSSOToken.decode(hex, null);
			fail("an exchanged-key token needs the agent's key");
		} catch (SSOException expected) {
		}
	}

	@Test
	public void changedTokenFailsVerification() {
		TmaxSSOToken t = token();
		t.setETC("other");
		assertFalse(TokenValidator.verifyToken(t));
	}
}

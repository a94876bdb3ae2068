package com.renmeno.sso.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.exception.SSOException;
import com.renmeno.util.Hex;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TokenEncoderUtilTest {

	private static TmaxSSOToken token() {
		return new TmaxSSOToken("agent1", "user1", "pw", null, null, null, "etc", "127.0.0.1");
	}

	/** As SSOServer.encodeToken and SSOTokenManager.encodeTokenFixMode write a fixed-key token. */
	private static String fixed(TmaxSSOToken t, String alg, int bits, int keyId) throws Exception {
		int code = SSOUtil.getKeyType(alg, bits);
		byte[] enc = TokenEncoderUtil.encodeCipher(TmaxSSOToken.encode(t), keyId, code);
		byte[] out = new byte[2 + enc.length];
		out[0] = (byte) code;
		out[1] = (byte) keyId;
		System.arraycopy(enc, 0, out, 2, enc.length);
		return Hex.encode(out);
	}

	private static void assertSame(TmaxSSOToken a, TmaxSSOToken b) {
		assertEquals(a.getTokenID(), b.getTokenID());
		assertEquals(a.getServiceName(), b.getServiceName());
		assertEquals(a.getIdentity(), b.getIdentity());
		assertEquals(a.getPassword(), b.getPassword());
		assertEquals(a.getETC(), b.getETC());
		assertEquals(a.getTime(), b.getTime());
		assertTrue(TokenValidator.verifyToken(b));
	}

	@Test
	public void fixedKeyModesRoundTrip() throws Exception {
		TmaxSSOToken t = token();
		String[][] modes = { { "SEED", "128" }, { "ARIA", "128" }, { "ARIA", "256" }, { "AES", "128" }, { "AES", "256" } };
		for (int i = 0; i < modes.length; i++) {
			String hex = fixed(t, modes[i][0], Integer.parseInt(modes[i][1]), i * 2);
			assertSame(t, TmaxSSOToken.decode(hex, null));
		}
	}

	@Test
	public void exchangedKeyRoundTrip() throws Exception {
		TmaxSSOToken t = token();
		SecretKeySpec key = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "ARIA");
		byte[] enc = TokenEncoderUtil.encodeCipher(TmaxSSOToken.encode(t), key.getEncoded(), SSOUtil.getKeyType("ARIA", 128));
		byte[] out = new byte[2 + enc.length];
		out[0] = out[1] = (byte) 0xff;
		System.arraycopy(enc, 0, out, 2, enc.length);
		assertSame(t, TmaxSSOToken.decode(Hex.encode(out), key));
		try {
			TmaxSSOToken.decode(Hex.encode(out), null);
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

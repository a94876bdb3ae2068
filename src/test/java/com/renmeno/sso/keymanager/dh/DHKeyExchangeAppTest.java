package com.renmeno.sso.keymanager.dh;

import static org.junit.Assert.*;

import com.renmeno.sso.Browser;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.agent.EAMFilter;
import com.renmeno.sso.server.SSOServer;

import java.lang.reflect.Field;
import java.security.Key;
import java.util.Arrays;

import org.junit.Test;

/** Agents in dh key mode (behind the licence): each gets its own key from the server at start, and tokens pass with it. */
public class DHKeyExchangeAppTest {

	@Test public void eachAgentGetsItsKeyAndTokensPassWithIt() throws Exception {
		WebApps server = WebApps.server(0);
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		WebApps a = agent(server, "agent-a"), b = agent(server, "agent-b");
		try {
			byte[] keyA = key(server, SSOServer.class, "agent-a");
			assertArrayEquals(keyA, key(a, EAMFilter.class, "agent-a"));
			assertArrayEquals(key(server, SSOServer.class, "agent-b"), key(b, EAMFilter.class, "agent-b"));
			assertFalse(Arrays.equals(keyA, key(server, SSOServer.class, "agent-b")));
			// login: the agent's token, encrypted with agent-a's key, is registered at the server
			Browser br = new Browser();
			assertTrue(br.post(a.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test").contains("user: SSOUser"));
			// distribution: the server hands the token to agent-b (own cookies at localhost) under agent-b's key
			assertTrue(br.get(b.base.replace("127.0.0.1", "localhost") + "first.jsp").contains("user: SSOUser"));
			assertTrue(br.trail.toString().contains("tmaxsso_action=token_distribution"));
		} finally {
			a.stop();
			b.stop();
			server.stop();
		}
	}

	static WebApps agent(WebApps server, String name) throws Exception {
		WebApps a = WebApps.agent(server, 0, "com.renmeno.sso.filter.security.key.mode=dh", "com.renmeno.sso.api.security.key.mode=dh",
				"com.renmeno.sso.filter.thishost=" + name, "com.renmeno.sso.api.thishost=" + name);
		a.setStatic(EAMFilter.class.getName(), "licenseVerified", true);
		return a;
	}

	/** The key the app's CryptoKeyManager holds for the agent. */
	static byte[] key(WebApps app, Class<?> holder, String agent) throws Exception {
		Field f = app.cls(holder.getName()).getDeclaredField("cryptoKeyManager");
		f.setAccessible(true);
		Object manager = f.get(null);
		return ((Key) manager.getClass().getMethod("getKey", String.class).invoke(manager, agent)).getEncoded();
	}
}

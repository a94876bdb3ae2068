/*
 * Each check starts its own Jetty on a loopback address and a free port, puts
 * LegalAccessCheckFilter with IP checking on in front of a bare servlet under /sso, issues one GET
 * and returns its status, then stops the server. A 405 means the filter let the request through; a
 * 401 means it refused it.
 */
package com.renmeno.sso.admin;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/** The admin IP allow-list in front of a servlet; requests come from 127.0.0.1 unless told. */
public class LegalAccessCheckFilterTest {

	static int get(String allowIPs, String path) throws Exception {
		return get("127.0.0.1", allowIPs, path);
	}

	static int get(String host, String allowIPs, String path) throws Exception {
		Server server = new Server(new InetSocketAddress(host, 0));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/sso");
		FilterHolder filter = ctx.addFilter(LegalAccessCheckFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("com.renmeno.sso.admin.doCheckIP", "true");
		filter.setInitParameter("com.renmeno.sso.admin.mappingURLs", "/__tmax_eam_server__");
		filter.setInitParameter("com.renmeno.sso.admin.allowIPs", allowIPs);
		ctx.addServlet(new ServletHolder(new HttpServlet() {}), "/*"); // GET answers 405 once passed
		server.setHandler(ctx);
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// IPv6 literals need brackets in a URL, for example [::1].
			return ((HttpURLConnection) new URL("http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port + "/sso" + path).openConnection()).getResponseCode();
		} finally {
			server.stop();
		}
	}

	@Test
	public void allowedRangesPass() throws Exception {
		assertEquals(405, get("0.0.0.0/32;127.0.0.1/32", "/admin/users"));
	}

	@Test
	public void otherAddressesGet401ButExemptUrlsPass() throws Exception {
		assertEquals(401, get("0.0.0.0/32", "/admin/users"));
		// The mapped URL passes even from an address that is not on the list.
		assertEquals(405, get("0.0.0.0/32", "/__tmax_eam_server__"));
		// With the server bound to ::1, the client address is IPv6 and matches no IPv4 entry.
		assertEquals(401, get("::1", "127.0.0.1/32", "/admin/users")); // an IPv6 client
	}
}

package com.renmeno.sso;

import com.renmeno.sso.common.Common;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.Holder;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test scaffolding: the shipped server (/sso) or agent (/agent) web app from its web.xml and pages, in an
 * embedded Jetty on 127.0.0.1 (port 0 = a free one). Its config directory is a temporary copy of the shipped
 * one, logs inside it, with "key=value" overrides replacing the shipped lines. Each app loads the project's
 * classes in its own class loader, so every start has its own statics (SSOServer, EAMFilter): reach them
 * with cls() / setStatic().
 */
public class WebApps {
	public static final String CONF = "001_renmeno/src/main/webapp-config/";
	public final Server jetty = new Server();
	public final WebAppContext app;
	public final File confDir;
	/** http://127.0.0.1:port/ctx/ */
	public final String base;
	/** Every request the app answered (browsers' and other apps' calls), as "METHOD /path?query", with
	 * " JSESSIONID=id" when one came with it. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	/** The SSO logs go to the console only, unless an override names the table appender (ssodb) too. */
	public static WebApps server(int port, String... overrides) throws Exception {
		List<String> o = new ArrayList<String>();
		o.add("log4j.logger.com.renmeno.sso.logger=INFO, sso");
		o.addAll(Arrays.asList(overrides));
		return new WebApps("sso", "server", "tmaxeamserver.conf", "com.renmeno.sso.server.log.dir", port, o.toArray(new String[0]));
	}

	/** An agent whose SSO server is the given one (null: the shipped http://localhost:8080/sso/). */
	public static WebApps agent(WebApps server, int port, String... overrides) throws Exception {
		List<String> o = new ArrayList<String>();
		if (server != null) {
			o.add("com.renmeno.sso.filter.server.path.master=" + server.base);
			o.add("com.renmeno.sso.api.server.path.master=" + server.base);
		}
		o.addAll(Arrays.asList(overrides));
		return new WebApps("agent", "agent", "tmaxeamagent.conf", "com.renmeno.sso.filter.log.dir", port, o.toArray(new String[0]));
	}

	private WebApps(String ctx, String dir, String conf, String logKey, int port, String[] overrides) throws Exception {
		confDir = Files.createTempDirectory("webapp-" + dir).toFile();
		Map<String, String> over = new LinkedHashMap<String, String>();
		over.put(logKey, new File(confDir, "logs").getPath());
		for (String o : overrides) over.put(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(Paths.get(CONF + dir, conf)))
			if (!over.containsKey(l.split("=", 2)[0].trim())) lines.add(l);
		for (Map.Entry<String, String> e : over.entrySet()) lines.add(e.getKey() + "=" + e.getValue());
		Files.write(new File(confDir, conf).toPath(), lines);

		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		jetty.addConnector(connector);
		Configuration.ClassList.setServerDefault(jetty).addBefore(JettyWebXmlConfiguration.class.getName(), EnvConfiguration.class
				.getName(), PlusConfiguration.class.getName(), AnnotationConfiguration.class.getName()); // jetty-env.xml, JSP
		app = new WebAppContext("001_renmeno/src/main/webapp/" + ctx, "/" + ctx);
		app.setExtraClasspath(new File(Common.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		// init-params naming the shipped config directory name the copy instead
		final String shipped = CONF + dir, copy = confDir.getPath();
		app.addEventListener(new ServletContextListener() {
			public void contextInitialized(ServletContextEvent e) {
				List<Holder<?>> holders = new ArrayList<Holder<?>>(Arrays.asList(app.getServletHandler().getServlets()));
				holders.addAll(Arrays.asList(app.getServletHandler().getFilters()));
				for (Holder<?> h : holders)
					for (Map.Entry<String, String> p : h.getInitParameters().entrySet())
						if (shipped.equals(p.getValue())) p.setValue(copy);
			}
			public void contextDestroyed(ServletContextEvent e) {
			}
		});
		jetty.setHandler(app);
		jetty.setRequestLog((req, resp) -> requests.add(req.getMethod() + " " + req.getRequestURI()
				+ (req.getQueryString() == null ? "" : "?" + req.getQueryString())
				+ (req.getRequestedSessionId() == null ? "" : " JSESSIONID=" + req.getRequestedSessionId())));
		jetty.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/" + ctx + "/";
	}

	/** The app's own copy of a project class. */
	public Class<?> cls(String name) throws ClassNotFoundException {
		return app.getClassLoader().loadClass(name);
	}

	/** Calls the app's own static method of that class, name and number of arguments, e.g. ServerCommon.getServiceList. */
	public Object call(String className, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : cls(className).getMethods())
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) return m.invoke(null, args);
		throw new NoSuchMethodException(method);
	}

	/** Sets a (private) static field of the app's own copy of a class, e.g. SSOServer.licenseVerified. */
	public void setStatic(String className, String field, Object value) throws Exception {
		Field f = cls(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Stops Jetty and deletes the config copy (with its logs). */
	public void stop() throws Exception {
		jetty.stop();
		Files.walk(confDir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}
}

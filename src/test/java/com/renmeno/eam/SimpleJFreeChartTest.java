package com.renmeno.eam;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/** The chart servlet streams the bar, XY bar and line chart of an access log as a PNG that opens. */
public class SimpleJFreeChartTest {

	@Test
	public void streamsEachChartAsPng() throws Exception {
		System.setProperty("java.awt.headless", "true");
		AccessLog log = new AccessLog("svc", false, 540, 660);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 10);
		log.add(c.getTimeInMillis(), true, "/a.jsp", 3);
		log.add(c.getTimeInMillis() + 600000, true, "/b.jsp", 2);

		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(SimpleJFreeChart.class, "/" + SimpleJFreeChart.CHART_IMAGE);
		jetty.setHandler(context);
		jetty.start();
		try {
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/" + SimpleJFreeChart.CHART_IMAGE);
			SimpleJFreeChart.createBarChart(log, 400, 300);
			assertEquals(400, png(url).getWidth());
			SimpleJFreeChart.createXYBarChart(log, 500, 300);
			assertEquals(500, png(url).getWidth());
			SimpleJFreeChart.createLineChart(log, 600, 300);
			assertEquals(600, png(url).getWidth());
		} finally {
			jetty.stop();
		}
	}

	static BufferedImage png(URL url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		assertEquals("image/png", c.getContentType());
		return ImageIO.read(c.getInputStream());
	}
}

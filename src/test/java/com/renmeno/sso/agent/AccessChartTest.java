package com.renmeno.sso.agent;

import static org.junit.Assert.*;

import com.renmeno.eam.AccessLog;
import com.renmeno.eam.SimpleJFreeChart;
import com.renmeno.sso.Browser;
import com.renmeno.sso.WebApps;
import com.renmeno.sso.server.SSOServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.jetty.util.IO;
import org.jfree.data.xy.IntervalXYDataset;
import org.junit.Test;

/**
 * The agent's chart.jsp draws the access log EAMFilter wrote of a day's page views as a bar, XY bar or line
 * chart, and the chart servlet shows that PNG: the same as the chart of those counts built here.
 */
public class AccessChartTest {

	@Test public void chartPageShowsTheLoggedViewsInEachType() throws Exception {
		WebApps server = WebApps.server(0);
		server.setStatic(SSOServer.class.getName(), "licenseVerified", true);
		WebApps agent = WebApps.agent(server, 0);
		try {
			agent.setStatic(EAMFilter.class.getName(), "licenseVerified", true);
			Calendar c = Calendar.getInstance();
			int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			Browser b = new Browser();
			b.post(agent.base + "LoginServlet", "f_id", "SSOUser", "f_pass", "test"); // on to first.jsp
			b.get(agent.base + "first.jsp");
			b.get(agent.base + "first.jsp");
			Object logger = agent.cls(EAMFilter.class.getName()).getField("logger").get(null);
			logger.getClass().getMethod("flushAccessSuccess").invoke(logger); // as its 3 s timer does

			// from now-1 to now+1: one bucket, this minute and the next
			AccessLog log = new AccessLog("sso-agent", false, now - 1, now + 1);
			log.add(c.getTimeInMillis(), true, "/agent/LoginServlet", 1);
			log.add(c.getTimeInMillis(), true, "/agent/first.jsp", 3);
			Field chart = SimpleJFreeChart.class.getDeclaredField("_chart");
			chart.setAccessible(true);
			String query = "chart.jsp?day=" + new SimpleDateFormat("yyyy/MM/dd").format(c.getTime()) + "&from=" + (now - 1)
					+ "&to=" + (now + 1) + "&type=";
			for (String type : new String[] { "bar", "xy", "line" }) {
				assertTrue(b.get(agent.base + query + type).contains("<img src=\"" + SimpleJFreeChart.CHART_IMAGE + "\">"));
				if (type.equals("bar")) SimpleJFreeChart.createBarChart(log, 600, 400);
				if (type.equals("xy")) SimpleJFreeChart.createXYBarChart(log, 600, 400);
				if (type.equals("line")) SimpleJFreeChart.createLineChart(log, 600, 400);
				assertArrayEquals(type, (byte[]) chart.get(null), IO.readBytes(new URL(agent.base + SimpleJFreeChart.CHART_IMAGE).openStream()));
			}
		} finally {
			agent.stop();
			server.stop();
		}
	}

	/** The line chart's first interval holds the views of its first minutes too. */
	@Test public void lineChartCountsTheFirstInterval() {
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		AccessLog log = new AccessLog("sso-agent", false, now - 1, now + 39); // intervals of 2 minutes
		log.add(c.getTimeInMillis(), true, "/agent/first.jsp", 4);
		IntervalXYDataset data = SimpleJFreeChart.createDatasetLine(log);
		int sum = 0;
		for (int i = 0; i < data.getItemCount(0); i++) sum += data.getYValue(0, i);
		assertEquals(4, sum);
	}
}

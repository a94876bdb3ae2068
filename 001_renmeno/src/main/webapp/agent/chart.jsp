<%@ page contentType="text/html; charset=UTF-8" import="com.renmeno.eam.AccessLog,com.renmeno.eam.LogAnalyzer,com.renmeno.eam.SimpleJFreeChart,com.renmeno.sso.configuration.SSOAgentConf" %><%
// The agent's access log of a day (yyyy/MM/dd), from minute "from" to minute "to" of it, as a bar, xy (XY bar) or line chart.
// SimpleJFreeChart keeps one chart for the whole app, the last built, and shows it at its URL (the img below).
String type = request.getParameter("type");
AccessLog log = type == null ? null : LogAnalyzer.parseFileAccess(SSOAgentConf.getLogPath(), "tmaxeamagent_access", request.getParameter("day"),
            request.getParameter("day"), SSOAgentConf.getThisHost(), true, "", Integer.parseInt(request.getParameter("from")),
            Integer.parseInt(request.getParameter("to")));
if (log != null) { // null for a day it refuses: no chart
    if (type.equals("xy")) SimpleJFreeChart.createXYBarChart(log, 600, 400);
    else if (type.equals("line")) SimpleJFreeChart.createLineChart(log, 600, 400);
    else SimpleJFreeChart.createBarChart(log, 600, 400);
} %>
<html><body>
<h3>Access chart</h3>
<form action="chart.jsp">day <input name="day" value="<%= new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date()) %>">
from <input name="from" value="0"> to <input name="to" value="1440"> (minutes of the day)
<select name="type"><option>bar</option><option>xy</option><option>line</option></select> <input type="submit" value="show"></form>
<% if (log != null) { %><img src="<%= SimpleJFreeChart.CHART_IMAGE %>"><% } %>
</body></html>

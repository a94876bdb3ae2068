/*
 * Renders access counts from an AccessLog into PNG charts and serves the latest one over HTTP.
 * Each create method builds a dataset by cutting the log's from–to span into time buckets per
 * resource. JFreeChart draws the dataset, and the PNG bytes go into the static _chart field, which
 * every servlet instance and request shares. doPost writes whatever _chart holds at that moment,
 * so a create call must come before a request that expects an image.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.SSOUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;

public class SimpleJFreeChart extends HttpServlet {
	
	public static final String CHART_IMAGE="__tmax_eam_display_chart__";

	/**
	 * Holds the PNG from the most recent create call. It is null before any call and is set to
	 * null at the start of each create, so a render that throws leaves no image rather than an
	 * older one.
	 */
	private static byte[] _chart;

	public SimpleJFreeChart() {
        super();
    }

    /**
     * GET is answered exactly like POST.
     */
    @Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException {
        doPost(req, resp);
    }

    @Override
	public void doPost(HttpServletRequest req, HttpServletResponse response)
        throws IOException, ServletException {
    	
        response.setHeader("Content-Disposition", "attachment; filename=chart_" + SSOUtil.getTime()+".png");
        response.setContentType("image/png");
        // The shared field is read once into a local, so the length header and the written bytes
        // come from the same array even if a create call replaces the field meanwhile.
        byte[] chart = _chart;
        // With no chart, the response still carries the PNG headers but has an empty body and no
        // explicit length.
        if (chart != null) {
            response.setContentLength(chart.length);
        }

        OutputStream output = response.getOutputStream();

        if (chart != null) {
            output.write(chart);
        }

        output.flush();
    }

    /**
     * Draws the chart at w by h pixels into an in-memory PNG and returns its bytes.
     */
    public static byte[] panel2Bytes(JFreeChart chart, int w, int h)
        throws IOException {
    	
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ChartUtilities.writeChartAsPNG(bos, chart, w, h);

        return bos.toByteArray();
    }
    
    private static CategoryDataset createDatasetBar(AccessLog al){

    	// from and to act as minutes, since each bound is multiplied by 60*1000 and added to a day
    	// start in milliseconds. The bucket width aims at 20 buckets, then 10, then falls back to
    	// 1 minute: a range of 100 gives 5, 15 gives 15/20=0 then 15/10=1, and 5 gives 0, 0, then
    	// 1.
    	int range = al.to - al.from;		
		int x = range / 20;
		if(x==0)	x=range / 10;
		if(x == 0)	x=1;
		
		Iterator resources = al.list.iterator();
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // start of the current day, shifted back by nine hours
        long today = (SSOUtil.getTime()/86400000L*86400000L) - 32400000L;
        
        	// Adds one series per resource. Each bucket becomes a category labelled "HH:mm-HH:mm"
        	// holding the count getCount reports for that resource between i and nextI. When to is
        	// not above from, the inner loop adds nothing.
        	while(resources.hasNext()){
        		
        		AccessLog.Resource r = (AccessLog.Resource) resources.next();
        		
    			// Buckets start at from, and the last one is cut short at to.
    			// Example: from 0, to 100, x 30 gives 0-30, 30-60, 60-90 and 90-100.
    			for(int i=al.from;i<al.to;i+=x){
    			
    				int nextI = i+x;
        			if(i+x>al.to) nextI = al.to; 
        			
    				long _from = today + i*60*1000;
    				long _to = today + nextI*60*1000;
    				
    				int count =al.getCount(i,nextI,true,r.resource.toString());
    				
    				dataset.addValue(
    						count,
    						r.resource.toString(),
    						sdf.format(new Date(_from))+"-"+sdf.format(new Date(_to))
    						);
        		}
        	}
        return dataset;
   }

    public static void createBarChart(AccessLog al, int w, int h)
            throws IOException {
            
	            _chart = null;
	        
	            CategoryDataset dataset = createDatasetBar(al);
	            
	            JFreeChart chart =
	                ChartFactory.createBarChart("Access Status", "Time", "Count", dataset,
	                    PlotOrientation.VERTICAL, true, true, false);
	
	            CategoryPlot plot = (CategoryPlot) chart.getPlot();
	            CategoryAxis domainAxis = plot.getDomainAxis();
	            // Tilts the category labels 45 degrees so the long time-range labels do not
	            // overlap.
	            domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
	
	            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
	            // Integer tick units keep the count axis on whole numbers.
	            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	
	            _chart = panel2Bytes(chart, w, h);
     }
    
    /**
     * The time-series collection from createDatasetLine also serves as an interval dataset, and
     * the x axis is date-based.
     */
    public static void createXYBarChart( AccessLog log, int w, int h) throws IOException {
		_chart = null;
		IntervalXYDataset dataset = createDatasetLine(log);
		JFreeChart chart = ChartFactory.createXYBarChart("Access Status","Time",true,"Count",dataset,
		      PlotOrientation.VERTICAL, true, true, false);
		_chart = panel2Bytes(chart, w, h);
    }
    
    public static void createLineChart( AccessLog log, int w, int h) throws IOException {
		_chart = null;
		XYDataset dataset = createDatasetLine(log);
		JFreeChart chart = ChartFactory.createTimeSeriesChart("Access Status","Time","Count",dataset,true,true,false);
		
		XYPlot plot = (XYPlot) chart.getPlot();
	    NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
	    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		_chart = panel2Bytes(chart, w, h);
    }
    
    /**
     * Builds one TimeSeries per resource, with the same bucket-width rule as createDatasetBar.
     * Each point sits at the minute where its bucket starts and holds getCount for that bucket.
     */
    public static IntervalXYDataset createDatasetLine(AccessLog log) {
       
    	Iterator itr = log.list.iterator();
        TimeSeriesCollection tsc = new TimeSeriesCollection();
         
        // start of the current day, shifted back by nine hours
        long today = (SSOUtil.getTime()/86400000L*86400000L) - 32400000L;
        
        int range = log.to - log.from;
        
		int x = range / 20;
		if(x==0)	x=range / 10;
		if(x == 0)	x=1;
        
    	while(itr.hasNext()){
    		AccessLog.Resource r = (AccessLog.Resource) itr.next();        		
    		TimeSeries timeseries = new TimeSeries(r.resource.toString(), org.jfree.data.time.Minute.class);
			
			for(int i=log.from;i<log.to;i+=x){
				long _from = today + i*60*1000;
				
				int nextI = i+x;
    			if(i+x>log.to) nextI = log.to;
    			
				int count =log.getCount(i,nextI,true,r.resource.toString());
				// addOrUpdate replaces any earlier value for the same minute instead of failing on
				// a duplicate period.
				timeseries.addOrUpdate(new Minute(new Date(_from)), count);
    		}
			
			tsc.addSeries(timeseries);
    	}

    	return tsc;
    }
}

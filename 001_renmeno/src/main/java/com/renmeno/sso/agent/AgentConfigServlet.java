/*
 * Serves the agent configuration over HTTP. init hands two servlet init parameters to EAMFilter.
 * GET and POST both go through processServletRequest, which does one of two things: it returns the
 * whole agent configuration as one encrypted payload, or it applies a hex-encoded set of
 * properties, saves them and reloads the filter. Both operations read and change, in place, the
 * configuration object from SSOAgentConf.getConfig. A missing or unknown operation type is
 * rejected with HTTP 406, and so are failures inside either operation.
 */
package com.renmeno.sso.agent;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.configuration.ConfigurationUtil;
import com.renmeno.sso.configuration.SSOAgentConf;
import com.renmeno.sso.exception.SSOException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.Configuration;

/**
 * Servlet that reads and updates the SSO agent configuration.
 */
public class AgentConfigServlet extends HttpServlet
{
	private static final long serialVersionUID = -674478811664715250L;
	
	public static final String AGENTCONFIG = "__tmax_eam_agent_config__";
	
	// Parameter name
    public final static String PARAM_OPERATION_TYPE = new String("PARAM_OPERATION_TYPE");
    
    // Parameter name
    public final static String PARAM_GENERAL_CONFIG = new String("PARAM_GENERAL_CONFIG");
    
    public final static String PARAM_TARGET = new String("PARAM_TARGET");
    public final static String PARAM_ELEMENT = new String("PARAM_ELEMENT");
    
    // **** operation type ****///////////////////////////////////////////////
    /** update general config */
    public final static String TYPE_UPDATE_GENERAL_CONFIG = new String("TYPE_UPDATE_GENERAL_CONFIG");

    /** get configuration */
    public final static String TYPE_GET_CONFIGURATION = new String("TYPE_GET_CONFIGURATION");

    /**
     * Literal marker written between the msg line and the encrypted payload, with no separator
     * after it, so a reader has to split the response body on this text.
     */
    public final static String ENCRYPTED_CONFIG = new String("ENCRYPTED_CONFIG");
    
    static boolean reload;
    static String confpath;
    
    public void init(ServletConfig config) throws ServletException
	{
		// getInitParameter gives null for an absent parameter, and EAMFilter.init receives both
		// paths exactly as read.
		String path= config.getInitParameter("com.renmeno.eam.filter.config.path");
		
		String integrityConfigPath = config.getInitParameter("com.renmeno.eam.filter.config.integrity.path");
		
		EAMFilter.init(false, path, integrityConfigPath);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException,ServletException
	{
		// GET is routed to doPost, so both methods accept the same parameters and give the same
		// responses.
		doPost(req, resp);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
	{
		String message = "";
		
		try
		{
			// SSOException has to be unchecked, because processServletRequest declares only
			// IOException; it reaches this catch when the operation type is missing or unknown and
			// becomes a 406 carrying its message.
			processServletRequest(req, resp);
		}
		catch(SSOException se)
		{
			se.printStackTrace();
			resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, se.getMessage());
			return;
		}
	}
	
	/**
	 * send data for refreshing manager information
	 */
	private static void sendConfigure(HttpServletResponse response, String message, String configure) throws IOException
	{
		Configuration conf = SSOAgentConf.getConfig();
		// When no configuration is loaded, the client gets a 406 instead of a body.
		if (null != conf)
		{
			response.setContentType("text/plain; utf-8");
			ServletOutputStream out = response.getOutputStream();

			StringBuffer buffer = new StringBuffer();

			buffer.append("msg=");
			buffer.append(message);
			buffer.append("\n");
			// The body is a msg= line, then the marker, then the cipher text; the get operation
			// passes an empty message, giving msg=, a newline, ENCRYPTED_CONFIG and the payload.
			out.write(buffer.toString().getBytes("utf-8"));
			out.print(ENCRYPTED_CONFIG);
			out.write(configure.getBytes("utf-8"));
			out.flush();
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "SSOAgent configuration properties is null");
		}
    }
	
	/**
	 * process servlet request
	 */
	private static void processServletRequest(HttpServletRequest request, HttpServletResponse response)
	throws IOException
	{
		String message = "";
		boolean result = false;
		String operationType = request.getParameter(AgentConfigServlet.PARAM_OPERATION_TYPE);

		// Only the two operation constants are accepted, compared by value with equals.
		if(operationType == null || !(operationType.equals(AgentConfigServlet.TYPE_UPDATE_GENERAL_CONFIG) ||
				operationType.equals(AgentConfigServlet.TYPE_GET_CONFIGURATION)))
		{
			throw new SSOException("Unsupported operation type");
		}

		try
		{
			if (operationType.equals(AgentConfigServlet.TYPE_UPDATE_GENERAL_CONFIG))
			{
				// **** Update General Config *********************************
				String encodedConfig = request.getParameter(PARAM_ELEMENT);

				// Any exception thrown while decoding PARAM_ELEMENT or converting it to a map is
				// caught by the outer catch and sent as a 406.
				String config = CommonUtil.decodeFromHex(encodedConfig);

				HashMap map = ConfigurationUtil.convertConfigurationToHashMap(config);

				// A false result means no update was applied or saved, and the filter is reloaded
				// only after a successful save.
				result = updateGeneralConfigure(map);

				if(result)
				{
					// Blue text reports a successful reload, and red text reports a failed reload
					// or a failed save; the message codes are resolved through Common.format.
					if( EAMFilter.reload(true, false) )
					{
						message =  message+"<font color=blue>("+ Common.format(1100077, null, false) +")</font>";
					}
					else
					{
						message =  message+"<font color=red>("+ Common.format(1100081, null, false) +")</font>";
					}
				}
				else
				{
					message =  message+"<font color=red>("+ Common.format(1100078, null, false) +")</font>";
				}
				
				// The update reply is only the msg line, without the encrypted marker used by the
				// get operation.
				response.setContentType("text/plain; utf-8");
				ServletOutputStream out = response.getOutputStream();
	
				StringBuffer buffer = new StringBuffer();
				
				buffer.append("msg=");
				buffer.append(message);
				buffer.append("\n");
				out.write(buffer.toString().getBytes("utf-8"));
				out.flush();
			}
			else if(operationType.equals(AgentConfigServlet.TYPE_GET_CONFIGURATION))
			{
				Configuration config = SSOAgentConf.getConfig();
				
				Properties propertiesConfig = new Properties();
				
				// Each key is copied with its string value into Properties and then into a
				// TreeMap, so the serialized map lists its keys in sorted order.
				Iterator iterator = config.getKeys();
				while (iterator.hasNext())
				{
					String key = (String)iterator.next();
					propertiesConfig.put(key, config.getString(key));
				}
				
				SortedMap map = Collections.synchronizedSortedMap(new TreeMap(propertiesConfig));
				
				String encryptedConfigure = null;
				try
				{
					// new String turns the serialized bytes into text using the platform default
					// charset before encryption; an encryption error ends the request with its own
					// 406 message.
					encryptedConfigure = SimpleEnker2.encrypt( new String(CommonUtil.toBytes(map)) );
				}
				catch (Exception e)
				{
					e.printStackTrace();
					response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "encrypted fail");
					return;
				}
				
				sendConfigure(response, message, encryptedConfigure);
				
			}
		}
		catch(Exception e)
		{
			// Any other exception, including an IOException while writing the body, is reported as
			// a 406 with the exception message.
			message = e.getMessage();
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, message);
			return;
		}
	}
	
	/**
	 * Applies the given properties to the agent configuration and saves it.
	 */
	private static boolean updateGeneralConfigure(Map config) throws IOException
	{
		if( null == config )
		{
			// A null map counts as a failed update, and nothing is saved.
			return false;
		}
		
		Configuration configuration = SSOAgentConf.getConfig();
		
		// old property
		Properties oldProperties = new Properties();
		
		Iterator iteratorOld = configuration.getKeys();
		while (iteratorOld.hasNext())
		{
			String key = (String)iteratorOld.next();
			oldProperties.put(key, configuration.getString(key));
		}
		
		Properties properties = new Properties();
		// Properties is a Hashtable, so any null key or value throws NullPointerException here,
		// ending the request with a 406 before any property is changed.
		properties.putAll(config);
		
		// set new properties
		Set keys = properties.keySet();
		Iterator iteratorNew = keys.iterator();
		while (iteratorNew.hasNext())
	    {
			String key = (String) iteratorNew.next();
			// setProperty replaces the value of each given key on the shared configuration; keys
			// missing from the map keep their current values, and none are removed.
			configuration.setProperty(key, properties.get(key));
	    }
		
		// The changed in-memory configuration is written to the file named by
		// SSOAgentConf.getConfigFile, and the update's result is whatever that save returns.
		return SSOAgentConf.saveConfigure(configuration, SSOAgentConf.getConfigFile());
	}
}

/*
 * Servlet that starts the SSO server from its init parameters and then serves three operations
 * chosen by PARAM_OPERATION_TYPE. The update operation saves hex-encoded settings to the
 * configuration file and reloads the server. The read operation returns the whole configuration,
 * sorted and encrypted, and the third answers a plain "ok" probe. GET is handled exactly like
 * POST, and an unsupported operation or any failure inside an operation ends as HTTP 406 with a
 * message. Updates and reads both go through the static SSOServerConf, so they act on the
 * configuration SSOServer has loaded.
 */
package com.renmeno.sso.server;

import com.renmeno.SimpleEnker2;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.CommonUtil;
import com.renmeno.sso.configuration.ConfigurationUtil;
import com.renmeno.sso.configuration.SSOServerConf;
import com.renmeno.sso.exception.SSOException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.Configuration;

public class ServerConfigServlet extends HttpServlet {
	
	public static final String SERVER_CONFIG = "__tmax_sso_server_config__";
	
	/**
	 * 수행할 연산의 종류를 지정한다. 
	 */
	public static final String PARAM_OPERATION_TYPE	= new String("PARAM_OPERATION_TYPE");
	public static final String PARAM_GENERAL_CONFIG	= new String("PARAM_GENERAL_CONFIG");
	/**
	 * TYPE_UPDATE_GENERAL_CONFIG 연산을 사용할때 동반 되어져야 하는 파라미터(hex 인코딩된 설정)
	 */
	public static final String PARAM_ELEMENT	= new String("PARAM_ELEMENT");
	/**
	 * 일반 정보를 업데이트 한다.
	 */
	public static final String TYPE_UPDATE_GENERAL_CONFIG 	= new String("TYPE_UPDATE_GENERAL_CONFIG");
	/**
	 * 현재의 값들을 반환한다.
	 */
	public static final String TYPE_GET_CONFIGURATION 		= new String("TYPE_GET_CONFIGURATION");
	/**
	 * 아무연산도 하지 않고 에러 발생 여부를 확인하기 위해서 사용
	 */
	public static final String TYPE_NONE 					= new String("TYPE_NONE");
	
	/**
	 * Marker written between the msg line and the encrypted payload, with no separator after it.
	 */
	public static final String ENCRYPTED_CONFIG = new String("ENCRYPTED_CONFIG");

	/**
	 * Reload is enabled only for the exact strings "yes" or "true"; null or any other spelling or
	 * case gives false. A failure in SSOServer.init is rethrown as ServletException, so the
	 * container does not put the servlet into service.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		
		// Load configuration file
		boolean reload 			= false;
		
		String configReload 	= config.getInitParameter("com.renmeno.sso.server.reload");
		String configPath 		= config.getInitParameter("com.renmeno.sso.server.config.path");
		String integrityConfigPath 		= config.getInitParameter("com.renmeno.sso.server.config.integrity.path");
		
		reload = ("yes".equals(configReload) || "true".equals(configReload)) ? true : false;
		
		try {
			SSOServer.init(reload, configPath, integrityConfigPath);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException("SSO server initialization failed", e);
		}
		
		
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		this.doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		
		try {
			// Execute procedure
			processServletRequest(request, response);
		} catch (SSOException se) {
			se.printStackTrace();
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, se.getMessage());
		}
	}
	/**
	 * 
	 * @param response 클라이언트로 응답
	 * @param message 메시지
	 * @param configure 암호화된 설정
	 * @throws IOException
	 */
	private static void sendConfigure(HttpServletResponse response, String message, String configure) throws IOException{
		// Writes "msg=" with the message and a newline, then the marker, then the encrypted text,
		// all in UTF-8. A null configuration sends 406 instead.
		if(SSOServerConf.getConfig() != null){
			response.setContentType("text/plain; utf-8");
			ServletOutputStream out = response.getOutputStream();
			
			out.write(new StringBuffer()
				.append("msg=").append(message).append("\n")
				.toString().getBytes("utf-8"));
			
			out.print(ENCRYPTED_CONFIG);
			
			out.write(configure.getBytes("utf-8"));
			out.flush();

		}else{
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "SSOServer configuration properties is null");
		}
	}
	
	
	/**
	 * PARAM_OPERATION_TYPE에 따라 설정을 업데이트하거나 반환한다.
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private static void processServletRequest(HttpServletRequest request, HttpServletResponse  response) 
		throws  IOException {
		String message =  "";
		boolean result = false;
		
		// Validation happens before the try block, so a missing or unknown type reaches doPost as
		// SSOException and becomes a 406 there.
		String operationType = request.getParameter(PARAM_OPERATION_TYPE);
		if(operationType == null || 
			(
				!operationType.equals(TYPE_UPDATE_GENERAL_CONFIG) && 
				!operationType.equals(TYPE_GET_CONFIGURATION) && 
				!operationType.equals(TYPE_NONE))){ //지원하지 않는 operation을 하려 한다.
			throw new SSOException("Unsupported operation type");
		}
		
		try{
			if(operationType.equals(TYPE_UPDATE_GENERAL_CONFIG)){
				
				String encodedConfig = request.getParameter(PARAM_ELEMENT);
				// The element is hex-decoded into text, then parsed into a key-value map for
				// updateGeneralConfigure.
				String config = CommonUtil.decodeFromHex(encodedConfig);
				
				HashMap map = ConfigurationUtil.convertConfigurationToHashMap(config);
				

				// Update configure
				result = ServerConfigServlet.updateGeneralConfigure(map);
				
				// The server reloads only after a successful save. The message reports reload
				// success (1100077), reload failure (1100081) or save failure (1100078) as colored
				// HTML.
				if(result){// reload local configure
					if(SSOServer.reload()){
						message = message + "<font color=blue>("
						+ Common.format(1100077, null, false) + ")</font>";
					}else{
						message = message + "<font color=red>("
						+ Common.format(1100081, null, false) + ")</font>";
					}
				}else{
					message = message + "<font color=red>("
					+ Common.format(1100078, null, false) + ")</font>";
				}
				
				response.setContentType("text/plain; utf-8");
				ServletOutputStream out = response.getOutputStream();
				
				out.write(new StringBuffer()
					.append("msg=").append(message).append("\n")
					.toString().getBytes("utf-8"));
				out.flush();
			}else if(operationType.equals(TYPE_GET_CONFIGURATION)){
				
				// A null configuration fails at getKeys, and the outer catch turns that into a
				// 406.
				Configuration config = SSOServerConf.getConfig();
				
				Common.println("config request");
				
				Properties propertiesConfig = new Properties();
				
				Iterator iterator = config.getKeys();
				while (iterator.hasNext()){
					String key = (String) iterator.next();
					propertiesConfig.put(key, config.getString(key));
				}

				//sort
				SortedMap map = Collections.synchronizedSortedMap(new TreeMap(propertiesConfig));
				
				String encryptedConfigure = null;
				//encrypt
				try{
					// The map is serialized by CommonUtil.toBytes, made into a String with the
					// platform charset, then encrypted. An encryption failure sends its own 406
					// and returns early.
					encryptedConfigure = SimpleEnker2.encrypt(new String((CommonUtil.toBytes(map))));
				}catch(Exception e){
					e.printStackTrace();
					response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "encrypted fail");
					return;
				}
				
				sendConfigure(response, message, encryptedConfigure);
			}else if(operationType.equals(TYPE_NONE)){
				response.setContentType("text/plain; utf-8");
				ServletOutputStream out = response.getOutputStream();
				
				out.write(new StringBuffer()
					.append("ok")
					.toString().getBytes("utf-8"));
				out.flush();
			}
		}catch(Exception e){
			message = e.getMessage();
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, message);
		}
		
	}

	/**
	 * Returns false for a null map. Each entry is written onto the live configuration, keys absent
	 * from the map stay unchanged, and the return value is the result of saving to the
	 * configuration file. Copying into Properties first means a null key or value throws
	 * NullPointerException.
	 */
	private static boolean updateGeneralConfigure(Map config) throws IOException {
		if(null == config) {
			return false;
		}
		Configuration configuration = SSOServerConf.getConfig();

		Properties properties = new Properties();
		properties.putAll(config);
		
		Iterator iterator = properties.keySet().iterator();
		while(iterator.hasNext()) {
			String key = (String) iterator.next();
			configuration.setProperty(key, properties.get(key));
		}
		
		// Write configure
		return SSOServerConf.saveConfigure(configuration, SSOServerConf.getConfigFile());
	}
	
}

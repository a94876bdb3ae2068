package com.renmeno.sso.server;

import com.renmeno.SimpleEnker2;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class TmaxSessionListener implements HttpSessionListener
{

    ServletContext context;
    
    public void sessionCreated(HttpSessionEvent event) {
		
    }

	/**
	 * Releases the registration (token, session info, logout URLs) under the ending session's index
	 * attribute (the encrypted cookie value; an enhanced index keeps its plain index before the first '|').
	 * A non-String value there makes the cast throw.
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession sess = event.getSession();
		String sessionIdx = (String) sess.getAttribute("__tmax_eam_session_index__");
		if(sessionIdx != null){
			SSOServer.getSessionContextManager().removeRegistedInfomation(SimpleEnker2.decrypt(sessionIdx).split("\\|")[0], new ArrayList());
		}
	}
	


}

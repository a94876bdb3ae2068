package com.renmeno.sso.filter;

import java.util.LinkedList;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 인증으로 획득한 사용자 정보를 세션 데이터와 브라우저 쿠키로 저장한다.
 */
public class TmaxCookie {
    /**
     * keys/values 쌍을 세션 속성으로 저장하고, TMAXSSOAUTH 및 TMAXSSOCLOS 쿠키를 설정한 뒤
     * 세션에 "Authenticated" 표시를 남긴다.
     */
    public static void setCookie(HttpSession session, HttpServletResponse response, LinkedList keys, LinkedList values, String userid, String simpleAuthString){
      int i, keyslen;
      
      keyslen = keys.size();
      for(i=0; i<keyslen; i++)
	session.setAttribute((String)keys.get(i), (String)values.get(i));

      Cookie cookie_vc = new Cookie("TMAXSSOAUTH", "yes");
      cookie_vc.setPath("/");
      Util.debugmsg(3, SSOConf.debug, "[Filter] TmaxCookie : set cookie name="+cookie_vc.getName()+" maxage="+cookie_vc.getMaxAge());
      response.addCookie(cookie_vc);
      
      Cookie cookie_vc2 = new Cookie("TMAXSSOCLOS", simpleAuthString);
      cookie_vc2.setPath("/");
      Util.debugmsg(3, SSOConf.debug, "[Filter] TmaxCookie : set cookie name="+cookie_vc2.getName()+" maxage="+cookie_vc2.getMaxAge());
      response.addCookie(cookie_vc2);

      session.setAttribute("Authenticated", "true");
    }
}

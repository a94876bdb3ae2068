/*
 * Background thread that asks SessionContextManager once a minute to purge tokens older than
 * tokenValidTime, until destroy clears its flag.
 */
package com.renmeno.sso.server;

import java.util.ArrayList;
import java.util.List;

public class InvalidTokenChecker extends Thread
{
	private volatile boolean init;
	private int tokenValidTime;
	private SessionContextManager sessionContextManager;

	InvalidTokenChecker(SessionContextManager sessionContextManager, int tokenValidTime)
	{
		this.sessionContextManager = sessionContextManager;
		this.tokenValidTime = tokenValidTime;
		init = true;
	}
	public void run()
	{

		//1분마다 유효하지 않은 토큰을 제거한다.
		while(init)
		{
			try
			{
				// A destroy call is noticed only after this sleep ends, so the thread can run up
				// to a minute longer, and exceptions are printed without ending the loop.
				sleep(60000);

				List syncMsgs = new ArrayList();
				sessionContextManager.checkInvalidToken(tokenValidTime, syncMsgs);

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	public void destroy()
	{
		init = false;
	}
}

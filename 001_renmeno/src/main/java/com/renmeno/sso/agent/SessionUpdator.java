/*
 * Queues session IDs and repeatedly tries, on a timer thread, to send each one to a fixed host,
 * port and URL through SSOUtil. init must run first: it creates the shared list and starts the
 * timer, whose task calls run every period milliseconds after the initial delay. addListSessionID
 * appends to the list under its lock, run drains the list and requeues failures, and fini stops
 * the timer.
 */
package com.renmeno.sso.agent;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;

import java.io.IOException;
import java.util.ArrayList;

public class SessionUpdator extends Thread
{
	private long delay = 500;
	private long period = 200;

	private String destinationIP;
	private int destinationPort;
	private String destinationURL;

	private ArrayList sessionList;

	private java.util.Timer timer;


	public void init(String hostIP, int hostPort, String destinationURL)
	{
		destinationIP = hostIP;
		destinationPort = hostPort;
		this.destinationURL = destinationURL;

		sessionList = new ArrayList();
		timer = new java.util.Timer();
		timer.schedule(new CheckerTimerTask(this), delay, period);
	}

	/**
	 * The value only changes the schedule if set before init, because init reads period once when
	 * it schedules the task.
	 */
	public void setDelay(int period)
	{
		this.period = period;
	}


	public synchronized void addListSessionID(String sessionID)
	{
		// A null ID is ignored, so the cast to String in run never sees null.
		if(null == sessionID) { return; }
		synchronized(sessionList)
		{
			sessionList.add(sessionID);
		}
	}


	public void run()
	{
		// Sending works on a snapshot outside the lock, so callers adding IDs are not blocked by
		// network calls.
		ArrayList copySessionList = new ArrayList();

		if(null == sessionList) { return; }

		synchronized(sessionList)
		{
			copySessionList.addAll(sessionList);

			for(int i=sessionList.size(); i>0; i--)
			{
				sessionList.remove(0);
			}
		}

		boolean ret = false;
		// i advances only on failure, because a success removes the element and shifts the next
		// one into slot i. With [a,b,c] and only b failing, the copy ends as [b] and is put back
		// for the next tick.
		for(int i=0; i<copySessionList.size(); )
		{
			String sessionID = (String)copySessionList.get(i);
			ret = send(destinationIP, destinationPort, sessionID);
			if(ret)
			{
				copySessionList.remove(i);
			}
			else
			{
				i++;
			}
		}

		// put back the sessions that could not be sent
		synchronized(sessionList)
		{
			sessionList.addAll(copySessionList);
		}
	}

	private boolean send(String destinationIP, int destinationPort, String sessionID)
	{
		String dummy = "dummy";
		boolean ret = false;
		try 
		{
			// Any exception becomes false, so the ID stays queued and is retried on a later tick.
			ret = SSOUtil.sendWithSessionID(destinationIP, destinationPort, destinationURL, sessionID, dummy);
		}
		catch(java.net.UnknownHostException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(IOException e)
		{
			Common.println(e.getMessage() + " ip " + destinationIP + ":" + destinationPort);
			e.printStackTrace();
			return false;
		}

		return ret;
	}

	public void fini()
	{
		if(null != sessionList)
		{
			for(int i=0, size=sessionList.size(); i<size; i++)
			{
				sessionList.remove(0);
			}
		}

		if(null != timer)
		{
			timer.cancel();
			// Nulling the timer makes a second fini skip the cancel.
			timer = null;
		}
	}

	private static class CheckerTimerTask extends java.util.TimerTask 
	{
		SessionUpdator sessionUpdator;

		CheckerTimerTask(SessionUpdator sessionUpdator) { this.sessionUpdator = sessionUpdator; }

		public void run()
		{
			sessionUpdator.run();
		}
	}
}

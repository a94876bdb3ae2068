/*
 * Keeps SSOUtil's clock offset aligned with a time source read through TimeDiffer: start measures
 * the offset once on the calling thread, then repeats it on a timer every interval hours, and
 * reset cancels that timer.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.logger.SSOSystemLogger;
import com.renmeno.util.TimeDiffer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NTPSync {
  private Timer timer;
  SSOSystemLogger logger;
  String serviceAgent;
  public boolean start(int interval, String serviceAgent, SSOSystemLogger logger){
    reset();
    this.serviceAgent = serviceAgent;
    Task tt = new Task(serviceAgent, logger);
    tt.run();
    timer = new Timer();
    // The interval is in hours: 2 gives 7,200,000 ms for both the first delay and the period;
    // Timer rejects a negative delay and a period that is zero or less.
    timer.schedule(tt, interval*60*60*1000L, interval*60*60*1000L);
    this.logger = logger;
    return true;
  }

  public void reset() {
    if(timer != null){
      timer.cancel();
      timer = null;
      // Logs only when a timer was running, using the logger from the previous start.
      logger.info(serviceAgent,1000072,Common.format(1000072,null));
    }
  }

  static class Task extends TimerTask{
    private SSOSystemLogger logger;
    private String serviceAgent;
    Task(String serviceAgent, SSOSystemLogger logger){
      this.logger = logger;
      this.serviceAgent = serviceAgent;
    }
    public void run(){
      Date date = TimeDiffer.getDate();
      if(date != null){
        long curr = date.getTime();
        // The offset is source time minus local time: a source reading of 1,000,500 against a
        // local 1,000,000 gives 500, which initTime receives.
        long t = curr - System.currentTimeMillis();
        SSOUtil.initTime(t);
        logger.debug(serviceAgent,1000071,Common.format(1000071,new Object[]{Common.formatDate(curr),String.valueOf(curr),String.valueOf(t)}));
      }else {
        logger.debug(serviceAgent,1000071,Common.format(1200054,null));
      }
    }
  }
}

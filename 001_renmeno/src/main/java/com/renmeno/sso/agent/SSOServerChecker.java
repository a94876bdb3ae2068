/*
 * Tracks which SSO server an agent should talk to. init validates and normalizes the master and
 * optional slave base paths and runs one check at once; start then repeats the check on a Timer
 * every interval milliseconds until stop. Each check sends a heartbeat to the master and falls
 * back to the slave. It then sets the register, distributor, disposer, handshake,
 * check-registration and updator URLs from the live server's base path, or to null when neither
 * answers. checkAlive also records the offset between server and local clocks and watches the
 * server's unique id. When that id changes it raises the master and slave handshake flags, which
 * check passes to SSOTokenManager.initializeKeyExchange.
 */
package com.renmeno.sso.agent;

import com.renmeno.sso.common.Common;
import com.renmeno.sso.common.HttpConnection;
import com.renmeno.sso.common.SSOUtil;
import com.renmeno.sso.logger.SSOSystemLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * it is checker for ssoserver.<br>
 * it checks ssoserver per checker interval<br>
 */
public class SSOServerChecker
{
    public  static final String FILE_REGISTER              = "__tmax_eam_server__?tmaxsso_action=" + 
    	Common.ACTION_TOKEN_REGISTRATION;
    
    public  static final String FILE_DISTRIBUTOR              = "__tmax_eam_server__?tmaxsso_action=" + 
    	Common.ACTION_TOKEN_DISTRIBUTION;
    
    public  static final String FILE_DISPOSER              = "__tmax_eam_server__?tmaxsso_action=" + 
    	Common.ACTION_TOKEN_DELETION;
    
    public  static final String HANDSHAKE = "__tmax_eam_server__?tmaxsso_action=" + 
    	Common.ACTION_HANDSHAKE;
    
    public  static final String CHECK_REGISTRATION = "__tmax_eam_server__?tmaxsso_action=" + 
    	Common.ACTION_CHECK_REGISTRATION;
    
    public  static final String FILE_UPDATOR               = "__tmax_eam_server__?tmaxsso_action=" +
    	Common.ACTION_TOKEN_UPDATION;
    
    public  static final String REQUEST_CONFIRM_SCRIPT              = "__tmax_eam_server__?tmaxsso_action=" + 
    	Common.ACTION_REQUEST_CONFIRM_SCRIPT;
    
    private static String SERVER_HEARTBEAT_CHECK;
    public  void setCheckAgentName( String name )
    {
        this.checkAgentName = name;
    }
    private String                 masterParentPath;
    private String                 slaveParentPath;
    private String                 register;
    private String                 distributor;
    private String 				   disposer;
    private String                 handshake;
    private String                 serviceAgent;
    private String                 checkreg;
    private String                 updator;
    private String				   confirmScriptURL;
    
    /**
     * Set from outside through needHandshake(boolean); the next successful heartbeat clears it and
     * raises both server flags, just as a change of server unique id does.
     */
    private boolean                needHandshake = false;
    
    /**
     * Unique id reported by the last server that answered; it stays null until the first
     * successful heartbeat.
     */
    private String                 serverUniqueID;
    private Timer                  timer;
    /**
     * Delay before the first scheduled run and period between runs, in milliseconds as Timer
     * expects; it must be positive, or Timer.schedule throws IllegalArgumentException.
     */
    private long                   interval;
    private String                 checkAgentName;
    public SSOSystemLogger           ssoLogger;
    /**
     * True while the master still needs a key exchange; after each check that picks the master it
     * holds the negation of initializeKeyExchange's result, and it is raised whenever the slave is
     * picked or no server answers.
     */
    private boolean                masterNeedHandshake = false;
    /**
     * Mirror of the master flag: it is updated after each check that picks the slave and raised
     * whenever the master is picked or no server answers.
     */
    private boolean                slaveNeedHandshake = false;
    
    /**
     * action before SSOServerChecker is used 
     * 
     * @param name serviceAgent name which is unique
     * @param masterParentPath ActiveSSOServer Path
     * @param slaveParentPath SecondarySSOServer Path
     * @param interval heartbeat interval time
     * @param ssoLogger logger for checker messages
     * @throws IllegalArgumentException if name or masterParentPath is null
     */
    public boolean init(
         String    name, 
         String    masterParentPath, 
         String    slaveParentPath, 
         long      interval,
         SSOSystemLogger ssoLogger
    ) 
    {
        // Name and master path are required, and the slave path is optional.
        if(null==name)
        {
            throw new IllegalArgumentException(Common.format(1200045, new Object[]{"service agent"}));
        }
        if(null==masterParentPath)
        {
            throw new IllegalArgumentException(Common.format(1200045, new Object[]{"master server path"}));
        }
        
        this.serviceAgent    = name;
        this.masterParentPath = masterParentPath;
        
        if(!this.masterParentPath.endsWith("/"))
        {
            this.masterParentPath = this.masterParentPath + "/";
        }

        this.slaveParentPath = slaveParentPath;

        if(this.slaveParentPath != null)
        {
	        // A blank slave path becomes null, so check never tries a slave.
	        if(this.slaveParentPath.trim().length() == 0)
	        {
	            this.slaveParentPath = null;
	        }
   	        else if(!this.slaveParentPath.endsWith("/"))
            {
   	        	this.slaveParentPath = this.slaveParentPath + "/";
            }
        }
        
        this.interval        = interval;
        this.ssoLogger       = ssoLogger;
        // The first check runs on the caller's thread, so the endpoint getters hold values, or
        // nulls, before start schedules anything; it uses ssoLogger, which is why it comes after
        // the assignments.
        check(); // first check at this time
        return true;
    }
    
    /**
     * start this SSOServerChecker 
     */
    public void start() 
    {
        // start must follow init, because it uses interval and ssoLogger; new Timer() runs its
        // thread as a non-daemon.
        timer     = new Timer();
        
        // A task left from an earlier start is reused, and scheduling a task that is already
        // scheduled throws IllegalStateException, so stop has to run between two calls to start.
        if( checkTask == null )
        {
            checkTask = new CheckTask( this );
        }
        
        timer.schedule( checkTask, interval, interval);
        ssoLogger.info(serviceAgent, 2100005, Common.format( 2100005, null ));
    }
    
    /**
     * stop checker
     */
    public void stop()
    {
        if( timer != null )
        {
            if( checkTask != null )
            {
                // A cancelled TimerTask cannot be scheduled again, which is why checkTask is set
                // to null and start builds a new one.
                checkTask.cancel();
            }

            timer.cancel();
            checkTask = null;
            timer     = null;
            ssoLogger.info(serviceAgent, 2100006, Common.format( 2100006, null ));
        }
        
        // These four endpoints are cleared even when no timer was running, so their getters return
        // null until check runs again.
        this.disposer = null;
        this.distributor    = null;
        this.register   = null;
        this.updator    = null;
    }
    
    private TimerTask checkTask;
    
    /**
     * The URL getters return what the latest check chose; values change on the timer thread and
     * are null when no server answered.
     */
    public String getRegister()
    {
        return register;
    }
    
    public String getDistributor()
    {
        return distributor;
    }
    
    public String getDisposer()
    {
        return disposer;
    }
    
    public String getUpdator()
    {
        return updator;
    }
    
    public String getHandshakeURL()
    {
        return handshake;
    }
    
    /**
     * @return Returns the checkreg.
     */
    public String getCheckRegistration()
    {
        return checkreg;
    }
    
    public boolean isNeedHandshake()
    {
        return needHandshake;
    }
    public void needHandshake( boolean need )
    {
        this.needHandshake = need;
    }
    
    public boolean masterNeedHandshake()
    {
        return masterNeedHandshake;
    }
    public void masterNeedHandshake( boolean need )
    {
        this.masterNeedHandshake = need;
    }
    
    public boolean slaveNeedHandshake()
    {
        return slaveNeedHandshake;
    }
    public void slaveNeedHandshake( boolean need )
    {
        this.slaveNeedHandshake = need;
    }
    /**
     * Generate HeartBeatCheck Request Url 
     * @param serverURL server base path
     * @return heartbeat check URL for the given server
     */
    private String getRequestHeartBeatCheckServerURL(String serverURL )
    {
        String heartbeatCheck = "__tmax_eam_server__?tmaxsso_action=" + 
        Common.ACTION_HEARTBEAT_CHECK + "&" + "tmaxsso_serv" + "=" + serviceAgent;
    	StringBuffer buffer= new StringBuffer();
        buffer.append(serverURL);
        buffer.append(heartbeatCheck);

        return buffer.toString();
    }
    
    public String getConfirmScriptURL()
    {
    	return confirmScriptURL;
    }
    
    /**
     * check it is possible to send VAR request message.<br>
     */
    private void check()
    {
        String masterServerURL = getRequestHeartBeatCheckServerURL(masterParentPath);
        String secondaryServerURL = getRequestHeartBeatCheckServerURL(slaveParentPath);
        
        // handshake points at the master before the heartbeat, and each branch below sets it
        // again, to null when no server answers.
        handshake = masterParentPath+HANDSHAKE;
        // The master is tried first on every run, so the agent moves back to it as soon as it
        // answers again.
        if(checkAlive( masterServerURL ))
        {
            register     = this.masterParentPath + FILE_REGISTER;
            distributor        = this.masterParentPath + FILE_DISTRIBUTOR;
            disposer      = this.masterParentPath + FILE_DISPOSER;
            handshake    = this.masterParentPath + HANDSHAKE;
            checkreg = this.masterParentPath + CHECK_REGISTRATION;
            // Using the master marks the slave as needing a key exchange the next time the slave
            // is picked.
            slaveNeedHandshake = true;
            updator     = this.masterParentPath + FILE_UPDATOR;

            // checkAlive runs before this and may have raised masterNeedHandshake; the flag stays
            // raised until initializeKeyExchange returns true.
            masterNeedHandshake( !SSOTokenManager.initializeKeyExchange( masterNeedHandshake)) ;
        }
        else if(slaveParentPath != null && checkAlive( secondaryServerURL ))
        {
            register     = this.slaveParentPath + FILE_REGISTER;
            distributor        = this.slaveParentPath + FILE_DISTRIBUTOR;
            disposer      = this.slaveParentPath + FILE_DISPOSER;
            handshake    = this.slaveParentPath + HANDSHAKE;
            checkreg = this.slaveParentPath + CHECK_REGISTRATION;
            // Using the slave marks the master as needing a key exchange when it is picked again,
            // and the slave flag is handled as the master's is above.
            masterNeedHandshake = true;
            updator     = this.slaveParentPath + FILE_UPDATOR;
            
            slaveNeedHandshake( !SSOTokenManager.initializeKeyExchange( slaveNeedHandshake)) ;
        }
        else
        {
            // With no server alive, these endpoint getters return null and both servers will need
            // a key exchange.
            register = null;
            distributor    = null;
            disposer      = null;
            handshake  = null;
            checkreg          = null;
            masterNeedHandshake = true;
            slaveNeedHandshake = true;
            updator = null;
            
            ssoLogger.debug(serviceAgent, 2200005, Common.format(2200005, null));
        }
     }
    /**
     * check that SSOServer is alive.<br>
     * it sends heartbeat message to SSOServer and it is processed
     * by SSOServer if heartbeat message receives from SSOServerChecker
     */
    private boolean checkAlive(String serverURL)
    {
        String url = serverURL;
        
        // Heartbeat URLs already carry a query string, so check=alive is joined with an ampersand;
        // the question mark branch covers a URL without one.
        if( url.indexOf( '?' ) > 0 )
        {
            url += "&check=alive";
        }
        else
        {
            url += "?check=alive";
        }
        HttpConnection httpConnection = null;
    
        try
        {
            // Connection errors are logged and leave httpConnection null, which falls through to
            // the warning and a false result.
            httpConnection = HttpConnection.getContent(url, false);
        }
        catch(MalformedURLException mue)
        {
            ssoLogger.error( serviceAgent, 2300091, Common.format(2300091, new Object[]{url}), mue);
        }
        catch(IOException e)
        {
            ssoLogger.error( serviceAgent, 2300092, Common.format(2300092, null));
        }

        // Only a 2xx status counts as alive; integer division maps 204 to 2 and 302 to 3.
        if ((null != httpConnection) && ((httpConnection.getCode() / 100) == 2))
        {
            String time = new String(httpConnection.getBody());
            String macValue = httpConnection.getMacValue();

            // A MAC that fails verification makes the server count as not alive, while a response
            // with no MAC is accepted with a warning.
            if(macValue!=null)
            {
                if( !httpConnection.isMacVerified() )
                {
                    ssoLogger.error(serviceAgent, 2300028, Common.format(2300028, new Object[]{macValue}));
                    return false;
                }
            }
            else
            {
                ssoLogger.warn(serviceAgent, 2200006, Common.format(2200006, new Object[]{time}));
            }
            
            // the response body is the server time; keep the offset to the local clock
            try
            {
                // A server time of 1000500 with a local clock of 1000000 stores an offset of 500
                // ms; a body that is not a number is only printed, and the check still succeeds.
                SSOUtil.initTime( Long.parseLong( time ) - System.currentTimeMillis() );
            }
            catch( NumberFormatException ex1 )
            {
                Common.println( Common.format( 1000000, new Object[] { Common.toString( ex1 ) } ) );
            }

            String _serverUID = httpConnection.getServerUID();

            // The first id seen is only stored. A later different id, or a pending needHandshake
            // request, replaces it and raises both server handshake flags so that check starts a
            // new key exchange.
            if(serverUniqueID == null)
            {
                serverUniqueID = _serverUID;
            }
            else if( (!serverUniqueID.equals( _serverUID )) || needHandshake )
            {
                ssoLogger.debug(serviceAgent, 2000008, Common.format(2000008, new Object[]{serverUniqueID,_serverUID}));
                serverUniqueID = _serverUID;
                needHandshake = false;
                masterNeedHandshake = true;
                slaveNeedHandshake = true;
           }

           return true;
        }
        ssoLogger.warn(serviceAgent, 2200007, Common.format(2200007, new Object[]{serverURL}));
        return false;
    }

    /**
     * Static nested task holding an explicit checker reference; it runs check once per timer tick.
     */
    private static class CheckTask extends TimerTask
    {
        SSOServerChecker checker;
        CheckTask( SSOServerChecker checker )
        {
            this.checker = checker;
        }
        public void run() 
        {
            try
            {
                // Exceptions are caught because one escaping a TimerTask would end the Timer
                // thread and stop all later checks.
                checker.check();
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }
}

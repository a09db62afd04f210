package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.Authorization;
import com.evnolia.ars.CommunityFile;
import com.evnolia.ars.ConfigWizard;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.cron;
import com.evnolia.ars.crs.managedentities.ManagedSystems;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.plugins.PluginManager;
import com.evnolia.ars.settings.SettingFile;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.hpsim.HPSIMEndpoint;

import java.io.FileNotFoundException;
import java.net.InetAddress;

/**
 * Service entry point. The static fields are shared by every pass of runOnce, so a restart builds
 * new service objects in place of the old ones.
 */
public class CRSmain
{
    // Common objects
    public static CRScontrol control = null;
    public static Health health = null;
    public static FileManager fileManager = null;
    public static UpdateDistributor distributor = null;
    public static Notifications notifications = null;
    public static LocalizedString translator = null;
    public static Authorization authorization = null;
    public static Detector detector = null;
    public static HeartbeatSender hbSender = null;
    public static Communities communities = null;
    public static HPSIMEndpoint s_hpsimEndpoint = null;
    public static AuthorizedSystems authorizedSystems = null;
    public static CommunityFile communityFile = null;
    
	public static boolean m_serviceStarted = false;

    public static boolean restart = false;
    private static ManagedSystems ms = null;
    private static boolean m_shutdown = false;
    private static boolean m_die = false;

	// Local objects
    private static cron m_heartbeatCron = null;
    private static Inbound inbound = null;
    private static Trace m_trace = Trace.getInstance();
    private static CRSsettings m_crsSettings = CRSsettings.getInstance();
    private static PluginManager m_pluginManager = PluginManager.getInstance();
    
    // Controls whether the native crsmJNI library is loaded
    public static boolean m_loadcrsmJNI = true;
    
    /**
     * Lock object used for serializing access to the DOM parser.
     */
    public static final Object DOMParserLock = new Object();
    
    /**
     * Every outcome ends in the finally block, which stops the service, closes the inbound port
     * and exits the process.
     */
    public static void main(String[] args) 
	{
    	try
		{
    		Thread.currentThread().setName("CRSMain");

			if (m_loadcrsmJNI)
				System.loadLibrary("crsmJNI");
			
			// If this lookup fails, the exception ends main through the finally block before any
			// service object exists.
			InetAddress.getByName("localhost");

	    	// create root directory path, set my caller ID string,
	    	// and load this node's configuration if exists.
	    	EnvironmentInfo.setRoot();
	    	
		// Opens the log with fixed values so that startup messages are recorded before the
		// configured settings are read. The log is reopened below with system settings.
		SystemLog.open("INFO", "yes", 100*1000, 50, true);
		SystemLog.info("CRSM 8.3.7 is starting");
			// translator is used in error reporting, it must not be created
			// before setRoot() is called.
			translator = new LocalizedString("CRSerrorMessages");
			ARSException.setLocalizedHandler(translator);
		
	    	CRSsettings.createLoggerSettings();
	    	// Open the log with system settings
		    SystemLog.open();
	
	    	if (m_loadcrsmJNI)
	    		m_serviceStarted = false;
	    	// Run the CRSM objects.
	    	run();
		}
		catch(java.lang.Exception exc)
		{
			// The logger can still be null if the failure came before the log was opened, for
			// example while loading the native library. In that case the message goes to standard
			// output.
			if (SystemLog.logger != null)
			{
				SystemLog.error("!! - CRSM main failed:");
				SystemLog.error(exc);
			}
			else
			{
				System.out.println("!! - CRSM main failed:");
				exc.printStackTrace();
			}
		}
		catch(java.lang.Throwable tw)
		{
			if (SystemLog.logger != null)
			{
				SystemLog.error("!! - CRSM main failed:");
				SystemLog.error(tw);
			}
			else
			{
				System.out.println("!! - CRSM main failed:");
				tw.printStackTrace();
			}
		}
		finally
		{
			// If main failed or if the CRSM should shutdown, stop the
			// service if it was started.
			ServiceManager.stopService();			
						
			Inbound.closeInboundPort();
			if (SystemLog.logger != null)
				SystemLog.logger.info("Leaving main of CRSM");
			else
				System.out.println("Leaving main of CRSM");
			// The exit status is 0 whether main succeeded or failed.
			System.exit(0);
		}
	}

    /**
     * Repeats runOnce for as long as it asks for a restart. After every pass, worker threads get
     * up to 60 seconds to finish, and "HUNG" is thrown to main if they do not.
     */
    public static void run() throws Exception
    {
	try 
	{
	    // repeated control of CRSM (allows for restarts)
	    while(runOnce())
	    {
			SystemLog.logger.fine("runOnce returned for a restart or graceful shutdown");
		    if (!QueueWait(60))
			throw new ARSException("HUNG");
		    SystemLog.info("Restarting CRSM");

		    // Destroy all remaining instances of data structures
		    // for a new set up and collection of data.
		    System.gc();
	    }
	    if (!QueueWait(60))
		throw new ARSException("HUNG");

	    // Die last rather than first.
	    m_shutdown = true;
	    SystemLog.logger.fine("runOnce did not specify restart. Shutting down.");	    
	}
	catch(NoClassDefFoundError e)
	{
	    System.err.println(e.toString());
	}
	catch(UnsatisfiedLinkError e)
	{
	    System.err.println(e.toString());
	}
    }


    public static boolean runOnce() throws Exception
    {
		// Cleared on every pass so that a failure in an earlier pass does not block this one.
		m_die = false;

		try 
		{
		    // On start up, reset settings in local static objects.
		    SettingFile.reset();
		    
		    // Preserve critical settings, update all new settings.
		    CRSsettings.createSettings();
		    // Update traces after reset & create.
		    Trace.updateTracers();
		    // Update the default logging level after reset.
		    SystemLog.updSystemLogLevel();
		    // Update log sending variables etc.
		    CRSsettings.init();

	    // The main one and only system port number
	    int port = Integer.parseInt(SettingFile.getProperty("INBOUND_PORT"));
	 
	    // On first start, refuse to run if the HTTP port is already taken.
	    if ((authorization == null) &&
			(ServiceManager.isPortInUse(port) != null))
	    {
			// authorization stays set across passes, so this port check only happens on the first
			// pass. On a restart, the port held by this process is not reported as in use.
			throw new ARSException("HTTP Server port "+port+" in use");
	    }

				String rootDir = EnvironmentInfo.root;

			HttpFileResponse.setFileRoot(rootDir+"/html");

			// Read hosts file for Inbound security
			authorization =
			    new Authorization(rootDir + "/" + "hosts.txt");
	    
			// A missing hosts file fails the pass, which sets m_die and ends the service rather
			// than restarting it.
			if (authorization.found() == false)
				throw new ARSException("HOSTS_FILE_MISSING");
			else
				SystemLog.info(translator.localize("HOSTS_FILE_FOUND"));

			inbound =  Inbound.getInstance();
			
				Inbound.startServer(true);

		    health = new Health();
		    detector = new Detector();
		    fileManager = new FileManager();
		    distributor = new UpdateDistributor();
		    ms = new ManagedSystems();
		    communityFile = new CommunityFile("communities.txt");
		    communities = new Communities();
		    authorizedSystems = new AuthorizedSystems();

		    // A frequency of 0 or less disables the heartbeat below.
		    int frequency = Settings.get("HEARTBEAT_FREQUENCY").getIntValue();
		    // Create the un-started cron object, before the outbound objects so
		    // that these can register themselves as clients.
		    m_heartbeatCron  = new cron("Heartbeat");

		    // 0 means minutes, 1 hours and 2 days. Any other value leaves the cron interval unset.
		    switch (Settings.get("HEARTBEAT_UNITS").getIntValue())
		    {
		    case 0:
			m_heartbeatCron.setMinuteInterval(frequency);
			break;
		    case 1:
			m_heartbeatCron.setHourInterval(frequency);
			break;
		    case 2:
			m_heartbeatCron.setDayInterval(frequency);
			break;
		    }	
			
		    notifications = new Notifications();

			// Create and prepare all registered plugins for use
			// prior to the Dynamic pages formation.
			PluginManager.registerPlugins();
            
		    initDynamicPages();

		    // Construct the outbound region and the configured outbound messages
		    Outbound.makeOut();

			PluginManager.insertPlugins();

			// Don't start the check of health nodes in managed system mode.
			if (!CRSsettings.isModeManagedSystem())
				health.startCheckingNodes();  // Start monitoring

		    // If any time is configured use a cron object to call the
		    // hbSender when it is time. Otherwise a sender that ignores
		    // heartbeats is used.
		    if ((frequency > 0) &&
				!CRSsettings.isModeCRG() &&
					!Outbound.isLocalOnly())
		    {
				// Send off a heartbeat immediately
				hbSender =  new HeartbeatSender();
				// Sent at once so the first heartbeat does not wait a full interval.
				hbSender.Strobe();
				m_heartbeatCron.registerClient(hbSender);
				m_heartbeatCron.unpause();
				m_heartbeatCron.start();
		    }
		    else 
				hbSender = new HeartbeatSenderIgnore();

		    // Start watching remote systems
		    detector.start();
				SystemLog.info("Crsm Version 8.3.7"+ 
						" on "+
						java.net.InetAddress.getLocalHost().getHostName()+
						"/"+
						java.net.InetAddress.getLocalHost().getHostAddress());
		 	SystemLog.info(translator.localize1("STARTUP",Settings.get("OPERATIONAL_MODE").getStringValue()));
			notifications.intransitCleanup(CRSsettings.s_firstStartup);
		    // After Inbound.run returns, m_shutdown tells a shutdown apart from a restart. On a
		    // restart the detector is only paused.
		    Inbound.run();
		    if (m_shutdown)
		    {
				detector.stop();
		    }
		    else
		    {
				restart = true;
				detector.pause();
		    }
	
		    // Wait up to 60 seconds for incoming HTTP requests to finish
		    if (!inboundQueueWait(60))
		    {
			// When threads remain, HTTP threads are blamed if any are left; otherwise detector
			// threads are blamed.
			if (HttpProcessThread.getThreadCount() != 0)
			    throw new ARSException("HTTP Hung threads = " + HttpProcessThread.getThreadCount());
			else
			    throw new ARSException("SNMP Hung threads = " + detector.getThreadCount());
		    }
		    
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		    // Any failure stops the service instead of restarting it.
		    m_die = true;
		    System.out.println("runOnce failed: " + e.toString());
		    SystemLog.error(e.toString());
		}
		finally
		{
				
		String s;
	
		if (translator != null)
		    s = translator.localize("SHUTDOWN");
		else
		    s = "Shutting down";
		System.out.println(s);
		SystemLog.info(s);
			
		// Teardown runs on every pass, whether it succeeded or failed, before run decides whether
		// to restart.
		cron.shutdownAll();
		
		// Clean up all outbound threads
		Outbound.stop();
		// Clean up all plugins attached if any.
		PluginManager.removePlugins();
		// Remove all timers (timer threads) 
		TimerThread.shutdown();
			
		/*
		 * Remove all detector threads
		 */
		if (m_shutdown)
		{
		    m_die = true;
		    if (detector != null) 
			detector.stop();
		}
		// The restart flag is only true between the end of Inbound.run and the end of teardown.
		restart = false;
		}
	
		// true asks run for another pass; false means shutdown or failure.
		return !m_die;
    }


    /**
     * The flag is set before the inbound server is stopped, so runOnce sees it once Inbound.run
     * returns.
     */
    public static void shutDown(String reason)
    {
	    SystemLog.info("CRSmain.shutDown was called because " + reason);
	    m_shutdown = true;
	    Inbound.stop();  
    }
    
    public static boolean shuttingDown()
    {
	    return m_shutdown;
    }


    /**
     * Routine to install namespace objects as required
     */

    protected static void initDynamicPages() throws ARSException, FileNotFoundException
    {
    	control = new CRScontrol();
	
    	SubstitutionEngine register = new SubstitutionEngine("user/register","html/register.htm",true);
    	register.registerProvider(new Registration());
    	String[] configVals1 = {"LOCAL_SMTP", "EMAIL_LOCAL"};
    	new ConfigWizard("user/config", "html/configMain.htm", configVals1);

		String[] configVals2 = {""};
		new ConfigWizard("user/config_mode", "html/configMode.htm", configVals2);

		String[] configVals3 = {"HEARTBEAT_FREQUENCY", "HEARTBEAT_UNITS"};
		new ConfigWizard("user/config_qsap", "html/configQSAP.htm", configVals3);

		String[] configVals4 = {"OUTBOUND_NAME", "HEARTBEAT_FREQUENCY", 
							   "HEARTBEAT_UNITS"};
		new ConfigWizard("user/config_ms", "html/configMS.htm", configVals4);

		String[] configVals5 = {""};
		new ConfigWizard("user/config_done", "html/configDone.htm", 
				    configVals5);

		String[] modeVals = {"OPERATIONAL_MODE", "SERVICE_IDENTIFIER", 
				     "OFFERING"};
		new ConfigWizard("mode", "html/mode.htm", modeVals);
	
		String[] logoVals = {"OFFERING", "OSEMVERSION", "PRSVERSION", 
				       "CRSMVERSION"};
		new ConfigWizard("logo", "html/logo.htm", logoVals);
	
		String[] commandVals = {"OPERATIONAL_MODE", "SENDING_ENABLED", 
					    "RESTART_REQUIRED", "IM7INIT_INPROGRESS",
					    "REV_FILES_OK", "HEALTH_CHILDREN",
					    "XE_EXISTS", "HPSIM_EXISTS", 
                        "OUTBOUND_EXISTS", "OUTBOUND_PROTOCOL"};
		new Commands("commands", "html/commands.htm", commandVals);
	}

    
    /**
     * Waits one second, then logs each thread's alive flag, daemon flag, priority, name and class.
     */
    public static void showThreads(String caption)
    {
	// Allow all threads to get alive
	try
	{
	    Thread.sleep(1000);
	}
	catch(Exception e){}

	// Threads started after this count are left out.
	int tcount = Thread.activeCount();

	Thread[] tarray = new Thread[tcount];
	Thread.enumerate(tarray);

	if (caption != null)
		SystemLog.logger.info("Thread Enumeration at " + caption);
	else
		SystemLog.logger.info("Thread Enumeration");
	// IF the array is not packed, then the first null element indicates
	// more elements not analyzed ...
	for(int i=0; i < tarray.length; i++)
	{
		// enumerate can fill fewer slots than activeCount reported. The unused tail stays null.
		if (tarray[i] == null)
		break;
	    SystemLog.logger.info("Thread " + i + " " + tarray[i].isAlive()+" "+
		  tarray[i].isDaemon()+" "+
		  tarray[i].getPriority()+  " "+
		  tarray[i].getName()+ " " +
		  tarray[i].getClass());
	}
    }

    public static void showThreads()
    {
		showThreads(null);
    }

    /**
     * Polls HTTP and detector threads once per second, up to the given number of seconds. On
     * timeout it logs all threads and returns false. A value of 0 returns false without checking.
     */
    private static boolean inboundQueueWait(int seconds)
    {
	int i;
	boolean status = true;

	for(i = 0; i< seconds; i++)
    {
	    int inboundThreads = HttpProcessThread.getThreadCount();
	    int detectorThreads = detector.getThreadCount();

	    SystemLog.info("Waiting for threads to finish I= "+ inboundThreads
		+ " D= " + detectorThreads);
 
	    if ((inboundThreads + detectorThreads) == 0)
		break;
	    try
	    {
		Thread.sleep(1000);
	    }
	    catch(InterruptedException e){}
	}

	if (i >= seconds)
	{
	    showThreads();
	    status = false;
	}

	return status;
    }


    /**
     * The pre-decrement allows at most seconds-1 one-second sleeps. With 60, the counts are logged
     * at 50, 40, ... 10. Plugin threads are logged but do not extend the wait.
     */
    private static boolean QueueWait(int seconds)
    {
	int inboundThreads = HttpProcessThread.getThreadCount();
	int outboundThreads = SenderThread.getThreadCount();
	// The detector is null if the first pass failed before creating it.
	int detectorThreads = detector == null ? 
		0 : detector.getThreadCount();

	int pluginThreads = PluginManager.getThreadCount();
	
	boolean status = true;

	while(--seconds > 0 && 
	      (inboundThreads + outboundThreads + detectorThreads) > 0)
	{
	    if (seconds % 10 == 0)// Log only every 10 seconds
		SystemLog.info("Waiting for threads to finish In= "+ inboundThreads
		       + " Out= " + outboundThreads  + " Det= " + detectorThreads
			   + " Plgin= "+pluginThreads);
	    try
	    {
		Thread.sleep(1000);
	    }
	    catch(InterruptedException e){}

	    // Refresh only the counts that have not yet reached zero.
	    if (inboundThreads > 0)
		inboundThreads = HttpProcessThread.getThreadCount();
	
	    if (outboundThreads > 0)
		outboundThreads = SenderThread.getThreadCount();

	    if (detectorThreads > 0)
		detectorThreads = detector == null ? 0 : detector.getThreadCount();

	    if (pluginThreads > 0)
	    	pluginThreads = PluginManager.getThreadCount();
	}

	// Reaching 0 returns false even if the counts dropped to zero on the last refresh. An argument
	// of 1 or less always returns false.
	if (seconds == 0)
	{
	    showThreads();
	    status = false;
	}

	return status;
    }
}

package com.evnolia.ars.crs;

import com.evnolia.ars.http.HttpListener;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

/**
 * Receives CRS notifications over HTTP.
 * Internal access to the class is through the singleton pattern.
 */
public final class Inbound implements HttpListener.CallBack {
    /**
     * start and manage inbound server
     *
     * @exception Exception HTTP  exceptions
     */
    public static void run() throws Exception {
        // Cleared so an exception from an earlier server run is not rethrown.
        m_serverException = null;
        String accessType = "user";
        // CRG proxy clients are created only when the product is not OSEM. Otherwise they are left
        // as they were.
        if (!CRSsettings.isProductOSEM()){
            m_register = new CRGproxyClient("registerWW.asp", accessType);
            m_details = new CRGproxyClient("getProblemReport.asp", accessType);
            m_detailsHelp = new CRGproxyClient("getProblemReportHelp.asp", accessType);
            m_manualNotification = new CRGproxyClient("manualNotification.asp", accessType);
            m_caseStatus = new CRGproxyClient("getCaseStatus.asp", accessType);
        }
        startServer(false);
    }

    /** getter for singleton pattern */
    public static Inbound getInstance() {
        return m_in;
    }

    /**
     * start and manage inbound server
     *
     * @param paused true to start the server paused.
     */
    public static void startServer(boolean paused) throws Exception {
        // With no listener oldPort is 0, so any nonzero INBOUND_PORT builds a new listener. On the
        // same port the existing listener is reused.
        int oldPort = 0;
        int newPort = Settings.get("INBOUND_PORT").getIntValue();
        if (m_listener != null) oldPort = m_listener.getPort();
        // if the port has changed or there is no server
        if (oldPort != newPort) {
            // if the port has changed
            if (m_listener != null)  m_listener.shutdown(null);
            m_serverException = null;
            m_listener = new HttpListener(newPort, m_in, paused);
            m_listener.start();
        }
        // reuse server at current port
        else if (!paused) m_listener.wakeServer();
        // we have a server - wait indefinitely
        if (!paused) {
            m_running = true;
            synchronized (m_in) {
                try { if (m_serverException == null) m_in.wait();
                } catch (InterruptedException e) {}
            }
            if (m_serverException != null) throw m_serverException;
        }
    }

    /**
     * interface inform main agent that server has died
     *
     * @param e the Exception that caused the server to die.
     */
    public void serverDiedNotice(Exception e) {
        // The trace is printed only while running, so a death after stop is recorded without
        // output.
        if (m_running) {
            System.out.println("Inbound: Received server died notice");
            e.printStackTrace (System.out);
        }
        // Set before notify so the woken startServer sees the cause. The listener is dropped so
        // the next start builds a new one.
        m_serverException = e;
        m_listener = null;
        synchronized (m_in) { m_in.notify();    }
    }

    /**
     * wake the thread waiting in startServer.
     */
    private static void restartNotice(){
        synchronized(m_in){
            m_in.notify();
        }
    }

    /**
     * the agent is shutting down or pausing and asked the server to stop.
     */
    public static synchronized void stop() {
        if (m_listener != null) {
            // true shut down
            if (CRSmain.shuttingDown()){                
                SystemLog.logger.fine("Inbound sending shutdown message to HTTP server");
                // Only a real shutdown releases the listener. A pause keeps the port bound so
                // startServer can wake the same listener.
                m_listener.shutdown();
            // otherwise keep the TCP/IP port and pause
            }else{
                SystemLog.logger.fine("Inbound pausing HTTP server");
                m_listener.pauseServer();
            }
            SystemLog.logger.fine("Waking Inbound thread");
            restartNotice();
        }
        m_running = false;
    }
    
    /** release the early port binding */
    public static void closeInboundPort(){
        
        if (m_listener != null) m_listener.closePort();
    }

    /**
     * member objects
     */
    private static Exception m_serverException = null;
    public static boolean m_running = false;
    private Inbound() {}
    /**
     * The singleton doubles as the monitor that startServer waits on.
     */
    private static Inbound m_in = new Inbound();

    /** methods for handling various HTTP commands */
    static EventReceiver m_receiver = new EventReceiver();
    static EventReceiverAsync m_receiverAsync = new EventReceiverAsync();
    static EventReceiverLocal m_receiverLocal = new EventReceiverLocal();
    static EventReceiverManualNotif m_receiverManualNotif = new EventReceiverManualNotif();
    static HeartBeatReceiver m_heartbeat = new HeartBeatReceiver();
    static EventReceiverManualStatusUpdate m_statusUpdate = new EventReceiverManualStatusUpdate();
    static CRGproxyClient m_register;
    static CRGproxyClient m_details;
    static CRGproxyClient m_detailsHelp;
    static CRGproxyClient m_manualNotification;
    static CRGproxyClient m_caseStatus;
    static HttpListener m_listener;
}

package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

/**
 *  Sender thread for CRS notifications via the ISEE protocol.
 *
 */
public class ISEESenderThread extends SenderThread {

    /**
     *  Constructor for initializing Hosting system property values.
     *  @param serverReg system registry setting containing server host name
     *  @param portReg system registry setting containing server port number
     *  @param folder message queue folder
     *  @param name message queue name
     *  @exception ARSException a configuration error
     */
    public ISEESenderThread(String serverReg, String portReg, String folder, String name) throws ARSException {
        // Hosting setup: the target is given as a server and port, and m_url stays null. m_server
        // is later named in the queue-full alert.
        m_queue = new MessageQueue(folder, name);
        m_port = Settings.get(portReg).getStringValue();
        m_server = Settings.get(serverReg).getStringValue();
        // One new client serves as both the base-class client and this class's client, so
        // cleanup() releases the same instance that sends.
        m_outBoundClient = m_ISEEclient = new ISEEclient();
        setName("ISEESenderThread");
    }

    /**
     *  Constructor for initializing URL.
     *  @param url URL to send CRS notifications to
     *  @param folder message queue folder
     *  @param name message queue name
     *  @exception ARSException a configuration error
     */
    public ISEESenderThread(String url, String folder, String name) throws ARSException {
        m_queue = new MessageQueue(folder, name);
        m_url = url;
        m_outBoundClient = m_ISEEclient = new ISEEclient();
        setName("ISEESenderThread");
    }

    /**
     *  Constructor for initializing Hosted system property values.
     *  @param url URL to send CRS notifications to
     *  @param client ISEE client object
     *  @param folder message queue folder
     *  @param name message queue name
     *  @exception ARSException a configuration error
     */
    public ISEESenderThread(String url, ISEEclient client, String folder, String name) throws ARSException {
        m_queue = new MessageQueue(folder, name);
        m_url = url;
        // The caller's client is shared rather than created here, and cleanup() will still call
        // its cleanup.
        m_ISEEclient = client;
        m_outBoundClient = client;
        setName("ISEESenderThread");
    }


    /**
     * ARSException is logged and reported as a failed send (false). Any other exception passes to
     * the caller.
     */
    protected boolean send(Message m) throws Exception {
        boolean status = false;
        try {
            status = m_ISEEclient.send(m);
        } catch (ARSException e) {
            SystemLog.error(e);
        }
        return status;
    }

    /**
     * notify if problem queue is full.
     */
    protected boolean isLost(Message m) {
        MessageTable t = m.getPayload();
        if (t instanceof ProblemTable) {
            String id = m.getValue("MESSAGE_ID");
            // A message is kept only if it is a problem message with a MESSAGE_ID whose
            // notification was just marked Stalled. That case logs, raises a local alert and
            // returns false. Everything else returns true.
            if (id != null && CRSmain.notifications.updateStatus(id, "Stalled")) {
                SystemLog.info(CRSmain.translator.localize("STALLED_QUEUE_FULL"));
                // m_server is set only by the hosting constructor, so the URL names the target
                // for the URL constructors.
                Outbound.sendLocalAlert("QUEUE_FULL", m_server != null ? m_server : m_url);
                return false;
            }
        }
        return true;
    }

    /**
     * release the client resources before shut down
     */
    protected void cleanup() {
        if (m_ISEEclient != null) m_ISEEclient.cleanup();
    }




    /** hosting specifics */
    private String m_server = null;
    /** hosting specifics */
    private String m_port = null;
    /** hosted specifics */
    private String m_url = null;
    /** ISEE client object */
    private ISEEclient m_ISEEclient = null;


}    // end class ISEESenderThread

package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.cronClient;
import com.evnolia.ars.crs.ih.cim.RevFolder;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;
import org.apache.xerces.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;

/**
 * Sends heartbeat messages to the server and handles the filtermap returned in response.
 */
public class HeartbeatSender implements cronClient {

    /**
     * Receiving of HB response. The returned filtermap is written to filtermap.xml and then reloaded.
     */
    public void receiveXML(Message message, BufferedReader msg, String element) throws Exception {
        PrintWriter writer = null;
        SystemLog.logger.fine("Heartbeat returned new filtermap");
        try {
            // The file is always rewritten in full under EnvironmentInfo.root.
            FileOutputStream oStream = new FileOutputStream(EnvironmentInfo.root + "/" + "filtermap.xml");
            writer = new PrintWriter(oStream);
            // element already holds the first line taken from msg, so it is written before any
            // further read; every line ends in CRLF.
            do {
                writer.print(element + "\r\n");
                element = msg.readLine();
            } while (element != null);
            if (writer.checkError()) {
                throw new IOException("Error writing filtermap.xml");
            }
        } catch (IOException e) {
            throw new ARSException("DOWNLOAD_FILTERMAP_IO_FAIL", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        // Runs only after the finally has closed the writer, so the reload sees the complete file.
        SnmpIH.getFilterMap().refresh();
        CRSmain.control.incHeartbeats(); // Add to heartbeat counter
        
        // HB received
        SystemLog.logger.fine("Received response to heartbeat");
        // Wakes one thread waiting on this object's monitor; the counter and log come first.
        tellClient(); // notify waiting HB send routine
    }

    /**
     * Sends a heartbeat. This flavor of call is likely to be made from a cron management task.
     * 
     * @exception Exception
     *                if any problem occurs that prevents the heartbeat from being sent as expected.
     */
    public void sendHeartbeat() throws Exception {
        // force is not used by the worker, so this behaves the same as sendForcedHeartbeat except
        // that errors propagate.
        sendHeartbeat(false);
    }

    /**
     * Sends a heartbeat with the force flag set. Any problem that occurs is logged rather than thrown.
     */
    public void sendForcedHeartbeat() {
        try {
            sendHeartbeat(true);
        } catch (Exception e) {
            SystemLog.error(e);
        }
    }

    /**
     * Records clients' desire for heartbeats to be sent or not. This is needed to prevent a more or less simultaneous
     * request for heartbeat from triggering multiple heartbeat requests.
     * 
     * @param sending
     *            Value to save the state into.
     */
    public void sendingHeartbeat(boolean sending) {
        // Once a heartbeat is forwarded the flag stays true until this is called with false; until
        // then every request is skipped.
        m_sendingHeartbeat = sending;
    }

    /**
     * Scans the download folder for the vendor's filtermap and parses it to get the download filtermap version.
     * 
     * @return String version, or null if no downloaded filtermap exists
     */
    private String getDownLoadVersion(String vendor) throws Exception {
        String version = null;
        File filtermapFile = new File(EnvironmentInfo.root + "/" + "download"
                + "/" + "filtermap." + vendor + ".xml");

        // Check for the default file in download folder
        if (!filtermapFile.exists() && vendor.equals("cpq")) {
            filtermapFile = new File(EnvironmentInfo.root + "/" + "download"
                    + "/" + "filtermap.xml");
        }

        if (filtermapFile.exists()) {
            // Parsing is serialized on the shared CRSmain.DOMParserLock.
            synchronized (CRSmain.DOMParserLock) {
                DOMParser domParser = new DOMParser();
                // the downloaded file must not pull in external entities
                domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                domParser.parse("file:////" + filtermapFile);
                Document doc = domParser.getDocument();
                // The version is the text of the first version element in the document.
                version = doc.getElementsByTagName("version").item(0).getFirstChild().getNodeValue();
            }
        }
        return version;
    }

    /**
     * Perform the work of sending a heartbeat. The <CODE>force</CODE> parameter is handed down from the calling
     * flavors of heartbeat; it is not used here.
     * 
     * @param force
     *            Whether the heartbeat was requested as a forced one.
     * @exception Exception
     *                if any problem occurs that prevents the heartbeat from being sent as expected.
     */
    protected void sendHeartbeat(boolean force) throws Exception {
        // An earlier request is still open, so no table is built and nothing is forwarded.
        if (m_sendingHeartbeat == true) {
            SystemLog.logger.fine("Skipping heartbeat");
            return;
        }

        HeartbeatTable table = new HeartbeatTable();

        // attach a filtermap version iff auto_update flag is on
        try {
            // Any nonzero AUTO_UPDATE value turns version reporting on.
            if (Settings.get("AUTO_UPDATE").getIntValue() != 0) {

                StringBuffer sbversion = new StringBuffer();
                StringBuffer sbvendor = new StringBuffer();

                // With no installed vendors the loop never runs, and neither FILTERMAP key is put.
                Hashtable venver = SnmpIH.getFilterMap().getvenver();
                Enumeration venverEnum = venver.keys();
                // loop through all of the installed filtermap
                while (venverEnum.hasMoreElements()) {

                    // get the vendor key for vendors installed
                    String key = (String) venverEnum.nextElement();

                    // each key (vendor) check the downdload folder for newer file
                    String dlversion = getDownLoadVersion(key);

                    // chain up the vendors for sending
                    sbvendor.append(key + ";");
                    // A downloaded version takes the place of the installed one for that vendor.
                    if (dlversion != null) {
                        // newer file exist then use the the new version for
                        // sending
                        sbversion.append(dlversion + ";");
                    } else {
                        // use the current installed version if nothing is newer
                        // in the download folder
                        sbversion.append(venver.get(key) + ";");
                    }
                    // send
                    table.put("FILTERMAP_VERSION", sbversion.substring(0, sbversion.length() - 1));
                    // Both lists grow in the same enumeration order, so positions line up, and
                    // each pass overwrites the keys with the longer lists. For example, vendors a
                    // (installed 3.1) and b (downloaded 4.0) give VENDOR "a;b" and VERSION
                    // "3.1;4.0".
                    table.put("FILTERMAP_VENDOR", sbvendor.substring(0, sbvendor.length() - 1));
                }
            } else {
                table.put("FILTERMAP_VERSION", "");
            }
        } catch (ARSException e1) {
            // Only ARSException falls back to an empty version; parse and other errors propagate
            // and no heartbeat is sent.
            SystemLog.error(e1);
            table.put("FILTERMAP_VERSION", "");
        }

        // Send the revision number of the rev folder
        table.put("REV_FOLDER_VERSION", RevFolder.getVersion());
        // Set just before forwarding, so a failure above leaves it false and the next strobe tries
        // again. Tested again under the lock, so of two requests made at once only one is sent;
        // the forward itself runs outside it, as a full queue can hold it up.
        synchronized (this) {
            if (m_sendingHeartbeat == true) {
                SystemLog.logger.fine("Skipping heartbeat");
                return;
            }
            m_sendingHeartbeat = true;
        }
        SystemLog.logger.fine("Sending heartbeat"); // To the server
        Outbound.forwardRemote(table.createHeartbeatMessage());
    }

    /**
     * Notify the waiting heartbeat sender routine that the heartbeat response has been received.
     */
    private synchronized void tellClient() {
        notify();
    }

    /**
     * The strobe event processor for this <CODE>cronClient</CODE>.
     * 
     * @see cronClient#Strobe()
     */
    public void Strobe() throws Exception {
        sendHeartbeat();
    }

    // keeps track of whether a heartbeat request is still open -- prevent
    // multiple simultaneous requests from triggering multiple heartbeats
    private boolean m_sendingHeartbeat = false;
}

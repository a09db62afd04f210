package com.evnolia.ars.crs;

import com.evnolia.ars.cron;
import com.evnolia.ars.crs.ih.cim.RevFolder;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.http.HttpResponseLong;
import com.evnolia.ars.logging.Trace;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/** 
 * HeartBeat Receiver class -
 * This class will receive the heartbeat from a client device. 
 * It also provides the download of the filtermap 
 * files if required. It uses the httpd service to detect the heartbeat.
 *
 */
public class HeartBeatReceiver implements HttpProvider
{
    public HeartBeatReceiver()
    {
        // The same handler serves the path both as a URL and as a proxy.
        HttpProcessThread.registerURL("/ms/heartbeat", this);
        HttpProcessThread.registerProxy("/ms/heartbeat", this);
    } 
// end of constructor

    /**
     * Called when the request should be processed.
     *
     * @param vars hashtable containing HTTP parameters
     */
    public HttpResponse processHttp(Hashtable vars) throws Exception
    {
    	m_tracer.finest("Processing an incoming heartbeat");
        HttpResponseLong response = new HttpResponseLong();
        String frequency = (String) vars.get("HEARTBEAT_FREQUENCY");
        if (frequency == null)
        {
            response.addLine("<b>HEARTBEAT_FREQUENCY tag missing from heartbeat.</b>");
            return response;
        }
        // The frequency is in milliseconds, as RegisterHeartbeat takes it; the sender puts it as a
        // long (30 days is past the int range). A non-numeric value throws NumberFormatException.
        long longFrequency = Long.valueOf(frequency).longValue();
        String reportingState = (String) vars.get("REPORTING_STATE");
        if (reportingState == null)
        {
            response.addLine("<b>REPORTING_STATE tag missing from heartbeat.</b>");
            return response;
        }
        boolean enabled;
        if (reportingState.equalsIgnoreCase("off"))
        {
            enabled = false;
        }
        else if (reportingState.equalsIgnoreCase("on"))
        {
            enabled = true;
        }
        else
        {
            response.addLine("<b>REPORTING_STATE tag is invalid.</b>");
            return response;
        }

        /* get system name */
        String systemName = (String) vars.get("SYSTEM_NAME");
        // connectingHost is the peer's host name; the node keeps its address
        String systemIp = InetAddress.getByName((String) vars.get("connectingHost")).getHostAddress();
        if (systemName == null)
        {
            response.addLine("<b>SYSTEM_NAME tag missing from heartbeat.</b>");
            return response;
        }
        // The heartbeat is recorded before the filter map tags are checked, so a heartbeat missing
        // FILTERMAP_VERSION still counts.
        CRSmain.health.RegisterHeartbeat(systemName, systemIp, longFrequency, enabled);
        m_tracer.finest("Heartbeat from " + systemName + " was registered");

        /* get filtermaps version */
        String version = (String) vars.get("FILTERMAP_VERSION");
        String vendor = (String) vars.get("FILTERMAP_VENDOR");
        if (version == null)
        {
            response.addLine("<b>FILTERMAP_VERSION tag missing from heartbeat.</b>");
            return response;
        }
        if (version.length() == 0)
        {
            m_tracer.finest("Filtermap version empty. No update will be done");
            response.addLine("*** <b>Heartbeat registered. Auto update disabled.</b>");
            return response;
        }
        response.addLine("*** <b>Heartbeat registered.</b>");

        String hbVersion = (String) vars.get("HEARTBEAT_VERSION");
        String rfVersion = (String) vars.get("REV_FOLDER_VERSION");

        // Either version tag marks a newer client whose reply is wrapped in crs:response. The same
        // test below closes the tag.
        if (hbVersion != null || rfVersion != null)
        {
        	m_tracer.finest("Incoming heartbeat is version 4.5 or newer");
            response.addLine("\t<crs:response>");

            /* Check for notification updates */
            if (CRSsettings.isModeCRG())
            {
                // get LAST_HEARTBEAT_TIME from incoming heartbeat
                // if not present, calculate lastCheck time based on current time and
                //        incoming heartbeat freq
                String lastCheckTime = (String) vars.get("LAST_HEARTBEAT_TIME");

                if (lastCheckTime == null)
                {
                    m_tracer.finest("Incoming heartbeat has no LAST_HEARTBEAT_TIME. Assuming V4.5");
                    long currentTime = System.currentTimeMillis();

                    // assume V4.5
                    long estimatedLastCheck = currentTime - longFrequency;
                    long minimumLastCheck = currentTime - cron.MILLISECONDS_PER_DAY;  // last 24 hours
                    // The earlier of the two times is used, so the window reaches back at least 24
                    // hours. Example: a one hour frequency gives now minus 24 hours, and a 48 hour
                    // frequency gives now minus 48 hours.
                    long finalLastCheck = (minimumLastCheck > estimatedLastCheck) ? estimatedLastCheck : minimumLastCheck;
                    lastCheckTime = Long.toString(finalLastCheck);
                }

                // get notifications
                if (!lastCheckTime.equals("")) // apply the fudge factor only when a time is known
                {
                    // A non-empty value must be decimal milliseconds; anything else throws
                    // NumberFormatException.
                    long lastCheckLong = Long.valueOf(lastCheckTime).longValue();
                    long fudgeFactor = 30 * 60 * 1000; // 30 minutes in msec
                    lastCheckTime = Long.toString(lastCheckLong - fudgeFactor);
                    m_tracer.finest("Using fudge factor to check for updated notifications");
                }
                CRSmain.notifications.getUpdatedMessages(systemName, response, lastCheckTime);
            }
        }

        BufferedReader br = null;
        if (hbVersion == null)
        {
            // Clients without HEARTBEAT_VERSION get the filter map stream appended directly.
            br = SnmpIH.getFilterMap().getFilterMapStream(version);
            if (br != null)
            {
                response.addStream(br);
                br.close();
            }
        }
        else if (hbVersion.compareTo("V5.1") == 0)
        {
            // version check for individual filtermap files
            if (vendor != null && version != null)
            {
                // Versions and vendors are ';'-separated lists paired by position. The shorter
                // list ends the loop.
                StringTokenizer verstk = new StringTokenizer(version, ";");
                StringTokenizer venstk = new StringTokenizer(vendor, ";");

                Hashtable<String, String> venvers = SnmpIH.getFilterMap().getvenver();
                while (verstk.hasMoreElements() && venstk.hasMoreElements())
                {
                    String key = venstk.nextToken();
                    String venver = venvers.get(key);
                    if (venver == null)
                    {
                        // vendor not known here; skip its version as well
                        verstk.nextToken();
                        continue;
                    }
                    // This is a string comparison: a server version that sorts after the client's
                    // triggers one full download.
                    if (venver.compareTo(verstk.nextToken()) > 0)
                    {
                        CRSmain.fileManager.readFile(response);
                        m_tracer.info("Update Downloading filtermap files");
                        // Clearing the table keeps the check below from downloading a second time.
                        venvers.clear();
                        break;
                    }
                    // mark the vendor as current so the remaining entries show which files are missing
                    venvers.put(key, "");
                }
                // Any vendor still holding a non-empty version was not reported by the client, so
                // the files are sent.
                Enumeration keys = venvers.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    String ver = venvers.get(key);
                    if (ver != null && ver.length() > 0)
                    {
                        CRSmain.fileManager.readFile(response);
                        m_tracer.info("Missing Downloading filtermap files");
                        break;
                    }
                }
            }
        }
        else
        {
            // version check for all filtermap files
            br = SnmpIH.getFilterMap().getFilterMapStream(version);
            // Other heartbeat versions get the full set whenever a filter map stream exists for
            // the given version.
            if (br != null)
            {
                br.close();
                CRSmain.fileManager.readFile(response);
                m_tracer.info("4.5 to 5.0 Downloading filtermap files");
            }
        }
        // Version check for the second generation CIMXE files
        if (rfVersion != null && RevFolder.isOldVersion(rfVersion))
        {
            CRSmain.fileManager.readCimXEFile(response);
            m_tracer.info("Downloading CIMXE files");
        }

        if (hbVersion != null || rfVersion != null)
        {
            response.addLine("\t</crs:response>");
        }

        return response;
    } // end of processHttp

    /**
     * Sets the stream for post data.
     *
     * @param in reader for post data
     */
    public void setPostStream(BufferedReader in) throws Exception
        {}

    /**
     * called to clean up any stored data.
     *
     */
    public void clean() throws Exception
        {}

    /**
     * return true if configuration installed, false if not.
     *
     * this allows the system to be configured when installed.
     */
    public boolean isConfig()
    {
        return false;
    }

    private Logger m_tracer = Trace.getTracer("TRACE_HB_RECEIVE"); 
} // end of class HeartBeatReceiver

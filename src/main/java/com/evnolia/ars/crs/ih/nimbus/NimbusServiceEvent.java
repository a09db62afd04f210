/*
 * Creates or refreshes an HPSIM service event for a problem held in a MessageTable, through the
 * endpoint handed to the constructor. The constructor stores that endpoint in a static field read
 * by all the static methods, so until an instance has been built createHpsimServiceEvent and
 * addHpsimServiceEvent return null. createHpsimServiceEvent picks adding or updating by whether
 * the table already holds HPSIM_SERVICEEVENT_ID. Adding writes the new ID back into the table, so
 * a later call for the same table takes the update path. Both paths attach the table, rendered by
 * HPSIMServiceEventXML, as pretty-printed XML.
 */
package com.evnolia.ars.crs.ih.nimbus;

import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.CRSsettings;
import com.evnolia.ars.crs.HPSIMServiceEventXML;
import com.evnolia.ars.crs.MessageTable;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.logging.SystemLog;
import com.hp.mx.soap.v5_1.client.MxpiEvent;
import com.hp.svctools.hpsim.HPSIMEndpoint;
import com.hp.svctools.hpsim.HPSIMServiceEvent;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class NimbusServiceEvent {
    // Maximum length of the identifier taken from the end of the message ID
    private static final int    HPSIMIDLENGTH           = 32;
    private static final File   s_xslSource             = new File(EnvironmentInfo.root, "xsl\\HPSIMServiceEvent.xsl");
    /**
     * Static, so each new instance replaces the endpoint used by every caller of the static
     * methods.
     */
    private static HPSIMEndpoint  s_hpsimEndpoint       = null;
    private static HPSIMServiceEvent  s_hpsimServiceEvent = null;

	public NimbusServiceEvent(HPSIMEndpoint hpsimEndpoint) {
		s_hpsimEndpoint = hpsimEndpoint;
        s_hpsimServiceEvent = new HPSIMServiceEvent(s_hpsimEndpoint, CRSsettings.s_hpsimRoot, s_xslSource);
	}

    /**
     * Exceptions from adding or updating are logged and not rethrown, with the full trace only
     * when FINEST logging is on. In that case the empty MxpiEvent made below is returned. A blank
     * or whitespace-only ID counts as absent and leads to an add.
     */
    public static MxpiEvent createHpsimServiceEvent(MessageTable mt, boolean isee) {

        MxpiEvent rval = null;
        if (s_hpsimEndpoint != null) {
            rval = new MxpiEvent();
            String hpsimServiceEvent = mt.get("HPSIM_SERVICEEVENT_ID");

            try {

                if(hpsimServiceEvent != null && hpsimServiceEvent.trim().length()>0 ) {
                    rval = updateHpsimServiceEvent(mt, hpsimServiceEvent);
                } else {
                	rval = addHpsimServiceEvent(mt);
                }

            } catch (Exception e) {
                if (SystemLog.logger.isLoggable(Level.FINEST)) {
                    SystemLog.error(e);
                } else {
                    SystemLog.error(e.toString());
                }
            }
        }
        return rval;
    }

    private static MxpiEvent addHpsimServiceEvent(MessageTable mt) throws Exception {
        MxpiEvent rval = null;
        if (s_hpsimEndpoint != null) {
            rval = new MxpiEvent();
        	// The device name falls back in order: HPSIM_DEVICE_NAME first. SYSTEM_IP is used only
        	// when a managed entity is attached, its HPSIM cache is not stale and it has no name.
        	// Otherwise SYSTEM_NAME is used.
        	String deviceName = mt.get("HPSIM_DEVICE_NAME");
        	if(deviceName == null) {
        		OsemManagedEntity me = mt.m_ms;
        		if(me != null && !me.isHPSIMCacheStale() && me.getName() == null) {
        			deviceName = mt.get("SYSTEM_IP");
        		} else {
                    deviceName = mt.get("SYSTEM_NAME");
        		}
        	}
            fillHpsimServiceEvent(mt, deviceName, rval);
            String hpsimHost = s_hpsimEndpoint.getConnectionHost();
            Document seXML = new HPSIMServiceEventXML(mt, hpsimHost).getDocument();
			
            Format format = Format.getPrettyFormat();
            rval.setExtendedXMLData(new XMLOutputter(format).outputString(seXML));
            // Storing the returned ID is what makes later createHpsimServiceEvent calls update
            // this event instead of adding another.
            mt.put("HPSIM_SERVICEEVENT_ID", HPSIMServiceEvent.addServiceEvent(rval, mt.get("MESSAGE_ID")));
        }
    	return rval;
    }

    /**
     * Returns null unless the table already has a non-blank service-event ID. Failures inside are
     * logged here and null is returned.
     */
    public static MxpiEvent updateHpsimServiceEvent(MessageTable mt) throws Exception {

        MxpiEvent rval = null;
        String hpsimServiceEvent = mt.get("HPSIM_SERVICEEVENT_ID");
        try {

            if(hpsimServiceEvent != null && hpsimServiceEvent.trim().length()>0 ) {
                rval = updateHpsimServiceEvent(mt, hpsimServiceEvent);
            }

        } catch (Exception expt) {
            SystemLog.error(expt);

        }
        return rval;
    }


    private static MxpiEvent updateHpsimServiceEvent(MessageTable mt, String hpsimServiceEvent) throws Exception {

        MxpiEvent rval = new MxpiEvent();

            String incidentId = mt.get("INCIDENT_ID");
            // The refresh is skipped when INCIDENT_ID is non-blank, is not "none" in any letter
            // case and has no '@'. The caller then gets a fresh empty MxpiEvent.
            if (incidentId != null && incidentId.trim().length()!=0 && !incidentId.equalsIgnoreCase("none") && !incidentId.contains("@")) {
            	// an incident is already assigned: the service event is left as it is
            }
			else {
System.out.println("hpsimServiceEvent id = "+hpsimServiceEvent );
                // The stored ID must parse as an int, or NumberFormatException reaches the caller.
                // A null from getEvent is logged and returned as null.
                rval = s_hpsimEndpoint.getEvent(Integer.parseInt(hpsimServiceEvent));
                if (rval != null) {
                    String hpsimHost = s_hpsimEndpoint.getConnectionHost();
                    Document seXML = new HPSIMServiceEventXML(mt, hpsimHost).getDocument();
                    Format format = Format.getPrettyFormat();
                    rval.setExtendedXMLData(new XMLOutputter(format).outputString(seXML));
                    HPSIMServiceEvent.updateServiceEvent(rval, mt.get("MESSAGE_ID"));
                    SystemLog.info(mt.get("MESSAGE_ID"), "Updated Service event " + hpsimServiceEvent + " on " + hpsimHost);
                } else {
                    SystemLog.error(mt.get("MESSAGE_ID"), "Failed to get hp service event");
                }
            }

    	return rval;
    }

    private static MxpiEvent fillHpsimServiceEvent(MessageTable mt, String deviceName, MxpiEvent rval) {
    	// Both tables are indexed by the value translateSeverity gives for PROBLEM_SEVERITY, so
    	// they must keep the same length and order. For example, index 1 gives severity 5 and
    	// "critical".
    	final int[] severity = { 0, 5, 4, 3, 2, 2 };
		final String[] severityString = { "unknown", "critical", "major", "minor", "informational", "informational" };
    	String s = mt.get("HPSIM_SERVICEEVENT_ID");
    	if(s != null && s.trim().length()>0) {
    		rval.setNoticeID(Integer.parseInt(s));
    	}
    	rval.setEventState(2);
    	rval.setEventTypeString("service-event5");
    	rval.setEventSeverity(severity[NimbusUtil.translateSeverity(mt.gets("PROBLEM_SEVERITY"))]);
    	rval.setEventSeverityString(severityString[NimbusUtil.translateSeverity(mt.gets("PROBLEM_SEVERITY"))]);
    	rval.setDeviceName(deviceName);
    	s = mt.get("HPSIM_DEVICE_KEY");
    	if(s != null) {
    		rval.setDeviceKey(Integer.parseInt(s));
    	}
    	rval.setEventTime(mt.getTime("EVENT_DATE_TIME"));
        rval.setFullDNSName(mt.gets("SYSTEM_FQDN"));
        String s1 = mt.gets("MESSAGE_ID");
        // A 40-character message ID gives a truncation of 8 and keeps its last 32 characters. IDs
        // of 32 characters or fewer stay whole.
        int truncation = s1.length() - HPSIMIDLENGTH;
        if (truncation > 0) {
        	s1 = s1.substring(truncation);
        }
        rval.setRemoteIdentifier(" ");
        rval.setRemoteStatus(" ");
        String relatedId = mt.get("HPSIM_NOTICE_ID");

        if(relatedId != null) {
            rval.setRelatedSIMEventId(Integer.parseInt(relatedId));
        }

        try {
        	// If the local host name cannot be resolved, the error is logged and the remote source
        	// stays unset, while every other field is still filled.
        	rval.setRemoteSource("OSEM1.4.1@" + InetAddress.getLocalHost().getHostName() );
		} catch (UnknownHostException e) {
			SystemLog.error(e);
		}
        return rval;
    }
}

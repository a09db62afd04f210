/*
 * Runs as a sender thread that turns queued problem messages into SNMP service traps, sends one to
 * each configured host and then refreshes the problem's HPSIM service event. The constructor
 * parses the host list, stores the community, trap revision and agent-address mode, and opens the
 * SERVICETRAP queue. For each host, send asks getVarbinds to build a varbind list. getVarbinds
 * lays the list out by trap revision 1, 2 or 3, and reads trap OID, filter OID and filter value
 * from the problem's SNMP event ID. All configuration lives in static fields, so every instance
 * shares the values set by the most recent constructor.
 */
package com.evnolia.ars.crs.ih.nimbus;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MessageQueue;
import com.evnolia.ars.crs.MsgDefs;
import com.evnolia.ars.crs.Notifications;
import com.evnolia.ars.crs.ProblemTable;
import com.evnolia.ars.crs.SNMPtrap;
import com.evnolia.ars.crs.SenderThread;
import com.evnolia.ars.logging.SystemLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;

public class NimbusStatusSenderThread extends SenderThread {

    public NimbusStatusSenderThread(String hosts,
                                    String community,
                                    int serviceTrapRev,
                                    int agentIPisms,
                                    String folder) throws ARSException
    {
        // These assignments write static fields, so the last constructed thread sets the
        // configuration for every instance.
        m_community = community;
        m_serviceTrapRev = serviceTrapRev;
        m_agentIPisms = agentIPisms;
        StringTokenizer strtok = new StringTokenizer(hosts, " ,;");
        int hostCount = strtok.countTokens();
        m_host = new String[hostCount];
        for (int i = 0; i < hostCount; i++) {
            String host = strtok.nextToken();
            if (host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost")) {
            	try {
					// If the lookup fails, the error is logged and the loopback name is kept as
					// given.
					host = InetAddress.getLocalHost().getHostName();
				} catch (UnknownHostException e) {
					SystemLog.error(e);
				}
            }
            // Do not include duplicates of previously listed hosts
            for (int j = 0; j < i; j++) {
                if (host.equals(m_host[j])) {
                    host = null;
                    break;
                }
            }
            m_host[i] = host;
        }
        setName("NIMBUSServiceTrapThread");
        m_queue = new MessageQueue(folder, "SERVICETRAP");
    }

    /**
     * Reads from the shared tokenizer only when at least two tokens remain, which leaves one for
     * the filter value. A token ending in ".x" has every 'x' turned into '0' and gets a "#."
     * prefix, so "3.4.x" becomes "#.3.4.0". Any other token is consumed but discarded, and the
     * trap OID is returned.
     */
    private String getFilterOID(StringTokenizer strtok, String trapOID) {
        String rval = trapOID;
        if (strtok.countTokens() > 1) {
            String teOID = strtok.nextToken();
            if (teOID.endsWith(".x")) {
                teOID = teOID.replace('x', '0');
                rval = new String("#." + teOID);
            }
        }
        return rval;
    }

    /**
     * Takes the next remaining token, or returns a single space when the tokenizer is exhausted.
     */
    private String getFilterValue(StringTokenizer strtok) {
        String rval = " ";
        if (strtok.countTokens() > 0) {
            rval = strtok.nextToken();
        }
        return rval;
    }

    private String[] getVarbinds(Message msg, int version, String destinationIPorName) {
        ProblemTable problem = (ProblemTable) msg.getPayload();
        String osemHost;
        String host;

        // With m_agentIPisms equal to 1, the reported host is the problem's NETBIOS_NAME when that
        // key exists, else SYSTEM_NAME. Otherwise it is this machine's host name. A failed local
        // lookup leaves both names empty instead of aborting the trap.
        try {
            osemHost = InetAddress.getLocalHost().getHostName();
            if (m_agentIPisms == 1) {
                if(problem.containsKey("NETBIOS_NAME")) {
                    host = problem.gets("NETBIOS_NAME");
                } else {
                    host = problem.gets("SYSTEM_NAME");
                }
            }else {
                host = osemHost;
            }

        } catch (UnknownHostException e) {
            host = "";
            osemHost = "";
            SystemLog.error(e);
        }
        int status = NimbusUtil.translateStatus(problem.gets("STATUS"));
        String messageID = problem.gets("MESSAGE_ID");
        // This URL depends on the destination, which is why send builds the varbinds again for
        // each host.
        String osemURL = Notifications.makeNotificationURL(messageID, destinationIPorName);

        String incidentId = problem.gets("INCIDENT_ID");
        String incidentIp = problem.gets("INCIDENT_IP");
        String iseeURL = problem.gets("ISEE_URL");
        if(iseeURL == null || iseeURL.trim().length()==0) {
            iseeURL = Notifications.makeIseeURL(incidentId,incidentIp,destinationIPorName); 
        }
        // The time comes from the part of MESSAGE_ID after its first underscore, read as a long:
        // "X_1234" gives 1234. With no underscore, indexOf gives -1, so the whole ID is parsed. A
        // non-numeric remainder throws NumberFormatException.
        String eventTime = NimbusUtil.getEventTime(Long.parseLong(messageID.substring(messageID.indexOf('_') + 1)));
        String SNMPEvent = problem.gets("SNMP_EVENT_ID");
        String serviceCenterURL = NimbusUtil.getServiceCenterURL(problem);
        int severity = NimbusUtil.translateSeverity(problem.gets("PROBLEM_SEVERITY"));
        String trapOID = "0.0.0.0";
        String filterOID = "0.0.0.0";
        String filterValue = "";
        String problemSource = problem.gets("EVENT_ID");
        String[] serviceAction;
        String[] serviceLocation;
        String[] serviceFRU;
        if (problemSource.equals(MsgDefs.EVENT_ID_SNMP_TRAP) || problemSource.equals(MsgDefs.EVENT_ID_CIM)) {
            // One tokenizer is passed to each helper in turn. getFilterOID and getFilterValue work
            // only on what remains after getTrapOID, so the three calls must keep this order.
            StringTokenizer strtok = new StringTokenizer(SNMPEvent, "_");
            trapOID = NimbusUtil.getTrapOID(strtok);
            filterOID = getFilterOID(strtok, trapOID);
            filterValue = getFilterValue(strtok);

            String serviceData = NimbusUtil.getSNMPServiceData(problem);
            serviceAction = NimbusUtil.getSNMPServiceAction(serviceData, version == 3);
            serviceLocation = NimbusUtil.getSNMPServiceLocation(serviceData);
            serviceFRU = NimbusUtil.getSNMPServiceFRU(serviceData);
        }
        else {
            // For other sources the arrays get the same lengths (3, 2 and 4) that the switch below
            // indexes, so every read slot exists. Only the first action carries the case title.
            serviceAction = new String[3];
            serviceAction[0] = problem.gets("CASE_TITLE");
            serviceAction[1] = "";
            serviceAction[2] = "";
            serviceLocation = new String[2];
            serviceLocation[0] = "";
            serviceLocation[1] = "";
            serviceFRU = new String[4];
            serviceFRU[0] = "";
            serviceFRU[1] = "";
            serviceFRU[2] = "";
            serviceFRU[3] = "";
        }

        // Each entry has the form "OID TYPE value". Every case writes null directly after its last
        // entry, so the used part ends at the first null. The 23 slots are exactly what revision 3
        // needs: 22 entries plus the null.
        String[] varbinds = new String[23];
        // Revision 1 carries the filter OID and filter value. Revision 2 carries service actions
        // and the service center URL instead. Revision 3 adds severity, this machine's host name,
        // FRU and location data. Any other revision is logged and leaves every slot null.
        switch (version) {
        	case 1:
        		varbinds[0] = "1.3.6.1.2.1.1.5.0 STRING " + host;
        		varbinds[1] = "#.232.164.2.1.0 INTEGER 2";
        		varbinds[2] = "#.232.164.2.2.0 INTEGER " + status;
        		varbinds[3] = "#.232.164.2.3.0 STRING " + osemURL;
        		varbinds[4] = "#.232.164.2.4.0 STRING " + problem.gets("CASE_TITLE");
        		varbinds[5] = "#.232.164.2.5.0 STRING " + messageID;
        		varbinds[6] = "#.232.164.2.6.0 STRING " + eventTime;
        		varbinds[7] = "#.232.164.2.7.0 STRING " + problem.gets("SYSTEM_NAME");
        		varbinds[8] = "#.232.164.2.8.0 ADDRESS " + NimbusUtil.getSystemIp(problem);
        		String systemIP = problem.gets("SYSTEM_IP");
        		varbinds[9] = "#.232.164.2.9.0 STRING " + iseeURL;
        		varbinds[10] = "#.232.164.2.10.0 STRING " + incidentId;
        		varbinds[11] = "#.232.164.2.11.0 OID " + trapOID;
        		varbinds[12] = "#.232.164.2.12.0 OID " + filterOID;
        		varbinds[13] = "#.232.164.2.13.0 STRING " + filterValue;
        		varbinds[14] = null;
        		break;

        	case 2:
        		varbinds[0] = "1.3.6.1.2.1.1.5.0 STRING " + host;
        		varbinds[1] = "#.232.164.2.2.0 INTEGER " + status;
        		varbinds[2] = "#.232.164.2.3.0 STRING " + osemURL;
        		varbinds[3] = "#.232.164.2.4.0 STRING " + problem.gets("CASE_TITLE");
        		varbinds[4] = "#.232.164.2.5.0 STRING " + messageID;
        		varbinds[5] = "#.232.164.2.6.0 STRING " + eventTime;
        		varbinds[6] = "#.232.164.2.7.0 STRING " + problem.gets("SYSTEM_NAME");
        		varbinds[7] = "#.232.164.2.8.0 ADDRESS " + NimbusUtil.getSystemIp(problem);
        		systemIP = problem.gets("SYSTEM_IP");
        		varbinds[8] = "#.232.164.2.9.0 STRING " + iseeURL;
        		varbinds[9] = "#.232.164.2.10.0 STRING " + incidentId;
        		varbinds[10] = "#.232.164.2.11.0 OID " + trapOID;
        		varbinds[11] = "#.232.164.2.14.0 STRING " + serviceAction[0];
        		varbinds[12] = "#.232.164.2.15.0 STRING " + serviceAction[1];
        		varbinds[13] = "#.232.164.2.16.0 STRING " + serviceAction[2];
        		varbinds[14] = "#.232.164.2.17.0 STRING " + serviceCenterURL;
        		varbinds[15] = null;
        		break;

        	case 3:
        		varbinds[0] = "#.232.164.2.7.0 STRING " + problem.gets("SYSTEM_NAME");
        		varbinds[1] = "#.232.164.2.8.0 ADDRESS " + NimbusUtil.getSystemIp(problem);
        		systemIP = problem.gets("SYSTEM_IP");
        		varbinds[2] = "#.232.164.2.18.0 INTEGER " + severity;
        		varbinds[3] = "#.232.164.2.2.0 INTEGER " + status;
        		varbinds[4] = "#.232.164.2.3.0 STRING " + osemURL;
        		varbinds[5] = "#.232.164.2.4.0 STRING " + problem.gets("CASE_TITLE");
        		varbinds[6] = "#.232.164.2.5.0 STRING " + messageID;
        		varbinds[7] = "#.232.164.2.6.0 STRING " + eventTime;
        		varbinds[8] = "#.232.164.2.19.0 STRING " + osemHost;
        		varbinds[9] = "#.232.164.2.9.0 STRING " + iseeURL;
        		varbinds[10] = "#.232.164.2.10.0 STRING " + incidentId;
        		varbinds[11] = "#.232.164.2.11.0 OID " + trapOID;
        		varbinds[12] = "#.232.164.2.14.0 STRING " + serviceAction[0];
        		varbinds[13] = "#.232.164.2.15.0 STRING " + serviceAction[1];
        		varbinds[14] = "#.232.164.2.16.0 STRING " + serviceAction[2];
        		varbinds[15] = "#.232.164.2.20.0 STRING " + serviceFRU[0];
        		varbinds[16] = "#.232.164.2.21.0 STRING " + serviceFRU[1];
        		varbinds[17] = "#.232.164.2.22.0 STRING " + serviceFRU[2];
        		varbinds[18] = "#.232.164.2.23.0 STRING " + serviceFRU[3];
        		varbinds[19] = "#.232.164.2.24.0 STRING " + serviceLocation[0];
        		varbinds[20] = "#.232.164.2.25.0 STRING " + serviceLocation[1];
        		varbinds[21] = "#.232.164.2.17.0 STRING " + serviceCenterURL;
        		varbinds[22] = null;
        		break;
        	default:
        		SystemLog.error("Invalid Service trap MIB version");
        }
        return varbinds;
    }

    @Override
    protected boolean send(Message msg) throws Exception {
        String enterpriseOID = "1.3.6.1.4.1.232.164";
        String agentIP;
        // With m_agentIPisms equal to 1, the trap gives the problem's SYSTEM_IP as agent address.
        // Otherwise it gives this machine's address, and a failed lookup propagates out of send.
        if (m_agentIPisms == 1) {
            agentIP = msg.getValue("SYSTEM_IP");
        }else {
            agentIP = InetAddress.getLocalHost().getHostAddress();
        }
        // Milliseconds divided by 1000 gives whole seconds since the epoch.
        String timeticks = Long.toString(new Date().getTime() / 1000);
        // The specific trap code is the revision appended to "16400": revision 3 gives "164003".
        String trap = "16400" + m_serviceTrapRev;
        for (int i = 0; i < m_host.length; i++) {
            String host = m_host[i];
            // Varbinds are rebuilt per destination because the notification and ISEE URLs embed
            // it. The agent address, timeticks and trap code are shared by all hosts.
            String[] varbinds = getVarbinds(msg, m_serviceTrapRev, host);
            byte[] SNMPmsg = SNMPtrap.buildSNMPTrapMsg(m_community,
                                                       enterpriseOID,
                                                       agentIP,
                                                       "6",
                                                       trap,
                                                       timeticks,
                                                       varbinds);
            SNMPtrap.sendSNMPTrap(host, SNMPmsg, msg.getValue("MESSAGE_ID"));
        }
        // Runs once, after every host has been sent to, and updates only an event whose ID is
        // already in the payload.
        NimbusServiceEvent.updateHpsimServiceEvent(msg.getPayload());
        return false;
    }

    /**
     * Static configuration shared by all instances and written by the constructor. The initial
     * values of 1 apply only until a thread is constructed.
     */
    private static String[] m_host = null;
    private static String m_community = null;
    private static int m_serviceTrapRev = 1;
    private static int m_agentIPisms = 1;
}

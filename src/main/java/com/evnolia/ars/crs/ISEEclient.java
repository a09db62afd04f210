/*
 * Submits problem notifications to ISEE hosts and reports each final outcome back to the message's
 * receiver as a small XML notification. The constructor reads feature settings and resolves the
 * central server into static fields shared by every instance and by isV5. send validates a
 * ProblemTable, picks the target from PDEST or SYSTEM_IP, builds an ISEEmessage through makeForm
 * and transmits it with SendForm. SendForm sets m_retry and m_entitlementFail, which send reads
 * afterwards to choose between retrying, failing over to the central server, or reporting
 * Delivered, Stalled, Configuration or Entitlement.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.Util;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.platform.AppRegistry;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.WCCProxyClient.RegistryKey;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;

/**
 * Submit a customer incident to ISEE.
 *
 */
public class ISEEclient extends OutboundClient {

    /**
     * constructor initializes class specific variables
     */
    public ISEEclient() {
        try{
            // Each setting is read in its own try block, so one unreadable setting only logs an
            // error and leaves that field at its declared default. A nonzero integer means true.
            m_entitlementStall = 0 != Settings.get("ENTITLEMENTDATA_STALL").getIntValue();
            System.out.println("entitlement_stall = " + m_entitlementStall);
        } catch (Exception e){ SystemLog.error(e);}
        try{
            m_XMLsupportingData = 0 != Settings.get("XML_SUPPORTINGDATA").getIntValue();
        } catch (Exception e){ SystemLog.error(e);}
        try{
            m_model3Only = 0 != Settings.get("REMOTE_MODEL3").getIntValue();
        } catch (Exception e){ SystemLog.error(e);}
        RegistryKey.setari(new AppRegistry(""));
        try{
            // The local host address is stored first, so if reading the setting or resolving the
            // central server fails below, s_csInetAddress stays the local host. Every new instance
            // overwrites these static fields.
            s_csInetAddress = InetAddress.getLocalHost();
            m_wccpCentralServer = Settings.get("WCCP_CENTRAL_SERVER").getStringValue();
            s_csInetAddress = InetAddress.getByName(m_wccpCentralServer);
            // s_myIP is true when the central server resolves to an address of this machine;
            // getCentralServer and isV5 both depend on it.
            s_myIP = Util.isMyIP(s_csInetAddress.getHostAddress());
            // This sender is only used to learn whether this is a V5 client. send discards it and
            // SendForm creates a new sender for each host it contacts.
            m_sender = new ISEESender(m_wccpCentralServer, true);
            s_V5 = m_sender.isV5Client();
            SystemLog.info("isV5Client=", Boolean.toString(s_V5));
        } catch (Exception e){
            SystemLog.error(e);
        }
    }

    /**
     * process a Problem or Status notification
     */
    public boolean send(Message m) throws Exception {
        MessageTable t = m.getPayload();
        String id = null;
        // A true return keeps the message queued for another attempt, either through nextRetry or
        // a failover. False ends processing of the message.
        boolean status = true;
        String s;               // local variable use
        ISEEmessage sendData;
        String ISEEHostIP = null;
        String in = null;       // response from the ISEE server
        String n;
        String msgStatus;
        BufferedReader Br;
        // Only a ProblemTable that carries a MESSAGE_ID is submitted; every other payload goes to
        // the else branch at the end.
        if (t instanceof ProblemTable && (id = m.getValue("MESSAGE_ID")) != null) {
            // validate the incoming message block
            s = t.gets("SYSTEM_IP");
            // A SYSTEM_IP of "Unknown" (after trim) marks the table Stalled. Nothing is sent, the
            // receiver is told Stalled and the message leaves the queue.
            if (s != null && (s=s.trim()).length() != 0 && s.equals("Unknown")){
                t.setStatus("Stalled");
                SystemLog.info("ISEE message stalled because of no IP");
                receiveStalled(m, id);
                status = false;
            } else {
                m_sender = null;
                // make sure this case isn't stopped
                if (CRSmain.notifications.isValid(id)) {
                    // convert the MessageTable and transaction data to ISEE format
                    s = t.gets("PRETRY");
                    // PDEST is set by the failover branch below, so a retried message goes to the
                    // central server and makeForm is called with true.
                    ISEEHostIP = t.get("PDEST");
                    // PRETRY carries the retry count between attempts. A missing, empty or
                    // non-numeric value restarts it at 0; for example "3" gives m_retry 3.
                    if (s == null || s.length() == 0) m_retry = 0;
                    else {
                            try{    m_retry = Integer.parseInt(s);    }
                            catch(Exception e){    m_retry = 0;    }
                    }
                    // IP from forwarding link or SYSTEM_IP
                    if (ISEEHostIP == null || ISEEHostIP.length() == 0){
                        // A null SYSTEM_IP becomes an empty string. getCentralServer treats an
                        // empty host as a plain failover to the central server.
                        ISEEHostIP = t.get("SYSTEM_IP") == null ? "" : t.get("SYSTEM_IP").trim();
                        sendData = makeForm(m, false);
                    }else       sendData = makeForm(m, true);

                    ISEEHostIP = Util.resolveLocalHost(ISEEHostIP);

                    // submit the incident to the ISEE server
                    try {
                        SystemLog.info(id,
                            "ISEEclient submit incident to " + ISEEHostIP);
                        // Both times start at the submit time. RECEIVE_TIME is set again once the
                        // final status has been handed to the receiver.
                        t.put("SEND_TIME", Long.toString(System.currentTimeMillis()));
                        t.put("RECEIVE_TIME", Long.toString(System.currentTimeMillis()));
                        // SendForm returns null when it skips the host or the connection fails. A
                        // retry is scheduled only when there is no response and no
                        // EXTENDED_STATUS; otherwise the message is finished.
                        if ((in = SendForm(ISEEHostIP, sendData)) == null
                            && t.get("EXTENDED_STATUS") == null) {
                            nextRetry(id, "ISEEclient", "connecting to " + ISEEHostIP, ISEEHostIP);
                            // m_retry is saved after nextRetry, so values that SendForm set, such
                            // as 998 or 999, carry over to the next attempt.
                            t.put("PRETRY", String.valueOf(m_retry));
                        } else {
                            status = false;     // stop retry
                        }
                    } catch (ARSException e) {
                        // handle failover specially
                        // don't retry unless new machine name resolved
                        if ((s = getCentralServer(ISEEHostIP)) != null && m_state) {
                            // Failover needs both a central server name from getCentralServer and
                            // m_state to be true. status stays true, PRETRY restarts at 0 and
                            // PDEST redirects the next attempt.
                            SystemLog.info(id, "ISEEclient failing over to " + s);
                            t.put("PRETRY", "0");     // retry
                            t.put("PDEST", s);
                        } else {
                            SystemLog.error(e.toString());
                            status = false;
                        }
                    } finally {
                        // report the final status of this incident to the receiver
                        if (!status) {
                            // With no response, the XML carries only the status. With a response,
                            // it also carries the incident id and the host that was used.
                            if (in == null) {
                            	// m_entitlementFail was set by the most recent SendForm call. For
                            	// incidents that are not proxied it is always ENTITLEMENTOK.
                            	switch(m_entitlementFail){
                            		case ISEEmessage.ENTITLEMENTOK:
	                                    // A message that already has an EXTENDED_STATUS is
	                                    // reported as a configuration problem. Otherwise it is
	                                    // marked Send failed, the communication state is set to
	                                    // failed and the message is reported Stalled.
	                                    n = t.get("EXTENDED_STATUS");
	                                    if (n != null) {
	                                        msgStatus = "Configuration";
	                                        Outbound.sendLocalAlert("CONFIGURATION", n, CRSsettings.getSystemName());
	                                    }else{
	                                        Outbound.sendLocalAlert("SEND_FAILED",
	                                            CRSsettings.getSystemName());
	                                        t.put("EXTENDED_STATUS", "Send failed");
	                                        setCommState(false);
	                                        msgStatus = "Stalled";
	                                    }
	                                    break;
                            		case ISEEmessage.ENTITLEMENTPRODUCTNUMBER: // no product number
	                                    Outbound.sendLocalAlert("SEND_FAILED_ENTITLEMENT","Entitlement product number or contract data missing",
	                                    	t.gets("SYSTEM_NAME"));
	                                    t.put("EXTENDED_STATUS",
	                                        "Entitlement product number or contract data missing");
	                                    msgStatus = "Entitlement";
	                                    break;
                            		case ISEEmessage.ENTITLEMENTSERIAL: // no serial number and contract
	                                    Outbound.sendLocalAlert("SEND_FAILED_ENTITLEMENT",
	                                    	"Entitlement serial number or SAID contract data missing",
	                                    	t.gets("SYSTEM_NAME"));
	                                    t.put("EXTENDED_STATUS",
	                                        "Entitlement serial number or SAID contract data missing");
	                                    msgStatus = "Entitlement";
	                                    break;
	                                default:
	                                	// Any other entitlement code is reported as Stalled
	                                	// without raising a local alert.
	                                	msgStatus = "Stalled";
	                                    break;
                            	}
                                // note these are error codes - do not localize
                                s = "<?xml version=\"1.0\"?><notifications><notification><MESSAGE_ID>";
                                // For example, MESSAGE_ID 42 with msgStatus Stalled gives
                                // <notifications><notification><MESSAGE_ID>42</MESSAGE_ID><STATUS>Stalled</STATUS></notification></notifications>.
                                s += t.get("MESSAGE_ID");
                                s += "</MESSAGE_ID><STATUS>";
                                s += msgStatus;
                                s += "</STATUS></notification></notifications>";
                            }else{
                            	// A response was received, but a failed entitlement check still
                            	// reports Entitlement rather than Delivered.
                            	switch(m_entitlementFail){
                                	case ISEEmessage.ENTITLEMENTPRODUCTNUMBER: // no product number
                                        Outbound.sendLocalAlert("SEND_FAILED_ENTITLEMENT",
                                        	"Entitlement product number or contract data missing",
                                        	t.gets("SYSTEM_NAME"));
                                        t.put("EXTENDED_STATUS", "Entitlement product number or contract data missing");
                                        msgStatus = "Entitlement";
                                        break;
                                	case ISEEmessage.ENTITLEMENTSERIAL: // no serial number and contract
                                        Outbound.sendLocalAlert("SEND_FAILED_ENTITLEMENT",
                                        	"Entitlement serial number or SAID contract data missing",
                                        	t.gets("SYSTEM_NAME"));
                                        t.put("EXTENDED_STATUS",
                                            "Entitlement serial number or SAID contract data missing");
                                        msgStatus = "Entitlement";
                                        break;
                                    default:
    									msgStatus = "Delivered";
                                        break;
                            	}
                                // Any response at all marks communication as working, even when
                                // entitlement failed.
                                setCommState(true);
                                s = "<?xml version=\"1.0\"?><notifications><notification><MESSAGE_ID>";
                                s += t.get("MESSAGE_ID");
                                s += "</MESSAGE_ID><STATUS>";
                                s += msgStatus;
                                s += "</STATUS><INCIDENTID>";
                                s += in;
                                s += "</INCIDENTID><INCIDENTIP>";
                                s += ISEEHostIP;
                                s += "</INCIDENTIP>";
                                s += "</notification></notifications>";
                            }
                            Br = new BufferedReader(new StringReader(s));
                            // The receiver parses this XML the same way as a server reply, which
                            // updates the notification status.
                            m.getReceiver().receiveXML(m, Br);
                            Br.close();
                            t.put("RECEIVE_TIME", Long.toString(System.currentTimeMillis()));
                        }
                    }
                } // end case not stopped
                else {
                    // The notification is no longer valid, so the message is dropped without
                    // contacting any host.
                    SystemLog.info(id, "Ignoring ISEE message notification no longer exists");
                    status = false;
                }
            }
        }   // end if a problem with an id arrived
        else {
            // A heartbeat gets no reply here: hand it back so the next one is sent.
            if (t instanceof HeartbeatTable) m.getReceiver().receiveXML(m, null);
            status = false;        // tell queue to wait for another message
        }
        return status;
    }   // end send()


    /**
     * compare by IP address to determine if the CS IP is the same as the home
     * server. Note that it is possible that the home server is different by name
     * but has the same IP.
     */
    private String getCentralServer(String hostName) {
        // Returns the central server as the failover target, or null when the failed host is the
        // central server itself or its address cannot be resolved. The central server is
        // recognised by an equal address, or by both hosts being this machine. An empty name skips
        // these checks.
        String rval = m_wccpCentralServer;
        if (hostName.length() > 0) {
            try{
                InetAddress inetAddress = InetAddress.getByName(hostName);
                if (inetAddress.equals(s_csInetAddress))
                    rval = null;    // never failover for incident on the central server
                else if (Util.isMyIP(inetAddress.getHostAddress())){
                    if(s_myIP)
                        rval = null;    // never failover for incident on the central server
                }
            } catch (Exception e) {
                SystemLog.error(e);
                rval = null;
            }
        }
        return rval;
    }

    /**
     * construct a ISEEmessage object
     */
    private ISEEmessage makeForm(Message m, boolean centralServer) {
        return new ISEEmessage(m, centralServer, m_XMLsupportingData);
    }

    /**
     * Some systems should not be sent data.
     */
    private boolean isModel3Only(ISEEmessage sendData, String nameOrIp) {
        // True when the global setting or the message's system says model 3 only. The result is
        // always false when the target is this machine by name or address, and false when the
        // check throws.
        boolean rval = m_model3Only;
        if (!rval && sendData.m_ms != null)
            rval = sendData.m_ms.getModel3();

        // don't send to self
        try{
            rval = rval & !(
                InetAddress.getLocalHost().getHostName().equalsIgnoreCase(Util.getMachineName(nameOrIp))
                 || InetAddress.getLocalHost().getHostAddress().equals(nameOrIp)
                 );
        } catch (Exception e){
            rval = false;
            SystemLog.error(e);
        }
        return rval;
    }

    /**
     * construct and transmit a POST message
     * @param hostName the IP address or canonical host name
     * @param sendData the ISEE data
     * @return the server response, or null if nothing was received
     */
    private String SendForm(String hostName, ISEEmessage sendData) {
        String response = null;
        // Reset on every call because send's finally block reads it. Only proxied incidents carry
        // the entitlement result from the message.
        if (sendData.proxiedIncident) m_entitlementFail = sendData.model3entitlementOK;
        else m_entitlementFail = ISEEmessage.ENTITLEMENTOK;
        // When the entitlement stall setting is on, a proxied incident that failed entitlement is
        // not transmitted; the response stays null and m_retry is set to 999.
        if (m_entitlementStall
                && sendData.proxiedIncident
                && sendData.model3entitlementOK != ISEEmessage.ENTITLEMENTOK){
            m_retry = 999;
            SystemLog.info(sendData.messageID, "Entitlement stall");
            ISEESender.isKnownSystem(sendData, true);
        }else try {
            // A known system that is not proxied only gets m_retry 998 here; the checks below
            // still run, and it may still be sent.
            if (!sendData.proxiedIncident && ISEESender.isKnownSystem(sendData, false))
                m_retry = 998;
            // skip hosts that failed recently
            if (!sendData.proxiedIncident && hasRecentFailure(hostName)){
                SystemLog.info(sendData.messageID, "Not connecting to " + hostName +
                    " because of recent failure");
                m_retry = 999;
            }
            // skip hosts limited to model 3
            else if (!sendData.proxiedIncident && isModel3Only(sendData, hostName)){
                SystemLog.info(sendData.messageID, "Not connecting to " + hostName +
                    " because model 3 only");
                m_retry = 999;
            }
            else{
                // Replaces any earlier sender, so cleanup releases only the most recently created
                // one.
                m_sender = new ISEESender(hostName, sendData.proxiedIncident);
                response = m_sender.postFormTimed(sendData);
                if (response==null){
                    SystemLog.info(sendData.messageID, "Response is null ISEE connection "+hostName);
                }else if (!sendData.proxiedIncident)
                    ISEESender.removeKnownSystem(sendData);
            }
        } catch (ConnectException se) {
            // important to report even these exceptions in the system log
            SystemLog.info(sendData.messageID, "ISEE connection to "+hostName+" failed");
        }
        catch (Exception e) {
            SystemLog.error(sendData.messageID, "Exception occured during ISEE connection to "+hostName, e);
        }
        return response;
    }       // end SendForm

    /**
     * release the sender before shut down
     */
    protected void cleanup() {
        if (m_sender != null) m_sender.cleanup();
    }

    /**
     * is target definitely a v5 client?
     */
    public static boolean isV5(String nameOrIp){
        boolean rval = false;
        try {
            InetAddress host = InetAddress.getByName(nameOrIp);
            // && binds tighter than ||, so the result is true when the target has the central
            // server's address, or when this is a V5 client and both the target and the central
            // server are this machine. It is false if no instance has set the static fields yet,
            // or if the lookup fails.
            rval = s_V5 && Util.isMyIP(host.getHostAddress()) && s_myIP
                    || host.equals(s_csInetAddress);
        } catch (Exception e) {
            SystemLog.error(e);
        }
        return rval;
    }

    /**
     * Static, so the most recently constructed ISEEclient decides the address used by every
     * instance and by isV5.
     */
    private static InetAddress s_csInetAddress = null;
    private static boolean s_myIP = false;
    private String m_wccpCentralServer=null;
    private boolean m_model3Only=false;
    private boolean m_XMLsupportingData=false;
    /**
     * Written by SendForm and read afterwards by send to pick the reported status.
     */
    private int m_entitlementFail=0;
    private ISEESender m_sender=null;
    /**
     * Stays true when the ENTITLEMENTDATA_STALL setting cannot be read.
     */
    private boolean m_entitlementStall=true;
    private static boolean s_V5 = false;
}

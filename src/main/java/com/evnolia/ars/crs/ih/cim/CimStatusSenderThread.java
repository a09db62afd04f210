/*
 * Reports the delivery status of outbound messages back to CIM. CimIH pushes messages onto this
 * thread, which holds them in a MessageQueue built from the given folder. The inherited
 * SenderThread hands each queued message to send. send renders the message as an event XML
 * document with createXmlDoc, mapping the textual STATUS to a numeric code and choosing a link to
 * one notification or to the whole list, then posts it to the configured URL through an HTTP XML
 * client.
 */
package com.evnolia.ars.crs.ih.cim;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.HTTPclientXml;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MessageQueue;
import com.evnolia.ars.crs.SenderThread;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.net.UnknownHostException;

public class CimStatusSenderThread extends SenderThread{
    
    private String m_url;
    private HTTPclientXml m_xmlClient;
	    
    public CimStatusSenderThread(String url, String folder) throws ARSException 
    {
        m_xmlClient = new HTTPclientXml("CPQEventCategory", "CPQ_Services");
        // Assigns the m_queue field inherited from SenderThread, created with the given folder and
        // the fixed tag "CIM".
        m_queue = new MessageQueue( folder, "CIM" );        
        m_url = url;
    }
     
    private String createXmlDoc(Message m) throws UnknownHostException, ARSException{
        
        String senderIP = EnvironmentInfo.getSystemIP();
        final String XMLSTATUS_category = "CPQ_Services";
        final String XMLSTATUS_id = "StatusUpdate";
        String severity = m.getValue("PROBLEM_SEVERITY");
        final String XMLSTATUS_description = "returning service status";
        
        String devIP = senderIP;
        String devName = EnvironmentInfo.getSystemName();
        String timestamp = Long.toString(System.currentTimeMillis());
        
        String noticeID = m.getValue("NOTICE_ID");
        String sysName = m.getValue("SYSTEM_NAME");
        String msgId = m.getValue("MESSAGE_ID");
        String status = m.getValue("STATUS");
        // A missing STATUS becomes "-1", which no case below matches, so the link falls back to
        // the notification list.
        if (status != null)
        {
	        status = getNumericStatus(status);  //if ARS provides the string version...
        }
        else
        {
        	status = "-1";
        }
        
        String eventURL = "http://" + senderIP + ":";
	    eventURL += Settings.get( "INBOUND_PORT" ).getStringValue();
        switch(Integer.parseInt(status)){
	        case 3:
	        case 4:
	        case 1: // link to the single notification
	            eventURL += "/user/notification?id="+m.getValue("MESSAGE_ID");
	            break;
	        case 0:
	        case 2:
	        case 6: //Informational
	        case 5: //Not Under Contract
	        default:
	            eventURL += "/user/notifications";
        }
        
        
        // The sequence number and the timestamp come from separate clock reads, so they can differ
        // by a millisecond.
        String seqNumber = Long.toString(System.currentTimeMillis());
        
        // Only the values taken from the message and the device name go through escapeXml; the
        // fixed strings, the IP, the clock values and the numeric status go in as they are.
        String statusXMLDoc = 
            "<?xml version=\"1.0\"?><event>" +
            "<category>" + XMLSTATUS_category + "</category>" +
            "<id>" + XMLSTATUS_id + "</id>" +
            "<severity>" + escapeXml(severity) + "</severity>" +
            "<source_ip>" + devIP + "</source_ip>" +
            "<devname>" + escapeXml(devName) + "</devname>" +
            "<timestamp>" + timestamp + "</timestamp>" +
            "<description>" + XMLSTATUS_description + "</description>" +
            "<event_specific>" +                
                "<NoticeID>" + escapeXml(noticeID) + "</NoticeID>" + 
                "<SystemName>" + escapeXml(sysName) + "</SystemName>" +
                "<ServiceID>" + escapeXml(msgId) + "</ServiceID>" +
                "<ServiceStatus>" + status + "</ServiceStatus>" +
                "<EventURL>" + escapeXml(eventURL) + "</EventURL>" +
                "<SequenceNumber>" + seqNumber + "</SequenceNumber>";                
            
        statusXMLDoc += "</event_specific></event>";
        return(statusXMLDoc);
    }
    
    // escapes markup characters; null is written as "null"
    private static String escapeXml(String value){
        if (value == null){
            return("null");
        }
        // Ampersands are replaced first, so the entities added for < and > are not escaped a
        // second time.
        return(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
    
    private String getNumericStatus(String status){
        
        // Matching is case-insensitive on whole strings: "in transit" and "delivering" give 0,
        // "undelivered" and "stalled" give 2, "assigned" gives 3, "closed" gives 4, "not under
        // contract" gives 5 and "informational" gives 6. Any other text, including a value that is
        // already numeric such as "4", gives 1.
        status = status.toLowerCase();
             
        if (status.equals("in transit")){
            return("0");
        }                                         
        else if (status.equals("delivering")) {
            return("0");
        }
        
        else if (status.equals("undelivered")){
            return("2");
        }
        else if (status.equals("stalled")){
            return("2");
        }
        
        else if (status.equals("assigned")){
            return("3");
        }
        
        else if (status.equals("closed")){
            return("4");        
        }
        
        else if (status.equals("not under contract")){
            return("5");
        }
                                                   
        else if (status.equals("informational")){
            return("6");
        }
        
        else return("1");       // any other status
    }
    
    final String XMLSTATUS_category = "CPQ_Services";
    final String XMLSTATUS_id = "StatusUpdate";
    final String XMLSTATUS_description = "returning service status";
    
    protected boolean send(Message m)throws Exception{              
        
        //create status xml doc
        String statusXML = createXmlDoc(m);
        
        //send to CIM through HTTP xml client
        SystemLog.logger.fine( "Sending status message to XE\n" );
        SystemLog.logger.fine( statusXML + "\n" );                                         
        // The method returns false whatever the client does; an exception from createXmlDoc or
        // from the client propagates to the caller instead.
        m_xmlClient.send(statusXML, m_url);
        return false;
    }   

}

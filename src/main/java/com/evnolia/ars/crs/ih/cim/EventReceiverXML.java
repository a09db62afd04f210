/*
 * Accepts event documents posted over HTTP and turns each one into a CIM problem message. The
 * constructor registers the instance for the /ms/eventXML path. processHttp parses the posted XML,
 * reads the children of every event_specific element into locals, builds an SNMP-style trigger
 * from the trap IDs and fills a CimProblemTable. The SnmpIH filter map then picks the route:
 * actions 1 to 3 send the message through the SnmpIH that CimIH stored, and any other action
 * forwards it as an informational status. The one-argument processHttp only answers with a line
 * asking for text/xml.
 */
package com.evnolia.ars.crs.ih.cim;

import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.http.HttpXMLProvider;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import org.apache.xerces.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EventReceiverXML implements HttpXMLProvider{
    public EventReceiverXML(){
        HttpProcessThread.registerURL("/ms/eventXML", this);
    }
    
    /**
    This method is called by the HttpProcessThread when it gets a post.
     It reads the event_specific data from the xml, builds a problem message and
     forwards it through SnmpIH, or as a status if the trigger is not actionable.
    */
    
    public HttpResponse processHttp( Hashtable vars, String xmlDoc ) throws Exception{
        
        HttpResponse r = new HttpResponse();
        
        Document doc = null;
        
        // create a DOM parser 
        StringReader sr = new StringReader( xmlDoc );
        while ( !sr.ready() );
        // Parsing holds CRSmain.DOMParserLock, so it is serialized with any other code that takes
        // that lock; each request gets a fresh parser inside the lock.
        synchronized(CRSmain.DOMParserLock){
            DOMParser parser = new DOMParser();
            // do not resolve external entities or DTDs of the posted document
            parser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            InputSource is = new InputSource(sr);
         
            // A malformed document makes parse throw, and the exception leaves processHttp before
            // any response is returned.
            parser.parse(is);
         
            doc = parser.getDocument();
        }
        
        // get events
        NodeList eventSpecificNodes = doc.getElementsByTagName( "event_specific" );
                        
        // Fields absent from the document stay empty strings (eventTimeStamp stays null) and are
        // passed on to the table as such.
        String trapEnterpriseID = "";
        String trapGenericID = "";
        String trapSpecificID = "";
        String systemIP = "";
        String systemName = "";
        Date eventTimeStamp = null;
        String systemNumber = "";
        String hostOSType = "";
        String problemSeverity = "";
        String hostHardwareType = "";
        String noticeID = "";
        String timetick = "";
        
        // go through event list
        if( eventSpecificNodes.getLength() > 0 ){
            // get event
            String[] oidData = null;        
            // for each event
            for ( int nodeIndex = 0; nodeIndex < eventSpecificNodes.getLength(); nodeIndex++ ){
                // With several event_specific elements, each one is read into the same variables,
                // so a later value overwrites an earlier one and only one message is built after
                // the loop.
                NodeList eventItems = eventSpecificNodes.item( nodeIndex ).getChildNodes();
                for ( int itemIndex = 0; itemIndex < eventItems.getLength(); itemIndex++ ){
                    Node item = eventItems.item( itemIndex );
                    String itemName = item.getNodeName();                                
                    // Whitespace text nodes between the elements are skipped, and element names
                    // not matched below are ignored.
                    if( !itemName.equals( "#text" ) ){                            
                        // get item value
                        String itemValue;
                        // An element's value is its first child's node value; an empty element
                        // such as <SystemName/> gives an empty string.
                        if( item.getChildNodes().getLength() != 0 ){
                            itemValue = item.getChildNodes().item( 0 ).getNodeValue();
                        }
                        else{
                            itemValue = "";
                        }
                        // put value in table
                        if ( itemName.equals( "TrapEnterpriseID" ) ){
                            trapEnterpriseID = itemValue;
                        }
                        else if ( itemName.equals( "TrapGenericID" ) ){
                            trapGenericID = itemValue;
                        }
                        else if ( itemName.equals( "TrapSpecificID" ) ){
                            trapSpecificID = itemValue;
                        }
                        else if ( itemName.equals( "SystemIP" ) ){
                            systemIP = itemValue;
                        }
                        else if ( itemName.equals( "SystemName" ) ){
                            systemName = itemValue;
                        }
                        else if ( itemName.equals( "EventTimeStamp" ) ){
                            // EventTimeStamp must be a decimal millisecond count, since a
                            // non-numeric value throws NumberFormatException; the raw text is also
                            // kept as timetick for the message.
                            eventTimeStamp = new Date( Long.parseLong( itemValue ) );
                            timetick = itemValue;
                        }
                        else if ( itemName.equals( "SNMPOids" ) ){
                            // get OIDs and values
                            NodeList oidList = item.getChildNodes();
                            // The array is sized by first counting the children that have
                            // attributes; in DOM only elements have attributes, so the second
                            // pass, which stores only elements that have attributes, fills exactly
                            // that many slots.
                            short numOfOids=0;
                            int i;
                            for (i=0;i<oidList.getLength(); i++)
                                if (oidList.item(i).hasAttributes()) numOfOids++;
                            oidData  = new String[numOfOids];
                            Node oid = null;
                            int j=0;
                            String oidVal="";
                            int oidIndex=0;
                            for (oidIndex=0;oidIndex<oidList.getLength();oidIndex++)
                            {
                            	oid=oidList.item(oidIndex);
                            	short type = oid.getNodeType();
                            	switch(type)
                            	{
                            	case(1):
                                if (!oid.hasAttributes())
                                    break;
                                if (oid.getChildNodes().getLength() != 0)
                                    oidVal=oid.getChildNodes().item(0).getNodeValue();
                                else
                                    oidVal = "";
                            	// Each entry is the first attribute's value, an equals sign and
                            	// the element's text, so <oid name="1.2.3">up</oid> gives
                            	// "1.2.3=up".
                            	String data=oid.getAttributes().item(0).getNodeValue()+"="+oidVal;
                            	oidData[j++]=data;
                            	break;
                            	default:
                            	
                            	}
                            }
                        }
                        else if ( itemName.equals( "SystemNumber" ) ){
                            systemNumber = itemValue;
                        }
                        else if (itemName.equals("HostOsType")){
                            hostOSType = itemValue;
                        }
                        else if (itemName.equals("ProblemSeverity")){
                            problemSeverity = itemValue;
                        }
                        else if (itemName.equals("HostHardwareType")){
                            hostHardwareType = itemValue;
                        }
                        else if (itemName.equals("NoticeID")){
                            noticeID = itemValue;
                        }
                        
                    }
                }
            }
            
            // form trigger
            int posEnterprise;
            // The enterprise prefix is cut off whether it is written by name or by number.
            // Example: ".1.3.6.1.4.1.99" gives posEnterprise 12 + 1 = 13 and leaves "99"; without
            // the leading dot, 12 skips the prefix and its trailing dot alike. An empty ID throws
            // at charAt, and an ID shorter than the prefix throws at substring.
            if ( trapEnterpriseID.startsWith( ".iso" ) ){
                posEnterprise =  ".iso.org.dod.internet.private.enterprises".length() + 1;
            }
            else{
                posEnterprise =  ".1.3.6.1.4.1".length();
                if( trapEnterpriseID.charAt( 0 ) == '.' ){
                    posEnterprise++;
                }
            }
            trapEnterpriseID = trapEnterpriseID.substring( posEnterprise );
            // With generic ID 6 and specific ID 7 the trigger reads snmp_trap_99_6_7; the same
            // string is both the message trigger and the key for the filter action.
            String trigger = "snmp_trap_" + trapEnterpriseID + "_" + trapGenericID + "_" + trapSpecificID;
            // form payload
            CimProblemTable t = new CimProblemTable();
            t.addHostID( systemName, systemIP );
            t.put( "HOST_OS_TYPE", hostOSType );
            t.put( "HARDWARE_OR_SOFTWARE", "HW" );
            Message m = t.createCimProblemMsg( noticeID, timetick, trigger,SnmpIH.getFilterMap() );
            
            String action = SnmpIH.getFilterMap().getFilterAction( trigger );
            // Only the filter actions "1", "2" and "3" route the trap as a problem; any other
            // value, an empty string included, is forwarded as an informational status through
            // Outbound.
            if ( !action.equals( "1" ) && !action.equals( "2" ) && !action.equals( "3" ) ){ // reject the notice
                m_trace.finest( "rejected: " + trapEnterpriseID + ", cause: not actionable " );
            
                t.put( "STATUS", "Informational" );
                Outbound.forwardStatus( m );
            }
            else{
                t.put( "ROUTE_ACTION", action );
                // add varbinds here
                t.addVarbinds( oidData);

                // Routing goes through the SnmpIH that CimIH.insertPlugin stored in a static
                // field, so that plugin must have been inserted before an event arrives.
                CimIH.m_SnmpIH.forwardSnmpMessage( m );
                m_trace.finest( "placed on queue: " + trigger );
            }
        }
        else{
            // A document without any event_specific element is only logged, and it gets the same
            // empty response as a processed one.
            SystemLog.warn( "Recieved Unexpected XML document " + xmlDoc ); 
            return r;
        }  
        return r;
    }
    
    /**
     * Answers requests that carry no XML body with a fixed one-line message instead of processing
     * them.
     */
    public synchronized HttpResponse processHttp( Hashtable vars ) throws Exception {
        HttpResponse r = new HttpResponse();
                    
        r.addLine( "!!! -  Wrong content-type. Should use text/xml" );
        return r;
    }
    
    /**
     * Both hooks are empty, since this provider reads nothing from the post stream and has no
     * instance state to clean up.
     */
    public void setPostStream( BufferedReader in ) throws Exception{
    
    
    }
    
    public void clean() throws Exception{
    
    
    }
    public boolean isConfig(){
        return false;
    }
    
    /**
     * The tracer records each accept or reject decision; it is obtained under the name TRACE_CIM7
     * and shared by all instances.
     */
    public static Logger m_trace = Trace.getTracer( "TRACE_CIM7"  );
}

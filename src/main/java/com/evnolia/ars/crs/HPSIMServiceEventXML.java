package com.evnolia.ars.crs;

import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.ih.nimbus.NimbusUtil;
import com.evnolia.ars.logging.SystemLog;

import java.io.File;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.DOMOutputter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
* This class is used to create the XML document of type
*  "http://www.hp.com/schemas/svctools/hpsimserviceevent".
*  It can be generated using the message information (MessageTable) for a
*  specific message received by the CMS.
*/
public class HPSIMServiceEventXML
{
	//------------------------------------------------------------------------------
	// XML Constants
	//------------------------------------------------------------------------------
	static final String HPSIMSE_ROOT = "hpsimserviceEvent";
	/**
	 * The schemaVersion attribute and the namespace constants below are applied only by
	 * createXmlFragment. The constructor builds through createXmlFragment2, whose root carries
	 * neither.
	 */
	static final String HPSIMSE_ROOT_SchemaVersionName = "schemaVersion";
	static final String HPSIMSE_ROOT_SchemaVersionValue = "1.00";
	
	static final String HPSIMSE_ROOT_SchemaXmlns = "NimbusServiceEvent";
	
	/**
	 * Constant defining the URI of the Nimbus Service Event schema namespace.
	 */
	static final String HPSIMSE_ROOT_SchemaXmlnsURI = "http://www.hp.com/schemas/svctools/hpsimserviceevent/";
	
	static final String HPSIMSE_ROOT_SchemaXmlnsxsi = "xsi";
	static final String HPSIMSE_ROOT_SchemaXmlnsxsiURI = "http://www.w3.org/2001/XMLSchema-instance";
	
	/**
	 * Constant defining the root node of a Nimbus Service Event definition in
	 * the XML Service Incident file.
	 */
	static final String HPSIMSERVICEINCIDENT = "ServiceEvent";

	/**
	 * Constants defining the nodes of a Service Event in an XML Service Incident
	 * file.
	 */
	static final String CAPTION = "Caption";
	static final String EVENTTIME = "EventTime";
	static final String REPORTID = "ReportID";
	static final String SEVERITY = "Severity";
	static final String EVENTUNIQUEID = "EventUniqueID";
	static final String REPORTINGDEVICENAME = "ReportingDeviceName";
	static final String REPORTINGDEVICEIP = "ReportingDeviceIP";
	static final String ANALYSISSYSTEMNAME = "AnalysisSystemName";
	static final String RECOMMENDEDACTION = "RecommendedAction";
	static final String FAILINGFRULIST = "FailingFRUList";
	static final String FAILINGFRULOCATION = "FailingFRULocation";
	static final String CUSTOMERSELFREPAIRURL = "CustomerSelfRepairURL";
	static final String HPSIMORIGINALEVENTID = "HPSIMOriginalEventID";
	static final String ANALYSISREPORTURL = "AnalysisReportURL";
	static final String ISEEEVENTID = "ISEEEventID";
	static final String ISEEEVENTURL = "ISEEEventURL";
	static final String ANALYZERSTATUS = "AnalyzerStatus";
	//------------------------------------------------------------------------------
	// Local Data
	//------------------------------------------------------------------------------
	/**
	 * The JDOM Element representing the top level of the Nimbus Service Event
	 * message information in an XML service incident file.
	 */
	private Element m_hpsimseXmlMessage = null;
	private String m_destination = "localHost";
	
	
	 /**
	  * Warnings and recoverable errors are only logged, so processing continues past them. Fatal
	  * errors are rethrown and abort. The handler is set on the SchemaFactory, so it governs
	  * reading the XSD, not validating the document.
	  */
	 class XMLErrorHandler implements ErrorHandler {
		 public void warning(SAXParseException exception) throws SAXException {
			 SystemLog.error(exception);
		 }
		 public void error(SAXParseException exception) throws SAXException {
			 SystemLog.error(exception);
		}
		 public void fatalError(SAXParseException exception) throws SAXException {
			 throw exception;
		 }
	 }
	
	public HPSIMServiceEventXML( MessageTable mt, String destination ) throws UnknownHostException
	{
		// This is set before building because hpsimServiceIncident reads m_destination to form the
		// report and ISEE URLs.
		m_destination = destination;
		createXmlFragment2 (mt);		
	} // End public HPSIMServiceEventXML( MessageTable mt, String destination ) throws UnknownHostException

	
	/**
	 * Returns the Nimbus Service Incident Message XML as a
	 * JDOM document object (org.jdom.Document)
	 * 
	 * @return org.jdom.Document - the Nimbus Service Incident Message XML
	 */
	public Document getDocument()
	{
		// Null when no fragment was built. JDOM makes the element the root of the new Document and
		// rejects an element that already has a parent, so a second call on the same instance
		// fails.
		Document rval = null;

		if (m_hpsimseXmlMessage != null)
		{
			rval = new Document (m_hpsimseXmlMessage);
		}

		return rval;

	} // getDocument
	
	/**
	 * Returns the Nimbus Service Event Message XML as a
	 * JDOM Element object (org.jdom.Element).
	 * 
	 * @return org.jdom.Element - the Nimbus Service Incident Message XML
	 */
	public Element getFragment()
	{
		return m_hpsimseXmlMessage;

	} // getFragment
	
	
	
	/**
	 * Validate the current XML document against an XML Schema/XSD definition
	 * 
	 * @param schema - where to read the XML Schema from
	 * @throws Exception - if anything fails
	 */
	public void validateXML( File schema ) throws Exception
	{
		// A missing schema file skips validation without any error, so the method returns the same
		// way whether or not the document was checked.
		if (schema.exists())
		{
			SchemaFactory schemaFactory = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI );
			
			schemaFactory.setErrorHandler( new XMLErrorHandler());

			Schema schemaXSD = schemaFactory.newSchema(schema);
			
			Validator validator = schemaXSD.newValidator();
			
			// Need to output this document as a DOM document to validate
			DOMOutputter dout = new DOMOutputter();
			// javax.xml.validation takes a DOM source, not JDOM, so the fragment is converted
			// through a freshly wrapped Document.
			org.w3c.dom.Document document = dout.output( new Document( (Element) m_hpsimseXmlMessage.clone() ) );
			
			validator.validate( new DOMSource( document ));
		}
	} // validateXML
	/**
	 * Creates a Nimbus Service Incident XML document from the data stored in a MessageTable.
	 *@param mt the MessageTable containing the incident data to be included in the XML.
	 */
	void createXmlFragment( MessageTable mt ) throws UnknownHostException
	{

		// Create the Nimbus Service Event root node
		m_hpsimseXmlMessage = new Element(HPSIMSE_ROOT, Namespace.getNamespace( HPSIMSE_ROOT_SchemaXmlns, HPSIMSE_ROOT_SchemaXmlnsURI ));

		// Create the Service Event root node - set attributes and create data nodes
		m_hpsimseXmlMessage.setAttribute( HPSIMSE_ROOT_SchemaVersionName, HPSIMSE_ROOT_SchemaVersionValue );

		// This only declares the xsi prefix on the root; no xsi attribute is set here.
		m_hpsimseXmlMessage.addNamespaceDeclaration( Namespace.getNamespace( HPSIMSE_ROOT_SchemaXmlnsxsi, HPSIMSE_ROOT_SchemaXmlnsxsiURI ));

		// create the Nimbus Service Event attribute and nested node
		m_hpsimseXmlMessage.addContent( hpsimServiceIncident(mt) );

	} // createXmlFragment( MessageTable mt )

	/**
	 * Creates a Nimbus Service Incident XML fragment from the data stored in a MessageTable.
	 *@param mt the MessageTable containing the incident data to be included in the XML.
	 */
	void createXmlFragment2( MessageTable mt ) throws UnknownHostException
	{
		// the Service Event node is the root node
		m_hpsimseXmlMessage = hpsimServiceIncident(mt) ;

	} // createXmlFragment2( MessageTable mt )

	/**
	 * Builds a <code>ServiceEvent</code> node for an XML Service Incident file
	 * based on the data from the MessageTable.
	 * @param mt the MessageTable containing the incident data to be used for filling in the Service Incident.
	 * @return the JDOM <code>Element</code> representing the data for the Service Event sent.
	 */
	@SuppressWarnings("deprecation")
	Element hpsimServiceIncident(MessageTable mt) throws UnknownHostException
	{
		// INCIDENT_ID decides both the ANALYZERSTATUS value and whether the ISEE elements are
		// emitted at the end.
		String incidentId = mt.gets("INCIDENT_ID");	
		String incidentIp = mt.gets("INCIDENT_IP");
		
		// Create the Service Event node
		Element iseeServiceIncident = new Element( HPSIMSERVICEINCIDENT );


		// Define the severity values
		String[] severity = {"unknown", "critical", "major", "minor", "informational", "informational"};
		
		
		// Set the caption node
		iseeServiceIncident.addContent( new Element(CAPTION).setText( mt.gets( "CASE_TITLE" ) ) );
		// Set the node for the time of the problem
		iseeServiceIncident.addContent( new Element(EVENTTIME).setText( getEventTime(mt) ) );
		// Set the node for the message id
		iseeServiceIncident.addContent( new Element(REPORTID).setText( mt.gets( "MESSAGE_ID" ) ) );
		// Set the node for the severity
		iseeServiceIncident.addContent( new Element(SEVERITY).
						setText( severity[NimbusUtil.translateSeverity( mt.gets("PROBLEM_SEVERITY")) ]));
		// Set the node for the trap id/event id
		iseeServiceIncident.addContent( new Element(EVENTUNIQUEID).setText( getTrapOid(mt) ) );
		// Set the node for the name of the reporting device
		iseeServiceIncident.addContent( new Element(REPORTINGDEVICENAME).setText( mt.gets( "SYSTEM_NAME" ) ) );
		// Set node in the element for ip address
		iseeServiceIncident.addContent( new Element(REPORTINGDEVICEIP).setText( mt.gets( "SYSTEM_IP" ) ) );
		// Set the AnalysisSystemName node with the name of this System
		iseeServiceIncident.addContent( new Element(ANALYSISSYSTEMNAME).setText(EnvironmentInfo.getSystemName()) );
		
		
		// getRemoteStatus calls equals on the status, so STATUS must be present and non-null in
		// the table.
		iseeServiceIncident.addContent( new Element(ANALYZERSTATUS).setText(getRemoteStatus(mt.get("STATUS"), incidentId)));

		// part of service data.
		String problemSource = mt.gets("EVENT_ID");
		
		// check if this is a trap
		if ( problemSource.equals(MsgDefs.EVENT_ID_SNMP_TRAP) || problemSource.equals(MsgDefs.EVENT_ID_CIM) )
		{
			// get the service data
			String serviceData = NimbusUtil.getSNMPServiceData((ProblemTable)mt);
			// Trap events only (EVENT_ID 36856 or 36800). The payload is cast to ProblemTable here
			// and below, so for these ids mt must be one or a ClassCastException escapes.
			iseeServiceIncident.addContent( new Element(RECOMMENDEDACTION).setText( NimbusUtil.getSNMPServiceActionText(serviceData, true ) ) );	

			// formText collapses whitespace and wraps near 50 characters; a null result passes
			// through and is treated like empty below.
			String failingFruList = formText(NimbusUtil.getSNMPServiceFRUText(serviceData ));
			String failingFruLocation = formText(NimbusUtil.getSNMPServiceLocationText(serviceData));

			// In the trap branch an empty FRU list or location element is omitted, whereas the
			// non-trap branch always emits both empty.
			if (failingFruList!=null && failingFruList.trim().length()!=0)
			{
				iseeServiceIncident.addContent( new Element(FAILINGFRULIST).setText( failingFruList ) );
			}
			if (failingFruLocation!=null && failingFruLocation.trim().length()!=0)
			{
				iseeServiceIncident.addContent( new Element(FAILINGFRULOCATION).setText( failingFruLocation ) );
			}
			iseeServiceIncident.addContent( new Element(CUSTOMERSELFREPAIRURL).
		    		setText( NimbusUtil.getServiceCenterURL((ProblemTable)mt) ) );
		}
		else
		{
			// Non-trap events reuse the caption as the recommended action and emit empty
			// placeholders, so these four elements are always present.
			iseeServiceIncident.addContent( new Element(RECOMMENDEDACTION).setText( mt.gets( "CASE_TITLE" )) );
			iseeServiceIncident.addContent( new Element(FAILINGFRULIST).setText( "" ) );
			iseeServiceIncident.addContent( new Element(FAILINGFRULOCATION).setText( "" ) );
			iseeServiceIncident.addContent( new Element(CUSTOMERSELFREPAIRURL).setText( "" ) );
		}
	
	
		// Set the HPSIMOriginalEventID node with the HPSIM notice id
		iseeServiceIncident.addContent( new Element(HPSIMORIGINALEVENTID).setText( mt.gets( "HPSIM_NOTICE_ID" ) ) );
		
		// The analysis report URL is built from MESSAGE_ID and the destination given to the
		// constructor.
		String osemUrl = Notifications.makeNotificationURL ( mt.get("MESSAGE_ID"), m_destination );
		iseeServiceIncident.addContent(new Element(ANALYSISREPORTURL).setText(osemUrl));
		
		
		// Add the ISEE Event URL and EventID
		String iseeURL = mt.gets("ISEE_URL");
		// An empty or missing ISEE_URL falls back to a URL built from the incident id, incident IP
		// and destination.
		if (iseeURL==null || iseeURL.length()==0)
		{
			iseeURL = Notifications.makeIseeURL( incidentId, incidentIp, m_destination );
		}
		
		// The incidentId must contain an "@" sign to
		// be interpreted as a ISEE id.
		
		if (iseeURL!=null && incidentId.contains("@"))
		{
			// ISEEEVENTID and ISEEEVENTURL are added together or not at all, and always after
			// ANALYSISREPORTURL.
			iseeServiceIncident.addContent( new Element(ISEEEVENTID).setText(incidentId) );
			iseeServiceIncident.addContent( new Element(ISEEEVENTURL).setText(iseeURL) );
		}
		
		return iseeServiceIncident;
	} // hpsimServiceIncident(MessageTable mt)


	/**
	 * This is not a hard maximum. The break goes at the first space or tab after a line passes 50
	 * characters, so a 70-character word stays whole on one line.
	 */
	private final int LINELIMIT = 50; 

	// Collapse whitespace and wrap the text into lines of limited width.
	private String formText(String s)
	{
		// Null passes through unchanged; callers check for null afterwards.
		if (s==null)
			return s;

		StringBuffer sb = new StringBuffer();

		// break the string into words and put the words back into string with some width
		int fragFirst=0, fragLast = 0, lineLength = 0;
		boolean space = false;
		// Trimming first means leading and trailing whitespace, including line breaks, never
		// reaches the output.
		s = s.trim();
		for (int i=0; i<s.length(); i++)
		{
			// After each character fragLast equals i+1 and fragFirst marks the start of the
			// pending word, so fragFirst<fragLast means a word is waiting to be written.
			switch (s.charAt(i))
			{
			case ' ':
			case '\t':
				// append current word to output
				if (fragFirst<fragLast)
					sb.append(s.substring(fragFirst, fragLast));
				// lineLength counts word characters and single spaces since the last break. Once
				// it exceeds LINELIMIT, the separator becomes a newline instead of a space.
				if (lineLength>LINELIMIT)
				{
					sb.append("\n");
					lineLength=0;
					space=true;
				}
				else if (!space)
				{
					// The space flag suppresses repeats, so a run of spaces and tabs yields one
					// space; "a \t b" becomes "a b".
					sb.append(" ");
					lineLength++;
					space=true;
				}
				fragFirst=fragLast=i+1;
				break;
			case '\n':
				// append current word to output
				if (fragFirst<fragLast)
					sb.append(s.substring(fragFirst, fragLast));
				// An input newline is kept and restarts the line count. Setting space stops
				// following blanks from starting the new line.
				lineLength = 0;
				space = true;
				sb.append("\n");
				fragFirst=fragLast=i+1;
				break;
			// A carriage return is dropped without emitting a separator, so CR LF yields a single
			// line break.
			case '\r':
				// append current word to output
				if (fragFirst<fragLast)
					sb.append(s.substring(fragFirst, fragLast));
				fragFirst=fragLast=i+1;
				break;
			default:
				fragLast++;
				lineLength++;
				space = false;
				break;
			}

		}
		// append possible last fragment
		if (fragFirst<fragLast)
		{
			sb.append(s.substring(fragFirst, fragLast));
		}
		s = sb.toString();
		return s;
	}
	
	/**
	 * Get the remote status from the OSEM status
	 * @param osemStatus
	 * @param incidentId
	 * @return remoteStatus
	 */
	public static String getRemoteStatus(String osemStatus, String incidentId)
	{
		// Any status other than the three listed maps to "other". osemStatus must be non-null
		// because equals is called on it.
		String rval = "other";

	    if ( osemStatus.equals("In transit"))
	        rval = "intransit";
	    else if (osemStatus.equals("Stalled"))
	        rval = "undelivered";
	    else if (osemStatus.equals("Delivered"))
	    {
	    	rval = "delivered";
	    	// a non-empty incidentId other than "none" refers to the ISEE
	    	// case.
	    	if ((incidentId != null) && (incidentId.length() > 0)) {
	    		// "none" is matched ignoring case, so "NONE" also leaves the status at
	    		// "delivered".
	    		if (!incidentId.equalsIgnoreCase("none")) {
	    			rval = "delivered_to_ISEE";
	    		}
	    	}
	    }
	    return rval;
	}
	
	/**
	 * Get the trapOID from the incident. If the incident is not a trap 
	 * then return a default, no such OID.
	 * @param mt
	 * @return
	 */
	private String getTrapOid(MessageTable mt)
	{
		// prepend "1.3.6.1.4.1" to the trap OID, dropping its first character.
		String rval = "0.0.0.0";
		// EVENT_ID must be present. Non-trap events return the placeholder 0.0.0.0.
		String problemSource = mt.gets("EVENT_ID");
		if (problemSource.equals(MsgDefs.EVENT_ID_SNMP_TRAP) || problemSource.equals(MsgDefs.EVENT_ID_CIM))
		{
			// SNMP_EVENT_ID is split on underscores; snmp_trap_232_6_11003 yields the tokens snmp,
			// trap, 232, 6 and 11003.
			StringTokenizer strtok = new StringTokenizer( mt.gets("SNMP_EVENT_ID"), "_" );
			String trapOID = NimbusUtil.getTrapOID(strtok);
			// The OID from NimbusUtil must be non-empty, since substring(1) on an empty string
			// throws StringIndexOutOfBoundsException.
			rval = "1.3.6.1.4.1" + trapOID.substring(1);
		}
		return rval;
	}
	
	private String getEventTime(MessageTable mt)
	{
		
		long time = mt.getTime( "EVENT_DATE_TIME" );
		return NimbusUtil.getEventTime(time);
	} // getEventTime
	
	//------------------------
	// Constants
	//------------------------
	
	static final String TESTINCIDENT = "TEST incident";
	static final String ENPINCIDENT = "ENP incident";
	static final String WEBESINCIDENT = "WEBES incident";
	static final String SNMPINCIDENT = "SNMP incident";
	static final String HAFMINCIDENT = "HAFM incident";
	static final String MCDATAINCIDENT = "MCDATA incident";
	
	/**
	 * The category follows EVENT_REPORT_GENERATOR, matched ignoring case, and an unknown generator
	 * gives TESTINCIDENT. EVENT_REPORT_GENERATOR must be non-null, as must EVENT_ID for WEBES and
	 * SNMP_EVENT_ID for IM agent.
	 */
	private String getProblemArea(MessageTable mt)
	{
		String rval = TESTINCIDENT;
		
		String eventId = mt.get("EVENT_ID");
		String eventOID = mt.get("SNMP_EVENT_ID");
		String irType = mt.get("IR_TYPE");
		String reportGenerator = mt.get("EVENT_REPORT_GENERATOR");
		
        if (reportGenerator.equalsIgnoreCase("WEBES"))
        {
    		// A WEBES report whose EVENT_ID is exactly "webes" is classed as ENP, not WEBES.
    		if (eventId.equals("webes"))
    		{
   				rval = ENPINCIDENT;
    		}
    		else
    		{
	        	rval = WEBESINCIDENT;
    		}
        }
        else if (reportGenerator.equalsIgnoreCase("ENP"))
        {
        	rval = ENPINCIDENT;
        }
        else if (reportGenerator.equalsIgnoreCase("HAFM"))
        {
        	rval = HAFMINCIDENT;
        }
        else if (reportGenerator.equalsIgnoreCase("MCDATA"))
        {
        	rval = MCDATAINCIDENT;
        }
        else if (reportGenerator.equalsIgnoreCase("IM agent"))
        { 
        	// is this a test trap
        	if (eventOID.equalsIgnoreCase("snmp_trap_232_6_11003"))
        	{
        		// we have a test trap.
            	rval = TESTINCIDENT;
        	}
        	// could be an immediate alert 
        	else
        	{
        		rval = SNMPINCIDENT;
        	}
        }
        else
        {
        	rval = TESTINCIDENT;
        }
        
        // next check if this is a test
        if (irType!=null) 
        {
	        // IR_TYPE is checked last, so test or event-test overrides whatever the generator
	        // chose. A null IR_TYPE leaves the choice unchanged.
	        if (irType.equalsIgnoreCase("test"))
	        {
	        	rval = TESTINCIDENT;
	        }
	        else if (irType.equalsIgnoreCase("event-test"))
	        {
	        	rval = TESTINCIDENT;
	        }
        }
		return rval;
	}
	

}  //public class HPSIMServiceEventXML

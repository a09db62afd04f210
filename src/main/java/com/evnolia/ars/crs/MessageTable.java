/*
 * Holds an OSEM message's fields as string key/value pairs and turns them into Message objects,
 * XML output and host identity entries. Data comes in through direct puts, through the addHostID
 * variants, which fill SYSTEM_NAME, SYSTEM_FQDN and SYSTEM_IP, or through generateMessageFromXML,
 * which parses a file and copies each child element of the root tag into the table. During that
 * parse the HP_OOSIdentifiers element is kept as a JDOM tree in m_sid, and m_ms is looked up from
 * SYSTEM_NAME. sendXMLstream writes every non-blank entry back as its own element and then passes
 * m_sid to Util.genCSID.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSdate;
import com.evnolia.ars.Util;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.crs.managedentities.OsemManagedEntityFactory;
import com.evnolia.ars.logging.SystemLog;
import com.hp.svctools.util.HashtableIgnoreCase;
import org.apache.xerces.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/*
 * Message table stored headers and variable sections of an OSEM		
 */
public class MessageTable extends MessageTableBase
{
	
	private static final long serialVersionUID = 5269379102474588802L;

	public MessageTable()
	{
	}

	public boolean isHighPriority()
	{
		return false;
	}

	public boolean isForced()
	{
		return false;
	}

	/**
	 * Returns the value with surrounding whitespace trimmed, or an empty string when the key is
	 * absent, so callers never get null.
	 */
	public String gets(String attribute)
	{
		String result=get(attribute);
		if (result==null)
		{
			return new String();
		}
		return result.trim();
	}
  	
  	/**
  	 * Adds value onto any existing entry, so existing "ab" plus "cd" stores "abcd"; when there is
  	 * no entry, value is stored as it is.
  	 */
  	public void append(String attribute,String value)
  	{
		String result=get(attribute);
		if (result==null)
		{
			put(attribute,value);
		}
		else
		{
			put(attribute,result+value);
		}
  	}
  	
  	public void save(String attribute,String value)
  	{
		// Null values are skipped because Hashtable throws NullPointerException on a null value.
		if (value!=null)
		{
			put(attribute,value);
		}
	}

	public Message createRemoteMessage(String name,XMLreceiver handler)
	{
		return new Message(this,name,handler);
	}

	public Message createMessageFromXML(String filespec,String name,XMLreceiver handler) throws Exception
	{
		// Looks for "Unknown" as the root tag in the file, the same tag that toXMLstream writes.
		return generateMessageFromXML(filespec,"Unknown",name,handler);
	}

	// print message data in xml format
	public void toXMLstream(PrintWriter stream)
	{
		sendXMLstream(stream,"Unknown",null);
	}

	// print message data in xml format with style
	public void toXMLstream(PrintWriter stream,String styleSheet)
	{
		sendXMLstream(stream,"Unknown",styleSheet);
	}

	/**
	 * Looks the name up in DNS and stores its canonical name and address; SYSTEM_NAME is the short
	 * machine name of the canonical name. If the lookup fails, all three entries become "Unknown".
	 */
	public String addHostID(String hostname)
	{
		String systemName="Undefined";
    	String hostFQDN=null;
    	try
    	{
			InetAddress ip=InetAddress.getByName(hostname);	
			hostFQDN=ip.getCanonicalHostName();
			systemName=setSystemName(getMachineName(hostFQDN));
			put("SYSTEM_FQDN",hostFQDN);
			put("SYSTEM_IP",ip.getHostAddress());
      	}
      	catch (UnknownHostException e)
      	{
			finestLog(e.toString());
			systemName=setSystemName("Unknown");
			put("SYSTEM_FQDN","Unknown");
			put("SYSTEM_IP","Unknown");
      	}   
      	return systemName;

	}

	// hostname, IP address
	public String addHostID(String hostname,String hostIP)
	{
		// Stores the given IP without any lookup and leaves SYSTEM_FQDN as it was.
		String systemName="Undefined";
    	systemName=getMachineName(hostname);	// returns short name
    	systemName=setSystemName(systemName);
		put("SYSTEM_IP",hostIP);
		return systemName;
	}

	// hostname, IPaddress array
	public String addHostID(String hostname,String[] hostIPs)
	{
		// fill short host name
		String systemName=getMachineName(hostname);	// returns short name
    	systemName=setSystemName(systemName);

		// fill fully qualified domain name
		put("HPSIM_DEVICE_NAME",hostname);
    	// A fully qualified name is stored as given. Otherwise a DNS lookup supplies the canonical
    	// name, and if that lookup fails, SYSTEM_FQDN is not set and the error is logged.
    	if (Util.isFQDN(hostname))
    	{
			put("SYSTEM_FQDN",hostname);
		}
		else
		{
			try
			{
				InetAddress ip=InetAddress.getByName(hostname);	
				put("SYSTEM_FQDN",ip.getCanonicalHostName());
			}catch(UnknownHostException e){errorLog(e);}
		}

		// set associated host name to IP binding
		String resolvedIp = null;
    	// Each address is appended with a leading comma, and substring(1) drops the first comma
    	// when SYSTEM_IPS is stored, so hostIPs must hold at least one entry.
    	StringBuffer sb = new StringBuffer();
    	String currIP;
    	for (int i = 0; i < hostIPs.length; i++)
		{
			currIP = hostIPs[i];
    		try
    		{
    			// Only the first address whose reverse lookup returns hostname (ignoring case) is
    			// chosen. Later addresses are appended to the list without any lookup.
    			if (resolvedIp == null)
    			{
					// Check if this IP belongs to this host name
					InetAddress a = InetAddress.getByName(currIP);
					if (a.getHostName().equalsIgnoreCase(hostname)) 
						resolvedIp = currIP;
				}
    		}
    		catch (UnknownHostException e) {}
    		sb.append("," + currIP); 
    	}

    	if (Util.isIp(hostname))
		{
			resolvedIp = hostname;
    	}
    	else if (resolvedIp == null)
		{
			SystemLog.info ("HPSIM Name/IP association failed");
			resolvedIp = hostIPs[0];
    	}

		// add loop back address when running on this system
		if (Util.isMyIP(resolvedIp))
			sb.append(",127.0.0.1");

		// Add HP SIM associated IP address
		put("SYSTEM_IP", resolvedIp);
		// Add all IP addresses
    	put("SYSTEM_IPS", sb.toString().substring(1));

		return systemName;
	}

	// return significant data required to detect duplicates
	// meant to be overridden by sub-classes
  	public Object [] getSignificantData()
  	{
  		// Null means this base table offers no data for duplicate detection.
  		return null;
  	}

  	public synchronized void setStatus(String status)
  	{
  		put("STATUS",status);
		// At FINEST level the current stack is also printed to standard error, so the caller that
		// changed the status can be seen.
		finestLog("setStatus "+status+" for messageID "+get("MESSAGE_ID"));
		if (isLoggable(Level.FINEST))
			Thread.dumpStack();
  	}

  	public synchronized void setIncident(String incidentID, String incidentIP)
  	{
		// A null ID leaves INCIDENT_ID and ISEE_URL unchanged. The ID "none" (in any case) is
		// stored but gets no ISEE_URL.
		if (incidentID != null)
		{
			put("INCIDENT_ID", incidentID);
			if (!incidentID.equalsIgnoreCase("none"))
			{	
				String iseeURL = Notifications.getIseeURL(incidentID, incidentIP, incidentIP);
				put("ISEE_URL", iseeURL);
			}
		}
		if (incidentIP != null)
			put("INCIDENT_IP", incidentIP);
  	}

  	/**
  	 * Returns its argument so callers can store the name and assign it in one step.
  	 */
  	public synchronized String setSystemName(String name)
  	{
  		put("SYSTEM_NAME",name);
		if (isLoggable(Level.FINEST))
		{
			finestLog("setSystemName "+name+" for messageID "+get("MESSAGE_ID"));
			Thread.dumpStack();
		}
		return name;
  	}

	// produce message from xml structure
	protected Message generateMessageFromXML(String filespec,String rootTag,String name,XMLreceiver handler) throws Exception
	{
		
		// Makes up to three attempts. A failure is logged and retried, and the third failure is
		// rethrown. After 3, 2 and 1 pass the check, setting retry to 0 on success makes the next
		// check fail and ends the loop.
		int retry = 3;
		while(retry-- != 0) {
			try {
				// A failure to open the file lands in the outer catch. A parse failure lands in
				// the inner catch after finally has closed the reader.
				BufferedReader br =  new BufferedReader( new FileReader( filespec ) );
				try {
			  		restoreTable(br,rootTag);
					// don't retry
					retry = 0;
				}
				catch(Exception e) { 
					if (retry == 0)
						throw e;
					infoLog("Rereading "+filespec);
				}
				finally {br.close();}
			}
			catch(Exception e) { 
				if (retry == 0)
					throw e;
				infoLog("Rereading "+filespec);
			}
		}

		return new Message(this,name,handler);
	}

	// print message data in xml format
	protected void sendXMLstream(PrintWriter stream,String rootTag,String styleSheet)
	{
		boolean CSIDFragment = true;
		stream.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		// A null style sheet writes nothing; any other string is written exactly as given right
		// after the XML declaration.
		if (styleSheet==null){styleSheet="";CSIDFragment=false;}
		stream.write(styleSheet+"\r\n");
		stream.write("\r\n<"+rootTag+">\r\n");
		Enumeration e = keys();
		while (e.hasMoreElements()) 
		{
			String strKey=(String)e.nextElement();
			String strValue=get(strKey);
			// Blank or whitespace-only values are left out of the output.
			if (strValue.trim().length() == 0)
				continue;
			String strAttribute="";
			// SNMP_OIDS already holds OID markup built by formSNMP_OIDS, so it is written without
			// encoding; every other value is XML-encoded.
			if (!strKey.equalsIgnoreCase("SNMP_OIDS"))
				strValue=XMLencode(strValue);
			// Keys ending in _TIME (in any case) are rewritten through ARSdate into its internal
			// form and get a DISPLAY attribute with the formatted date.
			if (strKey.toUpperCase().endsWith("_TIME")){
				ARSdate someDate = new ARSdate(strValue);
				if(someDate != null)
				{
					strValue = someDate.toInternal();
					strAttribute +=" DISPLAY='"+someDate.toFormatted()+"'";
				}
			}
			stream.write("\t<"+strKey+strAttribute+">"+strValue+"</"+strKey+">\r\n");
		}
		Util.genCSID(stream, m_sid);
		stream.write("</"+rootTag+">\r\n");
	}
 
    // Indicates if the XML data used to create this object was valid
        // if it was used in its constructor
    public boolean wasValidXML() {
		return m_validXML;
    }
 
	// restore data from messageTable in xml format
	private void restoreTable(BufferedReader stream, String rootTag ) throws Exception
	{
        Document doc;
        // Parsing is serialized on the shared CRSmain.DOMParserLock, and external entities and
        // external DTD loading are turned off before the parse.
        synchronized ( CRSmain.DOMParserLock )
        {
			DOMParser domParser = new DOMParser();
			domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        domParser.parse( new InputSource( stream ) );
            doc = domParser.getDocument();
		}
        NodeList vars = doc.getElementsByTagName(rootTag);
		Node node = initMessageFromNodeList(vars);

		// If no HP_OOSIdentifiers element was found, node is null and m_sid keeps its earlier
		// value.
		org.w3c.dom.Element element=(org.w3c.dom.Element)node;
		if(element != null)
		{
			DOMBuilder domBuilder = new DOMBuilder();
            m_sid = domBuilder.build(element);
		}
		m_ms = OsemManagedEntityFactory.getManagedSystemByName( gets("SYSTEM_NAME") );
  		// Reached only when parsing and the entity lookup finished without an exception.
  		m_validXML = true;
	}

    private Node initMessageFromNodeList(NodeList vars)
	{
		Node rval = null;
        Node variable;
        String name;
        String value;
        for ( int v = 0; v < vars.getLength(); v++ )
        {
            // Whitespace text children have no child of their own, so the null check below skips
            // them.
            NodeList items = vars.item(v).getChildNodes();
            for ( int i = 0; i < items.getLength(); i++ )
            {
                variable = items.item(i);
                name = variable.getNodeName();
	       		value = "";
                if (name.equalsIgnoreCase("SNMP_OIDS"))
                {
					value = formSNMP_OIDS(variable.getChildNodes());
                }
                else
                {
					// skip elements without a value
					Node n=variable.getChildNodes().item(0);
					if (n==null)
						continue;
					// Only the first child's value is used. An element whose first child is
					// another element gives a null value and is not stored.
					value=variable.getChildNodes().item(0).getNodeValue();
	            }
 				// HP_OOSIdentifiers is kept as a node instead of an entry; if several appear, the
 				// last one wins. Repeated names overwrite earlier entries.
 				if (name.equals("HP_OOSIdentifiers"))
 					rval=variable;
                else if (value != null)
                {
 					put(name, value);
				}
            }
        }
		return rval;
	}

	// rebuild the string version of the oid mappings following a restore operation
	private String formSNMP_OIDS(NodeList oids)
	{
		// Text nodes return null attributes and are skipped. Each element must carry a name
		// attribute, or getNodeValue on the missing attribute throws.
		StringBuffer rval=new StringBuffer("\r\n");
        for ( int v = 0; v < oids.getLength(); v++ )
        {
			Node node=oids.item(v);
			Node child=node.getChildNodes().item(0);
			NamedNodeMap namedNodeMap=node.getAttributes();
			if (namedNodeMap!=null)
			{
				Node theAttr = namedNodeMap.getNamedItem("name");
				String name = theAttr.getNodeValue();
				String value = "";
				if (child != null)
				{
					value=child.getNodeValue();
				}
				value=XMLencode(value);
	            rval.append("\t\t<OID name=\""+name+"\">"+value+"</OID>\r\n");
	        }
        }
        return rval.toString();
	}
	
	public long getTime(String tagName)
	{
		// Returns 0 for a null tag or a missing entry. Otherwise the value must be a plain decimal
		// long, such as "12345", or parseLong throws NumberFormatException.
		long rval=0;
		if (tagName!=null)
		{
			String time=get(tagName);
			if (time!=null)
			{
				rval=Long.parseLong(time);
			}
		}
		return rval;
	}

	private void addToHash(Hashtable<String,String> ht, String property)
	{
		String value=get(property);
		if (value!=null)
		{
			ht.put(property,value);
		}
	}

    public HashtableIgnoreCase<String, String> getLookupData()
    {
		// Contains only those of the six identity fields that are present in the table.
		HashtableIgnoreCase<String, String> rval=new HashtableIgnoreCase<String, String>();
		addToHash(rval, "SYSTEM_NAME");
		addToHash(rval, "SYSTEM_IP");
		addToHash(rval, "MAC_ADDRESS");
		addToHash(rval, "SYSTEM_FQDN");
		addToHash(rval, "DETECTED_SYSTEM_NUMBER");
		addToHash(rval, "DETECTED_PRODUCTID");
		return rval;
	}

    /**
     * Set to true only at the end of a successful restoreTable.
     */
    protected boolean m_validXML = false;
    /**
     * Both fields are transient, so Java serialization of the table drops the managed entity and
     * the identifier tree.
     */
    public transient OsemManagedEntity m_ms = null;
	public transient Element m_sid = null;
}

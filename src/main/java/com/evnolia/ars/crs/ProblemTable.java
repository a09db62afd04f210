/*
 * Builds problem-report messages on top of the inherited key/value table and picks where each one
 * is sent. New reports get their event fields stamped and go to /ms/event, or to /ms/eventAsync in
 * managed-system mode. Forwarded reports are merged in, and in QSAP mode they are enriched from
 * their supporting data. managedSystemUpdate applies callout overrides first and then the
 * managed-system record, so managed-system values win where both exist; it also keeps that record
 * in m_ms. The callout values it reads are the co_-prefixed keys that addCalloutData stores.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.ARSdate;
import com.evnolia.ars.Util;
import com.evnolia.ars.crs.managedentities.OsemManagedEntityFactory;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.managedentities.ManagedEntity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the creation of the problem report messages.
 */
public class ProblemTable extends MessageTable
{
    private static final long serialVersionUID = 301862084821658375L;

    /**
     * Stores the id and severity, and the customer name only when that setting exists. A given
     * date is converted to ARSdate internal form; a null date becomes the current time in
     * milliseconds. The fixed fields are then added by the no-argument builder.
     */
    public Message createNewProblemMsg(String eventID, Date eventDate,
				       String problemSeverity) {
	save("EVENT_ID", eventID);
	save("PROBLEM_SEVERITY", problemSeverity);
	String customerName = getSetting("CUSTOMER_NAME");
	    if (customerName != null)
		save("CUSTOMER_NAME", customerName);
	if(eventDate != null){
	    ARSdate newDate = new ARSdate(eventDate);
	    put("EVENT_DATE_TIME", newDate.toInternal());
	}
	else { // default to current time
	    // Outside managed-system mode, addCSGcontext later re-parses this value through ARSdate
	    // and stores it again in internal form.
	    put("EVENT_DATE_TIME", Long.toString(System.currentTimeMillis()));
	}
	return (createNewProblemMsg());
    }

    public Message createNewProblemMsg() {

	String destination = "/ms/event";
	// Managed-system mode sends to the asynchronous event path, and that mode also skips the CSG
	// context below.
	if(CRSsettings.isModeManagedSystem())
	    destination = "/ms/eventAsync";
	put("MS_FORM_TYPE_VERSION", "CRS-000002");
	// IR_TYPE is only defaulted, so a type the caller set earlier is kept.
	if( get("IR_TYPE") == null) {
	    put("IR_TYPE", "PROBLEM");
	}
	put("STATUS", "In transit");
	if( ! containsKey("EVENT_REPORT_GENERATOR") ) 
	    put("EVENT_REPORT_GENERATOR", "CRSM");
	//
	// Only add CSG context when not in managed system mode.
	//
	if(!CRSsettings.isModeManagedSystem())
	    addCSGcontext();
	// CRSmain.notifications is passed as the listener for the new message.
	return new Message(this, destination, CRSmain.notifications);
    }

    public Message createForwardProblemMsg(Map<String, String> problemReport, XMLreceiver listener) throws Exception {
	// Entries from the report overwrite any existing keys of the same name. The enrichment below
	// runs only in QSAP mode, but the severity "2" and title defaults and the status reset apply
	// in every mode.
	putAll(problemReport);
	if (CRSsettings.isModeQSAP()) {
	    addCSGcontext();
	    String customerName = getSetting("CUSTOMER_NAME");
	    if (customerName != null)
		save("CUSTOMER_NAME", customerName);
	    String supportingData = gets("PRODUCT_SUPPORTING_DATA");
	    String eventReportGenerator = gets("EVENT_REPORT_GENERATOR");
	    // A HAFM report carries labelled lines in its supporting data. Each value is taken from
	    // just after the label up to the next newline, or to the end when there is none, and then
	    // trimmed.
	    if (eventReportGenerator.equalsIgnoreCase("HAFM")) {
		put("CASE_TITLE", "McData Fibre Switch Logged Entry");
		//
		// Lets get the serial number for the McData switch
		//
		int ssn = supportingData.indexOf("Product_Serial_Number:");
		int hwt = supportingData.indexOf("Product_Type_Description:");
		if (ssn >= 0) {
		    System.out.println("Found Serial Number");
		    // 22 is the length of "Product_Serial_Number:". For "Product_Serial_Number: AB12\n"
		    // the substring is " AB12", which trims to "AB12"; an empty result is not stored.
		    int ssneol = supportingData.indexOf('\n', ssn+22);
		    if (ssneol < 0) ssneol = supportingData.length();
		    String serialNumber = supportingData.substring(ssn+22, ssneol).trim();
		    if (serialNumber.length() > 0 ) {
			System.out.println("Serial Number = " + serialNumber);
			put("SYSTEM_NUMBER", serialNumber);
		    }
		}
		if ( hwt >= 0 ) {
		    System.out.println("Found hardware type");
		    // 25 is the length of "Product_Type_Description:".
		    int hwteol = supportingData.indexOf('\n', hwt+25);
		    if (hwteol < 0) hwteol = supportingData.length();
		    String hwType = supportingData.substring(hwt+25, hwteol).trim();
		    if (hwType.length() > 0) {
			put("HOST_HARDWARE_TYPE", hwType);
		    }
		}
		//
		// Lets get the IP address for the McData switch, if it 
		// was an IP event.
		//
		int sIP = supportingData.indexOf("Product_IP_Address:");
		if (sIP >= 0) {
		    System.out.println("Found IP address");
		    // 19 is the length of "Product_IP_Address:". A non-empty address is handed to
		    // addHostID.
		    int sIPeol = supportingData.indexOf('\n', sIP+19);
		    if (sIPeol < 0) sIPeol = supportingData.length();
		    String sysIP = supportingData.substring(sIP+19, sIPeol).trim();
		    if (sysIP.length() > 0) {
			addHostID(sysIP);
		    }
		}
		//
		// Get the customer contact data to be parsed out
		//
		int contact = supportingData.indexOf("Product_Contact:");
		if (contact >= 0 ) {
		    // 16 is the length of "Product_Contact:". An empty value makes setContactData change
		    // nothing.
		    int contacteol = supportingData.indexOf('\n', contact+16);
		    if (contacteol < 0) contacteol = supportingData.length();
		    String sContact = supportingData.substring(contact+16, contacteol).trim();
		    setContactData(sContact);
		}
	    } else {
		//
		// Fixup the SNMP TRAP CALLOUT entries
		//
		String snmpOIDS = fixupSNMPOIDS(get("SNMP_OIDS"));
		if (snmpOIDS != null)
		    put("SNMP_OIDS", snmpOIDS);
	    }
	    // Runs for both branches, and it also triggers managedSystemUpdate, which can append
	    // managed-system data to PRODUCT_SUPPORTING_DATA.
	    addSupportingData(supportingData);
	}
	if( ! containsKey("PROBLEM_SEVERITY") ) 
	    put("PROBLEM_SEVERITY", "2");
	if( ! containsKey("CASE_TITLE") ) 
	    put("CASE_TITLE", "Unknown Logged Entry");
	put("STATUS", "In transit");
	return new Message(this, "/ms/event", listener);
	
    }

    private String fixupSNMPOIDS(String snmpOids) 
    {
	//
	// XML encode everything after each <OID name="Foo"> tag
	// up to its closing </OID>; the tags themselves are kept as is.
	//
	    
	if (snmpOids == null)
	    return snmpOids;

	// The text is split on '<' and every token is written back with its '<' restored. Inside an
	// OID element, only the value text goes through XMLencode. For `<OID name="a">x<y</OID>` the
	// tokens are `OID name="a">x`, `y` and `/OID>`. The output is `<OID name="a">`, then the
	// encoded "x", then the encoded "<y", then `</OID>`.
	StringTokenizer tok = new StringTokenizer(snmpOids, "<");
	StringBuffer sb = new StringBuffer();
	boolean expectOidTail = false;
		
	while (tok.hasMoreTokens()) {
	    String token = tok.nextToken();
	    if (token.startsWith("OID name=\"")) {
		//
		// Append the tag unchanged, then encode the datum
		//
		int dataIndex = token.indexOf('>') + 1;
		sb.append("<" + token.substring(0,dataIndex));
		String value = token.substring(token.indexOf('>')+1);
		expectOidTail = true;
		sb.append(XMLencode(value));
		continue;
            }
	    // Tokens after an OID opening tag stay part of its value until a token starting with
	    // "/OID>" appears. That is why a '<' inside the value is encoded rather than copied.
	    if ((expectOidTail) && !(token.startsWith("/OID>"))) {
		//
		// Still inside the OID value, encode it
		//
		sb.append(XMLencode("<"+token));
		continue;
	    }			
	    //
	    // Normal case
	    expectOidTail = false;
	    sb.append("<"+token);
        }
	snmpOids = sb.toString();
	return snmpOids;
    }

    /**
     * Set up the CONTACT* fields with their parsed versions.
     */
    public String setContactData(String sContact) {
	// Title, salutation, language and availability are stored as empty strings.
	return setContactData(sContact, "", "", "", "");
    }

    /**
     * Set up the CONTACT* fields with their parsed versions.
     */
    public String setContactData(String sContact, String title,
				 String salutation, String language,
				 String availability) {
	// A null or empty contact leaves every CONTACT field untouched. The input is returned
	// unchanged in both cases. The name, phone and email parts come from Util.getContactData under
	// the keys FIRST, LAST, PHONE and EMAIL.
	if ((sContact != null) && (sContact.length() > 0)) {
	    Hashtable<String, String> contactData = Util.getContactData(sContact);
	    save("CONTACTFIRSTNAME", contactData.get("FIRST"));
	    save("CONTACTLASTNAME", contactData.get("LAST"));
	    save("CONTACTPHONENUMBER", contactData.get("PHONE"));
	    save("CONTACTEMAIL", contactData.get("EMAIL"));
	    save("CONTACTTITLE", title);
	    save("CONTACTSALUTATION", salutation);
	    save("CONTACTLANGUAGE", language);
	    save("CONTACTAVAILABILITY", availability);
	}
	return sContact;
    }

    public Message createForwardProblemMsgAsync(Map<String, String> problemReport)
	throws Exception {
	// Same as the listener form, with CRSmain.notifications as the listener.
	return (createForwardProblemMsg(problemReport, CRSmain.notifications));
    }
	
    private void manageCalloutProperties(String mID) {
	String co_systemModelNumber = null;
	String co_productNumber = null;
	String co_systemSerialNumber = null;
	String co_deviceSerialNumber = null;
	//
	// Parse out Callout properties corresponding to the
	// managed system properties.
	//
	    
	if( (co_systemModelNumber = Util.validString(gets("co_systemModelNumber"))) == null)
	    co_systemModelNumber = Util.validString(
		gets("co_event_systemModelNumber"));
	if( (co_systemSerialNumber = Util.validString(gets("co_systemSerialNumber"))) == null)
	    co_systemSerialNumber = Util.validString(
		gets("co_event_systemSerialNumber"));
	if( (co_productNumber = Util.validString(gets("co_systemProductNumber"))) == null)
	    co_productNumber = Util.validString(
		gets("co_event_systemProductNumber"));
	if( (co_deviceSerialNumber = Util.validString(gets("co_deviceSerialNumber"))) == null)
	    co_deviceSerialNumber = Util.validString(
		gets("co_event_deviceSerialNumber"));
	if(co_deviceSerialNumber != null) {
	    save("DEVICE_SERIAL_NUMBER",co_deviceSerialNumber);
	}
	

	// Read back from the table, so this is either the callout device serial just saved or one
	// already present. It fills SYSTEM_NUMBER only when no valid system number exists, and a
	// callout system serial below still overwrites it.
	String callout_deviceSerialNumber = Util.validString(gets("DEVICE_SERIAL_NUMBER"));
        if(Util.validString(gets("SYSTEM_NUMBER")) == null && callout_deviceSerialNumber != null) {
	    save("SYSTEM_NUMBER",callout_deviceSerialNumber);
	}

	if(co_systemModelNumber != null) {
	    infoLog(mID,"Callout revising hardwareType = " +
		    co_systemModelNumber);
	    save("HOST_HARDWARE_TYPE",co_systemModelNumber);
	    // Applied callout keys are removed so the same override is not picked up again.
	    remove("co_event_systemModelNumber");
	    remove("co_systemModelNumber");
	}
	if(co_systemSerialNumber != null) {
	    infoLog(mID,"Callout revising serial Number = " + 
		      co_systemSerialNumber);
	    save("SYSTEM_NUMBER",co_systemSerialNumber);
	    remove("co_systemSerialNumber");
	    remove("co_event_systemSerialNumber");
	}
	if(co_productNumber != null) {
	    infoLog(mID,"Callout revising product ID = " +
		      co_productNumber);
	    save("PRODUCTID",co_productNumber);
	    remove("co_event_systemProductNumber");
	    remove("co_systemProductNumber");
	}
    }

    public String managedSystemUpdate(String systemName,
				      String ipAddress, String macAddress,
				      String sysNumber, String productID,
				      String deviceSerialNumber,
				      String deviceProductID) {

	String rval = null;
	String mID = gets("MESSAGE_ID");
	// Callout overrides are applied before the managed-system lookup, so the managed-system values
	// saved below replace them.
	manageCalloutProperties(mID);
	m_sid = Util.getCSID(this);	
	m_ms = OsemManagedEntityFactory.getManagedSystemBySid(
	    mID, m_sid, systemName,
	    ipAddress, macAddress, sysNumber, productID,
            deviceSerialNumber, deviceProductID);
	// When no managed system is found, null is returned and only the callout changes remain in the
	// table. The non-null result is the record's text, which addSupportingData appends.
	if (m_ms != null) {
	    Util.updateCSID(m_sid, m_ms);
	    rval = m_ms.toString();
	    String serialNumber = 
		Util.validString(m_ms.get(ManagedEntity.ENTERED_SERIAL));
	    String hardwareType = 
		Util.validString(m_ms.get(ManagedEntity.MODEL));
	    String productId = 
		Util.validString(m_ms.get(ManagedEntity.ENTERED_PRODUCTID));
	    String entitlement_type = Util.validString(m_ms.get(ManagedEntity.ENTITLEMENT_TYPE));
       	    String entitlement_ID = Util.validString(m_ms.get(ManagedEntity.ENTITLEMENT_ID));
	    String obligation_ID = Util.validString(m_ms.get(ManagedEntity.OBLIGATION_ID));

	    String tz_offset = Util.validString(m_ms.get(ManagedEntity.TIMEZONE));
	    String contact = Util.validString(m_ms.get(ManagedEntity.CONTACT));
	    String phone = Util.validString(m_ms.get(ManagedEntity.PHONE));
	    String email = Util.validString(m_ms.get(ManagedEntity.EMAIL));
	    String title = Util.validString(m_ms.get(ManagedEntity.TITLE));
	    String salutation = 
		Util.validString(m_ms.get(ManagedEntity.SALUTATION));
	    String language = Util.validString(m_ms.get(ManagedEntity.LANGUAGE));
	    String availability = 
		Util.validString(m_ms.get(ManagedEntity.AVAILABILITY));

	    // Entitlement fields are taken from the managed system only when both type and ID are
	    // valid. Otherwise the customer entitlement settings are tried, and a settings error is
	    // logged and skipped.
	    if(entitlement_type != null && entitlement_ID != null){
		save("ENTITLEMENT_TYPE", entitlement_type);
		save("ENTITLEMENT_ID", entitlement_ID);
		if(obligation_ID != null) {
		    save("OBLIGATION_ID", obligation_ID);
		}
	    }
	    else{
		try{
		    // fall back to the entitlement data from the settings
		    entitlement_type = Settings.get("CUSTOMER_ENTITLEMENT_TYPE").getStringValue();
		    entitlement_ID = Settings.get("CUSTOMER_ENTITLEMENT_ID").getStringValue();
		    obligation_ID = Settings.get("CUSTOMER_OBLIGATION_ID").getStringValue();
                    
                    if(entitlement_type != null && entitlement_ID != null){
                        save("ENTITLEMENT_TYPE", entitlement_type);
                        save("ENTITLEMENT_ID", entitlement_ID);
                        if(obligation_ID != null) {
                            save("OBLIGATION_ID", obligation_ID);
                        } 
		    }
		} catch (ARSException e) {
		    SystemLog.error(e);
		}
	    }
	    if(hardwareType != null) {
		infoLog(mID,"Managed entity revising hardwareType = " + 
			hardwareType);
		save("HOST_HARDWARE_TYPE",hardwareType);
	    }
	    if(serialNumber != null) {
		infoLog(mID,"Managed entity revising serial Number = " + 
			serialNumber);
		save("SYSTEM_NUMBER",serialNumber);
		remove("co_systemSerialNumber");
		remove("co_event_systemSerialNumber");
	    }
	    if(productId != null) {
		infoLog(mID, "Managed entity revising product ID = " +
			productId);
		save("PRODUCTID",productId);
		remove("co_systemProductNumber");
		remove("co_event_systemProductNumber");
	    }
	    if( (contact != null ) || (phone != null ) || (email != null )) {
		infoLog(mID,"Managed entity revising contact = " +
			contact + " " + phone + " " + email);
		// The three parts are joined with ';' in contact, phone, email order for
		// Util.getContactData to split.
		setContactData(contact + ";" + phone + ";" + email, 
			       title, salutation, language, availability);
	    }
	    if(tz_offset != null) {
		save("TZ_GMTOFFSET",tz_offset);
	    } else {
	     	// Without a timezone on the record, the host's own offset is stored.
	     	save("TZ_GMTOFFSET",Util.getHostTZOffset(false));
	    }
	}
	return rval;
    }

    public void addHostContext(String sysNumber, String sysName,
			       String osType, String osVer,
			       String hostHWtype, String productID) {
	
	// Saves the given host fields first, so managedSystemUpdate can read them. A SYSTEM_FQDN that
	// Util.isFQDN accepts replaces sysName for the lookup. The returned record text is discarded
	// here, so supporting data is not changed.
	addHostID(sysName);
	save("SYSTEM_NUMBER",sysNumber);
	save("HOST_OS_TYPE",osType);
	save("HOST_OS_VERSION",osVer);
	save("HOST_HARDWARE_TYPE",hostHWtype);
	save("PRODUCTID",productID);
	String fqdn = get("SYSTEM_FQDN");
	if(Util.isFQDN(fqdn)) {
	    sysName = fqdn;
	}
	String ip = get("SYSTEM_IP");
	String mac = get("MAC_ADDRESS");
	managedSystemUpdate(sysName,ip,mac,sysNumber,productID,null,null);
    }

    @Override
    public Message createMessageFromXML(String xmlSpec, String destination, XMLreceiver listener) throws Exception {
	// Problem reports use "problemReport" as their XML element name, both when parsing and when
	// streaming.
	return generateMessageFromXML(xmlSpec, "problemReport", destination, listener);
    }

    @Override
    public void toXMLstream(PrintWriter out) {
	sendXMLstream(out, "problemReport", null);
    }

    @Override
    public void toXMLstream(PrintWriter out, String styleHeader) {
	sendXMLstream(out, "problemReport", styleHeader);
    }

    /**
     * Add supporting data to the problem report table,
     * including data items from the managed system table.
     * @param supportingData  String with any supporting data.
     */
    public void addSupportingData(String supportingData, String systemName, 
				  String sysNumber, String productID,
				  String deviceSerialNumber, 
				  String deviceProductID) 
    {
	// A valid SYSTEM_FQDN is preferred over the given system name for the managed-system lookup.
	String fqdn = get("SYSTEM_FQDN");
	if(Util.isFQDN(fqdn)) {
	    systemName = fqdn;
	}

	String ip = get("SYSTEM_IP");
	String mac = get("MAC_ADDRESS");
	String msData = managedSystemUpdate(systemName,ip,mac,sysNumber,
					    productID,
					    deviceSerialNumber,deviceProductID);
	// The managed-system text follows a blank line; for an empty input and record text "X",
	// "\n\nX" is stored. A result that is still empty does not overwrite PRODUCT_SUPPORTING_DATA.
	if(msData != null) {
	    supportingData += "\n\n"+msData;
	}
	if(!supportingData.equals("")) {
	    put("PRODUCT_SUPPORTING_DATA", supportingData);
	}
    }

    public void addSupportingData(String supportingData) {
	// Takes the system identity from values already in the table.
	String systemName = get("SYSTEM_NAME");
	String sysNumber = get("SYSTEM_NUMBER");
	String productID = get("PRODUCTID");
	String deviceSerialNumber = get("DEVICE_SERIAL_NUMBER");
	String deviceProductID = get("DEVICE_PRODUCTID");
	addSupportingData(supportingData, systemName, sysNumber, productID, 
			  deviceSerialNumber, deviceProductID);
    }

    private String getkey(String s) {
	String rval = s;
	// Returns the knownCallout entry equal to s, or s itself; either way the text is the same as
	// s.
	for(int i=0;i<MsgDefs.knownCallout.length;i++) {
	    if(s.equals(MsgDefs.knownCallout[i])) {
		rval = MsgDefs.knownCallout[i];
		break;
	    }
	}
	return rval;
    }

    /**
     * transfer callout platform specific values to 
     * the problem table.
     */
    public void addCalloutData(Hashtable calloutHeaders,
			       String addtnlInfoString) {
        // A null table is ignored. Each non-empty value is trimmed and traced, and unless it is
        // "undefined" in any case, it is stored under "co_" plus its header name. Those keys are
        // the ones manageCalloutProperties reads. Because trimming happens after the length check,
        // a blank value is stored as "".
        if (calloutHeaders != null ) { 
	    Enumeration calloutEnum = calloutHeaders.keys();
            String mID = get("MESSAGE_ID");
	    while(calloutEnum.hasMoreElements()) {
		String tmpname = (String) calloutEnum.nextElement();
		String element = (String) calloutHeaders.get(tmpname);
		if (element != null && element.length() > 0) {
		    element = element.trim();
		    m_tracer.info(mID+" "+addtnlInfoString+": "+tmpname+"="+
				  element);
		    if(!element.equalsIgnoreCase("undefined")) {
			String newname = getkey("co_"+tmpname);
			put(newname,element);
			SystemLog.info(mID+" "+addtnlInfoString+": "+tmpname+
				       "="+
				       element);
		    }
		}
            }
        }
    }


  @Override
  public Object[] getSignificantData() {
    // The order is title, event code, localized severity, problem, status, formatted event date
    // and problem area. getEventCode and getProblemArea are public and can be overridden.
    Object[] retvars = {gets("CASE_TITLE"),
			getEventCode(),
			CRSmain.translator.getTextValue("PROBLEM_SEVERITY", 
						   gets("PROBLEM_SEVERITY")),
			gets("PROBLEM"), gets("STATUS"),
			new ARSdate(gets("EVENT_DATE_TIME")).toFormatted(),
			getProblemArea()};
    return retvars;
  }

    public String getProblemArea() {
	return "General problem";
    }

    public String getEventCode() {
	return gets("EVENT_ID");
    }

    public void addCSGcontext() {
	    // At FINEST level the current call stack is also printed to standard error.
	    if (isLoggable(Level.FINEST)) {
	    finestLog("Adding CSGcontext to message " + get("MESSAGE_ID")); 
	    Thread.dumpStack();
	}
	put("SA_NAME", CRSsettings.getServiceAccessName());

	put("SERVICE_IDENTIFIER", CRSsettings.getServiceID());
	// Authorized, send and receive times all share this single timestamp.
	String currentTime = Long.toString(System.currentTimeMillis());
	put("AUTHORIZED_TIME", currentTime);
	put("SEND_TIME", currentTime);
	put("ORIGINATOR_TYPE", "CRSM");
	put("QSAP_FORM_TYPE_VERSION", "CRS-000002");
	put("RECEIVE_TIME", currentTime);
	// EVENT_DATE_TIME defaults to now and is rewritten in ARSdate internal form.
	String eventTime = get("EVENT_DATE_TIME");
	if(eventTime == null) {
	    eventTime = currentTime;
	}
	ARSdate theDate = new ARSdate(eventTime);
	if(theDate != null) {
	    put("EVENT_DATE_TIME", theDate.toInternal());
	}
    }

    /**
     * Receives the per-header trace lines written by addCalloutData.
     */
    protected static Logger m_tracer =
	Trace.getTracer("TRACE_CALLOUTDATA");

}

/*
 * Builds an XML event document from one ISEEmessage, drawing on its event, device and contact
 * tables, its message table and its managed-system record. The constructor runs createXmlFragment,
 * which appends the service incident, the alert indications, the alert source, one or two
 * associated devices and a log under a namespaced root element. Builder methods record each event
 * or contact key they consume in the m_*Used vectors. otherHp_iseeServiceIncident runs after them
 * and appends the unconsumed, non-blank entries as Property elements to the stored service
 * incident element, so the builders must run in that order. Missing required data is noted in
 * m_error and read through isValid and getError, while getDocument wraps the root lazily for
 * printing and schema validation.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.cron;
import com.evnolia.ars.crs.ih.nimbus.NimbusUtil;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.logging.SystemLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Each instance holds one element tree, built by its constructor, along with the bookkeeping that
 * the builders fill during that build (used-key vectors and error text); the getters and
 * validateXML only read that state afterwards.
 */
public class ISEEMessageXML
{
    /**
     * Root element name; createXmlFragment puts it in the namespace given by the isee prefix and
     * URI below and sets the schemaVersion attribute to the 5.00 value.
     */
    static final String ISEE_ROOT = "ISEE-Event";
    static final String ISEE_ROOT_SchemaVersionName   = "schemaVersion";
    static final String ISEE_ROOT_SchemaVersionValue ="5.00";
    static final String ISEE_ROOT_SchemaXmlnsisee ="isee";
    static final String ISEE_ROOT_SchemaXmlnsiseeURI ="http://www.hp.com/schemas/isee/5.00/event/";
    /**
     * The xsi prefix is only declared on the root; no element built in this class is placed in
     * that namespace.
     */
    static final String ISEE_ROOT_SchemaXmlnsxsi ="xsi";
    static final String ISEE_ROOT_SchemaXmlnsxsiURI ="http://www.w3.org/2001/XMLSchema-instance";
    
    /**
     * Child element names of the service incident section, which hp_iseeServiceIncident writes in
     * its own order rather than the order listed here.
     */
    static final String HP_ISEESERVICEINCIDENT = "HP_ISEEServiceIncident";
    static final String CAPTION = "Caption";
    static final String DESCRIPTION = "Description";
    static final String PROVIDERID = "ProviderID";
    static final String REQUESTERID = "RequesterID";
    static final String EVENTTYPEID = "EventTypeId";
    static final String SEVERITY = "Severity";
    static final String EVENTID = "EventID";
    static final String BUSINESS = "Business";
    static final String ANALYSISTOOLNAME = "AnalysisToolName";
    
    /**
     * Generic name/value element; createProperty writes key and value as the name and value
     * attributes, and it carries residual entries, object-of-service data and extra contact
     * details.
     */
    static final String PROPERTY = "Property";
    static final String PROPERTYNAME = "name";
    static final String PROPERTYVALUE = "value";

    /**
     * Names for the alert indication section; cim_alertIndication decides their order in the
     * output.
     */
    static final String CIM_ALERTINDICATIONS = "CIM_AlertIndications";
    static final String CIM_ALERTINDICATION = "CIM_AlertIndication";
    static final String INDICATIONIDENTIFIER = "IndicationIdentifier";
    static final String CORRELATEDINDICATIONS = "CorrelatedIndications";
    static final String ALERTINGMANAGEDELEMENT = "AlertingManagedElement";
    static final String ALERTINGELEMENTFORMAT = "AlertingElementFormat";
    static final String OTHERALERTINGELEMENTFORMAT = "OtherAlertingElementFormat";
    static final String ALERTTYPE = "AlertType";
    static final String OTHERALERTTYPE = "OtherAlertType";
    static final String PERCEIVEDSEVERITY = "PerceivedSeverity";
    static final String OTHERSEVERITY = "OtherSeverity";
    static final String RECOMMENDEDACTIONS = "RecommendedActions";
    static final String SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
    /**
     * Date and time that the event has been created, formatted from the actual event time in GMT.
     */
    static final String EVENTTIME = "EventTime";
    static final String SYSTEMNAME = "SystemName";
    static final String PROVIDERNAME = "ProviderName";
    /**
     * Address and person section names; prs_address and hp_iseePerson emit each of these children
     * even when no value is known.
     */
    static final String PRS_ADDRESS = "PRS_Address";
    static final String ADDRESSTYPE = "AddressType";
    static final String ADDRESS1 = "Address1";
    static final String ADDRESS2 = "Address2";
    static final String ADDRESS3 = "Address3";
    static final String ADDRESS4 = "Address4";
    static final String CITY = "City";
    static final String REGION = "Region";
    static final String POSTALCODE = "PostalCode";
    static final String TIMEZONE = "TimeZone";
    static final String COUNTRY = "Country";
    static final String ALERTSOURCE = "AlertSource";
    static final String ASSOCIATEDDEVICE = "AssociatedDevice";
    static final String OBJECTOFSERVICEPROPERTIES = "ObjectOfServiceProperties";
    static final String HP_ISEEPERSON = "HP_ISEEPerson";
    static final String COMMUNICATIONMODE = "CommunicationMode";
    static final String CONTACTTYPE = "ContactType";
    // Contact First Name
    static final String FIRSTNAME = "FirstName";
    // Contact Last Name
    static final String LASTNAME = "LastName";
    static final String SALUTATION = "Salutation";
    static final String TITLE = "Title";
    // Contact email address
    static final String EMAILADDRESS = "EmailAddress";
    // Contact phone number
    static final String TELEPHONENUMBER = "TelephoneNumber";
    static final String PREFERREDLANGUAGE = "PreferredLanguage";
    static final String AVAILABILITY = "Availability";
    /**
     * Entitlement section names; hp_iseeEntitlementParameters emits all six children in this order
     * whether or not values exist.
     */
    static final String HP_ISEEENTITLEMENTPARAMETERS = "HP_ISEEEntitlementParameters";
    static final String ENTITLEMENTTYPE = "EntitlementType";
    static final String ENTITLEMENTID = "EntitlementId";
    static final String SERIALNUMBER = "SerialNumber";
    static final String PRODUCTNUMBER = "ProductNumber";
    static final String PRODUCTID = "ProductId";
    static final String OBLIGATIONID = "ObligationId";
    static final String HP_OBJECTOFSERVICE = "HP_ObjectOfService";
    static final String CIM_SOFTWAREFEATURE = "CIM_SoftwareFeature";
    static final String PRS_ATTACHMENT = "PRS_Attachment";
    static final String HP_ISEECUSTOMER = "HP_ISEECustomer";
    static final String LOG = "Log";
    // The activity within the log.
    static final String ACTIVITY = "Activity";

    /**
     * Names used by hp_iseeCustomer and by the Activity element of the log.
     */
    static final String DIRTYFLAG = "DirtyFlag";
    static final String PRSUNIQUENAME = "PRSUniqueName";
    static final String NAME = "Name";
    static final String DATE = "Date";
    static final String COMPONENT = "Component";
    static final String RESULT = "Result";
    static final String DURATION = "Duration";
    static final String HOSTNAME = "Hostname";
    static final String USERNAME = "Username";
    static final String RULE = "Rule";
    static final String ERRORCODE = "ErrorCode";
    
    /**
     * Used while validateXML compiles the schema: warnings and recoverable errors are only logged
     * and compiling goes on, while a fatal error is rethrown and ends newSchema with that
     * exception. As a non-static inner class it needs an enclosing instance, which validateXML
     * supplies.
     */
    class XMLErrorHandler implements ErrorHandler
    {
        public void warning(SAXParseException arg0) throws SAXException
        {
            SystemLog.error(arg0);
        }

        public void error(SAXParseException arg0) throws SAXException
        {
            SystemLog.error(arg0);
        }

        public void fatalError(SAXParseException arg0) throws SAXException
        {
            throw arg0;
        }
    }

    /**
     * The whole tree is built here, so a constructed object always has a root; gaps in required
     * data are recorded in m_error instead of stopping construction.
     */
    ISEEMessageXML(ISEEmessage iseeMessage)
    {
        createXmlFragment(iseeMessage, iseeMessage.m_mt);
    }    

    /**
     * @return the document wrapping the message fragment
     */
    public synchronized Document getDocument()
    {
        // The root is wrapped only on the first call and the same Document is returned afterwards;
        // a JDOM element can belong to only one document, and synchronization keeps two threads
        // from both trying to wrap it.
        if (m_iseeXmlMessage != null && m_iseeDocument == null)
        {
            m_iseeDocument = new Document(m_iseeXmlMessage);
        }

        return m_iseeDocument;
    }

    @Override
    public String toString()
    {
        // Falls back to the text null when no document exists; otherwise the document is
        // pretty-printed with a four-space indent instead of the default indent.
        String rval = "null";
        Document doc = getDocument();
        if (doc != null)
        {
            Format f = Format.getPrettyFormat();
            f.setIndent("    ");
            rval = new XMLOutputter(f).outputString(doc);
        }
        return rval;
    }

    public Element getFragment()
    {
        // Returns the live root element, not a copy, so changes a caller makes also show up in
        // getDocument and toString output.
        return m_iseeXmlMessage;
    }

    public boolean isValid()
    {
        // Valid means no builder recorded a problem; m_error is only set by oosProperties (missing
        // SIM UID) and hp_iseePerson (incomplete contact), and a later message overwrites an
        // earlier one, so getError reports only the last problem found.
        if (m_error.length() == 0)
        {
            return true;
        }
        return false;
    }

    public String getError()
    {
        return m_error;
    }
    
    void createXmlFragment(ISEEmessage iseeMessage, MessageTable mt)
    {
        // Order matters here: hp_iseeServiceIncident must run first because it stores the element
        // that otherHp_iseeServiceIncident later appends to, and the residual step must follow
        // every builder that catalogs keys, or consumed entries would be repeated as Property
        // elements.
        m_iseeXmlMessage = new Element(ISEE_ROOT, Namespace.getNamespace(ISEE_ROOT_SchemaXmlnsisee, ISEE_ROOT_SchemaXmlnsiseeURI));
        m_iseeXmlMessage.setAttribute(ISEE_ROOT_SchemaVersionName, ISEE_ROOT_SchemaVersionValue);
        m_iseeXmlMessage.addNamespaceDeclaration(Namespace.getNamespace(ISEE_ROOT_SchemaXmlnsxsi, ISEE_ROOT_SchemaXmlnsxsiURI));
        m_iseeXmlMessage.addContent(hp_iseeServiceIncident(iseeMessage));
        m_iseeXmlMessage.addContent(cim_alertIndications(iseeMessage));
        m_iseeXmlMessage.addContent(alertSource(iseeMessage, mt));
        // The hosting device is always present; its entitlement data comes from the system keys
        // because the role text matches the exact Hosting Device branch in
        // hp_iseeEntitlementParameters.
        m_iseeXmlMessage.addContent(associatedDevice(iseeMessage, mt, "Hosting Device"));
        // A second associated device is added only when the device differs from the system; its
        // role PartnerDevice matches partnerDevice ignoring case, so its entitlement block reads
        // and catalogs the device keys.
        if (isDeviceUnique(iseeMessage))
        {
            m_iseeXmlMessage.addContent(associatedDevice(iseeMessage, mt, "PartnerDevice"));
        }
        else
        {
            // Keep these out of the residual properties
            m_eventInformationUsed.add("deviceSerialNumber");
            m_eventInformationUsed.add("deviceProductNumber");
        }
        otherHp_iseeServiceIncident(iseeMessage);
        // The log goes last under the root; residual properties land inside the service incident
        // element, so the residual step above does not change the position of this child.
        m_iseeXmlMessage.addContent(log(iseeMessage));
    }
    
    boolean compare(String a, String b)
    {
        // Equality that tolerates null and ignores surrounding whitespace: two nulls match,
        // exactly one null never matches, and " A1" equals "A1 ".
        boolean rval = false;
        
        if (a == null && b == null)
        {
            rval = true;
        }
        else if (a != null && b != null ) 
        {
            if (a.trim().equals(b.trim()))
            {
                rval = true;
            }
        }
        return rval;
    }
    
    boolean isDeviceUnique(ISEEmessage iseeMessage)
    {
        // A device counts as distinct only when a device serial number exists and its serial or
        // product number differs from the system's; device A1/P7 against system A1/P7 gives false,
        // while A1/P8 against A1/P7 gives true, and no device serial gives false.
        boolean rval = false;
        String deviceSerialNumber = iseeMessage.eventInformationFile.get("deviceSerialNumber");
        if (deviceSerialNumber != null)
        { 
            String deviceProductNumber = iseeMessage.eventInformationFile.get("deviceProductNumber");
            String systemSerialNumber = iseeMessage.eventInformationFile.get("systemSerialNumber");
            String systemProductNumber = iseeMessage.eventInformationFile.get("systemProductNumber");
            // A missing system serial makes equals return false, so the device is then treated as
            // distinct.
            rval = (!deviceSerialNumber.equals(systemSerialNumber) || !deviceProductNumber.equals(systemProductNumber));
        }
        
        return rval;
    }

    Element hp_iseeServiceIncident(ISEEmessage iseeMessage)
    {
        // Builds the first child of the root and keeps it in m_iseeServiceIncident so residual
        // properties can be appended later.
        Element iseeServiceIncident = new Element(HP_ISEESERVICEINCIDENT);
        
        iseeServiceIncident.addContent(new Element(CAPTION).setText(iseeMessage.problemDescription));
        iseeServiceIncident.addContent(new Element(DESCRIPTION).setText(getDescription(iseeMessage)));
        // The requester identifier comes from the message table, not from the event table, so it
        // is not cataloged.
        iseeServiceIncident.addContent(new Element(REQUESTERID).setText(iseeMessage.m_mt.gets("HPSIM_SERVICEEVENT_ID")));
        // severity is read without cataloging, so a non-blank severity entry is also emitted again
        // as a residual Property.
        iseeServiceIncident.addContent(new Element(SEVERITY).setText(iseeMessage.eventInformationFile.get("severity")));
        // getAndCatalog marks eventId, business and eventGenerator as consumed even when they are
        // absent.
        iseeServiceIncident.addContent(new Element(EVENTTYPEID).setText(getAndCatalog(m_eventInformationUsed, iseeMessage.eventInformationFile, "eventId")));
        iseeServiceIncident.addContent(new Element(BUSINESS).setText(getAndCatalog(m_eventInformationUsed, iseeMessage.eventInformationFile, "business")));
        iseeServiceIncident.addContent(new Element(ANALYSISTOOLNAME).setText(getAndCatalog(m_eventInformationUsed, iseeMessage.eventInformationFile, "eventGenerator")));

        m_iseeServiceIncident = iseeServiceIncident;
        return iseeServiceIncident;
    }
    
    /*
     * Concatenates serial number, product number, problem description,
     * failing FRU location and failing FRU serial number, separated by ':'
     */
    String getDescription(ISEEmessage iseeMessage)
    {
        // Always yields five colon-separated fields, empty where a value is missing; device serial
        // SN1, product PN1, problem Fan failed, no FRU location and FRU serial X9 give SN1:PN1:Fan
        // failed::X9.
        StringBuffer sb = new StringBuffer();
        String sn = iseeMessage.eventInformationFile.get("deviceSerialNumber");
        String pn = iseeMessage.eventInformationFile.get("deviceProductNumber");
        // System numbers are used only when the device serial is absent, and the product number is
        // taken from the same source as the serial, so the pair never mixes device and system
        // values.
        if (sn == null)
        {
            sn = iseeMessage.eventInformationFile.get("systemSerialNumber");
            pn = iseeMessage.eventInformationFile.get("systemProductNumber");
        }
        if (sn != null)
        {
            sb.append(sn);
        }
        sb.append(":");
        if (pn != null)
        {
            sb.append(pn);
        }
        sb.append(":");
        
    	// The problem description and its trailing colon are appended whatever its value, unlike
    	// the optional fields around it.
    	sb.append(iseeMessage.problemDescription + ":");
    	
        String ffl = iseeMessage.eventInformationFile.get("failingFRULocation");
        if (ffl != null)
        {
            sb.append(ffl);
        }
        sb.append(":");
        String ffsn = iseeMessage.eventInformationFile.get("failingFRUSerialNumber");
        if (ffsn != null)
        {
            sb.append(ffsn);
        }
        
        return sb.toString();
    }
    
    // Adds the remaining, not yet used entries as properties to the end of the Service Incident element
    void otherHp_iseeServiceIncident(ISEEmessage iseeMessage) {
        // Each table is copied into a new Hashtable, so removing consumed keys in addResidual
        // leaves the message's own tables unchanged; a missing event or device table is only
        // logged, and a missing contact table is skipped without a log.
        if (iseeMessage.eventInformationFile != null)
        {
            addResidual("eventInformation", new Hashtable<String, String>(iseeMessage.eventInformationFile), m_eventInformationUsed);
        }
        else
        {
            SystemLog.error(iseeMessage.messageID, "Unexpected missing event Informtion");
        }
        if (iseeMessage.deviceInformationFile != null)
        {
            // m_deviceInformationUsed receives no entries in this class, so each non-blank device
            // entry becomes a Property.
            addResidual("deviceInformation", new Hashtable<String, String>(iseeMessage.deviceInformationFile), m_deviceInformationUsed);
        }
        else
        {
            SystemLog.error(iseeMessage.messageID, "Unexpected missing device Informtion");
        }
        if (iseeMessage.contactInformationFile != null)
        {
            addResidual("contactInformation", new Hashtable<String, String>(iseeMessage.contactInformationFile), m_contactInformationUsed);
        }
    }
        
    //* These will be added as elements to the end of the Service Incident element
    void addResidual(String prefix,  Hashtable<String, String> ht, Vector<String> used)
    {
        // Remove all used values
        for (int i = 0; i < used.size(); i++)
        {
            // Removing a key the table lacks, or one cataloged twice such as eventId, has no
            // effect, so duplicates in the vector are harmless.
            ht.remove(used.elementAt(i));
        }
        // Hashtable key order is unspecified, so the order of residual Property elements can vary
        // between runs.
        Enumeration<String> enu = ht.keys();
        while (enu.hasMoreElements())
        {
            String key = enu.nextElement();
            // A Hashtable cannot hold null values, so value is never null here; values that are
            // empty or only whitespace are dropped by the check below.
            String value = ht.get(key);
            // Don't add blank fields
            if (value.trim().length() > 0)
            {
                // m_iseeServiceIncident is set only by hp_iseeServiceIncident, which therefore has
                // to run before this is reached.
                m_iseeServiceIncident.addContent(createProperty(key, value));
            }
        }
    }    
    
    Element createProperty(String key, String value)
    {
        // Produces one Property element; key SIM_UID with value 42 gives an element whose name
        // attribute is SIM_UID and value attribute is 42.
        Element p = new Element(PROPERTY);
        p.setAttribute(PROPERTYNAME, key);
        p.setAttribute(PROPERTYVALUE, value);
        return p;
    }    
    
    Element cim_alertIndications(ISEEmessage iseeMessage)
    {
        Element alertIndications = new Element(CIM_ALERTINDICATIONS);

        // Only one indication is placed in the wrapper.
        alertIndications.addContent(cim_alertIndication(iseeMessage));
        
        return alertIndications;
    }
    
    Element cim_alertIndication(ISEEmessage iseeMessage)
    {
        //   Fill in Alert Indication
        Element alertIndication = new Element(CIM_ALERTINDICATION);
        // eventId fills both IndicationIdentifier and EventID below; cataloging it twice only
        // stores it twice in the vector.
        alertIndication.addContent(new Element(INDICATIONIDENTIFIER).setText(getAndCatalog(m_eventInformationUsed, iseeMessage.eventInformationFile, "eventId")));

        alertIndication.addContent(new Element(CORRELATEDINDICATIONS));
        alertIndication.addContent(new Element(DESCRIPTION).setText(iseeMessage.problemDescription));
        alertIndication.addContent(new Element(ALERTINGMANAGEDELEMENT));
        // Both alerting element format fields are fixed at 0, independent of the message.
        alertIndication.addContent(new Element(ALERTINGELEMENTFORMAT).setText("0"));
        alertIndication.addContent(new Element(OTHERALERTINGELEMENTFORMAT).setText("0"));
        // getCimAlertType ignores its table and always returns 5.
        alertIndication.addContent(new Element(ALERTTYPE).setText(getCimAlertType(iseeMessage.m_mt)));
        alertIndication.addContent(new Element(OTHERALERTTYPE).setText(
                getAndCatalog(m_eventInformationUsed, iseeMessage.eventInformationFile, "incidentType")));
        // Perceived severity is derived from the message table through getCimSeverity, separately
        // from the event-table severity in the service incident.
        alertIndication.addContent(new Element(PERCEIVEDSEVERITY).setText(getCimSeverity(iseeMessage.m_mt)));
        alertIndication.addContent(new Element(OTHERSEVERITY)); // Allow this to be empty
        alertIndication.addContent(new Element(RECOMMENDEDACTIONS)); // Allow this to be empty
        alertIndication.addContent(new Element(EVENTID).setText(getAndCatalog(m_eventInformationUsed, iseeMessage.eventInformationFile, "eventId")));
        // EventTime is written in GMT with a trailing Z, while the Activity Date in the log uses
        // getEventTime's local-offset form.
        alertIndication.addContent(new Element(EVENTTIME).setText(getCimEventTime(iseeMessage.m_mt)));
        alertIndication.addContent(new Element(SYSTEMCREATIONCLASSNAME)); // Allow this to be empty
        alertIndication.addContent(new Element(SYSTEMNAME).setText(
                getAndCatalog(m_eventInformationUsed, iseeMessage.eventInformationFile, "systemHostName")));
        alertIndication.addContent(new Element(PROVIDERNAME).setText(
                getAndCatalog(m_eventInformationUsed, iseeMessage.eventInformationFile, "eventGenerator")));

        return alertIndication;
    }
    
    // Maps the translated problem severity to the CIM perceived severity
    private String getCimSeverity(MessageTable mt)
    {
    	// The index is whatever translateSeverity returns, 0 to 5. For example, 1 maps to "6",
    	// while both 4 and 5 map to "2".
    	final String severity[] = new String[] { "0", "6", "5", "4", "2", "2" };
    	// The input is the message table's PROBLEM_SEVERITY entry as returned by gets.
    	return severity[NimbusUtil.translateSeverity(mt.gets("PROBLEM_SEVERITY"))];
    }
    
    private String getCimAlertType(MessageTable mt)
    {
    	return "5";
    }
    
    private String getCimEventTime(MessageTable mt)
    {
        // Formats the event time to whole seconds in GMT; time 0 gives 1970-01-01T00:00:00Z and
        // any milliseconds are dropped.
        long time = mt.getTime("EVENT_DATE_TIME");
        
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared between calls.
        SimpleDateFormat s_dateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        s_dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return s_dateFmt.format(new Date(time));
    }
    
    private String getAndCatalog(Vector<String> used, Hashtable<String, String> iseeProperties, String tag)
    {
        // The tag is recorded before the lookup, so a key counts as consumed even when absent, in
        // which case the method returns null.
        used.add(tag);
        return iseeProperties.get(tag);
    }

    Element alertSource(ISEEmessage iseeMessage, MessageTable mt) {
        // Only the object-of-service properties use message data; the address, person, identifiers
        // and entitlement parts receive null and come out as empty placeholders, and none of those
        // calls catalogs a key or sets m_error.
        Element alertsource = new Element(ALERTSOURCE);

        alertsource.addContent(oosProperties(iseeMessage));
        alertsource.addContent(prs_address(null, "0"));
        alertsource.addContent(hp_iseePerson(null, "OOS"));
        alertsource.addContent(hpoosIdentifiers(null));
        alertsource.addContent(hp_iseeEntitlementParameters(null, "partnerDevice"));

        return alertsource;
    }
    
    Element oosProperties(ISEEmessage iseeMessage) {
        Element oosp = new Element(OBJECTOFSERVICEPROPERTIES);
        
        OsemManagedEntity ms = iseeMessage.m_ms;
        // A missing managed-system record is only logged, but a record without HPSIMUID marks the
        // whole message invalid.
        if (ms != null) {
            String HPSIMUID = ms.get("HPSIMUID");
            if (HPSIMUID != null) {
                oosp.addContent(createProperty("SIM_UID", HPSIMUID));
            } else {
                m_error = "HPSIMUID missing";
            }
        } else {
            SystemLog.error("Unexpected Managed System and HPSIMUID missing");
        }
        
        // Each of these is emitted only when present in the event table, with the key itself as
        // the property name.
        addProperty(oosp, iseeMessage, "deviceClass");
        
        addProperty(oosp, iseeMessage, "FailingFRULocationAddress");
        addProperty(oosp, iseeMessage, "FailingFRUFirmwareRevision");
        addProperty(oosp, iseeMessage, "FailingFRULocation");
        addProperty(oosp, iseeMessage, "FailingFRUSerialNumber");
        addProperty(oosp, iseeMessage, "FailingFRUPartNumber");
        addProperty(oosp, iseeMessage, "FailingFRUProductID");
        
        return oosp;
    }
    
    void addProperty(Element element, ISEEmessage iseeMessage, String name)
    {
        // The containsKey guard means an absent key is neither emitted nor cataloged, unlike
        // getAndCatalog, which catalogs regardless.
        if (iseeMessage.eventInformationFile.containsKey(name))
        {
            String value = iseeMessage.eventInformationFile.get(name);
            m_eventInformationUsed.add(name);
            
            element.addContent(createProperty(name, value));
        }
    }

    Element hpoosIdentifiers(MessageTable mt) {
        Element oosIdentifiers = new Element("HP_OOSIdentifiers");
        // A null table yields an empty element without a warning; a table without sid data logs a
        // warning and also yields an empty element.
        if (mt != null) {
            if ( mt.m_sid != null ) {
                // cloneContent copies the children of the sid element, so they can be attached
                // here while the originals stay with their current parent, because JDOM content
                // can have only one parent.
                oosIdentifiers.addContent( mt.m_sid.cloneContent() );
            } else {
                SystemLog.warn(mt.get("MESSAGE_ID"), "No sid Data");
            }
        }
        return oosIdentifiers;
    }

    Element associatedDevice(ISEEmessage iseeMessage, MessageTable mt, String role) {
        Element associateddevice = new Element(ASSOCIATEDDEVICE);
        // Every associated device gets address, person, identifiers and entitlement blocks; the
        // software feature is added only when the role equals CMS ignoring case.
        associateddevice.setAttribute("role",role);
       
        associateddevice.addContent(prs_address(iseeMessage, "0"));
        associateddevice.addContent(hp_iseePerson(iseeMessage, role));
        associateddevice.addContent(hpoosIdentifiers(mt));
        associateddevice.addContent(hp_iseeEntitlementParameters(iseeMessage, role));
        if (role.equalsIgnoreCase("CMS")) {
            associateddevice.addContent(cim_softwareFeature("ISEE"));
        }
        return associateddevice;
    }

    Element prs_address(ISEEmessage iseeMessage, String addressType) {
        
        Element address = new Element(PRS_ADDRESS);
        // With a null message or no contact table every field stays empty, giving an address whose
        // eleven children are all empty except AddressType.
        String street = "";
        String street2 = "";
        String city = "";
        String state = "";
        String postalCode = "";
        String timeZone = "";
        String country = "";
        String company = "";
        if (iseeMessage != null && iseeMessage.contactInformationFile != null) {
            company = iseeMessage.contactInformationFile.get("companyName");
            m_contactInformationUsed.add("companyName");
            street = iseeMessage.contactInformationFile.get("street");
            m_contactInformationUsed.add("street");
            // street2 is optional and cataloged only when present; the other contact keys here are
            // cataloged even when missing, so they never surface as residual properties.
            if (iseeMessage.contactInformationFile.containsKey("street2")) {
                street2 = iseeMessage.contactInformationFile.get("street2");
                m_contactInformationUsed.add("street2");
            }
            city = iseeMessage.contactInformationFile.get("city");
            m_contactInformationUsed.add("city");
            state = iseeMessage.contactInformationFile.get("state");
            m_contactInformationUsed.add("state");
            postalCode = iseeMessage.contactInformationFile.get("postalCode");
            m_contactInformationUsed.add("postalCode");
            // The time zone offset comes from the message table rather than the contact table, so
            // no contact key is cataloged for it.
            timeZone = iseeMessage.m_mt.gets("TZ_GMTOFFSET");
            country = iseeMessage.contactInformationFile.get("country");
            m_contactInformationUsed.add("country");
        }
        address.addContent(new Element(CAPTION).setText(company));
        address.addContent(new Element(ADDRESSTYPE).setText(addressType));
        address.addContent(new Element(ADDRESS1).setText(street));
        address.addContent(new Element(ADDRESS2).setText(street2));
        address.addContent(new Element(ADDRESS3));
        address.addContent(new Element(ADDRESS4));
        address.addContent(new Element(CITY).setText(city));
        address.addContent(new Element(REGION).setText(state));
        address.addContent(new Element(POSTALCODE).setText(postalCode));
        address.addContent(new Element(TIMEZONE).setText(timeZone));
        address.addContent(new Element(COUNTRY).setText(country));

        return address;
    }

    Element hp_iseePerson(ISEEmessage iseeMessage, String personType) {
        Element person = new Element(HP_ISEEPERSON);
        
        // Communication mode is fixed at 255, and the contact type below is fixed at
        // Customer_Account, for every person element.
        person.addContent(new Element(COMMUNICATIONMODE).setText("255"));

        String firstName = "";
        String lastName = "";
        String title = "";
        String salutation = "";
        String language = "";
        String availability = "";
        String emailAddress = "";
        String telephoneNumber = "";
        String additionalContactInfo1 = "";
        String additionalContactInfo2 = "";
        String additionalContactInfo3 = "";
        // With a null message every field stays empty and no error is recorded, which is how
        // alertSource gets its placeholder person.
        if (iseeMessage != null ) {
        	if (iseeMessage.contactInformationFile != null) {
	            // Contact table data takes precedence; the CONTACT entries of the message table
	            // are read only when that table is absent.
	            firstName = iseeMessage.contactInformationFile.get("firstName");
	            m_contactInformationUsed.add("firstName");
	            lastName = iseeMessage.contactInformationFile.get("lastName");
	            m_contactInformationUsed.add("lastName");
	            if (iseeMessage.contactInformationFile.containsKey("title")) {
	                title = iseeMessage.contactInformationFile.get("title");
	                m_contactInformationUsed.add("title");
	            }
	            if (iseeMessage.contactInformationFile.containsKey("salutation")) {
	                salutation = iseeMessage.contactInformationFile.get("salutation");
	                m_contactInformationUsed.add("salutation");
	            }
	            if (iseeMessage.contactInformationFile.containsKey("language")) {
	                language = iseeMessage.contactInformationFile.get("language");
	                m_contactInformationUsed.add("language");
	            }
	            if (iseeMessage.contactInformationFile.containsKey("availability")) {
	                availability = iseeMessage.contactInformationFile.get("availability");
	                m_contactInformationUsed.add("availability");
	            }

	            emailAddress = iseeMessage.contactInformationFile.get("emailAddress");
	            m_contactInformationUsed.add("emailAddress");
	            telephoneNumber = iseeMessage.contactInformationFile.get("officePhone");
	            m_contactInformationUsed.add("officePhone");
	            
	            if (iseeMessage.contactInformationFile.containsKey("additionalContactInfo1")) {
	                additionalContactInfo1 = iseeMessage.contactInformationFile.get("additionalContactInfo1");
	                m_contactInformationUsed.add("additionalContactInfo1");
	            }
	            if (iseeMessage.contactInformationFile.containsKey("additionalContactInfo2")) {
	                additionalContactInfo2 = iseeMessage.contactInformationFile.get("additionalContactInfo2");
	                m_contactInformationUsed.add("additionalContactInfo2");
	            } 
	            if (iseeMessage.contactInformationFile.containsKey("additionalContactInfo3")) {
	                additionalContactInfo3 = iseeMessage.contactInformationFile.get("additionalContactInfo3");
	                m_contactInformationUsed.add("additionalContactInfo3");
	            } 
        	} else if (iseeMessage.m_mt != null) { 
        		// The message table path supplies no additional contact info and catalogs nothing,
        		// so those Property children can appear only when a contact table exists.
        		MessageTable t = iseeMessage.m_mt;
	            firstName = t.gets("CONTACTFIRSTNAME");
	            lastName = t.gets("CONTACTLASTNAME");
	            telephoneNumber = t.gets("CONTACTPHONENUMBER");
	            emailAddress = t.gets("CONTACTEMAIL");
	            title = t.gets("CONTACTTITLE");
	            salutation = t.gets("CONTACTSALUTATION");
	            language = t.gets("CONTACTLANGUAGE");
	            availability = t.gets("CONTACTAVAILABILITY");
	        }
            // The contact counts as incomplete when email or phone is empty or both names are
            // empty; a last name alone with email and phone set passes, while an empty phone alone
            // fails.
            if ( emailAddress.length() == 0 || telephoneNumber.length() == 0
            	|| (firstName.length() == 0 && lastName.length() == 0)) {

              m_error = "Missing Contact information";
            }
        }
        person.addContent(new Element(CONTACTTYPE).setText("Customer_Account"));
        person.addContent(new Element(FIRSTNAME).setText(firstName));
        person.addContent(new Element(LASTNAME).setText(lastName));
        person.addContent(new Element(SALUTATION).setText(salutation));
        person.addContent(new Element(TITLE).setText(title));
        person.addContent(new Element(EMAILADDRESS).setText(emailAddress));
        person.addContent(new Element(TELEPHONENUMBER).setText(telephoneNumber));
        person.addContent(new Element(PREFERREDLANGUAGE).setText(language));
        person.addContent(new Element(AVAILABILITY).setText(availability));
        // Additional contact details follow the fixed fields as Property children and are added
        // only when non-empty.
        if (additionalContactInfo1.length() > 0) {
          person.addContent(createProperty("additionalContactInfo1", additionalContactInfo1));
        }
        if (additionalContactInfo2.length() > 0) {
          person.addContent(createProperty("additionalContactInfo2", additionalContactInfo2));
        }
        if (additionalContactInfo3.length() > 0) {
          person.addContent(createProperty("additionalContactInfo3", additionalContactInfo3));
        }
        
        return person;

    }

    Element hp_iseeEntitlementParameters(ISEEmessage iseeMessage, String type) {

        String entitlementType = null;
        String entitlementId = null;
        String serialNumber = null;
        String productNumber = null;
        String productId = null;
        String obligationId = null;

        Element entitlement = new Element(HP_ISEEENTITLEMENTPARAMETERS);
        if (iseeMessage != null)
        {
            // Type partnerDevice (any case) reads device keys, while partnerSystem (any case) or
            // exactly Hosting Device reads system keys; any other type or a null message leaves
            // every value null; obligationId is read in both branches.
            if (type.equalsIgnoreCase("partnerDevice"))
            {
               // Object of service is the device
                entitlementType = iseeMessage.eventInformationFile.get("deviceEntitlementType");
                m_eventInformationUsed.add("deviceEntitlementType");
                entitlementId = iseeMessage.eventInformationFile.get("deviceEntitlementId");
                m_eventInformationUsed.add("deviceEntitlementId");
                serialNumber = iseeMessage.eventInformationFile.get("deviceSerialNumber");
                m_eventInformationUsed.add("deviceSerialNumber");
                productNumber = iseeMessage.eventInformationFile.get("deviceProductNumber");
                m_eventInformationUsed.add("deviceProductNumber");
                obligationId = iseeMessage.eventInformationFile.get("obligationId");
                m_eventInformationUsed.add("obligationId");
            } 
            else if (type.equalsIgnoreCase("partnerSystem") || type.equals("Hosting Device"))
            {
                entitlementType = iseeMessage.eventInformationFile.get("systemEntitlementType");
                m_eventInformationUsed.add("systemEntitlementType");
                entitlementId = iseeMessage.eventInformationFile.get("systemEntitlementId");
                m_eventInformationUsed.add("systemEntitlementId");
                serialNumber = iseeMessage.eventInformationFile.get("systemSerialNumber");
                m_eventInformationUsed.add("systemSerialNumber");
                productNumber = iseeMessage.eventInformationFile.get("systemProductNumber");
                m_eventInformationUsed.add("systemProductNumber");
                obligationId = iseeMessage.eventInformationFile.get("obligationId");
                m_eventInformationUsed.add("obligationId");
            }
        }

        // Type and id are written only as a pair: if either is missing, both elements are emitted
        // empty.
        if (entitlementType != null && entitlementId != null) {
            entitlement.addContent(new Element(ENTITLEMENTTYPE).setText(entitlementType)); 
            entitlement.addContent(new Element(ENTITLEMENTID).setText(entitlementId));
        } else {
            entitlement.addContent(new Element(ENTITLEMENTTYPE));
            entitlement.addContent(new Element(ENTITLEMENTID));
        }
        // Each child is emitted even when its value is missing, so the entitlement block always
        // has the same six elements in the same order.
        if (serialNumber != null) {
          entitlement.addContent(new Element(SERIALNUMBER).setText(serialNumber));
        } else {
          entitlement.addContent(new Element(SERIALNUMBER));
        }
        if (productNumber != null) {
          entitlement.addContent(new Element(PRODUCTNUMBER).setText(productNumber));
        } else {
          entitlement.addContent(new Element(PRODUCTNUMBER));
        }
        // productId is never assigned in this method, so ProductId always comes out empty.
        if (productId != null) {
          entitlement.addContent(new Element(PRODUCTID).setText(productId));
        } else {
          entitlement.addContent(new Element(PRODUCTID));
        }
        if (obligationId != null) {
            entitlement.addContent(new Element(OBLIGATIONID).setText(obligationId));
        } else {
            entitlement.addContent(new Element(OBLIGATIONID));
        }
        
        return entitlement;
    }
    
    // Returns an empty software feature element
    Element cim_softwareFeature(String app) {
        return new Element(CIM_SOFTWAREFEATURE);
    }

    // Returns an empty element
    Element hp_objectOfService() {
        return new Element(HP_OBJECTOFSERVICE);
    }

    // Returns an empty element
    Element prs_attachment(ISEEmessage iseeMessage, MessageTable mt) {
        return new Element(PRS_ATTACHMENT);
    }

    Element hp_iseeCustomer(ISEEmessage iseeMessage) {

        Element customer = new Element(HP_ISEECUSTOMER);
       
        // Customer fields are fixed placeholders with DirtyFlag 0; only Name comes from the
        // managed-system record, and it is left out, with a logged error, when that record is
        // missing.
        customer.addContent(new Element(CAPTION).setText(""));
        customer.addContent(new Element(DESCRIPTION).setText(""));
        customer.addContent(new Element(DIRTYFLAG).setText("0"));
        customer.addContent(new Element(PRSUNIQUENAME).setText(""));
        customer.addContent(new Element(BUSINESS).setText(""));
        if (iseeMessage.m_ms != null) {
            customer.addContent(new Element(NAME).setText(iseeMessage.m_ms.getCustomerName()));
        } else {
            SystemLog.error(iseeMessage.messageID, "Unexpected missing maanged system record");
        }

        return customer;
    }
    
    Element log(ISEEmessage iseeMessage) {
        Element log = new Element(LOG);
        
        log.addNamespaceDeclaration(Namespace.getNamespace(""));
        // Each Log holds exactly one Activity describing this callout.
        log.addContent(activity(iseeMessage));
                
        return log;
    }
    
    Element activity(ISEEmessage iseeMessage) {
        Element activity = new Element(ACTIVITY);
    
        // The activity date uses getEventTime, which gives a local offset and fractional seconds
        // rather than the GMT form of EventTime.
        activity.addContent(new Element(DATE).setText(getEventTime(iseeMessage.m_mt)));
        activity.addContent(new Element(COMPONENT).setText("OSEM notification"));
        activity.addContent(new Element(DESCRIPTION).setText("Initiated Support callout"));
        activity.addContent(new Element(RESULT).setText("OK"));
        activity.addContent(new Element(DURATION).setText("0"));
        // Hostname names the machine running this code, from EnvironmentInfo, not the device in
        // the event.
        activity.addContent(new Element(HOSTNAME).setText(EnvironmentInfo.getSystemName()));
        activity.addContent(new Element(USERNAME));
        activity.addContent(new Element(RULE));
        activity.addContent(new Element(ERRORCODE).setText("0"));
        
        return activity;
    }
    
    private String getEventTime(MessageTable mt) {
    	long time = mt.getTime("EVENT_DATE_TIME");
        // Milliseconds are padded to three digits; an event time ending in 45 ms gives 045.
        String millisecs = fill( Long.toString(time % 1000), '0', 3 );
        // The zone name is stripped and the ".000" placeholder replaced by the real milliseconds below
        SimpleDateFormat s_dateFmt = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ss'.0000' z");
        Date date = new Date();
	    // Offset is the default zone's standard offset in whole hours, since integer division
	    // drops any part of an hour, plus one when daylight saving is in effect for the current
	    // moment, because date still holds the current time at this point and not the event time.
	    int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / cron.MILLISECONDS_PER_HOUR;
	    offset += Calendar.getInstance().getTimeZone().inDaylightTime( date ) ? 1 : 0;
        // The formatter's zone id is GMT followed by that hour count.
        s_dateFmt.setTimeZone( TimeZone.getTimeZone( "GMT" + offset ) );
        date.setTime( time );
        String rval = s_dateFmt.format(date);
        // Removes the GMT text printed by the z pattern, together with the space before it.
        rval = rval.replace( " GMT", "" );
        // The quoted .0000 becomes a dot, the three millisecond digits and a trailing zero; with
        // 45 ms, .0000 turns into .0450.
        rval = rval.replace( ".000", "." + millisecs );
        return rval;
    }
    
    private String fill(String t, char fill, int count) {
    	StringBuffer sb = new StringBuffer(t);
    	// Left-pads with the fill character up to count; "7" with '0' and 3 gives "007", and
    	// strings already that long come back unchanged.
    	while ( sb.length() < count ) {
    		sb.insert(0, fill);
    	}
    	return sb.toString();
    }
    
    public void validateXML(File schema) throws Exception {
       
        // Does nothing when the schema file does not exist; otherwise it prints the schema path to
        // standard output before compiling it.
        if (schema.exists()) {
            System.out.println("Schema = " + schema.getCanonicalPath());
            
            SchemaFactory schemaFactory =
                SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            // The handler is set on the factory only, so it covers compiling the schema; the
            // validator keeps its default handling, under which a validation error is thrown from
            // validate.
            schemaFactory.setErrorHandler(new XMLErrorHandler());
            
            Schema schemaXSD = schemaFactory.newSchema(schema);
            Validator validator = schemaXSD.newValidator();
            DOMOutputter dout = new DOMOutputter();
            // The JDOM tree is converted to a W3C DOM because the standard validator accepts only
            // a standard Source; getDocument creates the wrapper first if needed.
            org.w3c.dom.Document document = dout.output(getDocument());
            validator.validate(new DOMSource(document));
        }
    }
    
    /**
     * Created lazily by getDocument and reused afterwards.
     */
    private Document m_iseeDocument = null;
    /**
     * Empty means valid; holds the last problem recorded by a builder.
     */
    private String m_error = "";
    /**
     * Root element, assigned at the start of createXmlFragment.
     */
    private Element m_iseeXmlMessage = null;
    /**
     * Target for residual Property elements, assigned by hp_iseeServiceIncident.
     */
    private Element m_iseeServiceIncident = null;
    /**
     * Event keys consumed so far; duplicates are allowed, and addResidual removes these from its
     * copy of the event table.
     */
    private Vector<String> m_eventInformationUsed  = new Vector<String>();
    private Vector<String> m_deviceInformationUsed = new Vector<String>();
    /**
     * Contact keys consumed by prs_address and hp_iseePerson, filled only when a contact table
     * exists.
     */
    private Vector<String> m_contactInformationUsed = new Vector<String>();

}

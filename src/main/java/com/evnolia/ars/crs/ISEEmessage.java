/*
 * Turns the payload table of an incoming Message into an incident record made of public fields.
 * These fields are three string tables (event, device, contact), a problem area and description, a
 * test flag and an attached data file. All of the work runs inside the constructor. It reads
 * payload keys and resolves the managed entity m_ms. It classifies the incident with getBusiness,
 * getDeviceClass and getDeviceID, and builds contact data from the managed entity with fallbacks
 * to Settings. Last it applies "co_" overrides and runs the entitlement check. That order matters,
 * because later steps read fields and table entries that earlier steps set.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.Util;
import com.evnolia.ars.crs.managedentities.OsemDefaultManagedEntity;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.crs.managedentities.OsemManagedEntityFactory;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.managedentities.ManagedEntity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * An instance is complete once its constructor returns; callers then read the public fields and
 * tables directly, and no other setup call is needed.
 */
public class ISEEmessage {
    /**
     * centralServer marks the incident as proxied and can also be forced on below from the IP
     * address; XMLsupportingData chooses between an XML rendering of the payload and the raw
     * supporting text for dataFile.
     */
    public ISEEmessage(Message m, boolean centralServer, boolean XMLsupportingData)
    {
        // m_mt keeps the payload for getMessageTable, while t is the local alias used for every
        // key read in the constructor.
        MessageTable t = m_mt = m.getPayload();
        String supportingData = t.gets("PRODUCT_SUPPORTING_DATA");
        String previousIncidentKey = t.gets("PREVIOUS_INCIDENT_ID");
        // Indexed by the numeric PROBLEM_SEVERITY value; slot 0 is an empty string so that 1 to 4
        // map straight onto critical through informational.
        String[] severity = new String[]{"","critical","major","warning","informational"};

            hardwareType = t.gets("HOST_HARDWARE_TYPE");
            serialNumber = t.gets("SYSTEM_NUMBER");

            String deviceSerialNumber = t.gets("DEVICE_SERIAL_NUMBER");

            entitlement_type = t.gets("ENTITLEMENT_TYPE");
            entitlement_id = t.gets("ENTITLEMENT_ID");
            obligation_id = t.gets("OBLIGATION_ID");
            messageID = t.gets("MESSAGE_ID");

            // The two serial numbers fill each other in: an empty system serial takes the device
            // serial, otherwise an empty device serial takes the system serial, and if both are
            // empty both stay empty and are later reported as "unknown".
            if ( serialNumber.length() == 0 ){
                serialNumber = deviceSerialNumber;
            }
            else if( deviceSerialNumber.length()==0 ){
                deviceSerialNumber = serialNumber;
            }


            if (hardwareType.length() == 0)
            {
                hardwareType = "";
            }
            // The lowercase copy is what getBusiness and getProductID search, while the
            // original-case hardwareType field supplies the text they cut product IDs from, so the
            // field must be set before those calls.
            String hardwareTypeLC = hardwareType.toLowerCase();
            ip = t.gets("SYSTEM_IP").trim();
            // The flag can only be turned on here, never off; it later becomes proxiedIncident and
            // the Central_Server_Tag value.
            centralServer |= ISEEclient.isV5(ip);
            hostName = t.gets("SYSTEM_NAME");
            hostFQDN = t.gets("SYSTEM_FQDN");


            // A missing or "Unknown" fully qualified name falls back to the short SYSTEM_NAME
            // value, which then feeds systemHostName, fullHostName and the device table's
            // deviceName.
            if (hostFQDN==null || hostFQDN.equals("Unknown"))
                hostFQDN=hostName;

            // The managed entity already attached to the payload table is preferred; only when it
            // is absent is a lookup made from the table's lookup data, and m_ms may still end up
            // null, which every later use of it checks for.
            if ((m_ms = t.m_ms) == null) {
                SystemLog.info(messageID, "No database entry for " + hostName);
                m_ms = OsemManagedEntityFactory.managedEntityLookup(t.getLookupData());
                if (m_ms == null)
                    SystemLog.info(messageID, "No database entry and lookup failure for " + hostName);
            }

            // The GUID comes from the payload first, then from the managed entity's HPSIMUID, and
            // stays null when neither has it.
            hpsimGUID = t.get("HPSIM_DEVICE_GUID");
            if (hpsimGUID == null && m_ms != null)
                hpsimGUID = m_ms.get("HPSIMUID");

            String ir_type = t.gets("IR_TYPE");

            // The same SYSTEM_NAME value is stored under three key names.
            eventInformationFile.put("machineName",t.gets("SYSTEM_NAME"));
            eventInformationFile.put("systemName",t.gets("SYSTEM_NAME"));
            eventInformationFile.put("hostName",t.gets("SYSTEM_NAME"));
            eventInformationFile.put("fullHostName",hostFQDN);

            productNumber = t.gets("PRODUCTID").trim();
            String dupPreamble = "";

            // Example: PREVIOUS_INCIDENT_ID "abc@host1" gives dupPreamble "Duplicate abc@host1 ",
            // which is put in front of CASE_TITLE in problemDescription; a key without '@' is
            // ignored.
            if (-1 != previousIncidentKey.indexOf('@')) {
                // a previous incident key contains an '@'; mark this incident as a duplicate of it
                eventInformationFile.put("previousIncidentKey",previousIncidentKey);
                dupPreamble = "Duplicate " + previousIncidentKey + " ";
            }

            // The product number goes under three keys, with "unknown" in all three when PRODUCTID
            // is blank after trimming.
            if (productNumber == null || productNumber.length() == 0) {
                eventInformationFile.put("ProductNumber","unknown");
                eventInformationFile.put("systemProductNumber","unknown");
                eventInformationFile.put("deviceProductNumber","unknown");
            }
            else {
                eventInformationFile.put("ProductNumber",productNumber);
                eventInformationFile.put("systemProductNumber",productNumber);
                eventInformationFile.put("deviceProductNumber",productNumber);
            }

            // Entitlement keys are added only when non-empty, because getEntitlementType treats a
            // prefix as entitled only when both its type and id are present.
            if (null!=entitlement_type && entitlement_type.length()>0) {
                eventInformationFile.put("deviceEntitlementType",entitlement_type);
                eventInformationFile.put("systemEntitlementType",entitlement_type);
            }
            if (null!=entitlement_id && entitlement_id.length()>0) {
                eventInformationFile.put("deviceEntitlementId",entitlement_id);
                eventInformationFile.put("systemEntitlementId",entitlement_id);
            }
            if (null!=obligation_id && obligation_id.length()>0) {
                eventInformationFile.put("obligationId", obligation_id);
            }

            eventInformationFile.put("systemModelNumber", hardwareType);
            eventInformationFile.put("systemFirmware", t.gets("SYSTEM_FIRMWARE"));
            eventInformationFile.put("systemHostName", hostFQDN);
            deviceInformationFile.put("deviceName", hostFQDN);
            eventInformationFile.put("systemIpAddr", ip);
            eventInformationFile.put("ipAddr", ip);
            // The OS type and version are joined with a single space, so two empty values still
            // give " ".
            eventInformationFile.put("systemSoftwareID", t.gets("HOST_OS_TYPE") + " " + t.gets("HOST_OS_VERSION"));
            eventInformationFile.put("eventGenerator", "OSEM");
            eventInformationFile.put("monitorVersion", "1.4.1");

            eventInformationFile.put("eventId", messageID);
            // Business must be settled before deviceClass and deviceID, which both branch on it;
            // getBusiness also sets problemArea and testIncident and may set productID as side
            // effects.
            eventInformationFile.put("business", business=getBusiness(hardwareTypeLC,t,ir_type,supportingData.toLowerCase()));
            eventInformationFile.put("deviceClass", getDeviceClass(t,business));
            eventInformationFile.put("deviceID", getDeviceID(business));
            if (serialNumber.length()>0) {
                eventInformationFile.put("systemSerialNumber", serialNumber);
            }
            else {
                eventInformationFile.put("systemSerialNumber", "unknown");
            }

            if (deviceSerialNumber.length()>0) {
                eventInformationFile.put("deviceSerialNumber", deviceSerialNumber);
            }
            else {
                eventInformationFile.put("deviceSerialNumber", "unknown");
            }

            String deviceGUID1 = hardwareType;
            String deviceGUID2 = serialNumber;
            if (deviceGUID1 == null || deviceGUID1.length() == 0)
                deviceGUID1 = t.gets("SYSTEM_NAME");
            if (deviceGUID2 == null || deviceGUID2.length() == 0)
                deviceGUID2 = ip;
            eventInformationFile.put("deviceGUID", deviceGUID1 + "_" + deviceGUID2);
            // Blank placeholders that a later "co_" override can replace.
            eventInformationFile.put("deviceName", "");
            eventInformationFile.put("devicePath", "");
            eventInformationFile.put("deviceVendor", "");


            // Defaults to 1 ("critical") when PROBLEM_SEVERITY is not a number (the parse failure
            // is logged) or is outside 0 to 4. Index 0 maps to an empty string, and 1 to 4 map to
            // critical through informational.
            int nSeverity = 1;
            try {
                nSeverity = Integer.parseInt(t.gets("PROBLEM_SEVERITY"));
                // Example: "3" gives index 3, "warning"; "9" is out of range and becomes 1,
                // "critical"; "0" gives the empty string.
                if (nSeverity < 0 || nSeverity >= severity.length) nSeverity = 1;
            }
            catch(Exception e) {
                // Only the parse failure reaches here; nSeverity keeps its default of 1 and the
                // error is logged together with the message.
                SystemLog.error(e, m);
            }

            eventInformationFile.put("severity", severity[nSeverity]);

            if(t.gets("EVENT_ID").equals("webes_ccat")) {
                // the event identifies a CCAT case
                eventInformationFile.put("CCAT_Tag", "1");
            }
            else {
                eventInformationFile.put("CCAT_Tag", "0");
            }

            // The tag is written as "1" or "0" from the final centralServer value, including any
            // change made from the IP address.
            proxiedIncident = centralServer;
            eventInformationFile.put("Central_Server_Tag", centralServer==true ? "1" : "0");
            eventInformationFile.put("Legacy_pmCompaq_System","0");

            // productID may already hold a value set by getBusiness; only when it is still null is
            // it cut from the hardware type, then taken from the business constant, and otherwise
            // set to "not available", so the stored value is never null.
            if (productID == null)
                if (null==(productID = getProductID(hardwareType,hardwareTypeLC))) {
                    if (business.equals("ProLiant"))
                        productID = PRODUCTID_PROLIANT;
                    else if (business.equals("EVA")) {
                        productID = PRODUCTID_EVA;
                    }
                    else productID = "not available";
                }

            eventInformationFile.put("productID", productID);

            // Contact data is built before updateCoProperties so that "co_contact_" keys can still
            // replace or add contact entries.
            populateContactInformation(t);
            problemDescription = dupPreamble + t.gets("CASE_TITLE");

            // The XML branch casts the payload to ProblemTable and streams it with a stylesheet
            // processing instruction; getBytes without a charset encodes with the platform default
            // in both branches.
            if (XMLsupportingData) {
                StringWriter sw = new StringWriter(); 
                ((ProblemTable)m.getPayload()).toXMLstream(new PrintWriter(sw),
                        "<?xml-stylesheet type=\"text/xsl\" href=\"/data/hpservices/remotesupport/WEBESproblemReport.xsl\"?>");
                dataFile = sw.toString().getBytes();
                dataType = "xml";
            }
            else {
                dataFile = supportingData.getBytes();
                dataType = "txt";
            }

            // Runs after every default above, so a "co_" key overwrites any value set earlier,
            // including the productID entry that entitlementCheck reads on the next line.
            updateCoProperties(t,eventInformationFile,deviceInformationFile,contactInformationFile);
            entitlementCheck(eventInformationFile.get("productID"));
            // Callers see null instead of an empty contact table; any "co_contact_" entry added by
            // updateCoProperties keeps the table non-null even after populateContactInformation
            // emptied it.
            if (contactInformationFile.isEmpty())
                contactInformationFile = null;
    }

    /**
     * Returns 2 for a SAID entitlement type, 1 for another valid type and 0 otherwise, and gives 0
     * unless both preamble+"EntitlementType" and preamble+"EntitlementId" are defined in
     * eventInformationFile.
     */
    private int getEntitlementType( String preamble, Hashtable info ) {
        int rval = 0;
        String et;
        if ( Util.defined(et = eventInformationFile.get(preamble + "EntitlementType")) &&
                Util.defined(eventInformationFile.get(preamble + "EntitlementId")) ) {
            if (OsemDefaultManagedEntity.isEntitlementTypeSAID(et))
                rval = 2;
            else if (OsemDefaultManagedEntity.isEntitlementTypeValid(et))
                rval = 1;
        }
        return rval;
    }

    /**
     * Fills contactInformationFile from three sources: payload contact fields, managed-entity
     * company data and Settings values. Each required group is tried from one source and, when any
     * member is invalid, rolled back and rebuilt from Settings. If that also fails, the table is
     * left empty.
     */
    private void populateContactInformation(MessageTable t) {
        String settingsContactTitle = null;
        String settingsContactSalutation = null;
        String settingsContactName = null;
        String settingsContactPhone = null;
        String settingsContactEmail = null;
        String settingsContactLanguage = null;
        String settingsContactAvailability = null;
        String settingsContactFax = null;
        String settingsContactadi1 = null;
        String settingsContactadi2 = null;
        String settingsContactadi3 = null;
        String settingsCustomerName = null;
        String settingsCustomerStreet = null;
        String settingsCustomerStreet2 = null;
        String settingsCustomerCity = null;
        String settingsCustomerState = null;
        String settingsCustomerCountry = null;
        String settingsCustomerPostalCode = null;

        String msContactTitle = null;
        String msContactSalutation = null;
        String msContactFirstName = null;
        String msContactLastName = null;
        String msContactPhone = null;
        String msContactEmail = null;
        String msContactLanguage = null;
        String msContactAvailability = null;
        String msContactFax = null;
        String msContactadi1 = null;
        String msContactadi2 = null;
        String msContactadi3 = null;
        String msCustomerName = null;
        String msCustomerStreet = null;
        String msCustomerStreet2 = null;
        String msCustomerCity = null;
        String msCustomerState = null;
        String msCustomerCountry = null;
        String msCustomerPostalCode = null;
        String msCustomerLocation = null;
        boolean optionalData = false;

//
// model 3 data preferences:
// Company data is taken from the model 3 managed entity; if it is invalid the OSEM settings values will be used.
// If there is missing data in the contact area the OSEM settings values will be used.
// Optional contact values are taken from the managed entity, otherwise from the OSEM settings.
        try {
            // All Settings reads share one try block, so an exception from any get skips the reads
            // after it, leaving those values null; the failure is only traced.
            settingsCustomerCountry = Settings.get("CUSTOMER_COUNTRY").getStringValue();
            settingsContactTitle = Settings.get("CUSTOMER_TITLE").getStringValue();
            settingsContactSalutation = Settings.get("CUSTOMER_SALUTATION").getStringValue();
            settingsContactName = Settings.get("CUSTOMER_CONTACT").getStringValue();
            settingsContactPhone = Settings.get("CUSTOMER_PHONE").getStringValue();
            settingsContactEmail = Settings.get("CUSTOMER_EMAIL").getStringValue();
            settingsContactLanguage = Settings.get("CUSTOMER_LANGUAGE").getStringValue();
            settingsContactAvailability = Settings.get("CUSTOMER_AVAILABILITY").getStringValue();
            settingsContactFax = Settings.get("CUSTOMER_FAX").getStringValue();
            settingsContactadi1 = Settings.get("CUSTOMER_ACI1").getStringValue();
            settingsContactadi2 = Settings.get("CUSTOMER_ACI2").getStringValue();
            settingsContactadi3 = Settings.get("CUSTOMER_ACI3").getStringValue();
            settingsCustomerName = Settings.get("CUSTOMER_NAME").getStringValue();
            settingsCustomerStreet = Settings.get("CUSTOMER_STREET").getStringValue();
            settingsCustomerStreet2 = Settings.get("CUSTOMER_STREET2").getStringValue();
            settingsCustomerCity = Settings.get("CUSTOMER_CITY").getStringValue();
            settingsCustomerState = Settings.get("CUSTOMER_STATE").getStringValue();
            settingsCustomerPostalCode = Settings.get("CUSTOMER_POSTALCODE").getStringValue();

        }
        catch(Exception e) {
            m_tracer.info(messageID + " " + e.toString());
        }

        // The person fields come from the payload table t; the company, location, fax and
        // additional-contact values below come from the managed entity.
        msContactFirstName = t.gets("CONTACTFIRSTNAME");
        msContactLastName = t.gets("CONTACTLASTNAME");
        msContactPhone = t.gets("CONTACTPHONENUMBER");
        msContactEmail = t.gets("CONTACTEMAIL");
        msContactTitle = t.gets("CONTACTTITLE");
        msContactSalutation = t.gets("CONTACTSALUTATION");
        msContactLanguage = t.gets("CONTACTLANGUAGE");
        msContactAvailability = t.gets("CONTACTAVAILABILITY");

        // Without a managed entity all these values stay null.
        if (m_ms != null) {
            try {
                msCustomerCountry = m_ms.get(ManagedEntity.CUSTOMER_COUNTRY);
                msCustomerName = m_ms.get(ManagedEntity.CUSTOMER_NAME);
                msCustomerStreet = m_ms.get(ManagedEntity.CUSTOMER_STREET);
                msCustomerStreet2 = m_ms.get("CUSTOMER_STREET2");
                msCustomerCity = m_ms.get(ManagedEntity.CUSTOMER_CITY);
                msCustomerState = m_ms.get(ManagedEntity.CUSTOMER_STATE);
                msCustomerPostalCode = m_ms.get(ManagedEntity.CUSTOMER_POSTALCODE);
                msCustomerLocation = m_ms.get("PHYSICAL_LOCATION");
                msContactFax = m_ms.get(ManagedEntity.FAX);
                msContactadi1 = m_ms.get("CONTACT_ADDNL1");
                msContactadi2 = m_ms.get("CONTACT_ADDNL2");
                msContactadi3 = m_ms.get("CONTACT_ADDNL3");
            }
            catch(Exception e) {
                m_tracer.info(messageID + " " + e.toString());
            }
        }

//validate country
        if (Util.validString(msCustomerCountry) != null || Util.validString(settingsCustomerCountry) != null) {
            model3ContactOK = false;
        }
//
// put company information in ISEE object
// validate required company information from model 3 system
        try {
            // Required company fields are added in order, and the first invalid one throws to the
            // outer catch. Only companyName has its own fallback to the Settings name, so an
            // invalid country, city or street drops all entity company data.
            addToContactFile("country", msCustomerCountry);
            addToContactFile("city", msCustomerCity);
            addToContactFile("street", msCustomerStreet);
            try {
                addToContactFile("companyName", msCustomerName);
            }
            catch(Exception e) {
                // if company name is not available update the contact info hash table
                // with the company name from OSEM settings
                addToContactFile("companyName", settingsCustomerName);
            }
        }
        catch(Exception e) {
            // something is invalid in the required company information of the managed system
            // start contact information over again and populate with information from OSEM settings
            m_tracer.info(messageID + " Managed system company data invalid " + e.toString());
            // Discards whatever entity entries were added before the failure, so Settings values
            // are not mixed with partial entity data.
            contactInformationFile = new Hashtable();
//
// validate required company information from OSEM setting
            try {
                addToContactFile("country", settingsCustomerCountry);
                addToContactFile("city", settingsCustomerCity);
                addToContactFile("street", settingsCustomerStreet);
                addToContactFile("companyName", settingsCustomerName);
            }
            catch(Exception ee) {
                // something is invalid in the required company information of the OSEM  settings
                // insure the contact information is empty
                m_tracer.info(messageID + " OSEM company data invalid " + ee.toString());
                // With neither source valid the method returns with an empty table, skipping
                // location and contact details entirely.
                contactInformationFile = new Hashtable();
                return;
            }
            // the company information in the OSEM settings is valid, now check the optional data
            try {addToContactFile("street2", settingsCustomerStreet2);}catch(Exception eee){}
            try {addToContactFile("state", settingsCustomerState);}catch(Exception eee){}
            try {addToContactFile("postalCode", settingsCustomerPostalCode);}catch(Exception eee){}
            // Records that the optional parts came from Settings, so the entity's optional values
            // are not layered over them below.
            optionalData = true;
        }
//
// if the optional data has not already been collected from OSEM settings, collect it from the
// managed system information
        if (!optionalData) {
            // Reached when the entity company data was accepted; the optional parts then come only
            // from the entity, with no Settings fallback.
            try {addToContactFile("street2", msCustomerStreet2);}catch(Exception eee){}
            try {addToContactFile("state", msCustomerState);}catch(Exception eee){}
            try {addToContactFile("postalCode", msCustomerPostalCode);}catch(Exception eee){}
        }
//
// system location
        try {
            // The entity's PHYSICAL_LOCATION is preferred, then the payload LOCATION, and nothing
            // is added when both are invalid.
            addToContactFile("systemLocation", msCustomerLocation);
        }
        catch(Exception e) {
            try {
                addToContactFile("systemLocation", t.get("LOCATION"));
            }
            catch(Exception eee){}
        }

//
// add contact info
        Hashtable currentCIF = new Hashtable(contactInformationFile);
        // currentCIF snapshots the company and location entries so that a failed contact attempt
        // can roll back to them, dropping contact fields added before the failure. Before that, a
        // valid last name with no valid first name is copied into the first name.
        if (Util.validString(msContactLastName) != null && Util.validString(msContactFirstName) == null)
            msContactFirstName = msContactLastName;
        // The four required contact fields are added as a group from the payload; any invalid one
        // sends the whole group to the Settings fallback.
        try {
            addToContactFile("firstName", msContactFirstName);
            addToContactFile("lastName", msContactLastName);
            addToContactFile("officePhone", msContactPhone);
            addToContactFile("emailAddress",msContactEmail);
            model3ContactOK = true;
        }
        catch(Exception e) {
            // something is invalid in the contact information of the managed system
            // start contact information over again and populate with information from OSEM settings
            m_tracer.info(messageID + " Managed system contact data invalid " + e.toString());
            // Restores the company snapshot, removing partly added payload contact fields.
            contactInformationFile = new Hashtable(currentCIF);
            // The single CUSTOMER_CONTACT setting is split by Util.getContactData into FIRST and
            // LAST entries.
            Hashtable contactInfo = Util.getContactData(settingsContactName);
            try {
                addToContactFile("firstName", (String) contactInfo.get("FIRST"));
                addToContactFile("lastName", (String) contactInfo.get("LAST"));
                addToContactFile("officePhone", settingsContactPhone);
                addToContactFile("emailAddress",settingsContactEmail);
                model3ContactOK = true;
            }
            catch(Exception ee) {
                // something is invalid in all the contact information
                m_tracer.info(messageID + " OSEM contact data invalid " + ee.toString());
                // When both contact sources fail, the whole table is cleared, company data
                // included, so the incident carries no contact information.
                contactInformationFile = new Hashtable();
            }
        }
        // add the non-required optional data from the managed system if it is available
        // if not add any existing setting data
        if (!contactInformationFile.isEmpty()) {
            // Optional contact fields are added only when required data survived; each prefers the
            // entity or payload value over the Settings value.
            addToContactFile("fax", msContactFax, settingsContactFax);
            addToContactFile("additionalContactInfo1", msContactadi1, settingsContactadi1);
            addToContactFile("additionalContactInfo2", msContactadi2, settingsContactadi2);
            addToContactFile("additionalContactInfo3", msContactadi3, settingsContactadi3);
            addToContactFile("title", msContactTitle, settingsContactTitle);
            addToContactFile("salutation", msContactSalutation, settingsContactSalutation);
            addToContactFile("language", msContactLanguage, settingsContactLanguage);
            addToContactFile("availability", msContactAvailability, settingsContactAvailability);
        }
    }

    /**
     * Stores option1 when it is valid, else option2, else nothing. The two-argument call is only
     * made with a value already checked, so it throws only if name is invalid.
     */
    private void addToContactFile(String name, String option1, String option2) {
        try {
          if (Util.validString(option1) != null)
            addToContactFile(name, option1);
          else if (Util.validString(option2) != null)
            addToContactFile(name, option2);
        }
        catch(Exception e) {
            // Failures are logged and not passed on, so one bad optional field never stops the
            // others.
            SystemLog.error(e);
        }
    }

    /**
     * Util.validString results replace both arguments, so what is stored is the value that
     * validString returns. The thrown Exception is how the callers detect a missing required
     * field.
     */
    private void addToContactFile(String name, String value) throws Exception {
        // if the name or value is invalid an exception is thrown;
        // values longer than 100 characters are truncated
        if ((name = Util.validString(name)) != null && (value = Util.validString(value)) != null) {
            // Example: a 130-character value is stored as its first 100 characters.
            if (value.length() > 100)
                value = value.substring(0,100);
            contactInformationFile.put(name,value);
        }
        else {
            throw new Exception("Contact " + name + " value is null");
        }
    }

    /**
     * Returns ENTITLEMENTOK, ENTITLEMENTPRODUCTNUMBER or ENTITLEMENTSERIAL for one prefix
     * ("device" or "system"), reading preamble+"SerialNumber", preamble+"ProductNumber" and the
     * entitlement keys from eventInformationFile.
     */
    private int entitlementCheck(String productID, String preamble) {
        String sn = null;
        int status = ENTITLEMENTSERIAL;
        // With a serial, the result is OK when a product number is defined, or the serial has 10
        // or more characters and productID is "ProLiant" or "EVA". Otherwise it needs a nonzero
        // entitlement type and else stays ENTITLEMENTPRODUCTNUMBER. Example: serial "USE123", no
        // product number, ProLiant needs a valid entitlement type and id.
        if (Util.defined(sn = eventInformationFile.get(preamble + "SerialNumber"))) {
            status = ENTITLEMENTPRODUCTNUMBER;
            if (!Util.defined(eventInformationFile.get(preamble + "ProductNumber")) &&
                    ((sn.length() < 10) || 
                    (!productID.equals("ProLiant") && !productID.equals("EVA")))) {
                // no product number present and
                // the serial number is 9 or less characters or is not ProLiant/EVA
                if (getEntitlementType(preamble, eventInformationFile) > 0) {
                    // there is an entitlement type and an entitlement id
                    status = ENTITLEMENTOK;
                }
            }
            else
                status = ENTITLEMENTOK;
        }
        else
            if (ENTITLEMENTSERIAL == getEntitlementType(preamble, eventInformationFile) )
                status = ENTITLEMENTOK;

        // Without a serial, the result is OK only when getEntitlementType returns 2, the SAID
        // case, which is the same number as ENTITLEMENTSERIAL; otherwise it stays
        // ENTITLEMENTSERIAL.
        return status;
    }

    private void entitlementCheck(String productID) {
        // Tries the device prefix first and falls back to the system prefix only when the device
        // check is not OK; model3entitlementOK keeps whichever result came last.
        if ((model3entitlementOK  = entitlementCheck(productID,"device")) != ENTITLEMENTOK)
            model3entitlementOK = entitlementCheck(productID,"system");
    }

    /**
     * Searches the lowercase hardware type for known model tokens: four-character ones first, then
     * five-character ones, then "gs1280". It returns the matching span cut from the original-case
     * string, or null when no token is found.
     */
    private String getProductID(String hardwareType, String hardwareTypeLC ) {
        int index;
        int end = 0;
        if (-1 == (index = hardwareTypeLC.indexOf("ds10")) &&
                -1 == (index = hardwareTypeLC.indexOf("ds10")) &&
                -1 == (index = hardwareTypeLC.indexOf("ds20")) &&
                -1 == (index = hardwareTypeLC.indexOf("ds25")) &&
                -1 == (index = hardwareTypeLC.indexOf("es40")) &&
                -1 == (index = hardwareTypeLC.indexOf("es45")) &&
                -1 == (index = hardwareTypeLC.indexOf("gs80")) &&
                -1 == (index = hardwareTypeLC.indexOf("ts80")) &&
                -1 == (index = hardwareTypeLC.indexOf("es47")) &&
                -1 == (index = hardwareTypeLC.indexOf("es80")) &&
                -1 == (index = hardwareTypeLC.indexOf("ts20")) &&
                -1 == (index = hardwareTypeLC.indexOf("ts40")) ) {
            // Reached only when no four-character token matched.
            if (-1 == (index = hardwareTypeLC.indexOf("gs160")) &&
                    -1 == (index = hardwareTypeLC.indexOf("gs320")) &&
                    -1 == (index = hardwareTypeLC.indexOf("ts202")) ) {
                if (-1 == (index = hardwareTypeLC.indexOf("gs1280"))) {
                    return null;
                    }
                else {
                    // full model designation
                    end = index + 6;
                }
            }
            else {
                // partial model designation
                end = index + 5;
            }
        }
        else {
            // partial model designation
            end = index + 4;
        }

        // Example: "AlphaServer ES45 Model 2" matches "es45" at index 12, end becomes 16, and the
        // result is "ES45" in its original case.
        return hardwareType.substring(index,end);
    }

    //
    // Determine business and problemArea for the incident
    String getBusiness(String hardwareTypeLC, MessageTable t, String ir_type,  String supportingDatalc ) {
        // All three payload keys are read before branching; eventId and the report generator also
        // decide the test checks and the managed-entity override near the end.
        String eventId = t.gets("EVENT_ID");
        String eventOID = t.gets("SNMP_EVENT_ID");
        String reportGenerator = t.gets("EVENT_REPORT_GENERATOR");

        String business = null;

        // 1st -> The first thing to do is check to see if the event is an SNMP incident                                       
        if (isSNMPEvent(t)) {
            // SNMP and CIM events take this branch, and one specific trap OID marks the incident
            // as a test.
            if (eventOID.equalsIgnoreCase("snmp_trap_232_6_11003")) {
                problemArea = new String("TEST incident");
                testIncident = true;
                }
              else {  // Must be a real SNMP incident
                problemArea = new String("SNMP incident");
                }

          // Prints the lowercase hardware type to standard output with '=' on both sides, which
          // makes leading or trailing spaces visible.
          System.out.println( "hardwareTypeLC=" + hardwareTypeLC +"=");

          // Both management-appliance names map to EVA and force the EVA product ID, overriding
          // any later hardware-type extraction in the constructor.
          if (-1 != hardwareTypeLC.indexOf("storage management appliance")) {
              business = "EVA";
              productID = PRODUCTID_EVA;
          }
          else if (-1 != hardwareTypeLC.indexOf("sanworks management appliance")) {
              business = "EVA";
              productID = PRODUCTID_EVA;
          }
          else if (-1 != hardwareTypeLC.indexOf("proliant") ||
                    -1 != hardwareTypeLC.indexOf("nas ") ||
                    -1 != hardwareTypeLC.indexOf("prosignia") ||
                    -1 != hardwareTypeLC.indexOf("compaq") ||
                    -1 != hardwareTypeLC.indexOf("storageworks") ||
                    hardwareTypeLC.equals("b3000") ||
                    hardwareTypeLC.equals("e7000")   ) {
              // In this SNMP path the ProLiant match leaves productID unset; the constructor later
              // fills in PRODUCTID_PROLIANT only if getProductID finds no model token.
              business = "ProLiant";
              } 
          else {
            int index;
            if (
              -1 != (hardwareTypeLC.indexOf("superdome")) ||
              -1 != (hardwareTypeLC.indexOf("integrity"))
             ) {
              // Example: "integrity sd128" has "sd" at index 10 and "128" parses as a number, so
              // productID becomes the original-case span 10 to 15, "sd128". A non-numeric or
              // too-short tail throws, and the exception is swallowed.
              if (-1 != (index = hardwareTypeLC.indexOf("sd"))) { 
                try {
                  String modelNumber = hardwareTypeLC.substring(index+2,index+5);
                  Integer.parseInt(modelNumber);
                  // hardwareType here is the instance field, not a parameter, so the constructor
                  // must set it before calling this method.
                  productID = hardwareType.substring(index, index+5);
                }
                catch(Exception e) {
                  // no numeric model number; leave productID unchanged
                }
              }
              // Superdome or Integrity hardware is IA-64 whether or not a model number was found.
              business = "IA-64";
            }
            else if (-1 != (index = hardwareTypeLC.indexOf("rx"))) {
                // Example: "rx2660" gives "2660", which parses, so productID is "rx2660" and
                // business is IA-64; with no numeric four-character tail, business stays null
                // here.
                try {
                  String modelNumber = hardwareTypeLC.substring(index+2,index+6);
                  Integer.parseInt(modelNumber);
                  productID = hardwareType.substring(index, index+6);
                  business = "IA-64";
                }
              catch(Exception e) {
                  // no numeric model number; business stays undetermined
                }
              }
            }
            } // completion of handling the SNMP model 3 incidents
        else {  // then the incident must be a Statefile.

            // State-file incidents are classified by their report generator first, and only the
            // final else falls back to the hardware type.
            if (reportGenerator.equals("WEBES")) {
                if (eventId.equals("webes")) {
                  problemArea = new String("ENP incident");
                business = "Legacy VAX/Alpha";
                System.out.println("Legacy VAX/Alpha detected");
                }
              else {
                // For WEBES events other than "webes", the lowercase supporting data is searched
                // before the hardware type, and anything unmatched counts as Legacy VAX/Alpha.
                problemArea = new String("WEBES incident");
                  if (-1 != supportingDatalc.indexOf("sanworks management appliance")) {
                      business = "EVA";
                      productID = PRODUCTID_EVA;
                  }
                  else if (-1 != supportingDatalc.indexOf("sanworks")) {
                      business = "Storage";
                  }
                  else if (-1 != hardwareTypeLC.indexOf("proliant")) {
                      // A ProLiant hardware type in a WEBES event maps to EVA with the EVA product
                      // ID.
                      business = "EVA";
                      productID = PRODUCTID_EVA;
                  }
                  else {
                    business = "Legacy VAX/Alpha";
                  }
                System.out.println("Webes event detected");  
                }

            }//end of WEBES State files
            else if (reportGenerator.equals("ENP")) {
                problemArea = new String("ENP incident");
                business = "Legacy VAX/Alpha";
            System.out.println("Legacy VAX/Alpha detected");
				}
            else if (reportGenerator.equals("HAFM")) {
                problemArea = new String("MCDATA incident");
                business = "FCSwitch";
            System.out.println("McData Storage detected");
				}
            else {  
             // other report generators: determine the business from the hardware type
             if (-1 != hardwareTypeLC.indexOf("storage management appliance")) {
                 business = "EVA";
                 productID = PRODUCTID_EVA;
             }
             else if (-1 != hardwareTypeLC.indexOf("sanworks management appliance")) {
                 business = "EVA";
                 productID = PRODUCTID_EVA;
             }
             else {
               // Unlike the SNMP path, this match also sets the ProLiant product ID but does not
               // include storageworks, b3000 or e7000.
               if (-1 != hardwareTypeLC.indexOf("proliant") ||
                   -1 != hardwareTypeLC.indexOf("nas ") ||
                   -1 != hardwareTypeLC.indexOf("prosignia") ||
                   -1 != hardwareTypeLC.indexOf("compaq")   ) {
                 business = "ProLiant";
                 productID = PRODUCTID_PROLIANT;
               } 
               else {
                 int index;
                 if (
                   -1 != (hardwareTypeLC.indexOf("superdome")) ||
                   -1 != (hardwareTypeLC.indexOf("integrity"))
                 ) {
                   if (-1 != (index = hardwareTypeLC.indexOf("sd"))) { 
                     try {
                       String modelNumber = hardwareTypeLC.substring(index+2,index+5);
                       Integer.parseInt(modelNumber);
                       // Adds a check that the character at index+6 is a letter or digit before
                       // taking six characters from index; an index past the end throws and is
                       // swallowed, leaving productID unchanged.
                       if (Character.isLetterOrDigit(hardwareTypeLC.charAt(index+6))) {
                         productID = hardwareType.substring(index, index+6);
                       }
                     }
                     catch(Exception e) {
                       // no numeric model number; leave productID unchanged
                     }
                   }
                   business = "IA-64";
                 } else if (-1 != (index = hardwareTypeLC.indexOf("rx"))) {
                     try {
                       String modelNumber = hardwareTypeLC.substring(index+2,index+6);
                       Integer.parseInt(modelNumber);
                       business = "IA-64";
                       productID = hardwareType.substring(index, index+6);
                     }
                     catch(Exception e) {
                       // no numeric model number
                       }
                     }
               }
             }
            }
        }// end of handling Statefile incidents

        // Any one of these checks marks a test incident. The last one catches the only branch that
        // leaves problemArea unset, the other-report-generator path, so those incidents are
        // treated as tests.
        if (ir_type.equalsIgnoreCase("test")) {
            problemArea = new String("TEST incident");
            testIncident = true;
          }
        if (eventId.equals("event-test")) {
            problemArea = new String("TEST incident");
            testIncident = true;
          }

        if (problemArea == null) {
            problemArea = new String("TEST incident");
            testIncident=true;
          }

        //
        // use the OSEM managed entity business if no business was determined
        // or the event comes from WEBES
        //
        if (m_ms != null && (business == null || reportGenerator.equals("WEBES"))) {
                // Runs when business is still null or the generator is WEBES, so for WEBES events
                // an entity business replaces the one found above unless it is null or "Unknown".
                String msBusiness = m_ms.getBusiness();
                if (msBusiness != null && !msBusiness.equals("Unknown"))
                    business = msBusiness;
        }

        // if the OID identifies the event system as IBM specific the business is set to "IBM"
        if (eventOID.startsWith("snmp_trap_2.")) {
          // An OID starting "snmp_trap_2." always yields IBM; a different business already chosen
          // is logged as an error and then replaced.
          if (business != null) {
            if (!business.equals(BUSINESS_IBM))
              SystemLog.error(messageID, "Unexpected business " + business);
            }
          business = BUSINESS_IBM;
          }

        // no business could be determined
        if (business == null)
            business = BUSINESS_UNKNOWN;

        // Returns a fresh String; business is never null at this point because of the Unknown
        // fallback above.
        return new String(business);
        }


    /**
     * Starts from the managed entity's device ID, or "" without an entity, and replaces it for the
     * known business names. FCSwitch, Unknown and any entity-supplied business keep the entity
     * value.
     */
    String getDeviceID( String business ) {

        // if the OSEM entity is available then use the device ID from OSEM,
        // otherwise an empty string
        String deviceID = (m_ms != null ? m_ms.getDeviceId() : "");
        // known businesses map to ISEE specific values
        if (business.equals(BUSINESS_PROLIANT))
            deviceID = "ProLiant";
        else if (business.equals(BUSINESS_IA64))
            deviceID="IA-64";
        else if (business.equals(BUSINESS_LEGACY_ALPHA_VMS))
            deviceID = "ALPHA";
        else if (business.equals(BUSINESS_STORAGE))
            deviceID = "Storage";
        else if (business.equals(BUSINESS_EVA))
            deviceID = "Storage";
        else if (business.equals(BUSINESS_IBM)) //defined by code, we do not get this from osem
            deviceID = "IBM";

        // Storage and EVA both map to "Storage", and Legacy VAX/Alpha maps to "ALPHA".
        return new String(deviceID);
    }

    /**
     * An event counts as SNMP when EVENT_ID equals either the SNMP trap id or the CIM id from
     * MsgDefs; getBusiness and getDeviceClass both branch on this.
     */
    boolean isSNMPEvent( MessageTable t ) {
        String eventId = t.gets("EVENT_ID");
        if (eventId.equals(MsgDefs.EVENT_ID_SNMP_TRAP) || eventId.equals(MsgDefs.EVENT_ID_CIM))
            return true;
        return false;
    }


    /**
     * Defaults to "CPU". A Storage or EVA business gives "Storage" only for non-SNMP events;
     * otherwise lowercase CASE_TITLE keywords decide, with storage words checked before "nic".
     */
    String getDeviceClass( MessageTable t, String business ) {
        String deviceClass = "CPU";
        if ((business.equals("Storage") || business.equals("EVA")) && !isSNMPEvent(t)) {
            deviceClass = "Storage";
        } else {
            String title = t.gets("CASE_TITLE").toLowerCase();
            // Example: title "Tape drive failure" contains "tape" and becomes Storage; "NIC link
            // down" becomes Network.
            if (-1 != title.indexOf("scsi") || -1 != title.indexOf("tape") || -1 != title.indexOf("accel"))
                deviceClass = "Storage";
            else if (-1 != title.indexOf("nic"))
                deviceClass = "Network";
        }
        return new String(deviceClass);
        }


    /**
     * Copies each payload key starting "co_" whose value is not "undefined" (any case) into one of
     * the three tables, routed by the prefix after "co_". Existing entries with the same name are
     * overwritten.
     */
    void updateCoProperties( MessageTable t, Hashtable<String,String> event, 
    		Hashtable<String,String> device, Hashtable<String,String> contact) {
        Enumeration keynames = t.keys();
        while (keynames.hasMoreElements()) {
            String keyName = (String) keynames.nextElement();
            String tValue = null;
            if (keyName.startsWith("co_")) {
                // Example: "co_device_serial" stores "serial" in device, "co_contact_phone" stores
                // "phone" in contact, and both "co_event_severity" and "co_severity" store
                // "severity" in event.
                if (!(tValue = t.gets(keyName)).equalsIgnoreCase("undefined")) {
                    // strip the "co_" prefix and route by the device_/contact_/event_ prefix
                    keyName = keyName.substring(3);
                    if (keyName.startsWith("device_")) {
                        keyName = keyName.substring(7);
                        device.put(keyName,tValue);
                        System.out.println("Callout device property update " + keyName + " " + tValue);
                    } else if (keyName.startsWith("contact_")) {
                        keyName = keyName.substring(8);
                        contact.put(keyName,tValue);
                        System.out.println("Callout contact property update " + keyName + " " + tValue);
                    } else {
                        // A key with none of the three prefixes keeps its full remaining name and
                        // goes to the event table.
                        if (keyName.startsWith("event_")) {
                            keyName = keyName.substring(6);
                        }
                        System.out.println("Callout event property update " + keyName + " " + tValue);
                        event.put(keyName,tValue);
                    }
                }
            }
        }
        return;
    }


    /**
     * Returns the payload table taken from the message in the constructor.
     */
    public MessageTable getMessageTable() {
        return m_mt;
    }

    /**
     * Business names compared against and returned by getBusiness and getDeviceID; they must match
     * the literal strings used in those methods and in the constructor.
     */
    private final String BUSINESS_LEGACY_ALPHA_VMS = "Legacy VAX/Alpha";
    private final String BUSINESS_IA64 = "IA-64";
    private final String BUSINESS_PROLIANT = "ProLiant";
    private final String BUSINESS_STORAGE = "Storage";
    private final String BUSINESS_EVA = "EVA";
    private final String BUSINESS_SWITCH = "FCSwitch";
    private final String BUSINESS_UNKNOWN = "Unknown";
    private final String BUSINESS_IBM = "IBM";

    /**
     * Product IDs assigned by getBusiness and by the constructor's business fallback.
     */
    private final String PRODUCTID_PROLIANT = "ProLiant";
    private final String PRODUCTID_EVA = "EVA";
    
    /**
     * Shared tracer for contact-data failures.
     */
    private static Logger m_tracer = Trace.getTracer("TRACE_ISEE");
    /**
     * Set back to true only when a full set of required contact fields is added.
     */
    private boolean model3ContactOK = true;
    /**
     * Managed entity for the system, from the payload or a lookup; null when neither found one.
     */
    protected OsemManagedEntity m_ms = null;
    protected MessageTable m_mt = null;

    /**
     * Event keys and values for the incident; filled by the constructor and then changed by "co_"
     * and "co_event_" overrides.
     */
    public Hashtable<String,String> eventInformationFile = new Hashtable<String,String>();
    public Hashtable<String,String> deviceInformationFile = new Hashtable<String,String>();
    /**
     * Reset to a new table on contact fallbacks, and set to null at the end of the constructor
     * when empty.
     */
    public Hashtable<String,String> contactInformationFile = new Hashtable<String,String>();
    /**
     * Set by getBusiness; "TEST incident" whenever testIncident is true.
     */
    public String problemArea = null;
    public String problemDescription = null;
    /**
     * Empty until the constructor stores either the XML rendering or the raw supporting text, with
     * dataType "xml" or "txt".
     */
    public byte[] dataFile = new byte[0];
    public String dataType = null;
    public boolean proxiedIncident = false;
    public boolean testIncident = false;
    public String ip = null;
    public String hostName = null;
    public String hostFQDN = null;
    public String hardwareType = null;
    public String serialNumber = null;
    public String productID = null;
    public String productNumber = null;
    public String entitlement_type = null;
    public String entitlement_id = null;
    public String obligation_id = null;
    public String companyName = null;
    public String companyCountry = null;
    public String business = null;
    public String hpsimGUID = null;

    /**
     * Result codes of entitlementCheck: OK, product number not enough, or serial missing.
     */
    public static final int ENTITLEMENTOK = 0;
    public static final int ENTITLEMENTPRODUCTNUMBER = 1;
    public static final int ENTITLEMENTSERIAL = 2;

    /**
     * Starts at ENTITLEMENTSERIAL and is always overwritten by the constructor's entitlement
     * check.
     */
    public int model3entitlementOK = ENTITLEMENTSERIAL;
    public String messageID = null;
}

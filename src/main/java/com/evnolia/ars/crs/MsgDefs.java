/*
 * Defines, as constants and with no methods, the names and fixed texts shared by the message code:
 * the keys under which fields are stored, status and priority texts, form and heartbeat version
 * values, special event ids, callout field names and indexes into supporting data. Other code
 * reads them by qualifying with MsgDefs or by implementing the interface. Each String and int here
 * is a constant expression, so javac copies its value into every class that uses it, and a changed
 * value only takes effect in classes that are recompiled.
 */
package com.evnolia.ars.crs;

public interface MsgDefs {

  // field identifiers
  public static final String NOTICE = "NOTICE";
  public static final String SYSTEM_NAME = "SYSTEM_NAME";
  public static final String NETBIOS_NAME = "NETBIOS_NAME";
  public static final String SYSTEM_FQDN = "SYSTEM_FQDN";
  public static final String MESSAGE_ID = "MESSAGE_ID";
  public static final String SUBJECT = "SUBJECT";
  public static final String SORT_NAME = "SORT_NAME";
  /**
   * Unlike most keys here, this and the next three store text that differs from the Java name,
   * e.g. PROXY_RETRY is stored as "PRETRY", so searching stored data for the constant's name will
   * not find it.
   */
  public static final String IR_TYPE_PROBLEM = "PROBLEM";
  public static final String PROXY_RETRY = "PRETRY";
  public static final String PROXY_DESTINATION = "PDEST";
  public static final String ROUTE_ACTION = "ROUTE_ACTION";
  /**
   * These two tags are mixed-case values rather than upper-case keys named after themselves.
   */
  public static final String UNKNOWN_TABLE_TAG = "Unknown";
  public static final String PROBLEM_REPORT_TAG = "problemReport";
  /**
   * This is the current value for the HEARTBEAT_VERSION key below, which holds only the key name;
   * the form type versions use the same pairing of a CUR_ value with a plain key.
   */
  public static final String CUR_HEARTBEAT_VERSION  = "V5.1";
  public static final String FILTERMAP_VERSION = "FILTERMAP_VERSION";
  public static final String FILTERMAP_VENDOR = "FILTERMAP_VENDOR";
  public static final String HEARTBEAT_FREQUENCY = "HEARTBEAT_FREQUENCY";
  public static final String HEARTBEAT_VERSION = "HEARTBEAT_VERSION";
  public static final String REV_FOLDER_VERSION = "REV_FOLDER_VERSION";
  public static final String HOLD = "HOLD";  
  public static final String REPORTING_STATE = "REPORTING_STATE";

  //
 // MessageSent
  //
  public static final String PRIORITY = "PRIORITY";
  /**
   * With PRIORITY just above and BODY below, these are the keys of a sent message; LOW and HIGH
   * further down are priority values, not keys.
   */
  public static final String RECIPIENT = "RECIPIENT";
  public static final String BODY = "BODY";
  // priority field ID
  public static final String LOW = "LOW";
  public static final String HIGH = "HIGH";
  // status strings
  public static final String STATUS_IN_TRANSIT = "In transit";
  /**
   * Status constants hold readable text, some with spaces such as "Local Only", so they are values
   * for the STATUS field rather than key names.
   */
  public static final String STATUS_FORWARDED = "Forwarded";
  public static final String STATUS_DELIVERED = "Delivered";
  public static final String STATUS_DELIVERING = "Delivering";
  public static final String STATUS_UNDELIVERED = "Undelivered";
  public static final String STATUS_STALLED = "Stalled";
  public static final String STATUS_RESOLVING = "Resolving";
  public static final String STATUS_INFORMATIONAL = "Informational";
  public static final String STATUS_AUTHORIZING = "Authorizing";
  public static final String STATUS_AUTHORIZED = "Authorized";
  public static final String STATUS_BLOCKED = "Blocked";
  public static final String STATUS_LOCALONLY = "Local Only";
  public static final String STATUS_ENTITLMENT = "Entitlement";
  public static final String STATUS_CONFIGURATION = "Configuration";
  // extended status (and explanation)
  public static final String EXTENDED_STATUS = "EXTENDED_STATUS";  

  public static final String TYPE_HARDWARE = "HW";
  public static final String TYPE_SOFTWARE = "SW";

  /**
   * Holds the same text as STATUS_IN_TRANSIT, so a message given this initial status compares
   * equal to that status; editing one of the two texts leaves the other unchanged.
   */
  public static final String INITIAL_STATUS = "In transit";

  // application types
  public static final String PROBLEMRPT_MSG = "ProblemRpt";

  /**
   * A readable case title, not a key, like CIM_CASE_TITLE and SNMP_CASE_TITLE further down.
   */
  public static final String CASE_HEARTBEAT_OVERDUE = "Heartbeat Message Overdue";
  // ISEE URL
  public static final String ISEE_URL = "ISEE_URL"; 

  // new MS2D form type
  public static final String CUR_QSAP_FORM_TYPE_VERSION = "CRS-000002";
  /**
   * Both current form type versions share the value "CRS-000002"; each pairs with a key,
   * QSAP_FORM_TYPE_VERSION below and MS_FORM_TYPE_VERSION further down, which hold only key names.
   */
  public static final String CUR_MS_FORM_TYPE_VERSION = "CRS-000002";
  public static final String CUSTOMER_NAME = "CUSTOMER_NAME";
  public static final String ATTACHMENT_FILE = "ATTACHMENT_FILE";
  public static final String QSAP_FORM_TYPE_VERSION = "QSAP_FORM_TYPE_VERSION";
  public static final String SA_NAME = "SA_NAME";
  public static final String SERVICE_IDENTIFIER = "SERVICE_IDENTIFIER";

  // originator and timing fields
  public static final String ORIGINATOR_TYPE = "ORIGINATOR_TYPE";
  public static final String RECEIVE_TIME = "RECEIVE_TIME";
  public static final String TZ_GMTOFFSET = "TZ_GMTOFFSET";
  public static final String AUTHORIZED_TIME = "AUTHORIZED_TIME";
  public static final String SEND_TIME = "SEND_TIME";

  public static final String NOTICE_ID = "NOTICE_ID";
  public static final String HPSIM_NOTICE_ID = "HPSIM_NOTICE_ID";
  public static final String HPSIM_DEVICE_KEY = "HPSIM_DEVICE_KEY";
  public static final String HPSIM_DEVICE_NAME = "HPSIM_DEVICE_NAME";
  public static final String HPSIM_DEVICE_GUID = "HPSIM_DEVICE_GUID";
  public static final String HPSIM_SERVICEEVENT_ID = "HPSIM_SERVICEEVENT_ID";
  public static final String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
  public static final String INCIDENT_ID = "INCIDENT_ID";
  public static final String PREVIOUS_INCIDENT_ID =  "PREVIOUS_INCIDENT_ID";
  public static final String INCIDENT_IP = "INCIDENT_IP";
  public static final String EVENT_ID = "EVENT_ID";
  public static final String EVENT_DATE_TIME = "EVENT_DATE_TIME";
  public static final String TRAP_TIMETICK = "TRAP_TIMETICK";
  public static final String TRAP_DATE_TIME = "TRAP_DATE_TIME";
  public static final String PROBLEM_SEVERITY = "PROBLEM_SEVERITY";
  public static final String MS_FORM_TYPE_VERSION = "MS_FORM_TYPE_VERSION";
  public static final String IR_TYPE = "IR_TYPE";
  public static final String EVENT_REPORT_GENERATOR = "EVENT_REPORT_GENERATOR";
  public static final String STATUS = "STATUS";
  /**
   * The plain, DETECTED_ and ENTERED_ system numbers are three separate keys; PRODUCTID below
   * repeats this pattern and adds DEVICE_PRODUCTID.
   */
  public static final String SYSTEM_NUMBER = "SYSTEM_NUMBER";
  public static final String DETECTED_SYSTEM_NUMBER = "DETECTED_SYSTEM_NUMBER";
  public static final String ENTERED_SYSTEM_NUMBER = "ENTERED_SYSTEM_NUMBER";

  
  
  public static final String DEVICE_SERIAL_NUMBER = "DEVICE_SERIAL_NUMBER";
  public static final String SYSTEM_IP = "SYSTEM_IP";
  public static final String SYSTEM_IPS = "SYSTEM_IPS";
  public static final String MAC_ADDRESS = "MAC_ADDRESS";
  public static final String SOURCE_IP = "SOURCE_IP";
  public static final String SYSTEM_FIRMWARE = "SYSTEM_FIRMWARE";
  public static final String HOST_OS_TYPE = "HOST_OS_TYPE";
  public static final String HOST_OS_VERSION = "HOST_OS_VERSION";
  public static final String HOST_OS_DESC = "HOST_OS_DESC";
  public static final String HOST_HARDWARE_TYPE = "HOST_HARDWARE_TYPE";
  public static final String ALT_HARDWARE_TYPE = "ALT_HARDWARE_TYPE";
  public static final String PRODUCT = "PRODUCT";
  public static final String LOCATION = "LOCATION";
 
  public static final String PRODUCTID = "PRODUCTID";
  public static final String DETECTED_PRODUCTID = "DETECTED_PRODUCTID";
  public static final String ENTERED_PRODUCTID = "ENTERED_PRODUCTID";
  public static final String DEVICE_PRODUCTID = "DEVICE_PRODUCTID";
  public static final String HARDWARE_OR_SOFTWARE = "HARDWARE_OR_SOFTWARE";
  public static final String CASE_TITLE = "CASE_TITLE";
  public static final String PRODUCT_FRU_IDENTIFIERS = "PRODUCT_FRU_IDENTIFIERS";
  public static final String PRODUCT_SUPPORTING_DATA = "PRODUCT_SUPPORTING_DATA";
  public static final String PHONE_NOTES = "PHONE_NOTES";
  public static final String DIALOUT_SEVERITY = "DIALOUT_SEVERITY";
  public static final String ROUTE_CODE = "ROUTE_CODE";
  public static final String PLUG_IN = "PLUG_IN";

  public static final String ENTITLEMENT_TYPE = "ENTITLEMENT_TYPE";
  public static final String ENTITLEMENT_ID = "ENTITLEMENT_ID";
  public static final String OBLIGATION_ID = "OBLIGATION_ID";
  // special event ids
  public static final String EVENT_ID_SNMP_TRAP = "36856";
  /**
   * Held as digit strings, not ints, so code must compare them as text, e.g. with equals; a
   * leading zero or space would give a different id.
   */
  public static final String EVENT_ID_CIM = "36800";


//  support modsevent
  public static final String EVENT_ID_WEBES = "webes";
  /**
   * These ids are words; EVENT_ID_CA and EVENT_ID_CCAT begin with the text of EVENT_ID_WEBES, so a
   * prefix test on "webes" matches all three.
   */
  public static final String EVENT_ID_CA = "webes_ca";
  public static final String EVENT_ID_CCAT = "webes_ccat";
  public static final String EVENT_ID_TEST = "event-test";
  //  support modsevent end

  public static final String SNMP_EVENT_ID = "SNMP_EVENT_ID";
  /**
   * A full event id value, unlike the key name SNMP_EVENT_ID just above.
   */
  public static final String SNMP_TEST_EVENT_ID = "snmp_trap_232_6_11003";
  public static final String VENDOR_ID = "VENDOR_ID";
  public static final String SNMP_OIDS = "SNMP_OIDS";
  /**
   * Display texts, not keys; CIM_CASE_TITLE begins with SNMP_CASE_TITLE's text, so a prefix test
   * on "SNMP Trap" matches both.
   */
  public static final String CIM_CASE_TITLE = "SNMP Trap from CIM-XE";
  public static final String SNMP_CASE_TITLE = "SNMP Trap";
  public static final String SNMP_TRAP_COMMUNITY = "SNMP_TRAP_COMMUNITY";
  public static final String SNMP_RETRY = "SNMP_RETRY";
  public static final String GENERATOR_SNMP = "IM agent";
  public static final String CONTRACT_IDENTIFIER = "CONTRACT_IDENTIFIER"; 
  public static final String RELEASE_ID = "RELEASE_ID";
  public static final String LOGICAL_DEVICE_NAME = "LOGICAL_DEVICE_NAME";

  public static final String LATE_MESSAGES = "LATE_MESSAGES";
  public static final String CUSTOMERS_IR_NUMBER = "CUSTOMERS_IR_NUMBER";
  public static final String EVIDENCE = "EVIDENCE";
  public static final String WCC_VERSION = "WCC_VERSION";

  //  Obligation constants
  public static final String OBLIGATION_STATE = "OBLIGATION_STATE";
  public static final String OBLIGATION_NUMBER = "OBLIGATION_NUMBER";
  public static final String SERVICE_PROVIDER = "SERVICE_PROVIDER";
  public static final String OVERRIDE_PROVIDER = "OVERRIDE_PROVIDER";
  public static final String OVERRIDE_EMPLOYEE = "OVERRIDE_EMPLOYEE";
  public static final String PROFILE = "PROFILE";
  public static final String REFERENCE_CODE = "REFERENCE_CODE";
  public static final String OVERRIDE_EMPLOYEE_NUMBER = "OVERRIDE_EMPLOYEE_NUMBER";

 //end of Obligation constants
  public static final String CA_MANAGED_ENTITY = "CA_MANAGED_ENTITY";
  public static final String CA_CALLOUT_ID = "CA_CALLOUT_ID";
  public static final String CA_CREATION_TIME = "CA_CREATION_TIME";
  public static final String CA_EXPIRATION_TIME = "CA_EXPIRATION_TIME";
  public static final String CA_VERSION = "CA_VERSION";

  public static final String CCAT_CUSTOMER_REPORT = "CCAT_CUSTOMER_REPORT";
  public static final String CCAT_DSN_FILENAME = "CCAT_DSN_FILENAME";
  public static final String CCAT_DSN_MESSAGE = "CCAT_DSN_MESSAGE";
  public static final String CCAT_ENTITY_NAME = "CCAT_ENTITY_NAME";
  public static final String CCAT_ENTITY_TYPE = "CCAT_ENTITY_TYPE";
  public static final String CCAT_MATCH_RESULTS = "CCAT_MATCH_RESULTS";
  public static final String CCAT_MESSAGE = "CCAT_MESSAGE";
  public static final String CCAT_REPORT_TITLE = "CCAT_REPORT_TITLE";

 // callout fields
  public static final String CO_SYSTEMSERIALNUMBER = "co_systemSerialNumber";
  /**
   * Callout names use camelCase after a "co_" prefix, unlike the upper-case keys above, and
   * CO_PRODUCTNUMBER stores "co_systemProductNumber", so Java name and text differ. The
   * knownCallout array below lists eight of these nine names; CO_FAILINGFRULOCATION is not among
   * them.
   */
  public static final String CO_PRODUCTNUMBER = "co_systemProductNumber";
  public static final String CO_SYSTEMMODELNUMBER = "co_systemModelNumber";
  public static final String CO_DEVICESERIALNUMBER = "co_deviceSerialNumber";
  /**
   * Each event variant puts "event_" after the prefix, e.g. co_systemSerialNumber becomes
   * co_event_systemSerialNumber.
   */
  public static final String CO_EVENT_SYSTEMSERIALNUMBER = "co_event_systemSerialNumber";
  public static final String CO_EVENT_PRODUCTNUMBER = "co_event_systemProductNumber";
  public static final String CO_EVENT_SYSTEMMODELNUMBER = "co_event_systemModelNumber";
  public static final String CO_EVENT_DEVICESERIALNUMBER = "co_event_deviceSerialNumber";
  public static final String CO_FAILINGFRULOCATION = "co_event_FailingFRULocation";
  // known callout fields

  public static final String[] knownCallout = {
    MsgDefs.CO_SYSTEMSERIALNUMBER,  
    MsgDefs.CO_PRODUCTNUMBER,
    MsgDefs.CO_SYSTEMMODELNUMBER,    
    MsgDefs.CO_DEVICESERIALNUMBER,  
    MsgDefs.CO_EVENT_SYSTEMSERIALNUMBER,
    MsgDefs.CO_EVENT_PRODUCTNUMBER,
    MsgDefs.CO_EVENT_SYSTEMMODELNUMBER,    
    MsgDefs.CO_EVENT_DEVICESERIALNUMBER

    };

  // supporting data indices
  public int SD_CASE_TITLE = 0;
  /**
   * Though declared without modifiers, SD_CASE_TITLE and these fields are interface fields and so
   * implicitly public static final; they run 0 to 6 with no gaps.
   */
  public int SD_EVENT_CODE = 1;
  public int SD_SEVERITY = 2;
  public int SD_REPORT_TYPE = 3;
  public int SD_STATUS = 4;
  public int SD_EVENT_TIME = 5;
  public int SD_PROBLEM_AREA = 6;


}

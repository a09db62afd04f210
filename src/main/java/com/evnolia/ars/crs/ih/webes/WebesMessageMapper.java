/*
 * Builds a lookup from WEBES element names to handlers, each storing an element's text in a
 * MessageTable under a fixed key. EventReceiverWebes flattens each ProblemReport and hands the
 * name and value of each remaining node to this mapper, so handlers run in document order and all
 * write into one shared table. Most handlers copy the text verbatim; Severity is translated, four
 * time elements go through isoDate2Millis, ServiceProvider fills two keys, and NodeName,
 * ReportingNode and HostName all set the system name.
 */
package com.evnolia.ars.crs.ih.webes;

import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.IelementToMessageTable;
import com.evnolia.ars.crs.MessageTable;
import com.evnolia.ars.crs.MessageTableMapper;
import com.evnolia.ars.logging.Trace;

import java.util.logging.Logger;

/**
 * Maps WEBES ProblemReport elements to MessageTable entries.
 */
public class WebesMessageMapper extends MessageTableMapper
{

   /**
    * Runs once per mapper; the receiver keeps one mapper in a field, so this table is built once
    * per receiver. Each handler receives val as the receiver extracted it: the value of the
    * element's first child node, or empty text for an element with no children.
    */
   public WebesMessageMapper()
   {
      m_map.put("Severity",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'Severity' to PROBLEM_SEVERITY");
               // The raw WEBES severity is looked up in the SEVERITY_WEBES translation set, so
               // PROBLEM_SEVERITY holds the translated text, not the value from the report.
               String s = CRSmain.translator.getTextValue("SEVERITY_WEBES", val);
               t.put("PROBLEM_SEVERITY", s);
            } });


      m_map.put("ReferenceCode",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'ReferenceCode' to REFERENCE_CODE");
               // Stored as received, with no trimming or translation; most handlers below follow
               // this pattern.
               t.put("REFERENCE_CODE", val);
            } });

      m_map.put("BriefDescription",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'BriefDescription' to CASE_TITLE");
               // The brief description becomes the case title of the resulting message.
               t.put("CASE_TITLE", val);
            } });

      m_map.put("Evidence",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'Evidence' to EVIDENCE");
               t.put("EVIDENCE", val);
            } });

      m_map.put("DateOccurred",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'DateOccurred' to EVENT_DATE_TIME");
               // DateOccurred and EventTime both write EVENT_DATE_TIME, each converted by the
               // inherited isoDate2Millis rather than stored as text.
               t.put("EVENT_DATE_TIME", isoDate2Millis(val));
            } });

      m_map.put("WCCVersion",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'WCCVersion' to WCC_VERSION");
               t.put("WCC_VERSION", val);
            } });

      m_map.put("RouteCode",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'RouteCode' to ROUTE_CODE");
               t.put("ROUTE_CODE", val);
            } });

      m_map.put("NodeName",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               // NodeName is only a fallback: if the table already holds SYSTEM_NAME, it is left
               // as is and only logged. ReportingNode and HostName call setSystemName without this
               // check, so with NodeName b followed by HostName c, setSystemName receives b and
               // then c.
               if(t.containsKey("SYSTEM_NAME"))
               {
                  String host = t.gets("SYSTEM_NAME");
                  m_trace.finest("NOT mapping 'NodeName' -- already set to "+host);
               }
               else
               {
                  m_trace.finest("Mapping 'NodeName' to SYSTEM_NAME");
                  t.setSystemName(val);
               }
            } });

      m_map.put("Profile",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'Profile' to PROFILE");
               t.put("PROFILE", val);
            } });

      m_map.put("State",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'State' to OBLIGATION_STATE");
               // The receiver recurses into Obligation elements without adding a prefix, so State
               // and ObligationNumber arrive flat and are told apart from report fields only by
               // their element names.
               t.put("OBLIGATION_STATE", val);
            } });

      m_map.put("ObligationNumber",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'ObligationNumber' to OBLIGATION_NUMBER");
               t.put("OBLIGATION_NUMBER", val);
            } });

      m_map.put("SerialNumber",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'SerialNumber' to SYSTEM_NUMBER");
               // SYSTEM_NUMBER is read back as the serial number passed to addSupportingData when
               // WebesXmlProblemTable builds the message.
               t.put("SYSTEM_NUMBER", val);
            } });

      m_map.put("ServiceProvider",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               // One element fills two keys; SERVICE_PROVIDER and VENDOR_ID end up holding
               // identical text.
               m_trace.finest("Mapping 'ServiceProvider' to SERVICE_PROVIDER");
               t.put("SERVICE_PROVIDER", val);
               m_trace.finest("Mapping 'ServiceProvider' to VENDOR_ID");
               t.put("VENDOR_ID", val);
            } });

      m_map.put("OverrideProvider",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'OverrideProvider' to OVERRIDE_PROVIDER");
               t.put("OVERRIDE_PROVIDER", val);
            } });

      m_map.put("OverrideProvider",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'OverrideProvider' to OVERRIDE_PROVIDER");
               t.put("OVERRIDE_PROVIDER", val);
            } });

      m_map.put("OverrideEmployee",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'OverrideEmployee' to OVERRIDE_EMPLOYEE");
               t.put("OVERRIDE_EMPLOYEE", val);
            } });

      m_map.put("OverrideEmployeeNumber",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'OverrideEmployeeNumber' to OVERRIDE_EMPLOYEE_NUMBER");
               t.put("OVERRIDE_EMPLOYEE_NUMBER", val);
            } });

      m_map.put("ManagedEntity",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'ManagedEntity' to CA_MANAGED_ENTITY");
               t.put("CA_MANAGED_ENTITY", val);
            } });

      m_map.put("ReportingNode",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'ReportingNode' to SYSTEM_NAME");
               // Unlike NodeName, this calls setSystemName whatever the table already holds.
               t.setSystemName(val);
            } });

      m_map.put("ReportingOS",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'ReportingOS' to HOST_OS_TYPE");
               t.put("HOST_OS_TYPE", val);
            } });

      m_map.put("CalloutID",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'CalloutID' to CA_CALLOUT_ID");
               // CA_CALLOUT_ID, when present, is what WebesXmlProblemTable.getEventCode returns as
               // the event code.
               t.put("CA_CALLOUT_ID", val);
            } });

     //FRUList        -> PRODUCT_FRU_IDENTIFIERS
      m_map.put("FRUList",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'FRUList' to PRODUCT_FRU_IDENTIFIERS");
               // The FRU list is kept as one string; no splitting into separate identifiers
               // happens here.
               t.put("PRODUCT_FRU_IDENTIFIERS", val);
            } });

     //EventTime      -> EVENT_DATE_TIME
      m_map.put("EventTime",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'EventTime' to EVENT_DATE_TIME");
               t.put("EVENT_DATE_TIME", isoDate2Millis(val));
            } });

     //CreationTime      -> CA_CREATION_TIME
      m_map.put("CreationTime",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'CreationTime' to CA_CREATION_TIME");
               // Creation and expiration times are converted the same way as the event time,
               // through isoDate2Millis.
               t.put("CA_CREATION_TIME", isoDate2Millis(val));
            } });

     //ExpirationTime      -> CA_EXPIRATION_TIME
      m_map.put("ExpirationTime",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'ExpirationTime' to CA_EXPIRATION_TIME");
               t.put("CA_EXPIRATION_TIME", isoDate2Millis(val));
            } });

     //CAVersion   -> CA_VERSION
      m_map.put("CAVersion",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'CAVersion' to CA_VERSION");
               t.put("CA_VERSION", val);
            } });

      //CustomerReport    -> CCAT_CUSTOMER_REPORT
      m_map.put("CustomerReport",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'CustomerReport' to CCAT_CUSTOMER_REPORT");
               // Fields from CCAT reports are stored under keys with the CCAT_ prefix, keeping
               // them apart from the CA_ keys above.
               t.put("CCAT_CUSTOMER_REPORT", val);
            } });

     //DSNFilename      -> CCAT_DSN_FILENAME
      m_map.put("DSNFilename",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'DSNFilename' to CCAT_DSN_FILENAME");
               t.put("CCAT_DSN_FILENAME", val);
            } });

            //DSNMessage      -> CCAT_DSN_MESSAGE
      m_map.put("DSNMessage",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'DSNMessage' to CCAT_DSN_MESSAGE");
               t.put("CCAT_DSN_MESSAGE", val);
            } });

         //EntityName -> CCAT_ENTITY_NAME
      m_map.put("EntityName",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'EntityName' to CCAT_ENTITY_NAME");
               t.put("CCAT_ENTITY_NAME", val);
            } });

         //EntityType -> CCAT_ENTITY_TYPE
      m_map.put("EntityType",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'EntityType' to CCAT_ENTITY_TYPE");
               t.put("CCAT_ENTITY_TYPE", val);
            } });

         // HostName -> SYSTEM_NAME
      m_map.put("HostName",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'HostName' to SYSTEM_NAME");
               // Like ReportingNode, HostName sets the system name unconditionally.
               t.setSystemName(val);
            } });

         //MatchResults      -> CCAT_MATCH_RESULTS
      m_map.put("MatchResults",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'MatchResults' to CCAT_MATCH_RESULTS");
               t.put("CCAT_MATCH_RESULTS", val);
            } });

         //Message      -> CCAT_MESSAGE
      m_map.put("Message",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'Message' to CCAT_MESSAGE");
               // The element is named Message, but here it is only the CCAT message text, not the
               // outgoing Message object.
               t.put("CCAT_MESSAGE", val);
            } });

         //ReportTitle      -> CCAT_REPORT_TITLE
      m_map.put("ReportTitle",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'ReportTitle' to CCAT_REPORT_TITLE");
               // CCAT_REPORT_TITLE is the event code getEventCode falls back to when no CalloutID
               // was mapped.
               t.put("CCAT_REPORT_TITLE", val);
            } });

      // FullDescription -> PRODUCT_SUPPORTING_DATA
      m_map.put("FullDescription",
         new IelementToMessageTable(){
            public void map(String val, MessageTable t){
               m_trace.finest("Mapping 'FullDescription' to PRODUCT_SUPPORTING_DATA");
               // PRODUCT_SUPPORTING_DATA is passed to addSupportingData when the host lookup
               // succeeds.
               t.put("PRODUCT_SUPPORTING_DATA", val);
            } });

   }// end WebesMessageMapper()

   /**
    * Each handler logs at finest level through this logger, one line per mapped element.
    */
   public static Logger m_trace = Trace.getTracer("TRACE_WEBES");

}

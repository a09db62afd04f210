/*
 * Holds constants shared across the program: display text, setting keys, file and folder names,
 * severity codes and substitution markers. Fields of an interface are implicitly public, static
 * and final, so a class implementing ARSdefs can name them unqualified, while others, like
 * ConfigWizard, write ARSdefs.RESTART_REQUIRED. These String and int literals are compile-time
 * constants copied into the code that uses them, so changing one needs those classes recompiled.
 */
package com.evnolia.ars;

/**
 * Definitions used throughout the program
 */
public interface ARSdefs 
{ 
      /**
       * One string with embedded newlines; each doubled \n leaves a blank line after a heading.
       */
      public static final String LICENSE = 
               "Hewlett-Packard Computer Corporation\n\n" + 
               "Proprietary Service Tools Software License\n\n" +
               "Hewlett-Packard service tools software, including associated documentation, \n" +
               "is the property of and contains confidential technology of \n" +
               "Hewlett-Packard Computer Corporation.  Customer is hereby licensed to use\n" +
               "the software only for activities directly related to the delivery of, \n" + 
               "and only during the term of, the applicable services provided by Hewlett-Packard \n" +
               "or its authorized service provider.  Customer may not modify or reverse\n" +
               "engineer, remove or transfer the software or make them or any resultant \n" +
               "diagnosis or system management  data available to other parties without\n" +
               "Hewlett-Packard's or its authorized service provider's consent.  Upon termination\n" +
               "of the applicable services, Customer will at Hewlett-Packard or the service\n" +
               "provider's option destroy or return the software and associated\n" +
               "documentation in its possession. Consistent with FAR 12.211 and 12.212,\n" +
               "Commercial Computer Software, Computer Software Documentation and \n" +
               "Technical Data for Commercial Items are licensed to the U.S. Government\n" +
               "under vendor's standard commercial license.";
      public static final String APP_BRIEF 	= "CRSM";                 
      public static final String APP 	    = "HP CRSM";
      /**
       * Version numbers are kept as text; compared as strings they do not order numerically, e.g.
       * "8.10" sorts before "8.3.7".
       */
      public static final String VERSION 	= "8.3.7";                  /** curent version **/	
      /**
       * Status prefixes for messages; each ends in a space so text can follow directly, e.g. FAIL
       * + "no reply" gives "!!! - no reply".
       */
      public static final String OK         = "*** ";
      public static final String FAIL       = "!!! - ";
      public static final String RETRY      = "??? - ";
      /**
       * Capitalized, so they match Boolean.toString output only with equalsIgnoreCase:
       * "True".equals("true") is false.
       */
      public static final String TRUE 	    = "True";
      public static final String FALSE 	    = "False";
      /**
       * Prefixes ending in an underscore, ready for an identifier to be appended.
       */
      public static final String NODE_PREFIX	      = "node_"; 
      public static final String REPORT_PREFIX	  = "report_"; 
      public static final String SERVICE_ACCESS_PREFIX    = "WW1"; 
      public static final String OSEMVERSION	    = "1.4.1"; 
      public static final String PRSVERSION	    = "5.1"; 
      /**
       * Runs of zeros: sixteen here, more in the euro variant; their length is all that sets them
       * apart.
       */
      public static final String SERVICE_ACCESS_PADDING    = "0000000000000000"; 
      public static final String SERVICE_ACCESS_PADDING_EURO = "000000000000000000000000000"; 
      /**
       * The SNMP enterprises object-identifier prefix in named and numeric form; both start with a
       * dot and lack a trailing one.
       */
      public static final String ENTERPRISE_OID_PREFIX = ".iso.org.dod.internet.private.enterprises";
      public static final String ENTERPRISE_NUMERIC_OID_PREFIX = ".1.3.6.1.4.1";
      public static final String CRS_000002 = "CRS-000002";
      /**
       * A prefix, then a name, then SUBSTITUTION_SUFFIX form an HTML comment such as
       * <!--placeholder:body-->, which a browser does not show.
       */
      public static final String PLACEHOLDER_PREFIX = "<!--placeholder:";
      public static final String ANCHOR_PREFIX = "<!--anchor:";
      public static final String SUBSTITUTION_SUFFIX = "-->";
      /**
       * Names to put between those markers: a placeholder name, then two anchor names.
       */
      public static final String SETTING_BODY_PLACEHOLDER = "body";
      public static final String ANCHOR_SETTING_CURRENT_VALUE = "setting_current_value";
      public static final String ANCHOR_SETTING_RESTORE_DEFAULT_VALUE = "setting_restore_default_value";
      /**
       * Keys used to look up settings, not the values; each string matches its constant's name.
       */
      public static final String LOG_NAME             = "LOG_NAME";   /** log file name, created in file system **/
      public static final String LOG_LEVEL            = "LOG_LEVEL";  /** log message level **/
      public static final String LOG_CONSOLE          = "LOG_CONSOLE";/** set to true to have logging done on the console **/
      public static final String LOG_FILE_SIZE        = "LOG_FILE_SIZE";
      public static final String LOG_MAX_FILES        = "LOG_MAX_FILES";
      public static final String LOG_ACTIVE           = "LOG_ACTIVE";	  
      /**
       * Setting key that ConfigWizard.processHttp sets to 1 whenever a submitted value differs
       * from the stored one, ignoring case.
       */
      public static final String RESTART_REQUIRED     = "RESTART_REQUIRED";	  
      public static final String ROOT			    = "ROOT";   /** app root **/		
      public static final String SYSTEM_ID		= "SYSTEM_ID";      /** agents system id.  See settings */
      /**
       * Button identifiers; each string matches its constant's name.
       */
      public static final String CONTROL_BUTTON 	= "CONTROL_BUTTON"; 	
      public static final String STOP_BUTTON 	= "STOP_BUTTON"; 	
      public static final String RESTART_BUTTON 	= "RESTART_BUTTON"; 	
      public static final String REPORTING_BUTTON 	= "REPORTING_BUTTON"; 	
      public static final String INIT_XE_BUTTON 	= "INIT_XE_BUTTON"; 	
      public static final String USE_FILES_BUTTON 	= "USE_FILES_BUTTON";     
      public static final String CLEAR_BUTTON 	= "CLEAR_BUTTON";    
      /**
       * Extensions include the leading dot, so they append straight to a base name: "working" +
       * ".bak" gives "working.bak".
       */
      public static final String DAT_FILE_EXTENSION 	= ".dat";   /** data file extension **/
      public static final String BAK_FILE_EXTENSION 	= ".bak"; 	
      public static final String MSG_FILE_EXTENSION 	= ".msf";   /** message files */	
      public static final String XML_FILE_EXTENSION 	= ".xml"; 	
      /**
       * The literal is one backslash, escaped; unlike EnvironmentInfo.getFileSeparator it does not
       * follow the platform, and REV_FOLDER_VERISON_FILE also embeds a backslash.
       */
      public static final String PATH_SEPERATOR 	= "\\"; 	
      public static final String WORKING_PROPS_FILE	= "working.props";   /** settings */
      public static final String DEFAULT_PROPS_FILE	= "default.props";
      public static final String MODE_MS			= "Managed System";   	
      public static final String MODE_QSAP		= "Customer Service Gateway";   	
      public static final String MODE_SP			= "Service Provider Gateway";  
      /**
       * Bare folder names with no separators.
       */
      public static final String REMOTE_FOLDER	= "remote";     /** folder scanned by the remote file dispatcher **/  	
      public static final String REMOTE_FOLDER2	= "remote2";    /** folder scanned by the remote file dispatcher **/  	
      public static final String REMOTE_FOLDER3	= "remote3";    /** folder scanned by the remote file dispatcher **/  	
      public static final String LOCAL_FOLDER		= "local";      /** folder scanned by the local file dispatcher **/    
      public static final String STATUS_FOLDER 	= "status";     /** where oustanding files are located */  	
      public static final String CRG_ALERT_FOLDER	= "crgAlerts";  /** where crg alerts are located */
      public static final String FILE_SENDER_FOLDER	= "fileSending";
      public static final String DOWNLOAD_DIRECTORY	= "download";
      public static final String REV_FOLDER_VERISON_FILE	= "cimXE\\version.txt";  
      /**
       * HEARTBEAT_OVERDUE, CRITICAL_PROBLEM_SEVERITY and INFO_PROBLEM_SEVERITY all hold "1", so a
       * code alone does not show which meaning is meant.
       */
      public static final String HEARTBEAT_OVERDUE		= "1";        /** heartbeat variable name */
      /**
       * Problem severities from "1" critical to "4" no impact.
       */
      public static final String CRITICAL_PROBLEM_SEVERITY    = "1";     //crs states  
      public static final String MAJOR_PROBLEM_SEVERITY       = "2";
      public static final String MINOR_PROBLEM_SEVERITY       = "3";
      public static final String NO_IMPACT_PROBLEM_SEVERITY   = "4";
      /**
       * A second scale from "0" success to "3" error that reuses the same digits, e.g. "2" is both
       * MAJOR and WARNING.
       */
      public static final String SUCCESS_PROBLEM_SEVERITY     = "0";
      public static final String INFO_PROBLEM_SEVERITY       = "1";
      public static final String WARNING_PROBLEM_SEVERITY     = "2";
      public static final String ERROR_PROBLEM_SEVERITY       = "3";
      public static final String NO_RESULTS			= "results not available";
      public static final String UNKNOWN_HOST	= "unknown host";
      public static final String STOP = "stop";
      public static final String QSAP = "QSAP";
      public static final String HEALTH_CHILDREN = "HEALTH_CHILDREN";
      public static final String XE_EXISTS = "XE_EXISTS";
      public static final String HPSIM_EXISTS ="HPSIM_EXISTS";
      public static final String WW_SERVICE_ID = "WW_SERVICE_ID";
      public static final String PROXY_SERVICE_ID = "PROXY_SERVICE_ID";
      public static final String OUTBOUND_DISABLED = "(none)";
      public static final String OUTBOUND_EXISTS = "OUTBOUND_EXISTS"; 
      public static final String OUTBOUND_OFF =     "OUTBOUND_OFF";
      public static final String EVENT_SUBJECT = "Problem report";
      /**
       * Page sizes: twenty entries per screen and per page.
       */
      public static final int NOTIFICATIONS_PER_SCREEN = 20;
      public static final int SYSTEMS_PER_PAGE = 20;
}

/*
 * Collects the string constants the package shares: request paths, the HTML templates paired with
 * most of them, bare remote page names, and the names of data files and folders. Any class that
 * implements the interface can use them unqualified, and the static final modifiers add nothing,
 * since Java makes every interface field public, static and final.
 */
package com.evnolia.ars.crs;

public interface URLdefs {
	/**
	 * The event paths share the /ms/ prefix with HEARTBEAT_URL, while NIMBUSEVENT_XML_URL sits
	 * directly at the root.
	 */
	static final String EVENT_URL                    = "/ms/event";
	static final String EVENT_ASYNC_URL              = "/ms/eventAsync";
	static final String EVENT_LOCAL_URL              = "/ms/eventLocal";
	static final String EVENT_XML_URL                = "/ms/eventXML";
	static final String NIMBUSEVENT_XML_URL         = "/eventNotification";
	static final String EVENT_WEBES_URL         = "/ms/eventWebesXML";
	/**
	 * Unlike the paths around it, this is a bare page name with no slash or host, like the .asp
	 * names further down.
	 */
	static final String DESTA_ASYNC_URL              = "qsap.asp";
	/**
	 * Paths and templates come in pairs, NAME_URL with NAME_FILE, and every template path is
	 * relative and starts in the html folder.
	 */
	static final String HEALTH_URL 		             = "/user/health";
	static final String HEALTH_FILE		             = "html/health.htm";
	static final String HEARTBEAT_URL                = "/ms/heartbeat";
	/**
	 * This path has no template partner, unlike the paths that surround it.
	 */
	static final String MANUAL_NOTIFICATION_ASYNC_URL = "/user/manualNotification";
	static final String NOTIFICATIONS_URL            = "/user/notifications";
	static final String NOTIFICATIONS_FILE           = "html/notifications.htm";
	
	/**
	 * Each plural list page here has a singular single-item page with its own template.
	 */
	static final String NOTIFICATION_URL             = "/user/notification";
	static final String NOTIFICATION_FILE            = "html/notification.htm";
	static final String MANAGED_SYSTEMS_FILE		 = "html/managedSystems.htm";
	static final String MANAGED_SYSTEMS_URL 		 = "/user/managedSystems";
	static final String MANAGED_SYSTEM_FILE		     = "html/managedSystem.htm";
	static final String MANAGED_SYSTEM_URL  		 = "/user/managedSystem";
	static final String AUTHORIZED_SYSTEMS_FILE		 = "html/authorizedSystems.htm";
	static final String AUTHORIZED_SYSTEMS_URL 		 = "/user/authorizedSystems";
	static final String AUTHORIZED_SYSTEM_FILE		 = "html/authorizedSystem.htm";
	static final String AUTHORIZED_SYSTEM_URL  		 = "/user/authorizedSystem";
	static final String COMMUNITIES_FILE    		 = "html/communities.htm";
	static final String COMMUNITIES_URL              = "/user/communities";
	static final String COMMUNITY_FILE    		 	 = "html/community.htm";
	static final String COMMUNITY_URL                = "/user/community";

	/**
	 * From here on the user paths have no leading slash, unlike the /user/ paths above.
	 */
	static final String LOCAL_REGISTER_URL           = "user/register";
	static final String REGISTER_FILE                = "html/register.htm";

	/**
	 * SETTINGS_URL is the main settings page, and the pairs below are its sub-pages, each named
	 * settings plus a suffix.
	 */
	static final String SETTINGS_URL                 = "user/settings";
	static final String SETTINGS_FILE                = "html/settings.htm";
	
	static final String SETTINGS_LOCAL_URL       	 = "user/settingsLocal";
	static final String SETTINGS_LOCAL_FILE         = "html/settingsLocal.htm";
	static final String SETTINGS_REMOTE_URL       	 = "user/settingsRemote";
	static final String SETTINGS_REMOTE_FILE         = "html/settingsRemote.htm";
	static final String SETTINGS_REMOTE_SMTP_URL       	 = "user/settingsRemoteSmtp";
	static final String SETTINGS_REMOTE_SMTP_FILE         = "html/settingsRemoteSmtp.htm";
	static final String SETTINGS_CLI_URL       	 = "user/settingsCLI";
	static final String SETTINGS_CLI_FILE         = "html/settingsCLI.htm";
	static final String SETTINGS_ISEE_URL       	 = "user/settingsISEE";
	static final String SETTINGS_ISEE_FILE         = "html/settingsISEE.htm";
	static final String SETTINGS_SMSPI_URL           = "user/settingsSmspi";
	static final String SETTINGS_SMSPI_FILE         = "html/settingsSmspi.htm";
	static final String SETTINGS_ISEESMSPI_URL           = "user/settingsISEESmspi";
	static final String SETTINGS_ISEESMSPI_FILE         = "html/settingsISEESmspi.htm";
    /**
     * Grouped with the settings pages, although its path and template lack the settings prefix.
     */
    static final String SETTINGS_COMPANY_URL     = "user/companyInfo";
	static final String SETTINGS_COMPANY_FILE       = "html/companyInfo.htm";
    
	static final String SETTINGS_ADVANCED_URL        = "user/settingsAdvanced";
	static final String SETTINGS_ADVANCED_FILE       = "html/settingsAdvanced.htm";

	static final String CONTROL_URL                  = "user/control";
	static final String CONTROL_FILE                 = "html/control.htm";
	
	/**
	 * The configuration pages put an underscore after config, while the main page is plain
	 * user/config.
	 */
	static final String CONFIG_MAIN_URL             = "user/config";
	static final String CONFIG_MAIN_FILE            = "html/configMain.htm";
	static final String CONFIG_MODE_URL                  = "user/config_mode";
	static final String CONFIG_MODE_FILE                 = "html/configMode.htm";
	static final String CONFIG_DONE_URL                  = "user/config_done";
	static final String CONFIG_DONE_FILE                 = "html/configDone.htm";
	static final String CONFIG_QSAP_URL                  = "user/config_qsap";
	static final String CONFIG_QSAP_FILE                 = "html/configQSAP.htm";
	static final String CONFIG_MS_URL                  = "user/config_ms";
	static final String CONFIG_MS_FILE                 = "html/configMS.htm";
	static final String CONFIG_SP_URL                  = "user/config_sp";
	static final String CONFIG_SP_FILE                 = "html/configSP.htm";
	

	/**
	 * These pairs sit at the top level, with no user segment in the path.
	 */
	static final String COMMANDS_URL = "commands";
	static final String COMMANDS_FILE = "html/commands.htm";
	static final String OPERATIONAL_MODE_URL = "mode";
	static final String OPERATIONAL_MODE_FILE = "html/mode.htm";
	
	static final String LOGO_URL					 = "logo";
	static final String LOGO_FILE					 = "html/logo.htm";

	static final String SUPPORTINGDATA_URL = "supportingData";
	static final String SUPPORTINGDATA_FILE = "html/supportingData.htm";

	/**
	 * The only absolute URL here, with scheme, host and port all fixed in the string.
	 */
	static final String XE_URL					     = "http://localhost:280/cpqevent";
	
    // Miscellaneous URL constants
	static final String CRS_PREFIX			     = "user";
	/**
	 * CRS_PREFIX, the line above, equals the first segment of the user paths, and CRG_PREFIX is
	 * its counterpart.
	 */
	static final String CRG_PREFIX			     = "gateway";
	
	/**
	 * Like DESTA_ASYNC_URL, these are page names with no host or path.
	 */
	static final String CASE_STATUS_URL		     = "getCaseStatus.asp";
	static final String REGISTRATION_URL		 = "registerWW.asp";
	static final String DETAILS_URL			     = "getProblemReport.asp";
	static final String DETAILS_HELP_URL		 = "getProblemReportHelp.asp";
	static final String MANUAL_NOTIFICATION_URL     = "manualNotification.asp";

	/**
	 * From here on the constants name folders and data files, not request paths.
	 */
	static final String NOTIFICATIONS_DIRECTORY      = "Notifications";
	static final String MANAGED_SYSTEMS_DIRECTORY	 = "ms";
	static final String ATTACHMENT_DIRECTORY         = "Attachments";
	static final String HEALTH_FILE_NAME             = "health";
	static final String QUEUE_STREAM_FILE            = "queue.dat";
	static final String FILTERMAP_FILE		         = "filtermap.xml";
	static final String NEWFILTERMAP_FILE            = "filtermap.cpq.xml";
	static final String DISABLED_FILTERS_FILE        = "DisabledFilters.txt";
	static final String HOSTS_FILE                   = "hosts.txt";
	static final String COMMUNITIES_DATA_FILE        = "communities.txt";
	/**
	 * Ends in a Windows backslash separator, so a file name appended to it directly lands inside
	 * this folder.
	 */
	static final String MESSAGE_DIR					 = "messages\\";
	static final String MESSAGE_INFO				 = "message_info.dat";
}

/*
 * Sets up the service's persistent configuration at startup and keeps the derived mode and
 * identity values that other code reads through static getters. createSettings must run first: it
 * builds the ten SettingsProvider groups, probes the registry and service manager for companion
 * software, picks OSEM or PRS defaults from the remote node and domain, and computes the system
 * name and unique ID. init runs second. It settles the operational mode through isSPG, caches the
 * outbound protocol, service ID and service access name, and registers the mode-dependent ports,
 * filter and sender addresses with providers that createSettings assigned. All state is static,
 * and the plain getters return what those two calls cached.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.Util;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.platform.AppRegistry;
import com.evnolia.ars.plugins.Plugin;
import com.evnolia.ars.plugins.PluginManager;
import com.evnolia.ars.scmJNI;
import com.evnolia.ars.settings.DWORDSetting;
import com.evnolia.ars.settings.EnumeratedSetting;
import com.evnolia.ars.settings.Setting;
import com.evnolia.ars.settings.SettingFile;
import com.evnolia.ars.settings.Settings;
import com.evnolia.ars.settings.SettingsProvider;
import com.evnolia.ars.settings.StringSetting;
import com.evnolia.ars.wwJNI;
import com.hp.svctools.WCCProxyClient.DefaultISEE;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.predicates.LessString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import java.util.Base64;

/**
 * The CRS settings manager
 */
public class CRSsettings
{
	/** private constructor */
	private CRSsettings()
	{
	}


	/** Initialise the settings subsystem */
	public static void init()
	throws Exception
	{
		// createSettings must have run already, because it assigns systemName and every
		// SettingsProvider field this method registers with; calling init first would hit a null
		// provider.
		assert systemName != null;

		// Which mode are we running in.
		if (isSPG())
		{
			// Writes CRG back to the setting and the cached field. The gateway's INBOUND_PORT
			// defaults to 8942, while the other branch uses 2069.
			Settings.get(OPERATIONAL_MODE).setValue(CRG);
			operationalMode = CRG;
			advancedSettingsp.registerProvider(new DWORDSetting(INBOUND_PORT,false,8942));
		}
		else
		{
			// Otherwise the cached mode is whatever index is stored, counted in the order of the
			// modes array. Only this branch registers OUTBOUND_PROTOCOL with the internal
			// provider.
			operationalMode = Settings.get(OPERATIONAL_MODE).getIntValue();
			advancedSettingsp.registerProvider(new DWORDSetting(INBOUND_PORT,false,2069));
			internalSettingsp.registerProvider(Settings.get(OUTBOUND_PROTOCOL));
		}
		// Read in both branches. createSettings created OUTBOUND_PROTOCOL over m_protocolSettings
		// with an OSEM or PRS default, so the cached value is one of the OUT_* indices.
		outboundProtocol = Settings.get(OUTBOUND_PROTOCOL).getIntValue();

		// The unique identifier is used by the advanced settings and visible in HELP/ABOUT but it's only meaning is dependent
		// upon the operational mode.
		if(CRSmain.m_loadcrsmJNI)
			serviceID = wwJNI.getParamValue("Local.Domain");
		else
			serviceID = null;
		// Fall back to the UNIQUE_ID setting if no local domain is available.
		if (serviceID == null || serviceID.equals(""))
		{
			// Reached when the native library is not loaded or Local.Domain comes back null or
			// empty. UNIQUE_ID is created by createSettings, which is one more reason init cannot
			// run before it.
			serviceID = Settings.get(UNIQUE_ID).getStringValue();
		}

		// Holds the chosen ID under SERVICE_IDENTIFIER; no provider registers this setting.
		StringSetting serviceIDsetting = new StringSetting(SERVICE_ID);
		serviceIDsetting.setValue(serviceID);

		// Build the OSMA (service access) name.
		makeServiceAccessName();

		// Managed systems default to outbound port 2069 and every other mode to 8942. These are
		// the same two numbers init uses as INBOUND_PORT defaults.
		StringSetting outboundPort;
		if (operationalMode==MANAGED_SYSTEM)
			outboundPort = new StringSetting(OUTBOUND_PORT,false,"2069");
		else
			outboundPort = new StringSetting(OUTBOUND_PORT,false,"8942");

		remoteHTTPSettingsp.registerProvider(outboundPort);

  		// FILTER_ALL_MS_SELECTED is 0, the index of FILTER_ALL_MS in the choice array, so the
  		// first choice is the default.
  		EnumeratedSetting localFilter = new EnumeratedSetting(LOCAL_FILTER,new String[] {FILTER_ALL_MS,FILTER_SUPPORTED_MS},false,FILTER_ALL_MS_SELECTED);

		// Don't use a local filter for the SPG
		if (operationalMode!=CRG)
		{
			localEmailSettingsp.registerProvider(localFilter);
		}

  		// Both senders start empty. Each is filled only when its SMTP server name passes
  		// Util.isValidServerName, and any exception from the lookup or the formatting leaves it
  		// empty.
  		String lfrom = "";
		String rfrom = "";
		try
		{
			String remoteServer = Settings.get(REMOTE_SMTP_SERVER).getStringValue();
			if (Util.isValidServerName(remoteServer))
				rfrom = Util.formEmailFromAddress(systemName,remoteServer);
		}
		catch (Exception ignored1) {}

		// Populate the local sender address based on the local SMTP server if possible.
		try
		{
			String localServer = Settings.get(LOCAL_SMTP).getStringValue();
			if (Util.isValidServerName(localServer))
				lfrom = Util.formEmailFromAddress(systemName,localServer);
		}
		catch (Exception ignored) {}
		StringSetting ssr,ssl;
		// Assigning inside the call keeps references to both new settings so the older sender
		// below can overwrite them.
		remoteEMAILSettingsp.registerProvider(ssr = new StringSetting(REMOTE_SENDER,false,rfrom));
		localEmailSettingsp.registerProvider(ssl = new StringSetting(LOCAL_SENDER,false,lfrom));

		// If the user had previously set the sender, use that sender
		try
		{
			// Carries the older single SMTP_SENDER property over: a non-empty value replaces both
			// new senders, then the property is blanked so a later start finds nothing to copy. If
			// the property is absent, the length call throws and the catch skips the blanking as
			// well.
			String oldFrom = SettingFile.getProperty(SMTP_SENDER);
			if (oldFrom.length() != 0)
			{
				ssr.setValue(oldFrom);
				ssl.setValue(oldFrom);
			}
			SettingFile.setProperty(SMTP_SENDER,"");
		}
		catch (Exception ignored){}
	}

	/** Establish all settings if they don't already exist */
	public static void createSettings()
	throws Exception
	{
		assert CRSmain.translator != null;

		String _label = "";

		// When we are being installed we need some special processing for the settings.
		// Try to determine if this is a first startup (as opposed to an upgrade)
		String osemVersion = SettingFile.getProperty("OSEMVERSION");

		// Only a recorded OSEMVERSION other than "1.4.1" counts as a first startup; no entry at
		// all counts as not. The OSEMVERSION setting made further down writes "1.4.1", so the flag is
		// false on every later start of this build.
		if (osemVersion != null && !osemVersion.equals("1.4.1"))
		{
			s_firstStartup = true;
		}
		else
		{
			s_firstStartup = false;
		}
		SystemLog.info("First startup = " + s_firstStartup);

		// Setup our settings provider (makes it possible to make this data available to html pages)
		internalSettingsp = new SettingsProvider("user/settings","html/settings.htm",MAX_ALERTS);
		// Each provider takes a key path, an HTML page and a setting name. Every later
		// registerProvider call in this class attaches settings to one of these, so all ten must
		// be assigned here before the registrations below or init use them.
		localEmailSettingsp = new SettingsProvider("user/settingsLocal","html/settingsLocal.htm",LOCAL_SMTP);
		advancedSettingsp = new SettingsProvider("user/settingsAdvanced","html/settingsAdvanced.htm",INBOUND_PORT);
		companySettingsp = new SettingsProvider("user/companyInfo","html/companyInfo.htm",CUSTOMER_NAME);
		remoteHTTPSettingsp = new SettingsProvider("user/settingsRemote","html/settingsRemote.htm",OUTBOUND_PORT);
		remoteEMAILSettingsp = new SettingsProvider("user/settingsRemoteSmtp","html/settingsRemoteSmtp.htm",REMOTE_SMTP_PORT);
		remoteCOMMANDSettingsp = new SettingsProvider("user/settingsCLI","html/settingsCLI.htm",COMMAND);
		remoteISEESettingsp = new SettingsProvider("user/settingsISEE","html/settingsISEE.htm",WCCP_PORT);
		remoteSMSPISettingsp = new SettingsProvider("user/settingsSmspi","html/settingsSmspi.htm",SMSPI_PORT);
		// The combined ISEE and SMSPI page has its own provider. Below it receives the server and
		// port settings registered on each of the two single pages.
		remoteISEESMSPISettingsp = new SettingsProvider("user/settingsISEESmspi","html/settingsISEESmspi.htm",SMSPI_PORT);

		// populate with the settings
		_label = CUSTOMER_TITLE; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_SALUTATION; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_CONTACT; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_PHONE; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_EMAIL; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_LANGUAGE; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_AVAILABILITY; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_FAX; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_ACI1; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_ACI2; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_ACI3; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_NAME; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_STREET; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_STREET2; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_CITY; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_STATE; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_COUNTRY; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_POSTALCODE; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		// Entitlement type defaults to index 0, "Unspecified".
		_label = CUSTOMER_ENTITLEMENT_TYPE; companySettingsp.registerProvider(new EnumeratedSetting(_label,new String[] {"Unspecified","SystemHandle","SAID","WARRANTY","CarePackID","CompaqID"},false,0));
		_label = CUSTOMER_ENTITLEMENT_ID; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = CUSTOMER_OBLIGATION_ID; companySettingsp.registerProvider(new StringSetting(_label,false,""));
		// The central server defaults to localhost on both the ISEE page and the combined page,
		// and each page gets its own StringSetting object with the same name.
		_label = WCCP_CENTRAL_SERVER; remoteISEESettingsp.registerProvider(new StringSetting(_label,false,"localhost"));
		_label = SMSPI_SERVER; remoteSMSPISettingsp.registerProvider(new StringSetting(_label,false,""));
		_label = WCCP_CENTRAL_SERVER; remoteISEESMSPISettingsp.registerProvider(new StringSetting(_label,false,"localhost"));
		_label = SMSPI_SERVER; remoteISEESMSPISettingsp.registerProvider(new StringSetting(_label,false,""));

		// Object Z settings
		internalSettingsp.registerProvider(new DWORDSetting(MAX_ALERTS,false,10));
		internalSettingsp.registerProvider(new StringSetting(NIMBUS_TRAP_COMMUNITY,false,"public"));
		internalSettingsp.registerProvider(new StringSetting(NIMBUS_HOST,false,"localhost"));
		// Default burst suppression period should be 1440 minutes, but once set, the value should not be overwritten by future installs.
		DWORDSetting ds;
		// The reference is kept so a first startup can force the value back to 1440 minutes, which
		// is 24 hours.
		internalSettingsp.registerProvider(ds = new DWORDSetting(BURST_SUPPRESSION,false,1440));
		if (s_firstStartup)
			ds.setValue(1440);
		internalSettingsp.registerProvider(new StringSetting(TRAP_COMMUNITY,false));
		internalSettingsp.registerProvider(new EnumeratedSetting(TRAP_FWD_SUPPRESSION,new String[] {"false","true"},false,0,"xe_enabled","false"));

		// Object Z Support Data settings
		internalSettingsp.registerProvider(new EnumeratedSetting(NOTIFICATION_SUPPORTDATA,
													 new String[] {"false","true"},false,1));
		internalSettingsp.registerProvider(new EnumeratedSetting(NOTIFICATION_IGNORE,
													 new String[] {"false","true"},false,0));

		// Scan the region to determine which notification mechanisms are in place.
		// Check to see if the HPSIM Root Folder exists, if it does HPSIM is installed.

		String WCCProxyStatus = null;

		// Results of the detection below. iseeExists and iseeCommand drive the OSEM default
		// protocol and the CLI command, firstCMSDetect changes several defaults, and customerName
		// seeds CUSTOMER_NAME. Without the native library all of them keep these starting values.
		boolean iseeExists  = false;
		boolean firstCMSDetect = false;
		String customerName = "";
		String iseeCommand = null;

		if (CRSmain.m_loadcrsmJNI)
		{
			try
			{
				// Any exception from this registry lookup is logged as not detected and leaves
				// s_hpsimRoot null.
				AppRegistry registryHpsim = new AppRegistry("Hewlett-Packard","Systems Insight Manager","");
				String hpsimroot = registryHpsim.readRegistry("Settings","InstallPath");
				String Version = registryHpsim.readRegistry("Settings","Version");
				registryHpsim.closeAppRegistry();

				if (hpsimroot == null || Version == null)
				{
					SystemLog.info("HPSIM not detected");
				}
				else
				{
					// The version strings are compared lexicographically, so "C.05.02.00" passes
					// and "C.04.90.00" does not. Only a passing version records the install path
					// in s_hpsimRoot.
					if (Version.compareTo("C.05.01.00") >= 0)
					{
						s_hpsimRoot = new File(hpsimroot);
						SystemLog.info("HPSIM C.05.01.00 or better detected");
					}
					else
					{
						// Versions earlier than C.05.01.00 are not supported
						SystemLog.info("HPSIM not detected");
					}
				}
			}
			catch (Exception e)
			{
				SystemLog.info("HPSIM service not detected");
			}


			try
			{
				// A call that returns without throwing counts as detection, and
				// DefaultISEE.setTryLocal(false) is applied in that case only.
				WCCProxyStatus = m_scmJNI.getServiceStatus("WCCProxy");
				SystemLog.info("WCCProxy service detected");
				DefaultISEE.setTryLocal(false);
			}
			catch (Exception e)
			{
				SystemLog.info("WCCProxy service not detected");
			}
		}
		System.gc();


		if (CRSmain.m_loadcrsmJNI)
		{

			AppRegistry iseeReg = new AppRegistry("Hewlett-Packard","Isee","");
			// The Isee key counts only when RemoteSupportRoot can also be read, and that root
			// becomes iseeCommand. Each branch closes the registry handle itself.
			if (iseeReg.exists())
			{
				SystemLog.info("Isee detected");
				if ((iseeCommand = iseeReg.readRegistry("RemoteSupport", "RemoteSupportRoot")) == null)
				{
					SystemLog.info("ISEE installed but RemoteSupport registry key is bad");
					iseeReg.closeAppRegistry();
				}
				else
				{
					iseeExists = true;
					iseeReg.closeAppRegistry();
				}
			}
			else
			{
				SystemLog.info("Isee not detected");
				iseeReg.closeAppRegistry();
			}

			AppRegistry iseeSwmReg = new AppRegistry("Hewlett-Packard","ISEESWM","");
			EnumeratedSetting cmsDetected = new EnumeratedSetting(V5CMS_DETECTED,new String[] {"false","true"},false,0);
			if (iseeSwmReg.exists())
			{
				String av = iseeSwmReg.readRegistry(null,"AGENT_VERSION");
				SystemLog.info("IseeSwm detected");
				// AGENT_VERSION is compared as a string against "A.05.00", and a null value skips
				// the check. The ISEESWM key alone does not set iseeExists.
				if((av != null) && (av.compareTo("A.05.00") >= 0))
				{
					// V5 CMS detected.
					SystemLog.info("IseeSwmV5 detected");

					// Only a start that still reads 0 counts as the first V5 CMS detection, and
					// the setting is then set to 1. firstCMSDetect later switches the agent IP,
					// trap revision and Model 3 defaults.
					if (cmsDetected.getIntValue()==0)
					{
						SystemLog.info("First V5CMS detect = true");
						firstCMSDetect = true;
						cmsDetected.setValue(1);
					}
					iseeExists = true;
				}
			}
			else
			{
				SystemLog.info("IseeSwm not detected");
			}
			iseeSwmReg.closeAppRegistry();

			// Registered organization name from Windows

			AppRegistry winntReg = new AppRegistry("Microsoft","windows NT","CurrentVersion");
			// The Windows registered organization becomes the default for the CUSTOMER_NAME
			// setting created below. It stays empty when the native library is not loaded.
			customerName = winntReg.readRegistry("RegisteredOrganization");
			winntReg.closeAppRegistry();

		}
		// OSEM Customer Name
		new StringSetting(CUSTOMER_NAME,false,customerName);

		// Determine the Service Provider ID

		String serviceProviderID = getServiceProviderID();
		// Determine application mode. null service provider ID indicates OSEM
		if (serviceProviderID == null)
		{
			// A null provider ID, meaning no remote node or domain, selects OSEM. The ID becomes
			// empty, and the default protocol is ISEE when iseeExists was set and none otherwise,
			// with 4 retries.
			SystemLog.logger.info("Product mode OSEM");
			serviceProviderID = "";
			new StringSetting(OFFERING,false,"OSEM");
			int protocol = (iseeExists? OUT_ISEE:OUT_NONE);
			new EnumeratedSetting(OUTBOUND_PROTOCOL,m_protocolSettings,false,protocol);
			internalSettingsp.registerProvider(new DWORDSetting(RETRIES,false,4));
		}
		else
		{
			// A non-null ID selects PRS, with HTTP as the default protocol and 20 retries.
			SystemLog.logger.info("Product mode PRS");
			new StringSetting(OFFERING,false,"PRS");
			new EnumeratedSetting(OUTBOUND_PROTOCOL,m_protocolSettings,false,OUT_HTTP);
			internalSettingsp.registerProvider(new DWORDSetting(RETRIES,false,20));
		}

		internalSettingsp.registerProvider(new EnumeratedSetting(LOCALHOST_CONFIG,new String[] {"false","true"},false,0));

		EnumeratedSetting agentIp;
		// References are kept so a first V5 CMS detection can set the agent IP to "true" (1) and
		// the trap revision to "Type 3" (2). Otherwise both default to index 1.
		internalSettingsp.registerProvider(agentIp = new EnumeratedSetting(NIMBUS_AGENTIP_MS,new String[] {"false","true"},false,1));
		EnumeratedSetting serviceTrap;
		internalSettingsp.registerProvider(serviceTrap = new EnumeratedSetting(NIMBUS_TRAP_REVISION,new String[] {"Type 1","Type 2","Type 3"},false,1));
		if (firstCMSDetect)
		{
			agentIp.setValue(1);
			serviceTrap.setValue(2);
		}

		remoteHTTPSettingsp.registerProvider(new EnumeratedSetting(AUTO_UPDATE,new String[] {"Disabled","Automatic","Manual"},false,1));

		// ISEE_ENTERPRISE_OIDS
		boolean noSPid = serviceProviderID.length()==0;

		StringSetting ss;
		// On a first startup the stored OID list is read straight from the settings file. An empty
		// list is replaced by the default, and a list without ",9,1588" has it appended, so
		// "11,232,1123" becomes "11,232,1123,9,1588".
		remoteISEESMSPISettingsp.registerProvider(ss = new StringSetting(ISEE_ENTERPRISE_OIDS,false,"11,232,1123,9,1588"));
		if (s_firstStartup)
		{
			String oids = SettingFile.getProperty(ISEE_ENTERPRISE_OIDS);
			if (oids == null || oids.trim().length()==0)
				ss.setValue("11,232,1123,9,1588");
			else
			{
				if (-1 == oids.indexOf(",9,1588"))
					ss.setValue(oids+",9,1588");
			}
		}
		EnumeratedSetting es;
		// A first startup always resets ENTITLEMENTDATA_STALL to "false".
		internalSettingsp.registerProvider(es = new EnumeratedSetting(ENTITLEMENTDATA_STALL,new String[] {"false","true"},false,0));
		if (s_firstStartup)
			es.setValue(0);

		// noSPid is true only in OSEM mode, because a PRS ID has the form node.domain.crg and is
		// never empty. OSEM therefore shows "(none)" as the outbound name.
		remoteHTTPSettingsp.registerProvider(new StringSetting(OUTBOUND_NAME,false,noSPid?"(none)":serviceProviderID));

		remoteEMAILSettingsp.registerProvider(new StringSetting(REMOTE_SMTP_SERVER,false,"(none)"));
		remoteEMAILSettingsp.registerProvider(new StringSetting(REMOTE_SMTP_PORT,false,"25"));

		remoteISEESettingsp.registerProvider(new StringSetting(WCCP_PORT,false,Integer.toString(7920)));
		remoteSMSPISettingsp.registerProvider(new StringSetting(SMSPI_PORT,false,"8943"));
		remoteISEESMSPISettingsp.registerProvider(new StringSetting(WCCP_PORT,false,Integer.toString(7920)));
		remoteISEESMSPISettingsp.registerProvider(new StringSetting(SMSPI_PORT,false,"8943"));

		// One filter object is registered with all six remote providers, so every remote page
		// works on the same setting object. AUTO_AUTHORIZE below is shared the same way.
		EnumeratedSetting remoteFilter = new EnumeratedSetting(REMOTE_FILTER,new String[] {FILTER_ALL_MS,FILTER_SUPPORTED_MS},false,FILTER_ALL_MS_SELECTED);
		remoteHTTPSettingsp.registerProvider(remoteFilter);
		remoteEMAILSettingsp.registerProvider(remoteFilter);
		remoteCOMMANDSettingsp.registerProvider(remoteFilter);
		remoteISEESettingsp.registerProvider(remoteFilter);
		remoteSMSPISettingsp.registerProvider(remoteFilter);
		remoteISEESMSPISettingsp.registerProvider(remoteFilter);

		// ISEE_CONNECTION_TYPE is likewise a single object on both the ISEE page and the combined
		// page.
		Setting iseeConnectionType = new EnumeratedSetting(ISEE_CONNECTION_TYPE,new String[]{"Automatic","V3 Only"},false,0);
		remoteISEESettingsp.registerProvider(iseeConnectionType);
		remoteISEESMSPISettingsp.registerProvider(iseeConnectionType);

		// Define the default for heartbeat frequency based on whether a service provider ID exists.
		int defaultHBfreq = (noSPid ? 0: 1000);

		// Heartbeat frequency defaults to 0 in OSEM and 1000 in PRS. The frequency object and the
		// units object are each shared by the HTTP and SMTP remote providers.
		DWORDSetting hbFrequency = new DWORDSetting(HEARTBEAT_FREQUENCY,false,defaultHBfreq,3,1500);
		EnumeratedSetting hbUnits   = new EnumeratedSetting(HEARTBEAT_UNITS, new String[]{"Minutes","Hours","Days"}, false, 0);

		remoteHTTPSettingsp.registerProvider(hbFrequency);
		remoteEMAILSettingsp.registerProvider(hbFrequency);

		remoteHTTPSettingsp.registerProvider(hbUnits);
		remoteEMAILSettingsp.registerProvider(hbUnits);

		EnumeratedSetting autoAuthorize = new EnumeratedSetting(AUTO_AUTHORIZE,new String[] {"Automatic","Manual"},false,0);
		remoteHTTPSettingsp.registerProvider(autoAuthorize);
		remoteEMAILSettingsp.registerProvider(autoAuthorize);
		remoteCOMMANDSettingsp.registerProvider(autoAuthorize);
		remoteISEESettingsp.registerProvider(autoAuthorize);
		remoteSMSPISettingsp.registerProvider(autoAuthorize);
		remoteISEESMSPISettingsp.registerProvider(autoAuthorize);

		EnumeratedSetting model3Only,smspiModel3Only;
		// Both Model 3 flags default to "false" and become "true" on a first V5 CMS detection.
		// model3Only goes to the ISEE and combined pages, and smspiModel3Only goes to the SMSPI
		// and combined pages.
		model3Only = new EnumeratedSetting(REMOTE_MODEL3,new String[] {"false","true"},false,0);
		smspiModel3Only = new EnumeratedSetting(REMOTESMSPI_MODEL3,new String[] {"false","true"},false,0);

		if(firstCMSDetect)
		{
			model3Only.setValue(1);
			smspiModel3Only.setValue(1);
		}
			
		remoteISEESettingsp.registerProvider(model3Only);
		remoteSMSPISettingsp.registerProvider(smspiModel3Only);
		remoteISEESMSPISettingsp.registerProvider(model3Only);
		remoteISEESMSPISettingsp.registerProvider(smspiModel3Only);

		if (!noSPid)
		{
			// Only PRS gets "mail-cc" as the default remote email; OSEM uses the constructor
			// without a default.
			remoteEMAILSettingsp.registerProvider(new StringSetting(EMAIL_REMOTE,false,"mail-cc"));
		}
		else
			remoteEMAILSettingsp.registerProvider(new StringSetting(EMAIL_REMOTE,false));

		// Settings used for the AssetInfo register/query CLI functions
		String c = "";
		// c stays empty unless RemoteSupportRoot was read. When it was, c is an opening quote
		// followed by the canonical path of that root joined with ISEE_COMMAND, whose own quote
		// closes the script path and leaves its placeholder arguments after it. Country codes come
		// from the ISEE config directory when that file loads, and from the local html directory
		// otherwise.
		if(iseeExists)
		{
			if (iseeCommand != null)
			{
				File f = new File(iseeCommand, ISEE_COMMAND);
				c = "\"" + f.getCanonicalPath();

			    // Get the list of country codes from ISEE
				// Try the ISEE config directory first, the RSM html directory second
				if(!getCountryCodes(new File(iseeCommand + "\\config", ISEE_COUNTRY_CODES)))
					getCountryCodes(new File("html", ISEE_COUNTRY_CODES));
			}
			else
			{
				// Reached when only the ISEESWM version check set iseeExists, so no
				// RemoteSupportRoot is known.
				SystemLog.info("ISEE installed but RemoteSupport registry key is bad");
				getCountryCodes(new File("html", ISEE_COUNTRY_CODES));
			}
		}
		else
			getCountryCodes(new File("html", ISEE_COUNTRY_CODES));

		remoteCOMMANDSettingsp.registerProvider(new StringSetting(COMMAND    ,false,c));
		remoteCOMMANDSettingsp.registerProvider(new StringSetting(COMMAND_HB ,false,""));
		// CLI output defaults to CLI_XML, index 1 of m_cliFormats.
		remoteCOMMANDSettingsp.registerProvider(new EnumeratedSetting(CLI_FORMAT,m_cliFormats,false,CLI_XML));

		localEmailSettingsp.registerProvider(new StringSetting(LOCAL_SMTP,false,""));
		localEmailSettingsp.registerProvider(new StringSetting(LOCAL_PORT,false,"25"));
		localEmailSettingsp.registerProvider(new StringSetting(EMAIL_LOCAL,false));
		localEmailSettingsp.registerProvider(new StringSetting(LOCAL_ALERT,false));
		localEmailSettingsp.registerProvider(new EnumeratedSetting(EMAIL_SUPPORTDATA,new String[] {"false","true"},false,1));
		localEmailSettingsp.registerProvider(new EnumeratedSetting(EMAIL_MSCONTACT,new String[] {"false","true"},false,1));

		// System name
		systemName = EnvironmentInfo.getSystemName();

		// Unique identifier
 		advancedSettingsp.registerProvider(new EnumeratedSetting(UNIQUEID_FROMIP,new String[] {"false","true"},false,0,null,null));
		// getIntegralSystemNumber reads systemName, which was just assigned, and UNIQUEID_FROMIP,
		// which was just registered, so these lines must stay in this order. A first startup then
		// overwrites any stored UNIQUE_ID with the newly computed value.
		String uniqueID = getIntegralSystemNumber();

		StringSetting uid;
		advancedSettingsp.registerProvider(uid = new StringSetting(UNIQUE_ID,false,uniqueID));
		if (s_firstStartup)
			uid.setValue(uniqueID);

		// The maximum number of notifications to cache.
		advancedSettingsp.registerProvider(new DWORDSetting(NOTIFICATIONS_CACHE_SIZE,false,1000));
		// 24*30 is 720 hours, which is 30 days.
		advancedSettingsp.registerProvider(new DWORDSetting(NOTIFICATIONS_AGE_HOURS,false,(24*30)));
		advancedSettingsp.registerProvider(new StringSetting(NOTIFICATIONS_ARCHIVE,false,""));
		// Age only delivered alerts check box
		advancedSettingsp.registerProvider(new EnumeratedSetting(NOTIFICATIONS_AGE_DELVRD_ONLY,new String[] {"false","true"},false,1));

		// URL bests
		advancedSettingsp.registerProvider(new EnumeratedSetting(URL_OPTIONS,m_urlOptions,false,3));
		advancedSettingsp.registerProvider(new EnumeratedSetting(URL_BESTIPMATCH,new String[] {"false","true"},false,1));
		advancedSettingsp.registerProvider(new StringSetting(DEFAULT_GET_COMMUNITY,false,"public"));

		// Hidden - settings that should appear in the file but not displayed.
		new DWORDSetting(SNMPWIRE_DELAY_SECONDS,false,5*60); // defaults to 5 minutes
		// RESTART_REQUIRED is created here and forced back to 0 at the end of this method on every
		// start.
		new EnumeratedSetting("RESTART_REQUIRED",new String[] 	 {"false","true"},false,0);
		new EnumeratedSetting(ISEE_KEEPOPTION,new String[]		{"false","true"},false,1);
		new EnumeratedSetting(NEW_FILES,new String[] 			 {"false","true"},false,0);
		new EnumeratedSetting(NEW_REV_FILES,new String[]		 {"false","true"},false,1);
		new EnumeratedSetting(REV_FILES_OK,new String[] 	 	 {"false","true"},false,1);
		new EnumeratedSetting(XML_SUPPORTINGDATA,new String[]  {"false","true"},false,0);
		new StringSetting (LAST_HEARTBEAT_TIME,false,"");
		new StringSetting (CONTACTFIRSTNAME,false,"");
		new StringSetting (CONTACTLASTNAME,false,"");
		new StringSetting (CONTACTPHONENUMBER,false,"");
		new StringSetting (CONTACTALTPHONENUMBER,false,"");
		new StringSetting (CRSM_SERVICE,false,"CRSM5invoker");
		new DWORDSetting  (CHS_WAIT_TIMEOUT, false, 4, 1, 60);
		new StringSetting (MARCONI_TEMPLATE, false, "0");

		// Debug setting for keeping temporary files.
		new DWORDSetting(WCCP_DEBUG_KEEP_TEMP,false,0,0,1);

		// Trace settings
		new EnumeratedSetting(TRACE_HPSIM,new String[] {"false","true"},false,1);

		// Unlike the other settings, the version entries are set explicitly after creation, so
		// each start writes these values over any stored ones, and IM7INIT_INPROGRESS is reset to
		// "0".
		ss = new StringSetting("OSEMVERSION",false,"1.4.1");ss.setValue("1.4.1");
		ss = new StringSetting("PRSVERSION" ,false,"5.1");  ss.setValue("5.1");
		ss = new StringSetting("CRSMVERSION", false, "8.3.7");ss.setValue("8.3.7");
		ss = new StringSetting("IM7INIT_INPROGRESS", false, "0"); ss.setValue("0");

		new EnumeratedSetting("DUMMY_CRG",new String[] {"false","true"},false,0);
		new EnumeratedSetting  (AUDIT_USER, new String[]{"false","true"},false,1);

		// Set restart required to false
		Settings.get("RESTART_REQUIRED").setValue(0);
	}

	/** Establish settings for the logger */
	public static void createLoggerSettings()
	throws Exception
	{
		// Logger defaults, with LOG_FILE_SIZE at 1000*100 = 100000 and LOG_MAX_FILES at 50. No
		// provider registers any of them.
		new StringSetting  ("LOG_NAME",false,"RSM_log" );
		new StringSetting  ("LOG_LEVEL",false,"INFO" );
		new StringSetting  ("LOG_CONSOLE",false,"yes" );
		new DWORDSetting   ("LOG_FILE_SIZE",false,1000*100 );
		new DWORDSetting   ("LOG_MAX_FILES",false,50 );
		new StringSetting  ("LOG_ACTIVE",false,"true" );
	}

	/** Construct the OSMA string */
	public static String buildServiceAccessName(String serviceId)
	{
		// Pad the service identifier with leading "0"s
		int lengthID = serviceId.length();
		// Zeros go between "WW1" and the ID so that zeros plus ID fill 16 characters, or 27 for
		// longer IDs. For example, a 5-character ID takes substring(5) of the 16-zero pad, which
		// is 11 zeros. A 16-character ID gets 1 zero, a 17-character ID switches to the 27-zero
		// pad and gets 10, and an empty ID gets 16.
		String padString = "0000000000000000";
		if (lengthID > padString.length())
			padString = "000000000000000000000000000";
		// An ID longer than 27 characters logs INVALID_SERVICE_ID but still yields a name, with a
		// single zero.
		if (lengthID > padString.length())
			SystemLog.error(CRSmain.translator.localize2("INVALID_SERVICE_ID",serviceId,Integer.toString(lengthID)));

		// The padding length must be at least one.
		int paddingLength = Math.min(padString.length()-1,lengthID);
		String padding = padString.substring(paddingLength);

		return "WW1"+padding+serviceId;
	}

	/** Construct the OSMA string */
	private static void makeServiceAccessName()
	throws Exception
	{
		assert systemName != null;
		// Depends on serviceID, so init calls it only after choosing that ID. The result is cached
		// for getServiceAccessName.
		serviceAccessName = buildServiceAccessName(serviceID);
	}

	// get the service provider ID
	public static String getServiceProviderID()
	{
		// Without the native library both parts stay empty and the method returns null, which
		// createSettings reads as OSEM. Otherwise node "n1" and domain "d1" give "n1.d1.crg", and
		// if either part is empty the method also returns null.
		String remoteNode = "";
		String remoteDomain = "";
		if(CRSmain.m_loadcrsmJNI)
		{
			remoteNode = wwJNI.getParamValue("Remote.Node");
			remoteDomain = wwJNI.getParamValue("Remote.Domain");
		}

		if (remoteNode.equals("") || remoteDomain.equals(""))
			return null;

		return remoteNode+"."+remoteDomain+".crg";
	}

	/** Get the outbound protocol */
	public static int getOutboundProtocol()
	{
		// -1 marks a field that init has not yet set. The assertion only fires when assertions are
		// enabled; otherwise the getter returns -1.
		assert outboundProtocol >= 0;
		return outboundProtocol;
	}

	/** Get the operational mode */
	public static int getOperationalMode()
	{
		// operationalMode is assigned only in init.
		assert operationalMode >= 0;
		return operationalMode;
	}

	/** What is the OSMA id of this system */
	public static String getServiceAccessName()
	{
		// Assigned by init through makeServiceAccessName and null until then.
		assert serviceAccessName != null;
		return serviceAccessName;
	}

	/** What is the service identifier of this system */
	public static String getServiceID()
	{
		// init takes this from Local.Domain, or from UNIQUE_ID when Local.Domain is null or empty.
		assert serviceID != null;
		return serviceID;
	}

	/** What is the name of this system */
	public static String getSystemName()
	{
		// systemName is assigned in createSettings, so this getter works before init.
		assert systemName != null;
		return systemName;
	}

	/** Return the UNIQUE_ID */
	public static String getIntegralSystemNumber()
	{
		boolean ipDerivative = false;
		String rval;
		// "??????" is returned only when the host lookup fails in IP mode, or when no MAC address
		// is found.
		rval = "??????";
		long ipAddr = 0;

		try
		{
			// If UNIQUEID_FROMIP cannot be read, the error is logged and ipDerivative stays false,
			// so the MAC-based form is used.
			String ipd = Settings.get(UNIQUEID_FROMIP).getStringValue();
			ipDerivative = ipd.equals("true");
		}
		catch (Exception e)
		{
			SystemLog.error(e);
		}

		assert systemName != null;

		try
		{
			// Folds the first four address bytes into an unsigned 32-bit number, with the added
			// 256 turning a negative Java byte into 0..255. Bytes 1,2,3,4 give 0x01020304 =
			// 16909060, and a byte of -1 counts as 255. ipAddr stays 0 if the lookup throws.
			byte[] bytes=InetAddress.getByName(systemName).getAddress();

			for (int i = 0;i < 4;i++)
			{
				ipAddr = (ipAddr << 8) + (bytes[i] + (bytes[i]<0?256:0));
			}
			rval = Long.toString(ipAddr);
		}
		catch (UnknownHostException ignored)
		{  // unexpected
			SystemLog.logger.fine("Unexpected UnknownHostException: " + ignored.toString());
		}

		if (!ipDerivative)
		{
			// The default, non-IP form appends the MAC with its dashes removed to the hex of
			// ipAddr, written without leading zeros, then packs the digits into bytes and
			// Base64-encodes them. For example, 7 hex digits plus a 12-digit MAC make 19 digits,
			// (19+1)>>1 = 10 bytes, and 16 Base64 characters, or 14 once padding is stripped.
			String mac = getMacAddress();
			if ( mac != null )
			{
				rval = Long.toHexString(ipAddr) + mac.replaceAll("-","");
				int len = rval.length();
				char[] ca = rval.toCharArray();
				byte[] ba = new byte[(len+1)>>1];

				// Pack the hex digits into bytes, two per byte
				for (int i = 0;i < len;i++)
				{
					char c = ca[i];
					byte b;

					// Digits map to 0-9. Any other character below 'a' is treated as an upper-case
					// letter and anything from 'a' on as lower-case, so 'A' and 'a' both give 10.
					if (c >= '0' && c <= '9')
					{
						b = (byte)(c - '0');
					}
					else
					if ((c - 'a') < 0)
					{
						b = (byte)(c-'A'+10);
					}
					else
					{
						b = (byte)(c-'a'+10);
					}
					// Even positions fill the low nibble and odd positions the high nibble of byte
					// i>>1, so "3f" packs to 0xf3. An odd digit count leaves the last byte with
					// only its low nibble.
					int bi = i>>1;
					if ((i & 1) == 0)
						ba[bi] = b;
					else
						ba[bi] |= (b<<4);
				}
				rval = Base64.getEncoder().encodeToString(ba);

				// Base64 padding is dropped and '+' becomes '-'; '/' is left unchanged.
				rval = rval.replaceAll("=","");
				rval = rval.replaceAll("\\+","-");
			}
		}
		System.out.println ("UniqueValue =" + rval);
		SystemLog.logger.fine("UniqueValue =" + rval);


		return rval;
	}

	// get the mac address
	private static String getMacAddress()
	{
		// Runs "ipconfig /all" and returns the trimmed text after the first ':' on the first line
		// containing "Physical Address". It returns null when no such line exists, when that line
		// has no ':', or on any exception, including a failed exec.
		String status = null;
		try
		{
			// -- Starting the process from Java
			Process p = Runtime.getRuntime().exec("ipconfig /all");

			// -- creating a reader
			InputStreamReader r = new InputStreamReader(p.getInputStream());
			BufferedReader    br = new BufferedReader( r );

			// -- iterating over output
			if (br != null)
			{
				String line = null;
				while ( (line = br.readLine()) != null )
					//When a line with the following is found..
					if ( -1 != line.indexOf("Physical Address") )
					{
						// Extracting the mac address
						int index = line.indexOf(':');
						if (-1 != index)
						{
							status = line.substring(index+1).trim();
							// Stops at the first match, so only the first adapter in the output is
							// used.
							break;
						}
					}
				br.close();
			}
			p.waitFor();
		}
		catch ( Exception e )
		{
			// Ignore, status will be null
		}
		SystemLog.logger.fine("MacAddress = " + status);

		return status;
	}

	/** Is the system operating in managed system mode? */
	public static boolean isModeManagedSystem()
	{
		// The three mode checks compare the value cached by init against indices of the modes
		// array, and MANAGED_SYSTEM is index 0.
		assert operationalMode >= 0;
		if(operationalMode == MANAGED_SYSTEM)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** Is the system operating in CRG (service provider gateway) mode? */
	public static boolean isModeCRG()
	{
		// CRG is index 2, "Service Provider Gateway".
		assert operationalMode >= 0;
		if(operationalMode == CRG)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** Is the system operating in QSAP mode? */
	public static boolean isModeQSAP()
	{
		// QSAP is index 1, "Customer Service Gateway", which is also the default isSPG uses when
		// the CRG plugin is absent.
		assert operationalMode >= 0;
		if(operationalMode == QSAP)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** Are we an OSEM product? */
	public static boolean isProductOSEM()
	{
		String offering;
		try
		{
			// createSettings creates OFFERING as "OSEM" or "PRS". A failed lookup counts as not
			// OSEM, and the comparison ignores case.
			offering = Settings.get(OFFERING).getStringValue();
		}
		catch (Exception e)
		{
			offering = "";
		}
		return (offering.equalsIgnoreCase("OSEM"));
	}


	/**
	 * Determine whether or not the CRG plugin exists. If it does assume that
	 * we are an SPG and override the setting in operational mode.
	 */
	private static boolean isSPG()
	throws Exception
	{
		// An ARSException from plugin creation is treated like a missing plugin. In both cases
		// OPERATIONAL_MODE is created here with a default: QSAP without the plugin and CRG with
		// it. When the plugin exists, a stored mode other than CRG takes precedence and the method
		// returns false.
		Plugin crg = null;
		try
		{
			crg = PluginManager.createPlugin("com.evnolia.ars.crs.crg.CRGplugin");
		}
		catch (ARSException e)
		{
		}

		if (crg == null)
		{
			SystemLog.logger.fine("CRG plugin does not exist. Assuming CSG");
			new EnumeratedSetting(OPERATIONAL_MODE,modes,false,QSAP);
			return false;
		}
		else
		{
			new EnumeratedSetting(OPERATIONAL_MODE,modes,false,CRG);
			int mode = Settings.get(OPERATIONAL_MODE).getIntValue();

			if (mode != CRG)
			{
				SystemLog.logger.fine("CRG plugin exists but over-riding with existing operational mode setting");
				return false;
			}
			else
			{
				SystemLog.logger.fine("CRG plugin exists. Setting operational mode to SPG");
				return true;
			}
		}
	}

	private static boolean getCountryCodes(File iseeCountryCodes)
	{
		// Returns true only after a complete read of the file. A file that does not exist returns
		// false at once.
		boolean status = false;
		SystemLog.info ("Loading " + iseeCountryCodes.getAbsolutePath());
		if(iseeCountryCodes.exists())
		{
			// Starting at 3, retry-- > 0 allows three attempts. Setting retry to 0 ends the loop
			// after the current attempt, which happens on success and on FileNotFoundException.
			// Other IOExceptions try again, and each attempt closes its reader in finally.
			for(int retry = 3;retry-- > 0;)
			{
				BufferedReader br = null;
				String line = null;
				try
				{
					br = new BufferedReader(new FileReader(iseeCountryCodes));
					while((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() == 0)
							continue;

						if (line.charAt(0) == '#')
							continue;

						int t, tt;
						// The code is the text before '=', and the name is everything after the
						// first space following '='; whatever lies between is dropped. So "US=1
						// United States" maps "United States" to "US". Lines without '=' or that
						// space, or with an empty code or name, are skipped.
						if (-1 != (tt = line.indexOf('=')))
						{
							if (-1 != (t = line.indexOf(' ',tt+1)))
							{
								String ISOcountryCode = line.substring(0,tt).trim();
								String ISOcountryCodeName = line.substring(t+1).trim();
								if ((ISOcountryCode.length() > 0) && (ISOcountryCodeName.length() > 0))
								{
									// The map is static and keyed by country name, so each call
									// adds to the same map. Entries read before a failed attempt
									// stay in it.
									ISOCountryCodes.put(ISOcountryCodeName, ISOcountryCode);
								}
							}
						}
					}
					retry = 0;
					status = true;
					SystemLog.info ("Loaded " + iseeCountryCodes.getAbsolutePath());
				}
				catch (FileNotFoundException e)
				{
					SystemLog.error (e);
					// No point retrying a missing file
					retry = 0;
				}
				catch (IOException e)
				{
					SystemLog.error (e);
				}
				finally
				{
					try
					{
						if (br != null)
							br.close();
					}
					catch (Exception e)
					{
						SystemLog.error(e);
					}
				}
			}
		}
		return status;
	}

	/**
	 * All behaviour is in static members; the single instance only gives callers an object to
	 * hold.
	 */
	public static CRSsettings getInstance()
	{
		return m_this;
	}

	public static scmJNI m_scmJNI = new scmJNI();

	/**
	 * These stay null until createSettings assigns them, and init depends on that having happened.
	 */
	private static SettingsProvider internalSettingsp = null;
	private static SettingsProvider advancedSettingsp = null;
	private static SettingsProvider localEmailSettingsp = null;
	private static SettingsProvider companySettingsp = null;
	private static SettingsProvider remoteHTTPSettingsp = null;
	private static SettingsProvider remoteEMAILSettingsp = null;
	private static SettingsProvider remoteCOMMANDSettingsp = null;
	private static SettingsProvider remoteISEESettingsp = null;
	private static SettingsProvider remoteSMSPISettingsp = null;
	private static SettingsProvider remoteISEESMSPISettingsp = null;

	public static final String OUTBOUND_PROTOCOL = "OUTBOUND_PROTOCOL";
	/**
	 * Positions in this array must match the OUT_* constants 0 to 6.
	 */
	private static final String[] m_protocolSettings = {"HTTP","SMTP","ISEE","SMSPI","ISEE&SMSPI","none","CLI"};
	public static final int OUT_HTTP = 0;
	public static final int OUT_SMTP = 1;
	public static final int OUT_ISEE = 2;
	public static final int OUT_SMSPI = 3;
	public static final int OUT_ISEESMSPI = 4;
	public static final int OUT_NONE = 5;
	public static final int OUT_CLI = 6;

	/**
	 * URL_OPTIONS stores an index into this array, and its default of 3 selects
	 * "FQDN_MachineName".
	 */
	private static final String[] m_urlOptions = {"IP","MachineName","FQDN_IP","FQDN_MachineName"};
	public static final String URL_OPTIONS 			= "URL_OPTIONS";
	public static final String URL_BESTIPMATCH 	= "URL_BESTIPMATCH";
	public static final String COMMAND = "COMMAND";
	public static final String COMMAND_HB = "COMMAND_HB";
	public static final String CLI_FORMAT = "CLI_FORMAT";

	private static final String[] m_cliFormats = {"plain text","XML"};

	/**
	 * Indices into m_cliFormats.
	 */
	public static final int CLI_PLAIN = 0;
	public static final int CLI_XML = 1;

	public static final String CUSTOMER_TITLE            = "CUSTOMER_TITLE";
	public static final String CUSTOMER_SALUTATION       = "CUSTOMER_SALUTATION";
	public static final String CUSTOMER_CONTACT          = "CUSTOMER_CONTACT";
	public static final String CUSTOMER_PHONE            = "CUSTOMER_PHONE";
	public static final String CUSTOMER_EMAIL            = "CUSTOMER_EMAIL";
	public static final String CUSTOMER_LANGUAGE         = "CUSTOMER_LANGUAGE";
	public static final String CUSTOMER_AVAILABILITY     = "CUSTOMER_AVAILABILITY";
	public static final String CUSTOMER_FAX              = "CUSTOMER_FAX";
	public static final String CUSTOMER_ACI1             = "CUSTOMER_ACI1";
	public static final String CUSTOMER_ACI2             = "CUSTOMER_ACI2";
	public static final String CUSTOMER_ACI3             = "CUSTOMER_ACI3";
	public static final String CUSTOMER_NAME             = "CUSTOMER_NAME";
	public static final String CUSTOMER_STREET           = "CUSTOMER_STREET";
	public static final String CUSTOMER_STREET2          = "CUSTOMER_STREET2";
	public static final String CUSTOMER_CITY             = "CUSTOMER_CITY";
	public static final String CUSTOMER_STATE            = "CUSTOMER_STATE";
	public static final String CUSTOMER_COUNTRY          = "CUSTOMER_COUNTRY";
	public static final String CUSTOMER_POSTALCODE       = "CUSTOMER_POSTALCODE";
	public static final String CUSTOMER_ENTITLEMENT_TYPE = "CUSTOMER_ENTITLEMENT_TYPE";
	public static final String CUSTOMER_ENTITLEMENT_ID   = "CUSTOMER_ENTITLEMENT_ID";
	public static final String CUSTOMER_OBLIGATION_ID    = "CUSTOMER_OBLIGATION_ID";
	public static final String CONTACTFIRSTNAME          = "CONTACTFIRSTNAME";
	public static final String CONTACTLASTNAME           = "CONTACTLASTNAME";
	public static final String CONTACTPHONENUMBER        = "CONTACTPHONENUMBER";
	public static final String CONTACTEMAIL              = "CONTACTEMAIL";
	public static final String CONTACTALTPHONENUMBER     = "CONTACTALTPHONENUMBER";
	public static final String CONTACTTITLE              = "CONTACTTITLE";
	public static final String CONTACTSALUTATION         = "CONTACTSALUTATION";
	public static final String CONTACTLANGUAGE           = "CONTACTLANGUAGE";
	public static final String CONTACTAVAILABILITY       = "CONTACTAVAILABILITY";
	public static final String SA_NAME                   = "SA_NAME";
	public static final String REGISTER_URL 						 = "REGISTER_URL";
	/**
	 * The stored key is SERVICE_IDENTIFIER, not the constant's name. BURST_SUPPRESSION and
	 * REMOTESMSPI_MODEL3 below also map to keys that differ from their names.
	 */
	public static final String SERVICE_ID 					 		 = "SERVICE_IDENTIFIER";
	public static final String OUTBOUND_NAME 						 = "OUTBOUND_NAME";
	public static final String OUTBOUND_PORT 						 = "OUTBOUND_PORT";

	public static final String REMOTE_SMTP_SERVER				 = "REMOTE_SMTP_SERVER";
	public static final String REMOTE_SMTP_PORT					 = "REMOTE_SMTP_PORT";
	public static final String REMOTE_SENDER						 = "REMOTE_SENDER";

	public static final String WCCP_PORT 							 = "WCCP_PORT";
	public static final String WCCP_CENTRAL_SERVER		 = "WCCP_CENTRAL_SERVER";
	public static final String WCCP_DEBUG_KEEP_TEMP		 = "WCCP_DEBUG_KEEP_TEMP";

	public static final String SMSPI_PORT 							 = "SMSPI_PORT";
	public static final String SMSPI_SERVER 						 = "SMSPI_SERVER";

	public static final String EMAIL_REMOTE 						 = "EMAIL_REMOTE";
	public static final String LOCAL_SMTP 					 		 = "LOCAL_SMTP";
	public static final String LOCAL_PORT 					 		 = "LOCAL_PORT";
	public static final String LOCAL_SENDER 						 = "LOCAL_SENDER";
	public static final String EMAIL_LOCAL 					 		 = "EMAIL_LOCAL";
	public static final String EMAIL_SUPPORTDATA 	   	 = "EMAIL_SUPPORTDATA";
	public static final String EMAIL_MSCONTACT 	   	 	 = "EMAIL_MSCONTACT";

	public static final String LOCAL_ALERT 		   		 	 = "LOCAL_ALERT";
	public static final String SMTP_SENDER							 = "SMTP_SENDER";

	public static final String LOCAL_FILTER 		 		 	 = "LOCAL_FILTER";
	public static final String REMOTE_FILTER 		 			 = "REMOTE_FILTER";
	public static final String REMOTE_MODEL3 				 	 = "REMOTE_MODEL3";
	public static final String REMOTESMSPI_MODEL3 		 = "REMOTE_SMSPI_MODEL3";

	public static final String OPERATIONAL_MODE      	 = "OPERATIONAL_MODE";
	public static final String CUSTOMERS_IR_NUMBER   	 = "CUSTOMERS_IR_NUMBER";
	public static final String INBOUND_PORT          	 = "INBOUND_PORT";
	public static final String RETRIES               	 = "RETRIES";

	public static final String HEARTBEAT_FREQUENCY   	 = "HEARTBEAT_FREQUENCY";
	public static final String HEARTBEAT_UNITS       	 = "HEARTBEAT_UNITS";
	/**
	 * Unlike its neighbours, this constant holds a version value rather than a setting key.
	 */
	public static final String HEARTBEAT_VERSION     	 = "4.5";

	public static final String PROBLEM_REPORT_FREQUENCY   = "PROBLEM_REPORT_FREQUENCY";
	public static final String AUTO_UPDATE                = "AUTO_UPDATE";
	public static final String AUTO_AUTHORIZE             = "AUTO_AUTHORIZE";
	public static final String UNIQUE_ID                  = "UNIQUE_ID";
	public static final String UNIQUEID_FROMIP            = "UNIQUEID_FROMIP";
	public static final String MAX_ALERTS                 = "MAX_ALERTS";
	public static final String NOTIFICATIONS_CACHE_SIZE   = "NOTIFICATIONS_CACHE_SIZE";
	public static final String NOTIFICATIONS_AGE_HOURS    = "NOTIFICATIONS_AGE_HOURS";
	public static final String NOTIFICATIONS_ARCHIVE      = "NOTIFICATIONS_ARCHIVE";
	public static final String NOTIFICATIONS_AGE_DELVRD_ONLY = "NOTIFICATIONS_AGE_DELVRD_ONLY";
	public static final String ENTITLEMENTDATA_STALL      = "ENTITLEMENTDATA_STALL";
	public static final String NOTIFICATION_SUPPORTDATA   = "NOTIFICATION_SUPPORTDATA";
	public static final String NOTIFICATION_IGNORE        = "NOTIFICATION_IGNORE";
	public static final String XML_SUPPORTINGDATA         = "XML_SUPPORTINGDATA";
	public static final String SNMPWIRE_DELAY_SECONDS     = "SNMPWIRE_DELAY_SECONDS";
	public static final String V5CMS_DETECTED             = "V5CMS_DETECTED";

	public static final String TRACE_ISEE                 = "TRACE_ISEE";
	public static final String TRACE_SNMP                 = "TRACE_SNMP";
	public static final String TRACE_CALLOUTDATA          = "TRACE_CALLOUTDATA";
	public static final String TRACE_TRANSFORM            = "TRACE_TRANSFORM";
	public static final String TRACE_MESSAGE_QUEUE        = "TRACE_MESSAGE_QUEUE";
	public static final String TRACE_HPSIM                = "TRACE_HPSIM";

	public static final String NEW_FILES                  = "NEW_FILES";
	public static final String NEW_REV_FILES              = "NEW_REV_FILES";
	public static final String REV_FILES_OK               = "REV_FILES_OK";
	public static final String FORCE_MODE                 = "FORCE_MODE";
	public static final String LAST_HEARTBEAT_TIME        = "LAST_HEARTBEAT_TIME";
	public static final String AUDIT_USER                 = "AUDIT_USER";

	public static final String OFFERING                   = "OFFERING";
	public static final String CRSM_SERVICE               = "CRSM_SERVICE";
	public static final String CHS_WAIT_TIMEOUT						= "CHS_WAIT_TIMEOUT"; // Wait how many seconds for CHS to signal AppQ empty before restarting
	public static final String LOCALHOST_CONFIG		   = "LOCALHOST_CONFIG"; // configure trapfwd values for localhost
	public static final String ISEE_KEEPOPTION            = "ISEE_KEEPOPTION";

	public static final String NIMBUS_TRAP_COMMUNITY      = "NIMBUS_TRAP_COMMUNITY";
	public static final String NIMBUS_HOST                = "NIMBUS_HOST";
	public static final String NIMBUS_TRAP_REVISION       = "NIMBUS_TRAP_REVISION";
	public static final String NIMBUS_AGENTIP_MS          = "NIMBUS_AGENTIP_MS";
	public static final String BURST_SUPPRESSION          = "BURST_SUPPRESSION_MINUTES";
	public static final String TRAP_COMMUNITY             = "TRAP_COMMUNITY";
	public static final String TRAP_FWD_SUPPRESSION       = "TRAP_FWD_SUPPRESSION";

	public static final String FILTER_ALL_MS              = "all managed systems";
	public static final String FILTER_SUPPORTED_MS        = "listed managed systems only";
	/**
	 * Indices into the two-entry choice arrays of LOCAL_FILTER and REMOTE_FILTER, which list
	 * FILTER_ALL_MS first and FILTER_SUPPORTED_MS second.
	 */
	public static final int    FILTER_ALL_MS_SELECTED     = 0;
	public static final int    FILTER_SUPPORTED_MS_SELECTED = 1;

	public static final String ISEE_ENTERPRISE_OIDS       = "ISEE_ENTERPRISE_OIDS";
	public static final String ISEE_CONNECTION_TYPE       = "ISEE_CONNECTION_TYPE";
	public static final String MARCONI_TEMPLATE      	   = "MARCONI_TEMPLATE";

	public static final String DEFAULT_GET_COMMUNITY      = "DEFAULT_GET_COMMUNITY";


	/**
	 * Filled by getCountryCodes, mapping country name to code, with keys ordered by LessString.
	 */
	public static OrderedMap ISOCountryCodes = new OrderedMap(new LessString(), true);

	/**
	 * Assigned on each createSettings call. The resets of burst suppression, enterprise OIDs,
	 * entitlement stall and UNIQUE_ID all depend on it.
	 */
	public static boolean s_firstStartup = false;
	/**
	 * Stays null unless the registry reports an install path together with a version of at least
	 * C.05.01.00.
	 */
	public static File s_hpsimRoot = null;

	private static String serviceID = null;
	private static String serviceAccessName = null;
	private static String systemName = null;

	/**
	 * -1 means init has not run yet; the getters assert against it.
	 */
	private static int operationalMode = -1;
	private static int outboundProtocol = -1;

	// Enumerated detail names and values
	private static final String[] modes =
		{"Managed System"
		,"Customer Service Gateway"
		,"Service Provider Gateway"
		};

	/**
	 * Indices into modes, and also the values stored in OPERATIONAL_MODE.
	 */
	private static final int MANAGED_SYSTEM = 0;
	private static final int QSAP = 1;
	private static final int CRG = 2;
	/**
	 * Starts with a relative script path closed by a quote; createSettings prefixes the ISEE root
	 * and the opening quote.
	 */
	private static final String ISEE_COMMAND ="bin\\submitIncident.cmd\" -p \"{1}\" -a \"{8}\" -pd \"{2}\" -d \"{0}\" \"CRSM Event\"";
	/**
	 * getCountryCodes looks for this file name first in the ISEE config directory and then in
	 * html.
	 */
	private static final String ISEE_COUNTRY_CODES   = "SECservers";


	private static final CRSsettings m_this = new CRSsettings();
}

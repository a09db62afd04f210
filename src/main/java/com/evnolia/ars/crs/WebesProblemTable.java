/*
 * Turns a WEBES event, given as a map whose log_info entry holds free-text log output, into a
 * problem message. createWebesProblemMsg picks the case title, report generator and test flag from
 * the subject and the log. It then mines the log for serial numbers, hardware type, OS, phone and
 * contact, and stores each value it finds under a message key through put. Most of this mining
 * goes through extractData, which searches a lowercased copy of the log and cuts the value out of
 * the original text at the same positions. The values read back with get go to addSupportingData
 * before createNewProblemMsg builds the result.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.Util;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class WebesProblemTable extends ProblemTable {

	private static final long serialVersionUID = -4959969491163071024L;

	/**
	 * log_info must be present as a String, because it is lowercased at once. Subject and
	 * node_name may be absent, since every later use of them checks for null first.
	 */
	public Message createWebesProblemMsg(Map data) {
	
		Date now = new Date();
		String subject, possibleNodeName, supportingData, supportingDataLC, briefTitle;
		int    lindex, eindex;
	
		supportingData = (String)data.get("log_info");
		supportingDataLC = supportingData.toLowerCase(); 
		subject = (String)data.get("Subject");
		possibleNodeName = (String)data.get("node_name");
		String nodeName = (String)data.get("connectingHost");
		nodeName = addHostID(nodeName);
		save("ROUTE_CODE", (String)data.get("route_code"));
		
		// This is the default, and the first two title branches below replace it with ENP.
		put("EVENT_REPORT_GENERATOR", "WEBES");
		
		// The title rules are tried in order, and the first one that matches wins.
		if (supportingDataLC.indexOf("decevent")!= -1) {
			
			put("CASE_TITLE", "ENP Logged Entry");
			put("EVENT_REPORT_GENERATOR", "ENP");
			
		} else if (subject != null && subject.indexOf("CADC") != -1) 	{
			
			// title is the subject up to " UNIX Node"
			int st = subject.indexOf(" UNIX Node");
			// Example: "CADC alert UNIX Node x" gives the title "CADC alert", and without the
			// marker the whole subject is kept.
			String ct = subject;
			if (st!=-1)
				ct = subject.substring(0, st);
			
			put("CASE_TITLE", ct);
			put("EVENT_REPORT_GENERATOR", "ENP");
					
		} else if ((-1 == (lindex = supportingDataLC.indexOf("brief description:"))) ||
					(-1 == (lindex = supportingDataLC.indexOf('\n', lindex+1)))  ||
					(-1 == (eindex = supportingDataLC.indexOf('\n', lindex+1))) ||
					(briefTitle = supportingData.substring(lindex, eindex).trim()).length() == 0)
		{
			// Reached when any of the four tests fails: "brief description:" is missing, its line
			// has no ending newline, the next line has no ending newline, or that next line is
			// blank. Otherwise lindex is at the newline that ends the key's line and eindex at the
			// newline after it. So "Brief description:\n Fan failure \n" gives "Fan failure".
			put("CASE_TITLE", "WEBES Logged Entry");
		} else {
			// the line following "brief description:" is the title
			put("CASE_TITLE", briefTitle);
		}
		
		
		// Each of these markers sets the same TEST flag, and the log is searched only when none of
		// them matches.
		if (possibleNodeName != null && possibleNodeName.equalsIgnoreCase("CCAT Registration")) {				   
			put("IR_TYPE", "TEST");
			
		} else if (subject != null && subject.equalsIgnoreCase("ENP TEST")) {				   
			put("IR_TYPE", "TEST");

		} else if (subject != null && 
					subject.toLowerCase().indexOf("end to end test") != -1)	{
			System.out.println("Found DECevent test problem title");
			put("IR_TYPE", "TEST");

		} else if (subject != null && subject.indexOf("IVP/Registration") != -1) {
			
			put("IR_TYPE", "TEST");
			
		} else {
			System.out.println("No test subject");
			// Takes the rest of the "problem found:" line from the log, keeping its original case.
			String testSub = extractData(supportingDataLC, supportingData, "problem found:", '\n', 1, null, null);
			
			if (testSub != null && testSub.toLowerCase().indexOf("seatest") > -1) {
				System.out.println("Found WEBES test problem title");
				put("IR_TYPE", "TEST");
					
			} else if (extractData(supportingDataLC, supportingData, "end to end test", '\n', 1, null, null)  != null) {
				// extractData returns a string, even an empty one, whenever the key occurs, so
				// this branch only tests whether the phrase appears anywhere in the log.
				System.out.println("Found test problem title");
				put("IR_TYPE", "TEST");
			}
		}
		
		// try parsing out supporting data for other useful fields!!
		
		String subType = "webes";
		String caseTitle = null, hostName = null, alphaSys;
		
		// check for CCAT string in subject
		subject = extractData(supportingDataLC, supportingData, "subject:", '\n', 1, null, null);
		// subject now holds the log's own "subject:" line, which replaces the map's Subject, and
		// it is null when the log has no such line.
		if (subject != null && (subject.indexOf("CCAT") != -1)) {
			
			// it's a CCAT problem
			subType = "webes_ccat";
			
			// see if it's a test
			if (-1 != subject.indexOf("CCAT Example"))
				put("IR_TYPE", "TEST");
			
			// When found, this title replaces any title chosen above, and "CCAT " is prepended
			// only if the word is not already in it.
			caseTitle = extractData(supportingDataLC, supportingData, "rule title:", '\n', 1, null, null);
			if (Util.validString(caseTitle)  != null) {
				if (-1 == caseTitle.indexOf("CCAT")) {
					caseTitle = "CCAT " + caseTitle;
				}
				put("CASE_TITLE", caseTitle);
			}
			
			// The space delimiter takes only the first word after the key.
			hostName =  extractData(supportingDataLC, supportingData, "hostname:", ' ', 1, null, null);
			if (hostName != null && !Util.isIp(nodeName)) {
				Util.getMachineName(hostName).equalsIgnoreCase(nodeName);
			}
			
		} else if (-1 != supportingDataLC.indexOf("system event analyzer")) {
			
			subType = "webes_ca";
			
			hostName =  extractData(supportingDataLC, supportingData, "computer name:", ' ', 1, null, null);
			if (hostName != null && !Util.isIp(nodeName)) {
				Util.getMachineName(hostName).equalsIgnoreCase(nodeName);
			}


		}
		
		String value, sysType, sysModel;
		System.out.print(supportingDataLC);
		
		// With a newline delimiter and a step count of 3, the result is the rest of the key's line
		// plus the next two lines. For example, "Entitlement information:\nSerial number:
		// X1\nProduct ID: P2\n" yields both entries.
		String entitlementInfo = extractData(supportingDataLC, supportingData, "entitlement information:", '\n', 3, null, null);
		if (entitlementInfo != null) {
			String eil = entitlementInfo.toLowerCase();
			// These searches run only inside that block, on its own lowercased copy, and a value
			// containing "Not Available" is returned but not stored.
			value = extractData(eil, entitlementInfo, "serial number:", '\n', 1, "DEVICE_SERIAL_NUMBER", "Not Available");
			value = extractData(eil, entitlementInfo, "product id:", '\n', 1, "DEVICE_PRODUCTID", "Not Available");
		}
		
		// Four spellings are tried in turn, and each stores its value under SYSTEM_NUMBER. An
		// empty value found for a key still ends the chain, because it is not null.
		value = extractData(supportingDataLC, supportingData, "system serial number:", ' ', 1, "SYSTEM_NUMBER", null);
		if (value == null && (value=extractData(supportingDataLC, supportingData, "system s/n:", ' ', 1, "SYSTEM_NUMBER", null)) == null)  {
			if ((value=extractData(supportingDataLC, supportingData, "system s/n is", ' ', 1, "SYSTEM_NUMBER", null)) == null)
				value = extractData(supportingDataLC, supportingData, "system serial number is", ' ', 1, "SYSTEM_NUMBER", null);
		}
		// A first word of "system" was already stored by extractData, so it is overwritten here
		// with an empty string.
		if (value != null && value.equalsIgnoreCase("system")) 
			put("SYSTEM_NUMBER", "");
		
		sysType = extractData(supportingDataLC, supportingData, "system type:", '\n', 1, "HOST_HARDWARE_TYPE", null);	
		if (sysType == null) {
			sysType = extractData(supportingDataLC, supportingData, "system type is", '\n', 1, "HOST_HARDWARE_TYPE", null);
		}
		// Clearing sysType only keeps it out of the merge below, and the value extractData already
		// stored under HOST_HARDWARE_TYPE stays.
		if (sysType != null && sysType.toLowerCase().indexOf("model:") != -1) {
			sysType = null;
		}
		sysModel = extractData(supportingDataLC, supportingData, "model:", '\n', 1, null, null);	
		// Example: type "AlphaServer" with model "ES45" gives "AlphaServer ES45". The model is not
		// appended when the type already contains it.
		if (sysType != null && sysType.length()>0 ) {
			if (sysModel != null && sysModel.length()>0) {
				if  (sysType.indexOf(sysModel)==-1)
					sysType += " " + sysModel;
				put("HOST_HARDWARE_TYPE", sysType);
			}
		} else if (sysModel != null && sysModel.length()>0) {
			// With only a model known, a prefix is chosen from the "system:" line. A first
			// parenthesised group with text in it gives ProLiant, and otherwise a second such
			// group gives Alpha.
			alphaSys = extractData(supportingDataLC, supportingData, "system:", '\n', 1, null, null);
			sysType = "";
			if (alphaSys != null) {
				if (findparenxparen(alphaSys, 1))
					sysType = "ProLiant ";
				else if (findparenxparen(alphaSys, 2))
					sysType = "Alpha ";
			}
			sysType += sysModel;
			put("HOST_HARDWARE_TYPE", sysType);
		}
		
		// OS fields are mined only for CCAT logs.
		if (subType.equals("webes_ccat")) {
			// see if we can extract the os type and version
			value = extractData(supportingDataLC, supportingData, "operating_system:", '\n', 1, "HOST_OS_TYPE", null);
			// An OS version containing "CCAT" is returned but not stored.
			String osVersion = extractData(supportingDataLC, supportingData, "os_version:", '\n', 1, "HOST_OS_VERSION", "CCAT");
			// The keys without a colon are tried only when neither key with a colon was found.
			if (value == null && osVersion == null) {
				value = extractData(supportingDataLC, supportingData, "operating_system", '\n', 1, "HOST_OS_TYPE", null);
				value = extractData(supportingDataLC, supportingData, "os_version", '\n', 1, "HOST_OS_VERSION", "CCAT");				
			}
		}
		
		// The phone keys are tried in this order, and the chain stops at the first key present.
		String phone = extractData(supportingDataLC, supportingData, "phone number (s):", '\n', 1, "CONTACTPHONENUMBER", null);
		if (phone == null && (phone=extractData(supportingDataLC, supportingData, "phone number:", '\n', 1, "CONTACTPHONENUMBER", null)) == null)  {
			phone = extractData(supportingDataLC, supportingData, "phone number is", '\n', 1, "CONTACTPHONENUMBER", null);
		}
	
		String contact = extractData(supportingDataLC, supportingData, "primary contact:", '\n', 1, null, null);
		// The contact chain moves to the next key whenever setContactData returns null, ending
		// with the generic "contact:" line.
		if (setContactData(contact) == null && setContactData((contact=extractData(supportingDataLC, supportingData, "primary contact is", '\n', 1, null, null))) == null) {
			contact = extractData(supportingDataLC, supportingData, "contact:", '\n', 1, null, null);
			setContactData(contact);
		}
		
		// Whatever these keys hold after the mining above is handed on, including keys set before
		// this method ran.
		String sn = get("SYSTEM_NUMBER");
		String pn = get("PRODUCTID");
		
		String dsn = get("DEVICE_SERIAL_NUMBER");
		String dpn = get("DEVICE_PRODUCTID");
		
		addSupportingData(supportingData, nodeName, sn, pn, dsn, dpn);
		
		// subType is webes, webes_ccat or webes_ca, depending on the branches above.
		return createNewProblemMsg( subType, now, "2");
	}

	/**
	 * Tells whether the index-th opening parenthesis in asys is followed by a non-blank character
	 * before its closing one. For "EV6 (x) ( )", index 1 gives true and index 2 gives false.
	 */
	private boolean findparenxparen(String asys, int index) {
		boolean rc = false;
		int parit, f;
		char tchar;
		parit = -1;
		// find the index-th open paren
		while (index-- >0) {
			parit += 1;
			parit = asys.indexOf('(',parit);
		}
		
		if (parit != -1) {
			// Stops at the first ')' or the first non-blank character, so "( )" and "()" both give
			// false.
			for (f = parit+1; f < asys.length(); f++) {
				if ((tchar=asys.charAt(f)) == ')')
					break;
				else if (!Character.isWhitespace(tchar)) {
					rc = true;
					break;
				}
			}
		}
		return rc;
	}
	
	/**
	 * Returns null if the key is absent, otherwise the trimmed original text after the first
	 * match, up to the stepnum-th delimiter. This may be empty. The value goes to msgkey only when
	 * non-empty and not containing exclude. Example: "Hostname:  alpha1 up" with ' ' gives "alpha1".
	 */
	private String extractData(String supportingDataLC, String supportingData, String key, char delim, int stepnum, String msgkey, String exclude) {
		
		System.out.println("Looking for " + key);
		
		int sli, sle, slo, slop, i;
		String sld = null;
		// Keys must be given in lower case. Positions found in the lowercased copy are used to cut
		// the original, so the two strings must line up character for character.
		sli = supportingDataLC.indexOf(key);
		int length;
		
		
		if (sli > -1) {
			System.out.println("Found " + key);
			sle = sli + key.length(); // end of key
			slo = sle; // start of data
			length = supportingDataLC.length();
			
			// step through the data
			sle--;
			while ((sle != -1) && (stepnum != 0)) {
				
				sle++;
			
				// skip repeated delimiters
				if (delim!='\n') {
					
					// Only the delimiter itself is skipped here. If nothing else follows the key,
					// sle becomes -1 and the rest of the text is taken.
					while (sle < length && supportingDataLC.charAt(sle) == delim) {
						sle++;
					}
					if (sle >= length)
						sle = -1;
				}
				
				if (sle != -1) {
					if (delim == ' ' || delim == '\t') {
						
						// For a space or tab delimiter, whichever of the two comes first ends the
						// word.
						int seo = supportingDataLC.indexOf('\t',sle);
						slop = supportingDataLC.indexOf(' ',sle);
						if (seo != -1) {
							if (slop != -1)
								i = seo > slop ? slop : seo;
							else
								i = seo;
						} else
							i = slop; // = -1
							
					} else 		
						i = supportingDataLC.indexOf(delim, sle);
					
					// A delimiter counts only if it lies on the current line. Otherwise the loop
					// stops with sle at the end of the line, so for example "Hostname: alpha1" at
					// the end of a line still gives "alpha1".
					sle = supportingDataLC.indexOf('\n', sle); // end of line
					if (i != -1 && i <= sle)	{			 						
						sle = i;
						stepnum--;
					} else 
						break;
				}
			}
			// extract
			if (sle != -1)
				sld = supportingData.substring(slo,sle).trim();
			else
				sld = supportingData.substring(slo).trim();

			// sld is non-null here even when empty, so a caller can tell a key that is present but
			// blank from one that is absent.
			if (sld.length() > 0)  {
				
				// The exclusion text is matched against the original case of the value, not the
				// lowercased copy.
				if (msgkey != null && (exclude == null || 
						-1 == sld.indexOf(exclude))) {
					put(msgkey, sld);
			     	
				}
					
			System.out.println("Found " + key + " = " + sld);
			}
		}
		
		return sld;
	}
	
	/**
	 * A fixed label that is the same for every WEBES message.
	 */
	@Override
	public String getProblemArea() {
		
		return "WEBES problem";
	}	
	
	
	/**
	 * A manual run that loads the settings and native library in the order shown, then prints the
	 * message built from a sample map.
	 */
	public static void main(String[] argv) {
		
		// the mapping reads the program's settings, set up as the service does
		try {
			EnvironmentInfo.setRoot();
			// the native library in the root folder, where Windows finds it by itself
			System.load(new File(EnvironmentInfo.root, System.mapLibraryName("crsmJNI")).getPath());
			CRSmain.translator = new LocalizedString("CRSerrorMessages");
			ARSException.setLocalizedHandler(CRSmain.translator);
			CRSsettings.createLoggerSettings();
			CRSsettings.createSettings();
			CRSsettings.init();
		} catch (Exception e) {
			System.out.println(e.toString());
			return;
		}
		WebesProblemTable t = new WebesProblemTable();
		
		
		// The sample log contains none of the searched keys and there is no Subject, so the title
		// becomes "WEBES Logged Entry", the subtype is webes and no TEST flag is set.
		Hashtable<String, String> test = new Hashtable<String, String>();
		
		test.put("log_info", "log info contents to PHONE_NOTES");
		test.put("node_name", "node name to SYSTEM_NAME");
		test.put("route_code", "route code to ROUTE_CODE");
	
		
		Message m = t.createWebesProblemMsg(test);
		
		System.out.println(m.toString());
		
	}

}

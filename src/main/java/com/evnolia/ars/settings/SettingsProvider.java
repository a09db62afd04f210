/*
 * Applies a posted settings form before the page is rendered. Only a request that carries the
 * submit-signal key is applied. Each form field that names a registered Setting and differs from
 * its current string value is stored, written to the audit log, and raises the restart flag. Some
 * names also update dependent settings in both the table and vars, so the superclass renders the
 * new values.
 */
package com.evnolia.ars.settings;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.Util;
import com.evnolia.ars.crs.CRSsettings;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.AuditUser;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SettingsProvider extends SubstitutionEngine
{
	private String m_submitSignal;

	public SettingsProvider(String htmlDir, String configFile, String submitSignal)
		throws FileNotFoundException
	{
		super(htmlDir, configFile, true);
		m_submitSignal = submitSignal;
	}

	@Override
	public HttpResponse processHttp(Hashtable<String, String> vars) throws Exception
	{
		if ( vars.containsKey(m_submitSignal) )
		{
			// Both senders are read before any field is applied, so setSender compares against the
			// values from before this request, whatever order the hash enumeration visits fields
			// in.
			String localSender = Settings.get("LOCAL_SENDER").getStringValue();
			String remoteSender = Settings.get("REMOTE_SENDER").getStringValue();
			Enumeration e = vars.keys();
			while ( e.hasMoreElements() )
			{
				String settingName = (String) e.nextElement();
				Setting setting = Settings.get(settingName);
				if ( setting == null )
					continue;

				String newValue = vars.get(settingName);
				if ( setting.getStringValue().equals(newValue) == false )
				{
					setting.setValue(newValue);
					AuditUser.write(vars, new StringBuilder("changed ").append(settingName).append(" to ").append(newValue).toString());
					// A changed UNIQUEID_FROMIP recomputes UNIQUE_ID and puts it in vars as well
					// as in the setting, so the rendered page shows the new id.
					if ( settingName.equals("UNIQUEID_FROMIP") )
					{
						String uniqueId = CRSsettings.getIntegralSystemNumber();
						vars.put("UNIQUE_ID", uniqueId);
						Settings.get("UNIQUE_ID").setValue(uniqueId);
					}
					else if ( settingName.equals("LOCAL_SMTP") )
						setSender("LOCAL_SENDER", localSender, newValue, vars);
					else if ( settingName.equals("REMOTE_SMTP_SERVER") )
						setSender("REMOTE_SENDER", remoteSender, newValue, vars);
					// Every changed setting raises this flag, not only the special cases above.
					Settings.get("RESTART_REQUIRED").setValue(1);
				}
			}
		}
		return super.processHttp(vars);
	}

	/**
	 * Rebuilds a sender from the system name and the new SMTP value only when the form gave no
	 * sender or left it equal to the old one. A sender the user edited in the same post is kept.
	 */
	private void setSender(String setting, String oldSender, String newValue, Hashtable<String, String> vars) throws ARSException
	{
		String newSender = vars.get(setting);
		if ( newSender == null || oldSender.equals(newSender) )
		{
			String sender = Util.formEmailFromAddress(CRSsettings.getSystemName(), newValue);
			vars.put(setting, sender);
			Settings.get(setting).setValue(sender);
		}
	}
}

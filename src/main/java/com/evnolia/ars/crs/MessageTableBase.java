/*
 * Provides the string Hashtable that message tables store their fields in. Static helpers hand
 * machine-name and XML escaping work to Util and XMLdata, and instance helpers send logging to
 * SystemLog and read settings.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.Util;
import com.evnolia.ars.XMLdata;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.util.Hashtable;
import java.util.logging.Level;

/*
 * Message table stored headers and variable sections of an OSEM		
 */
public class MessageTableBase extends Hashtable<String, String>
{
	
    private static final long serialVersionUID = -4732513437859119576L;

	protected static String getMachineName(String addr)
	{
		return Util.getMachineName(addr);
	}

	protected static String XMLencode(String string)
	{
		return XMLdata.encode(string);
	}
		
	protected static String XMLdecode(String string)
	{
		return XMLdata.decode(string);
	}

	protected void errorLog(Exception e)
	{
		SystemLog.error(e);
	}

	protected void finestLog(String s)
	{
		SystemLog.logger.finest(s);
	}

	protected void infoLog(String s)
	{
		SystemLog.info(s);
	}

	protected void infoLog(String mid, String s)
	{
		SystemLog.info(mid, s);
	}
	
	protected boolean isLoggable(Level level)
	{
		return SystemLog.logger.isLoggable(level);
	}
	
	protected String getSetting(String settingName)
	{
		// Returns null when reading the setting throws; the exception is logged and not rethrown.
		String rval = null;
		try 
		{
			rval = Settings.get(settingName).getStringValue();
		} catch(Exception e) 
		{
			SystemLog.error(e);
		}
		return rval;
	}
}

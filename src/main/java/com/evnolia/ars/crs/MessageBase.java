/*
 * Provides logging and setting lookups shared by serializable message types; getUniqueID reads
 * UNIQUE_ID through getSetting and falls back to the integral system number.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.io.Serializable;

public class MessageBase implements Serializable
{
    private static final long serialVersionUID = -4236688508706230292L;

    protected void fineLog(String s)
	{
    	SystemLog.logger.fine(s);
	}
	
	protected void errorLog(Exception e)
	{
    	SystemLog.error(e);
	}

    protected String getSetting(String settingName)
    {
        // Stays null if the lookup throws, after the exception is logged.
        String rval = null;
        try {
            rval = Settings.get(settingName).getStringValue();
        }catch (Exception e){
            SystemLog.error(e);
        }
        return rval;
    }

    protected String getUniqueID()
    {
        String uniqueID = getSetting("UNIQUE_ID");
        if ( uniqueID == null )
        	uniqueID = CRSsettings.getIntegralSystemNumber();
        return uniqueID;
    }
}

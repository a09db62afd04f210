package com.evnolia.ars.crs;

import com.evnolia.ars.ConfigWizard;
import com.evnolia.ars.crs.ih.cim.CimIH;
import com.hp.svctools.hpsim.HPSIMEndpoint;

import java.util.Hashtable;

/**
 * Provides substitutions in <code>commands.htm</code> based on the
 * occurrence and state of custom commands.
 */
public class Commands extends ConfigWizard
{
    /**
     * Constructs a new <code>Commands</code> instance
     *
     * @param url url of substitution set this object can perform
     * @param htmlFileName file name of html file this object can perform substitutions on
     * @param vals array of strings containing placeholders that this object can substitute.
     */    
    public Commands(String url, String htmlFileName, String[] vals) throws java.io.FileNotFoundException
    {
	super(url, htmlFileName, vals);
    }

    /**
     * Answers these four placeholders from live state as "true" or "false", matched
     * case-insensitively. OUTBOUND_EXISTS is the inverse of isLocalOnly. Any other placeholder
     * goes to ConfigWizard.
     */
    public String substitutePlaceholder(String placeholder, Hashtable values) 
  	{
		if(placeholder.equalsIgnoreCase("HEALTH_CHILDREN"))
		{
			return CRSmain.health.haveChildren() ? "true" : "false";
		}
		else if(placeholder.equalsIgnoreCase("XE_EXISTS"))
		{
			return CimIH.plugXE.exists() ? "true" : "false";
		}
		else if(placeholder.equalsIgnoreCase("HPSIM_EXISTS"))
		{
			return HPSIMEndpoint.isActive() ? "true" : "false";
		}
		else if(placeholder.equalsIgnoreCase("OUTBOUND_EXISTS"))
		{
		    return Outbound.isLocalOnly() ? "false" : "true";
		}
		else 
		{
		    return super.substitutePlaceholder(placeholder, values);
		}
    }
}

/*
 * Records who did what. The user is the connectingHost entry of the given table, or unknown user
 * when it is absent, and each line goes to the system log at info level and to the AUDIT_USER
 * tracer at finest.
 */
package com.evnolia.ars.logging;

import java.util.Hashtable;
import java.util.logging.Logger;

public class AuditUser
{
    public static void write(java.util.Hashtable v, String action)
    {
	  	String user = getUser(v);
        SystemLog.info("USER: "+user+" "+"ACTION: "+action);
        m_tracer.finest("USER: "+user+" "+"ACTION: "+action);
    }

    private static String getUser(java.util.Hashtable v)
    {
		 String user = null;
		 
		 if(v.containsKey("connectingHost"))
			 user = (String)v.get("connectingHost");
		 else
		   user = "unknown user";
    
		 return user;
    }
    
    private static Logger m_tracer = Trace.getTracer("AUDIT_USER");

}

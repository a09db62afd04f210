/*
 * Builds named trace loggers. getTracer returns any logger already registered under the name.
 * Otherwise it makes one with a console handler and, when the setting named after the tracer is
 * true, a rotating file handler at the LOG_LEVEL level, or sets level OFF when it is not. Loggers
 * built here are kept in m_tracers so updateTracers can switch them after settings change.
 */
package com.evnolia.ars.logging;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.settings.EnumeratedSetting;
import com.evnolia.ars.settings.Setting;
import com.evnolia.ars.settings.Settings;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Trace
{

    private Trace(String name) throws java.lang.Exception
    {
		
		if(SystemLog.logger != null)
		{
		    ConsoleHandler ch = new ConsoleHandler();
		    Formatter f = new CRSMlogFormatter();
		    ch.setFormatter(f);
		    ch.setLevel(Level.ALL);

		    m_logger = Logger.getLogger(name);
		    m_logger.setUseParentHandlers(false);
		    m_logger.addHandler(ch);

		    EnumeratedSetting s = new EnumeratedSetting(name,new String[]{"false","true"},false,0);

		    String levelString = null;
		    Setting setting = Settings.get("LOG_LEVEL");
		    if(setting!=null)
		        levelString = setting.getStringValue();
		    // Defaults to FINEST here, where SystemLog defaults to INFO.
		    if(levelString == null || levelString.equals("")) 
		        { levelString = "FINEST"; }

		    
		    if(s.getStringValue().equalsIgnoreCase("true"))
		    {
				
		        String n = Settings.get("LOG_NAME").getStringValue();
		        int size = Settings.get("LOG_FILE_SIZE").getIntValue();
		        int max = Settings.get("LOG_MAX_FILES").getIntValue();
				
		        // %t is the folder SystemLog.open set, so a tracer named AUDIT_USER writes files
		        // such as <LOG_NAME>_trace_AUDIT_USER.0.log.
		        FileHandler fh = new FileHandler("%t/"+n+"_trace_"+name+".%g.log",size,max,true);
		        fh.setFormatter(f);
		        fh.setLevel(Level.ALL);
		        m_logger.addHandler(fh);
				m_logger.setLevel(Level.parse(levelString)); 

		    }
		    else
		    {
		        // With level OFF, even the console handler receives nothing.
		        m_logger.setLevel(Level.OFF);
		    }
		}
		else
		{
			throw (new NullPointerException("SystemLog.logger not initialized"));
		}
    }
	static public Logger getTracer(String name)
    {
        // Any existing logger with this name is returned as is, including ones not made here, and
        // gets no handlers added.
        Logger l = LogManager.getLogManager().getLogger(name);
        if(l != null)
            return(l);

        try
        {
            Trace t = new Trace(name);

            Logger lo = t.m_logger;
            synchronized(m_tracers)
			{
				m_tracers.addElement(lo);
			}
			
            return(lo);
        }
        catch(java.lang.Exception e)
        {
            // On failure a plain logger is returned, with parent handlers and no trace setup, and
            // TRACE_ROOT failures print no stack trace.
            System.out.println("Trace exception: "+e.toString()+" "+name);
            if(!name.equals("TRACE_ROOT"))
              e.printStackTrace();

            return(Logger.getLogger(name));
        }
    }
	
	/**
	 * Switches each kept tracer to ALL or OFF from its setting, ignoring LOG_LEVEL. A setting that
	 * throws leaves that tracer's level unchanged.
	 */
	static public void updateTracers()
	{
		synchronized(m_tracers)   
		{		
			Enumeration e = m_tracers.elements();
			
			while(e.hasMoreElements())
			{
				Logger l = (Logger) e.nextElement();
				String name = l.getName();
				LogManager lm = LogManager.getLogManager();
				lm.getLogger(name);
				try
				{
					EnumeratedSetting s = new EnumeratedSetting(name,new String[]{"false","true"},true,0);
					if(s.getStringValue().equalsIgnoreCase("true"))
					{
						l.setLevel(Level.ALL);
						SystemLog.logger.fine("ALL name = "+name+" value = "+s.getStringValue());
					}
					else
					{
						l.setLevel(Level.OFF);
						SystemLog.logger.fine("OFF name = "+name+" value = "+s.getStringValue());
					}
				}catch(ARSException ignore) {}
			}
		}
	}

	/**
	 * The shared instance comes from the private no-argument constructor, so its m_logger is null.
	 */
	static public Trace getInstance()
  	{
		return(m_this);
	}

	private Trace()
	{
	}

    static private Trace m_this = new Trace();

    static private Vector<Logger> m_tracers = new Vector<Logger>();

    private Logger m_logger;
}

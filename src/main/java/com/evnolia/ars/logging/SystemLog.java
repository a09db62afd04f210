/*
 * Static front end to java.util.logging. Until open runs, logger is an init logger writing to the
 * console. open swaps in the crsm logger with rotating files under the logs folder and an optional
 * console, sets its level, and sets m_active. Every helper here logs only while m_active is true,
 * but logger is public and direct calls on it skip that check.
 */
package com.evnolia.ars.logging;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.settings.Settings;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class SystemLog
{
	
	/**
	 * LOG_ACTIVE counts as on only when it is exactly true.
	 */
	public static void open() throws Exception
	{
		String levelString = Settings.get("LOG_LEVEL").getStringValue();
		String consoleString = Settings.get("LOG_CONSOLE").getStringValue();
		int fileSize = Settings.get("LOG_FILE_SIZE").getIntValue();
		int fileMax = Settings.get("LOG_MAX_FILES").getIntValue();
		boolean active = Settings.get("LOG_ACTIVE").getStringValue().equals("true");

		open(levelString, consoleString, fileSize, fileMax, active);
	}

	/**
		 opens the system log with the given level, console setting,
		 file size and file count.
		 */

	public static void open(String levelString, String consoleString, 
									int fileSize, int fileMax, boolean active) throws Exception
	{
		String logName = "RSM_log";
		LogManager lm = LogManager.getLogManager();
		Logger l = lm.getLogger(CRSM);

		// an existing crsm logger causes the whole logging configuration to be reset
		if(l != null)
		{
			lm.reset();
		}

		logger = Logger.getLogger(CRSM);

		File logDir = new File(EnvironmentInfo.root + "/logs");
		
		// mkdir creates only the last folder, so the root folder must already exist.
		if (!logDir.isDirectory() && !logDir.mkdir())
		{
			String e = "?? -- Unable to create " + EnvironmentInfo.root + "/logs"
				+ " folder";
			System.out.println(e);
			throw(new IOException(e));
		}

		if(levelString == null || levelString.equals("")) 
			{ levelString = "INFO"; }    

		logger.setUseParentHandlers(false);
		// Level.parse accepts names such as FINE or numbers and throws on anything else.
		logger.setLevel(Level.parse(levelString));

		// This must come before the FileHandler below, whose %t expands to this property. The
		// property is JVM-wide, so tracer files land in the same folder.
		System.getProperties().put("java.io.tmpdir",logDir.getAbsolutePath());
		
		// Rotates across fileMax files of about fileSize bytes each, appending to existing ones.
		// With fileMax 3 the files are RSM_log.0.log to RSM_log.2.log.
		FileHandler fh = new FileHandler("%t/"+logName+".%g.log",fileSize,fileMax,true);

		m_formatter = new CRSMlogFormatter();
		fh.setFormatter(m_formatter);
		// Handlers accept all levels, so the logger level alone decides what is written.
		fh.setLevel(Level.ALL);

		logger.addHandler(fh);
		
		if(consoleString!=null && consoleString.equalsIgnoreCase("yes"))
		{
			 ConsoleHandler ch = new ConsoleHandler();
			 ch.setFormatter(m_formatter);
			 ch.setLevel(Level.ALL);
			 logger.addHandler(ch);
		}
		
		// Set last, so a failure above leaves the previous state in place.
		m_active = active;

	}

	/**
	 * Only the logger level changes; handlers and m_active stay as they are.
	 */
	public static void updSystemLogLevel()
	{
		try
		{
				String levelString = Settings.get("LOG_LEVEL").getStringValue();
				if(levelString == null || levelString.equals("")) 
					{ levelString = "INFO"; }    
				
				logger.setLevel(Level.parse(levelString));		
		}
		catch(ARSException e)
		{
			error(e);
		}
	}
	
	/**
	 * The whole stack trace becomes one severe record, and the formatter puts each frame back on
	 * its own line.
	 */
	public static void error(Throwable e)
	{
		if(m_active)
		{
			CharArrayWriter b = new CharArrayWriter();
			PrintWriter out = new PrintWriter(b);

			e.printStackTrace(out);

			error(b.toString());
		}
	}

	public static void error(Throwable e,Object x)
	{
		if(m_active)
		{
			CharArrayWriter b = new CharArrayWriter();
			PrintWriter out = new PrintWriter(b);

			// A Message adds its MESSAGE_ID in front when it has one.
			if(x instanceof com.evnolia.ars.crs.Message)
			{
				String msgId = ((Message)x).getValue("MESSAGE_ID");
				if(msgId != null)
				{
					out.write(msgId+" ");
				}
			}
			
			e.printStackTrace(out);

			error(b.toString());

			out.close();
			b.close();
		}
	}

	public static void error(String msg)
	{
		if(m_active)
		{
			logger.severe(msg);
		}
	}

	public static void error(String messageid, String msg)
	{
		info(messageid+" "+msg);
	}	
	
	public static void error(String messageid, String somestring, String msg)
	{
		info(messageid+" "+somestring+" "+msg);
	}	

	public static void error(String messageid, String somestring, Throwable e)
	{
		if(m_active)
		{
			CharArrayWriter b = new CharArrayWriter();
			PrintWriter out = new PrintWriter(b);

			out.write(messageid+" "+somestring+"\n" );

			e.printStackTrace(out);

			error(b.toString());

			out.close();
			b.close();
		}
	}	

	public static void info(String msg)
	{
		if(m_active)
		{
			logger.info(msg);
		}
	}
	
	public static void info(String messageid, String msg)
	{
		info(messageid+" "+msg);
	}
	
	public static void info(String messageid, String somestring, String msg)
	{
		info(messageid+" "+somestring+" "+msg);
	}

	public static void warn(String msg)
	{
		if(m_active)
		{
			logger.warning(msg);
		}
	}

	public static void warn(String messageid, String msg)
	{
		info(messageid+" "+msg);
	}
	
	public static void warn(String messageid, String somestring, String msg)
	{
		info(messageid+" "+somestring+" "+msg);
	}

	private static boolean m_active = false;
  private static Formatter m_formatter = null;
	private static String CRSM = "crsm";
	static public Logger logger = null;

	/**
	 * Gives logger a console-only value before open, which Trace's constructor requires.
	 */
	static
	{
		ConsoleHandler ch = new ConsoleHandler();
		Formatter f = new SimpleFormatter();
		ch.setFormatter(f);
		ch.setLevel(Level.ALL);
		logger = Logger.getLogger("init");
		logger.setUseParentHandlers(false);
		logger.addHandler(ch);
	}	
}

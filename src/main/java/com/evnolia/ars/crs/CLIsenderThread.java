package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/** Thread to send messages using a problem report CLI.
 A command line is executed by the JVM to process problem reports
 and heartbeats. The message table is written to a temporary 
 file prior to CLI execution. The CLI program must export the file
 (or copy the contents) in execution or that data is lost.
*/
public class CLIsenderThread extends SenderThread
{
	public CLIsenderThread(String commandPR, String commandHB, String textType,
		String folder, String name)
	throws ARSException
	{
		// The queue is created first because both temp file paths below are built from its folder.
		m_queue = new MessageQueue(folder, name);

		m_commandPR = Settings.get(commandPR).getStringValue();
		m_commandHB = Settings.get(commandHB).getStringValue();
		m_tracer.finest("Will execute " + m_commandHB + " for heartbeat CLI and "
			+ m_commandPR + " for problem report");

		String sep = EnvironmentInfo.getFileSeparator();
		m_tempFile = m_queue.getFolderDir() + sep + PRIMARY_FILE_OUT;
		// Null when the alternate mapping file could not be loaded; then no alternate file is
		// written and argument {1} is null.
		m_tempAlternate = getAlternateFileName(sep);
		m_tracer.finest("Will write problem report to " + m_tempFile + " for CLI");

		// Text type 0 selects plain text; every other value selects XML.
		switch (Settings.get(textType).getIntValue())
		{
		case CRSsettings.CLI_PLAIN:
			m_problemReportWriter = new PlainTextProblemReportWriter();
			break;
		default:
			m_problemReportWriter = new XMLproblemReportWriter();
			break;
		}
		setName("CLIsenderThread");
	}

	/**
	 * Writes the payload to the temp file, runs the CLI chosen by table type, then acknowledges
	 * the receiver. Returns false whenever it does not throw.
	 */
	protected boolean send(Message m)
	throws Exception
	{
			SystemLog.logger.fine("Executing external command");

			// get the problem report table with significant data
			MessageTable t = m.getPayload();			
			
			PrintWriter out = null;
			try
			{
				// The same temp file is overwritten for every message, so the CLI must consume or
				// copy it before the next send.
				out = new PrintWriter(new FileOutputStream(m_tempFile));
				m_problemReportWriter.writeText(out, t);
			}
			finally
			{
				if (out != null)
					out.close();
			}

			// get CLI arguments from payload and prepend file names  
			Object[] significantVars = t.getSignificantData();
			Object[] vars = getVars(significantVars);

			// execute the CLI
			String commandLine = getCommandLine(t);
			String command = MessageFormat.format(commandLine, vars);
			// A template that formats to blank skips the CLI, but the receiver is still
			// acknowledged.
			if (command.trim().equals(""))
			{
				m_tracer.finest("No command execution because command line is blank");
			}
			else
			{				
				if(m_tempAlternate != null){
					// The alternate file is written only when a command will actually run.
					makeAlternateFile(t, vars);
				}
				// The full formatted string is only traced; the process gets per-token arguments,
				// so a value containing spaces stays a single argument.
				execute(command, formatArguments(commandLine, vars));
			}
			
			// acknowledge execution
			XMLreceiver x = m.getReceiver();
			if (x != null)
				x.receiveXML(m,null);
		
			return false;
	}
	
	/**
	 * Each mapping key is resolved first as a table key, then as a numeric index into vars (0 and
	 * 1 are the temp paths, 2 onward the significant data). Keys that resolve to neither are
	 * skipped.
	 */
	private void makeAlternateFile(MessageTable t, Object[] vars) throws Exception{
		

		Enumeration e = m_alternateProps.keys();
		while(e.hasMoreElements()){
			String key = (String)e.nextElement();
			String val = "";
			
			if(t.containsKey(key)){
				val = t.get(key);
			}else if(key.matches("^\\d+$")){
				int numKey = Integer.parseInt(key);
				if(numKey < vars.length){
					val = (String)vars[numKey];
				}else{
					SystemLog.logger.fine("Unable to find value for key in alternate names file. Key: " + key);
					continue;
				}
			}else{
				SystemLog.logger.fine("Unable to find value for key in alternate names file. Key: " + key);
				continue;
			}
			String alternateKey = (String)m_alternateProps.get(key);
			// m_alternateOut is never cleared, so a value stored for an earlier message stays in
			// the file when a later message cannot resolve that key.
			m_alternateOut.put(alternateKey , val);
			m_tracer.finest("Mapped " + key + " to " + alternateKey);
		}
		
		FileOutputStream out = null;
		try{
			out =  new FileOutputStream(m_tempAlternate);
			m_alternateOut.store(out, "File created by CRSM");
		}finally{
			if (out != null)
				out.close();
		}
		
	}
	
	/**
	 * ALT_MAP_FILE is a relative path, so it is resolved against the working directory. Returns
	 * the alternate output path in the queue folder, or null if loading fails.
	 */
	private String getAlternateFileName(String sep){
		FileInputStream in = null;
		String status = null;
		try {
			in = new FileInputStream(ALT_MAP_FILE);;
			m_alternateProps.load(in);
			status =  m_queue.getFolderDir() + sep + ALT_FILE_OUT;
		} catch (IOException e) {
			m_tracer.finest("The " + ALT_MAP_FILE + " file does not exist. No alternates will be provided in command line processing");
		}finally{
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return status;
	}

	/** Prepends the temp file names to the significant data.
	 @param significantData the significant data fields of the message table
	*/
	private Object[] getVars(Object[] significantData)
	{
		// create new array for CLI arguments
		Object[] vars = new Object[significantData.length + 2];
		
		// make temp file names the first args for CLI
		vars[0] = m_tempFile;
		// May be null, in which case MessageFormat renders {1} as "null".
		vars[1] = m_tempAlternate;
		
		// append significant data fields to CLI arg list		
		for (int i = 2; i < vars.length; i++)
			vars[i] = significantData[i - 2];

		// Example: two significant fields give {tempFile, tempAlternate, field0, field1}, so the
		// fields are {2} and {3}.
		return vars;
	}

	/** Returns the proper message template.
	 @param t the message table, which may be a HeartbeatTable or a problem report
	*/
	private String getCommandLine(MessageTable t)
	{
		// Only a HeartbeatTable uses the heartbeat command; every other table uses the problem
		// report command.
		if (t instanceof HeartbeatTable)
			return m_commandHB;
		else
			return m_commandPR;
	}

	/** Splits the command template into arguments and formats each one,
	 so that every substituted value stays within its own argument.
	 @param template the command line template
	 @param vars the values for the template
	*/
	private static String[] formatArguments(String template, Object[] vars)
	{
		List<String> args = new ArrayList<String>();
		// Splits on whitespace only; quotes in the template do not group tokens.
		StringTokenizer st = new StringTokenizer(template);
		while (st.hasMoreTokens())
		{
			// Each token is formatted on its own and empty results are dropped. Example: "send {0}
			// {2}" becomes "send", the temp file path, and the first significant field.
			String arg = MessageFormat.format(st.nextToken(), vars);
			if (arg.length() > 0)
				args.add(arg);
		}
		return args.toArray(new String[args.size()]);
	}

	/** Runs the external command and traces its output.
	*/
	private void execute(String cmd)
	throws Exception
	{
		execute(cmd, null);
	}

	/** Runs the external command given as separate arguments and traces its output.
	*/
	private void execute(String cmd, String[] cmdArray)
	throws Exception
	{

		m_tracer.finest("CLI is preparing to execute " + cmd);
		try
		{
			// With no argument array the single string is passed to exec.
			Process p = (cmdArray == null || cmdArray.length == 0)
				? Runtime.getRuntime().exec(cmd)
				: Runtime.getRuntime().exec(cmdArray);
			drainErrorStream(p);

			InputStreamReader r = new InputStreamReader(p.getInputStream());
			BufferedReader br = new BufferedReader(r);
			try {
			if (br != null) {
				String line = null;
				StringBuffer b = new StringBuffer();
				// Stdout is drained before waitFor so the child cannot stall on a full output
				// pipe.
				while ((line = br.readLine()) != null) {
					b.append(line + "\r\n");
				}
				br.close();
				m_tracer.finest("Command output:\r\n" + b.toString());
			}

			// wait for the command to finish
			p.waitFor();
			m_tracer.finest("Successfully executed command");
			} finally {
				br.close();
				p.getOutputStream().close();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw e;
		}
	}

	/** Reads and discards the error stream of the process on a separate thread.
	*/
	private static void drainErrorStream(Process p)
	{
		final InputStream err = p.getErrorStream();
		Thread t = new Thread("CLI stderr")
		{
			public void run()
			{
				byte[] buf = new byte[1024];
				try {
					while (err.read(buf) != -1) {
					}
				} catch (IOException e) {
				} finally {
					try {
						err.close();
					} catch (IOException e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/////////////////////////
	////////// Inner classes

	public interface ProblemReportWriter
	{
		/**
		 * Writes the table to out; the caller opens and closes the stream.
		 */
		public void writeText(PrintWriter out, MessageTable t);
	}

	public class XMLproblemReportWriter implements ProblemReportWriter
	{
		public void writeText(PrintWriter out, MessageTable t)
		{
			m_tracer.finest("Writing problem report in XML for CLI");
			t.toXMLstream(out);
		}
	}

	public class PlainTextProblemReportWriter implements ProblemReportWriter
	{
		public void writeText(PrintWriter out, MessageTable t)
		{
			m_tracer.finest("Writing problem report in plain text for CLI");
			out.print(t.toString());
		}
	}

	//////////////////////////////////////////////////////
	/////////////////// member data
	//////////////////////////////////////////////////////

	private ProblemReportWriter m_problemReportWriter;
	private String m_commandPR;		// command line for problem report
	private String m_commandHB;		// command line for heartbeat

	private String m_tempFile; 
	private String m_tempAlternate;

	/**
	 * Loaded once in the constructor: table key or argument index mapped to the name used in the
	 * alternate file.
	 */
	private Properties m_alternateProps = new Properties();
	/**
	 * Accumulates the mapped values across messages and is stored to the alternate file.
	 */
	private Properties m_alternateOut =  new Properties();

	private static Logger m_tracer = Trace.getTracer("TRACE_CLI");
	
	private static final String ALT_MAP_FILE = "alternateNames.props";
	private static final String ALT_FILE_OUT = "tempAlternate.props";
	private static final String PRIMARY_FILE_OUT = "tempFile.txt";
}

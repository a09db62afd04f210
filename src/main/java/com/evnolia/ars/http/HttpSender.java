/*
 * Sends an HTTP request over one URLConnection opened in the constructor and returns a
 * BufferedReader on the response. The plain post and get methods run on the caller's thread. The
 * timed ones store the operation and payload in fields, start this object as a thread and wait on
 * its monitor, while run posts, records the reader or exception and notifies. A Thread starts only
 * once, so each timed call needs a new sender.
 */
package com.evnolia.ars.http;

import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.crs.ProblemTable;
import com.evnolia.ars.crs.TimerThread;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpSender extends Thread
{
	public HttpSender(String urlString ) throws MalformedURLException,IOException
	{
		init(urlString);
		System.getProperties().put( "firewallSet", "false" );
		System.getProperties().put( "http.proxyHost", "" );
		setName("HttpSender");
	}
	public void run()

	{
		// If registration fails, run never notifies, so the waiting caller only returns once its
		// wait loop runs out, and then it reports a timeout.
		if (TimerThread.registerThread(this))
		{
			try			{
				// Only postXMLTimed with a ProblemTable sets m_pName and m_pValue, so on this
				// string path they are null and postXML adds no extra header.
				if (m_timedOperation == POST_XML && m_form != null)
				{
					m_reader = postXML(m_form, m_pName, m_pValue);
				}
				else if (m_timedOperation == POST_XML && m_problemTable != null)
				{
					m_reader = postXML(m_problemTable, m_pName, m_pValue);
				}
				else if (m_timedOperation == POST_FORM)
				{
					m_reader = postForm(m_form);
				}	else
				{
					SystemLog.logger.warning("Program error in HttpSender. Unknown operation");
					throw(new IOException("Program error in HttpSender. Unknown operation"));
				}

				m_timedDone = true;
			}
			catch (IOException e)			{
				m_timedException = e;
			}
			finally			{
				// The waiter sets m_abandoned while holding this monitor, so either this notify
				// delivers the result or the caller has already given up.
				synchronized(this)  {
					// If the caller has already given up, nobody will read the response.
					if (m_abandoned && m_reader != null)
					{
						try
						{
							m_reader.close();
						}
						catch (IOException e)
						{
							SystemLog.logger.warning("HttpSender could not close response: " + e);
						}
					}
					this.notify();
				}
			}

			TimerThread.removeThread(this);
		}
	}
	public BufferedReader postXML( String xmlDoc, String pName, String pValue ) throws IOException
	{
		// Request headers must be set before postForm opens the output stream, because
		// URLConnection rejects them once connected.
		m_connect.setRequestProperty("content-type","text/xml"); //force the content type to XML
		if (pName != null)
		{
			m_connect.setRequestProperty(pName, pValue);  // set the profile if provided
		}
		return( postForm( xmlDoc ));
	}

	public BufferedReader postXML( ProblemTable t, String pName, String pValue ) throws IOException
	{
		m_connect.setRequestProperty("content-type","text/xml"); //force the content type to XML

		if (pName != null && pValue!=null)
		{
			m_connect.setRequestProperty(pName, pValue);  // set the profile if provided
		}

		m_connect.setDoOutput( true );

		PrintWriter pw = new PrintWriter(m_connect.getOutputStream());

		t.toXMLstream(pw);

		pw.flush();

		pw.close();

		return( getResults());

	}
	public BufferedReader postXMLTimed( ProblemTable t, String pName, String pValue ) throws IOException
	{
		m_pName = pName;
		m_pValue = pValue;
		return( doTimedOperation( POST_XML, t ));
	}
	public BufferedReader postXMLTimed( String form ) throws IOException
	{
		return( doTimedOperation( POST_XML, form ));
	}

	public BufferedReader postForm( String form ) throws IOException
	{
		m_connect.setDoOutput( true );

		PrintWriter out = new PrintWriter( new BufferedWriter( new OutputStreamWriter( m_connect.getOutputStream( ))), true );
		out.write( form );
		out.close( );
  	// Get response data.
			return( getResults( ));

	}


	public BufferedReader postFormTimed( String form ) throws IOException
	{
		return( doTimedOperation( POST_FORM, form ));
	}

	public  BufferedReader getPage() throws IOException,MalformedURLException
	{
		// init enabled output, so it is switched off here, and an HTTP connection without output
		// sends a GET.
		m_connect.setDoOutput( false );
  		// Get response data.

		return( getResults( ));
	}

	/**
	 * Synchronized so run cannot reach its notify before liteWait releases the monitor inside
	 * wait, so the wakeup is never lost. An exception from run is rethrown first, and a run that
	 * has not finished counts as a timeout.
	 */
	private synchronized BufferedReader doTimedOperation( int operation, String form ) throws IOException
	{
		m_timedOperation = operation;
		m_form = form;
		start();
		try
		{
			liteWait();
			if (m_timedException != null)
				throw( m_timedException );
			else if (!m_timedDone)
			{
				m_abandoned = true;
				throw(new IOException("HttpSender timed out"));
			}
			else
				return(m_reader);
		}
		catch (InterruptedException e)
		{
			// Marking the call abandoned makes run close the response when it later finishes.
			m_abandoned = true;
			throw(new IOException("HttpSender interrupted"));
		}
	}
	private synchronized BufferedReader doTimedOperation( int operation, ProblemTable t ) throws IOException
	{
		m_timedOperation = operation;
		m_problemTable = t;
		start();
		try
		{
			liteWait();
			if (m_timedException != null)
				throw( m_timedException );
			else if (!m_timedDone)
			{
				m_abandoned = true;
				throw(new IOException("HttpSender timed out"));
			}
			else
				return(m_reader);
		}
		catch (InterruptedException e)
		{
			m_abandoned = true;
			throw(new IOException("HttpSender interrupted"));
		}
	}

	/**
	 * Counts requested time in 2000 ms slices, so a MAX_WAIT of 180000 allows at most 90 of them.
	 * A notify ends a slice early, and stopping Outbound ends the loop as a timeout.
	 */
	private void liteWait() throws InterruptedException
	{
		for (int wa = 0; wa < MAX_WAIT && !m_timedDone && m_timedException == null && Outbound.isRunning(); wa+=2000)
		{
			wait( 2000 );
		}
	}

	private BufferedReader getResults( ) throws IOException
	{
		// Kept in m_reader as well, so run can close it if the caller has abandoned the request.
		m_reader = new BufferedReader( new InputStreamReader( m_connect.getInputStream( )));
		return( m_reader );
	}

	private void init( String urlString ) throws MalformedURLException,IOException
	{
  	// Create the URL.
		m_url = new URL( urlString );
  	// Get a connection to the URL.
		m_connect = m_url.openConnection( );
  	// Set Doinput to true to use the connection to read data.
		m_connect.setDoInput( true );
  	// Set AllowUserInteraction to false to ensure that no username/password
  	// dialog box appears.
  	// Set DoOutput to true so that we can send data to the server.
		m_connect.setAllowUserInteraction( false );
		m_connect.setDoOutput( true );
	}

	private URL m_url = null;
	private URLConnection m_connect = null;

	private BufferedReader m_reader = null;
	private int m_timedOperation = 0;
	private String m_form = null;
	private ProblemTable m_problemTable = null;

	private IOException m_timedException = null;
	private boolean m_timedDone = false;
	private boolean m_abandoned = false;

	private String m_pName = null;
	private String m_pValue = null;

	static private int POST_XML = 1;
	static private int POST_FORM = 2;

	private static final int MAX_WAIT = 180000;
}

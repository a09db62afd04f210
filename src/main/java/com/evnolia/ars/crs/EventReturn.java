package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Settings;
import org.apache.xerces.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EventReturn
	implements XMLreceiver
{

	/** After returning from CSG... fill in the body
	* of the response to the client with the results (or failure) from
	* the report.
	*/
	public void receiveXML( Message m, BufferedReader in )
	throws ARSException
	{
		String	line;
		boolean	checkStatus;

		SystemLog.logger.fine( "EventReturn receiveXML called" );
		synchronized( this ) {
			if ( in == null ) {
				/* stalled */
				// Already stalled: updating again would forward the status to the subscribers,
				// whose disabled sender hands it back here without results.
				if ( m_status.equals( "Stalled" ) )
					return;
				SystemLog.logger.fine( "EventReturn saw no results from CRG" );
				m_status = "Stalled";
				m_response.addLine( "!!! - results not available" );
				Outbound.sendLocalAlert( "NO_RESULTS", m.getValue( "SERVICE_IDENTIFIER" ) );
				tellClient( m );
				return;
			}

			checkStatus = true;

			try {
				// peek at the start of the results for a status line
				int count = "!!! - ".length();
				char buf[] = new char [count+1];
				in.mark(count);
				int rc = in.read(buf, 0, count);
				in.reset();
				if (rc != -1) {
					String s = new String(buf);
					checkStatus = true;
					if (s.startsWith("!!! - ") || s.startsWith( "*** " ) || s.startsWith( "??? - " )) {
						m_tracer.finest( "CRG returned status line to EventReturn: " + s );
						checkStatus = false;

						if ( s.startsWith( "!!! - " )) {
							m_status = "Undelivered";
							Outbound.sendLocalAlert( "UNDELIVERABLE", m.getValue( "SERVICE_IDENTIFIER") );
						} else if ( s.startsWith( "??? - " )) {
							m_status = "Stalled";
							Outbound.sendLocalAlert( "STALLED", m.getValue( "SERVICE_IDENTIFIER" ) );
						}
					}
				}
			} catch (Exception e) {
				SystemLog.error( e );
				m_response.addLine( "Exception: " + e.toString() );	
			}

			if ( checkStatus ) {
	   		 m_response.addLine( "*** " );
			}


   		// copy the results into the response and collect them for parsing
		String message = new String();
		try {
			while (( line = in.readLine()) != null ) {
				m_response.addLine( line );
				message = message.concat(line);
			}
		} catch (Exception e) {
                	SystemLog.error( e );
			m_response.addLine( "Exception: " + e.toString() );	
        }

		if ( checkStatus ) {
			parse(new InputSource(new StringReader(message))); // parse and update tracking
		}

		tellClient( m );
		}
	}

private void parse(InputSource is)
	{
		// parses the XML stream and gets the results
		Document doc = null;

		// the DOMParser is not threadsafe
		synchronized(CRSmain.DOMParserLock)
		{
			DOMParser _parser = new DOMParser();

			try
			{
			      // no external entities or DTDs
			      _parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			      _parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			      _parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			      _parser.parse(is); //  XML parser studies the stuff in this stream

                        	      doc = _parser.getDocument();
			}
			catch (Exception e)
			{
				SystemLog.error(e);
			}
		}

		if (doc==null) return;

		NodeList nl = doc.getElementsByTagName("notification");
		for (int cursor = 0 ; cursor < nl.getLength() ; cursor++)
		{
			Node notification = nl.item(cursor);
			NodeList cl = notification.getChildNodes();

			String messageID = null;
			String status = null;
			String incidentID = null;
			String incidentIP = null;

			for (int childnum = 0 ; childnum < cl.getLength() ; childnum++)
			{
				Node child = cl.item(childnum);
				String nodename = child.getNodeName();
				Node valueNode = child.getChildNodes().item(0);
				if (valueNode == null)
					continue;	// whitespace or empty element
				String nodevalue = valueNode.getNodeValue();

				if (nodename.equals("MESSAGE_ID"))
					messageID = nodevalue;
				else if (nodename.equals("STATUS"))
					status = nodevalue;
				else if (nodename.equals("INCIDENTID"))
					incidentID = nodevalue;
				else if (nodename.equals("INCIDENTIP"))
					incidentIP = nodevalue;
			}

			if (messageID != null && status != null)
			{
				m_status = status;
				m_messageID = messageID;

				if (incidentIP != null && incidentID != null)
				{
					m_incidentID = incidentID;
					m_incidentIP = incidentIP;
				}
			}
		}
	}

	/** wait for 1st of two things to awaken us
	* (1) Inbound no longer running or the wait timing out
	* (2) the message status being set, which notify()
	* When awakened, the body of the HttpResponse is looking
	* for results.
	* 
	* @return the response for the client
	*/
	public synchronized HttpResponse returnResults( Message m )
	{
		int tm = 0;

		m_done = false;

		Outbound.forward( m );

		while ( Inbound.m_running && ! m_finished ) {
			try {
				tm = liteWait( 2000, tm );
			} catch(Exception e) {
				break;
			}
		}
	
		SystemLog.logger.fine( "EventReturn client awakens" );
		
		synchronized( this ) {
			if ( ! m_finished ) {
				// we timed out and EventReturn message has not yet been set 
        String messageID = m.getValue( "MESSAGE_ID" );
	if (! CRSmain.notifications.updateStatus(messageID, "Delivering"))
				SystemLog.warn( m_loc.localize1( "NOTIFICATION_LATE", messageID ) );

				String ver = m.getValue( "MS_FORM_TYPE_VERSION" );
				if ( ver.equals( "1.0" )) {
					m_response.addLine( "??? - timed out" );
					SystemLog.warn(m_loc.localize("TIMED_OUT"));
				} else {
					m_response.addLine( "*** " );
					m_response.addLine("<?xml version=\"1.0\"?><notifications><notification>" +
								"<MESSAGE_ID>" + m.getValue("MESSAGE_ID") + "</MESSAGE_ID>" +
								"<STATUS>Delivering</STATUS>" +
								"</notification></notifications>");
				}
			}

			m_done = true;
		}
		return( m_response );
	}

	private synchronized int liteWait( int tm, int accum ) throws Exception {
		if ( accum >= m_maxTime )	
			throw( new Exception() );

		int j = m_maxTime - accum;	
		if ( j < tm ) {
			accum = m_maxTime;
			wait( j );
			throw( new Exception() );
		} else {
			accum += tm;
			try {
				wait( tm );
			} catch( Exception e ) {
				throw( e );
			}
		}
		return( accum );
	}
		
		

	/** updates the notification and awakens the client
	* because
	* (1) no results came back
	* (2) the results have been received
	*/
	private void tellClient( Message m )
	{
		String updateTime = m_done? Long.toString( System.currentTimeMillis() ) : "";
		
		String messageID = m.getValue( "MESSAGE_ID" ); 
		if (messageID.equals("") ){	
			SystemLog.error( m_loc.localize1("MSGID_MISSING", "EventReturn.tellClient" ));
		} else {
				if ( m_incidentID != null ) {
					if ( ! CRSmain.notifications.updateIncident( messageID, m_incidentID, m_incidentIP ))
						SystemLog.warn( m_loc.localize1( "NOTIFICATION_MISSING", messageID ));
				}
				if (! CRSmain.notifications.updateStatus( messageID, m_status, updateTime ))
					SystemLog.warn( m_loc.localize1( "NOTIFICATION_MISSING", messageID ));
		}

		if ( m_done )
			SystemLog.warn(m_loc.localize("TOO_LATE"));
		else {
			SystemLog.logger.fine( "Accepted call. Waking up client for message id: " + messageID );
			m_finished = true;
		notify();
	}
 }

   private static int getTimeout()
   {
        try
        {
           int m = Settings.get("CHS_WAIT_TIMEOUT").getIntValue();  // get it from the system parameter
           return 60*1000*m;    // # of minutes * 60 second/minute * 1000 ms/second
        }
        catch (Exception e)
        {
			SystemLog.logger.warning("EventReturn recovered from exception: " + e.toString() );
        }
        return 4*60*1000;    // default to four minutes
    }

	/*=============================================================================================
	 * Private Data Members
	 */
	private LocalizedString m_loc = CRSmain.translator;
	private HttpResponse m_response = new HttpResponse( );
	private String m_status = "Delivered";
	private String m_messageID = null;
	private String m_incidentID = null, m_incidentIP = null;
	private boolean m_finished = false;
	private boolean m_done = true;
	
    private static Logger m_tracer = Trace.getTracer("DELIVER_CRG");

    private static final int m_maxTime = getTimeout();
}

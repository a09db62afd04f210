package com.evnolia.ars.crs;

import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;

import java.io.BufferedReader;
import java.util.Hashtable;
import java.util.logging.Logger;

/* handles HTTP from MS */
/* /ms/eventAsync */
/* handles HTTP from WEBES */
/* qsap.asp */
/**
* Receive event report via HTTP.  Place the Message
* in the queue.
*/

public class EventReceiverAsync
	implements HttpProvider
{
	public EventReceiverAsync()
	{
		HttpProcessThread.registerURL( "/ms/eventAsync", this);
		HttpProcessThread.registerURL( "qsap.asp", this);

	}

	/**
	* Implementation of HttpProvider.  The Message is placed in the queue
	* and a response is returned to the Client as a promise to deal with it later.
	*/
	public HttpResponse processHttp( Hashtable<String,String> vars )
		throws Exception
	{
		HttpResponse   r = new HttpResponse();
		Message m;

		if ( vars.get( "log_info" ) != null ) {
			// Message comes from WEBES

			WebesProblemTable   t = new WebesProblemTable();

			m = t.createWebesProblemMsg( vars );
			m_tracer.finest( "Received form from WEBES on system: " + m.getValue ("SYSTEM_NAME"));
		} else {
			// Message comes from managed systems

			ProblemTable   t = new ProblemTable();

			m = t.createForwardProblemMsgAsync( vars );
			m_tracer.finest( "Received form from managed system on system: " + m.getValue ("SYSTEM_NAME"));
		}


	        System.out.println("Received form from managed system on system: " + m.getValue("SYSTEM_NAME"));

		Outbound.forward( m );
		SystemLog.logger.fine( "Forwarding problem report from managed system" );

		r.addLine( "***  Report placed on queue" );

		return( r );
	}


	/* only needed for interface */
	public void setPostStream( BufferedReader in ) throws Exception
	{
	}

	public void clean() throws Exception {
	}

	/** This provider is not configurable.
	*/
	public boolean isConfig() {
		return( false );
	}

	private Logger	m_tracer = Trace.getTracer("TRACE_HTTP_IN");
}

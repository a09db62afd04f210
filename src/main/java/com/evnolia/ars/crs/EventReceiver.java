package com.evnolia.ars.crs;

import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.util.Hashtable;

/* handles HTTP */
/* /ms/event */
/** Receive event report via HTTP and forward it, waiting for the result.
*/
public class EventReceiver
	implements HttpProvider
{
	public EventReceiver()
	{
		HttpProcessThread.registerURL( "/ms/event", this);
		HttpProcessThread.registerProxy( "/ms/event", this);
	}

	/**
	* Implementation of HttpProvider.  It waits until it gets a status
	* from the Outbound thread.
	*/
	public HttpResponse processHttp( Hashtable<String,String> vars )
		throws Exception
	{
		EventReturn    r = new EventReturn();
		ProblemTable   t = new ProblemTable();
		Message        m = t.createForwardProblemMsg( vars, r);

		SystemLog.logger.fine( "Forwarding problem report from CSG" );

		return( r.returnResults( m ) );
	}


	/* only for interface */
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

}

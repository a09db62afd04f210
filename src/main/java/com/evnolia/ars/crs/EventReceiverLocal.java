package com.evnolia.ars.crs;

import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.util.Hashtable;

/* handles HTTP */
/* /ms/eventLocal */
/** Report on local system problems.
*/
public class EventReceiverLocal
	implements HttpProvider
{
	public EventReceiverLocal()
	{
		HttpProcessThread.registerURL( "/ms/eventLocal", this);
	}

	/**
	* Implementation of HttpProvider.  The Message is placed in the queue
	* and a response is returned to the Client as a promise to deal with it later.
	*/
	public HttpResponse processHttp( Hashtable<String,String> vars )
		throws Exception
	{
		HttpResponse   r = new HttpResponse();
		ProblemTable   t = new ProblemTable();

		t.addHostContext( null, CRSsettings.getSystemName(), System.getProperty( "os.name" ), System.getProperty( "os.version" ), null, null );
		if ( CRSsettings.isModeCRG()) {
			t.addCSGcontext();
		}

		Outbound.forward( t.createForwardProblemMsgAsync( vars ));
		SystemLog.logger.fine( "Reporting problem on local system via HTTP" );

		r.addLine( "***  Report placed on queue" );

		return( r );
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

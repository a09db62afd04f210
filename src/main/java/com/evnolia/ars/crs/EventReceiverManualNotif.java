package com.evnolia.ars.crs;

import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.util.Hashtable;

/* handles HTTP */
/* /user/manualNotification */
/* Collect the data of a manual notification from the user and send it off.
*/
public class EventReceiverManualNotif
	implements HttpProvider
{
	public EventReceiverManualNotif()
	{
		HttpProcessThread.registerURL( "/user/manualNotification", this);
	}

	/**
	* Implementation of HttpProvider.  The Message is forwarded
	* and the details of the notification are returned to the Client.
	*/
	public HttpResponse processHttp( Hashtable<String,String> vars )
		throws Exception
	{
		HttpResponse   r = new HttpResponse();
		ProblemTable   t = new ProblemTable();

		t.addHostContext( null, CRSsettings.getSystemName(), System.getProperty( "os.name" ), System.getProperty( "os.version" ), null, null );
		t.put( "EVENT_ID", "ProblemRpt" );

		// Forwarded on this thread, so the notification is saved before its details are shown.
		Outbound.threadedForward( t.createForwardProblemMsgAsync( vars ));
		SystemLog.logger.fine( "Sending Manual Notification on local system via HTTP" );

		r.addLine( CRSmain.notifications.displayDetails( t.gets( "MESSAGE_ID" )));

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

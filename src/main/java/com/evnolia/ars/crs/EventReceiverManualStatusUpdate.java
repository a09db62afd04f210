package com.evnolia.ars.crs;

import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpProvider;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.util.Hashtable;

/* handles HTTP */
/* /user/updateStatus */
/** Accepts a messageID and new status; updates the notification's status accordingly
*/
public class EventReceiverManualStatusUpdate
	implements HttpProvider
{
	public EventReceiverManualStatusUpdate()
	{
		HttpProcessThread.registerURL( "/user/updateStatus", this);
	}

	/**
	* Implementation of HttpProvider.  
	* Returns to the Client whether the message was found and updated.
	*/
	public HttpResponse processHttp( Hashtable vars )
		throws Exception
	{
		HttpResponse   r = new HttpResponse();
		String messageID = (String) vars.get( "MESSAGE_ID" );
		String newStatus = (String) vars.get( "NEW_STATUS" );

		if (CRSmain.notifications.updateStatus( messageID, newStatus) )
		{
			r.addLine( "Message " + messageID + " updated successfully!" );
			SystemLog.logger.fine( "Status for messageID " + messageID + " updated manually. New status = " + newStatus );
		}
		else
            		r.addLine( "Warning: Message " + messageID + " not found!" );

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

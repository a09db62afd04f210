package com.evnolia.ars.crs.ih.osm;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.HTTPclientXml;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MessageQueue;
import com.evnolia.ars.crs.SenderThread;

/**
 * specialized SenderThread for OSM http connection
 */

public class OSMserverSenderThread extends SenderThread {

	/**
	 * constructor
	 * 
	 * @param url
	 *            String
	 * @param queueFolder
	 *            String
	 * @throws ARSException
	 */
	public OSMserverSenderThread(String url, String queueFolder) throws ARSException {
		// The queue lives in queueFolder under the name "OSM". A failure creating it propagates as
		// ARSException, so no sender is built.
		m_queue = new MessageQueue(queueFolder, "OSM");
		m_url = url;
	}

	/**
	 * direct HTTP communication with response handling
	 * 
	 * @param msg
	 *            Message
	 * @throws Exception
	 * @return boolean
	 */
	@Override
	protected boolean send(Message msg) throws Exception {
		// send the message to OSMserver
		// receive response
		// handle response
		return false;
	}

	/**
	 * xml sending and receiving
	 */
	private HTTPclientXml m_xmlClient = new HTTPclientXml(null, null);

	/**
	 * url of OSMserver
	 */
	private String m_url;
}

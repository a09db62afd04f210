package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

/**
 * This is a thread that handles a given HTTP receiver URL. 
 */
public class HTTPSenderThread extends SenderThread
	{

	/**
	 * m_server and m_port are set only by the settings constructor, which leaves m_url null. The
	 * URL constructors set m_url instead, and send chooses by whether m_url is null.
	 */
	private String m_server;
	private String m_port;
	private String m_url;
	private HTTPclient m_HTTPclient;

	/**
	 * Create an HTTP Sender that uses host/port settings 
	 *@param serverReg name of setting for server host name or IP
	 *@param portReg name of setting for server port number
	 *@param folder name of folder to set up as a message queue
	 *@param name name of the message queue
	 */
	public HTTPSenderThread(String serverReg, String portReg, 
					String folder, String name) throws ARSException
		{
		m_queue = new MessageQueue(folder, name);
		m_port = Settings.get(portReg).getStringValue();
		m_server = Settings.get(serverReg).getStringValue();
		// The same client serves as the base class's outbound client and as this thread's sender.
		m_outBoundClient = m_HTTPclient = new HTTPclient();
		setName("HTTPSenderThread");
		}


	/**
	 * Create an HTTP Sender that uses a given URL
	 *@param url url of server host and port
	 *@param folder name of folder to set up as a message queue
	 *@param name name of the message queue
	 */
	public HTTPSenderThread(String url, String folder, String name) throws ARSException
		{
		m_queue = new MessageQueue(folder, name);
		m_url = url;
		m_HTTPclient = new HTTPclient();
		}


	/**
	 * Create an HTTP Sender that uses a given URL and another thread's HTTPClient 
	 *@param url url of server host and port
	 *@param client the ultimate sender
	 *@param folder name of folder to set up as a message queue
	 *@param name name of the message queue
	 */
	public HTTPSenderThread(String url, HTTPclient client, String folder, String name) throws ARSException
		{
		m_queue = new MessageQueue(folder, name);
		m_url = url;
		m_HTTPclient = client;
		}


	/**
	 * Send a message
	 * @param m the message to send
	 * @return false
	 */
	@Override
	protected boolean send(Message m) throws Exception
		{
		String url = "";
		try
			{
			if (m_url == null)
				{
				// "(none)" is the configured value for no server: the receiver gets a null
				// response and nothing is sent.
				if (m_server.equals("(none)"))
					{
					// no server configured, just do results processing
					m.getReceiver().receiveXML(m, null);
					return false;
					}
				url = "http://" + m_server + ":" + m_port + m.getURLfile();
				}
			else
				url = m_url;
			}
		catch (ARSException e)
			{
			SystemLog.error(e);
			m.getReceiver().receiveXML(m, null);
			return false;
			}

		try
			{
			// send to the remote destination
			
			m_HTTPclient.send(m, url);
			}
		catch (ARSException e)
			{
			SystemLog.error(e);
			}

		// This always returns false; the send outcome reaches the message's receiver through
		// HTTPclient.send instead.
		return false;
		}
		
	/**
	 * Check if it's time to abandon this message.
	 * A problem message whose status can be updated to stalled is kept
	 * and a local alert is sent; otherwise the message is abandoned.
	 * @param m at bottom of queue to check
	 * @return true if its time to abandon
	 */
	@Override
	protected boolean isLost(Message m)
		{
		MessageTable t = m.getPayload();
		if (!(t instanceof ProblemTable))
			return true;
		
		String id = m.getValue("MESSAGE_ID");
		if (id == null) 
			return true;

		// A true result keeps the message and raises a QUEUE_FULL alert on every check that
		// reaches here.
		if (CRSmain.notifications.updateStatus(id, "Stalled"))
			{
			SystemLog.info(CRSmain.translator.localize("STALLED_QUEUE_FULL"));
			Outbound.sendLocalAlert("QUEUE_FULL", m_server);
			return false;
			}
		return true;
		}

	}

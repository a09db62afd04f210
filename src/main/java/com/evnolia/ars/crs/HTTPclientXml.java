package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.Util;
import com.evnolia.ars.http.HttpSender;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;

/******************************************************************************
 * Sends SMSPI incidents and status messages as XML over HTTP.
 *****************************************************************************/
public class HTTPclientXml extends HTTPclient {
	
	/*
	 * Set from the REMOTE_SMSPI_MODEL3 setting
	 */
	private boolean m_model3Only = false;
	
	// Name and value passed along with every XML post
	private String m_pName = null;
	private String m_pValue = null;
	
	/**
	 * Constructs the HTTPclient.
	 */
	public HTTPclientXml(String pName, String pValue){
		m_pName = pName;
		m_pValue = pValue;
		try {
			m_model3Only = (Settings.get("REMOTE_SMSPI_MODEL3").getIntValue() != 0);
		} catch (Exception e) {
			SystemLog.error(e);
		}
	}
	
	/* This method is called by a Sender thread to send the HTTP data
	   through an available port to a specific host. */
	public void send(Message m, String url)
	  throws Exception {
		super.send(m, url);
	}
	
	/**
	 * This method is called by a Sender thread to send the HTTP data
	 * through an available port to a specific host.
	 * @return true if the message is still pending, false once it is done with
	 */
	public boolean send(Message m, String centralServer, String port) throws Exception {
		MessageTable p = m.getPayload();
		ProblemTable t = (p instanceof ProblemTable) ? (ProblemTable) p : null;
		boolean status = true;
		// The retry count lives in the table's PRETRY field between calls; this field is reset
		// here and reloaded from PRETRY below.
		m_retry = 0;
		String id = null;
		String ip;
		String hostName;
		String incidentId = null;
		
		// only handle problem payloads that carry a message id
		if (t instanceof ProblemTable && (id = m.getValue("MESSAGE_ID")) != null) {
			
			/*
			 * If the SMSPI did not put an IP address on the XML then the gateway could not
			 * create an incident and therefore we should put this in the stalled queue.
			 */
			ip = t.gets("SYSTEM_IP");
			// A blank, whitespace-only or "Unknown" SYSTEM_IP counts as missing. The message is
			// marked Stalled, the receiver is told so and the message leaves the queue.
			if (ip == null || (ip=ip.trim()).length() == 0 || ip.equals("Unknown")) {
				t.setStatus("Stalled");
				SystemLog.info(id, "SMSPI message stalled because of no IP");
				receiveStalled(m, id);
				status = false;
				
			} else if (CRSmain.notifications.isValid(id)) {
				String s_retry = t.gets("PRETRY");
				hostName = t.gets("PDEST");
				// A missing or unparsable PRETRY counts as zero retries.
				if (s_retry == null || s_retry.length() == 0) { s_retry = "0"; }
				
				// Convert the string to an int
				try {
					m_retry = Integer.parseInt(s_retry);
				} catch (Exception e) {
					m_retry = 0;
				}
				
				// If no destination host was set, send to the SMSPI system's IP
				if (hostName == null || hostName.length() == 0) {
					// PDEST is empty here, so the trimmed SYSTEM_IP is known to be non-blank from
					// the check above.
					hostName = t.gets("SYSTEM_IP").trim();
					// check whether the message should go through the central server
					if (isModel3Only(t, hostName)) {
						// then redirect SMSPI to the central server to handle
						String centralServerName = getCentralServer(hostName);
						if (centralServerName != null) {
							SystemLog.info(t.gets("MESSAGE_ID"), "SMSPI model3 only");
							hostName = centralServerName;
						}
					}
				}
				
				hostName = Util.resolveLocalHost(hostName);
				
				String url = null;
				try {
					SystemLog.info(t.gets("MESSAGE_ID"), "SMSPI submit incident to "+hostName);
					t.put("SEND_TIME", Long.toString(System.currentTimeMillis()));
					t.put("RECEIVE_TIME", Long.toString(System.currentTimeMillis()));
					
					// Post the incident XML
					url = "http://"+hostName+":"+port+"/ms/eventXML";
					// On failure, status stays true so the message remains pending, and the
					// advanced retry count is saved back into the table.
					if (!sendXML(url, t)) {
						nextRetry("connecting to "+url);
						t.put("PRETRY", String.valueOf(m_retry));
					} else {
						// delivered; report the outcome below
						incidentId="None";
						// A false status marks the message done and triggers the delivered report
						// in the finally block.
						status = false;
					}
					
				} catch (ARSException e) {
					// Failover only happens with communications up. It resets PRETRY and sets
					// PDEST, so the next call posts straight to the central server.
					// getCentralServer returns null once the host is the central server, so a
					// failing central server ends in the alert branch instead of looping.
					String centralServerName = getCentralServer(hostName);
					if (centralServerName != null && centralServerName.length() != 0 && m_state) {
						SystemLog.info(t.gets("MESSAGE_ID"), "SMSPI failing over to "+centralServerName);
						t.put("PRETRY", "0");
						t.put("PDEST", centralServerName);
						
					} else {
						SystemLog.error(e);
						Outbound.sendLocalAlert("SEND_STATUS_SMSPI_FAILED", CRSsettings.getSystemName());
						status = false;
					}
				} catch (Exception e) {
					// Other failures leave status true with no report, so the message is retried.
					nextRetry("connecting to "+url);
					t.put("PRETRY", String.valueOf(m_retry));
				} finally {
				
					// report the outcome to the message receiver
					if (status == false) {
						String results = null;
						if(incidentId == null)  {
							setCommState(false);
							results = new String("<?xml version=\"1.0\"?>" +
								"<notifications><notification>" +
								"<MESSAGE_ID>" + t.get("MESSAGE_ID") + "</MESSAGE_ID>" +
								"<STATUS>" + "Stalled" + "</STATUS>" +
								"</notification></notifications>");
						} else {
							InetAddress iaHostName = InetAddress.getByName(hostName);
							setCommState(true);
							results = new String("<?xml version=\"1.0\"?>" +
								"<notifications><notification>" +
								"<MESSAGE_ID>" + t.get("MESSAGE_ID") + "</MESSAGE_ID>" +
								"<STATUS>" + "Delivered" + "</STATUS>" +
								"<INCIDENTID>" + incidentId + "</INCIDENTID>" +
								"<INCIDENTIP>" + iaHostName.getHostAddress() + "</INCIDENTIP>" +
								"</notification></notifications>");
						}
						BufferedReader Br = new BufferedReader(new StringReader(results));
						m.getReceiver().receiveXML(m, Br);
						Br.close();
						// Overwrites the RECEIVE_TIME stamped before posting with the time the
						// outcome was handed to the receiver.
						t.put("RECEIVE_TIME", Long.toString(System.currentTimeMillis()));
					}
				}
			} else {
				SystemLog.info(id, "Ignoring SMSPI message notification no longer exists");
				status = false;
			}
		} else {
			// A heartbeat gets no reply here: hand it back so the next one is sent.
			if (p instanceof HeartbeatTable)
				m.getReceiver().receiveXML(m, null);
			status = false;
		}
		return status;
	}
	
	// Returns the configured central server, or null if the host already is the central server.
	private String getCentralServer(String hostName) {
		String smspiCentralServer = null;
		
		// An empty host name yields null without reading the setting.
		if (hostName.length() > 0) {
			try {
				smspiCentralServer = Settings.get("SMSPI_SERVER").getStringValue();
				InetAddress inetAddress = InetAddress.getByName(hostName);
				InetAddress csInetAddress = InetAddress.getByName(smspiCentralServer);
				InetAddress myInetAddress = InetAddress.getLocalHost();
				// if both ip addresses are the same, then return null 
				// this will cause the message to fail since it already
				// went to the central server once and it failed
				if (inetAddress.getHostAddress().equals(csInetAddress.getHostAddress())) {
					smspiCentralServer = null;
					
				// the host is this machine and the central server is this machine too
				} else if (inetAddress.getHostAddress().equals("127.0.0.1")) {
					if (myInetAddress.getHostAddress().equals(csInetAddress.getHostAddress())) {
						smspiCentralServer = null;
					}
				} else if (csInetAddress.getHostAddress().equals("127.0.0.1")) {
					if (myInetAddress.getHostAddress().equals(inetAddress.getHostAddress())) {
						smspiCentralServer = null;
					}
				}
			} catch (Exception e) {
				SystemLog.error(e);
				// Any lookup failure disables failover.
				smspiCentralServer = null;
			}
		}
		return smspiCentralServer;
	}
	
	/**
	 *  True if model 3 routing applies and the target is not this machine.
	 */
	private boolean isModel3Only(MessageTable t, String hostName) {
		// The global setting alone enables model-3 routing; otherwise the flag from t.m_ms
		// decides.
		boolean rval = m_model3Only || (t.m_ms != null && t.m_ms.getModel3());
		
		try {
			// Cleared when the target names this machine by host name (ignoring case) or by
			// address. A lookup failure turns routing off.
			rval &= !InetAddress.getLocalHost().getHostName().equalsIgnoreCase(Util.getMachineName(hostName)) 
					&& !InetAddress.getLocalHost().getHostAddress().equals(hostName);
		} catch (Exception e) {
			rval = false;
			SystemLog.error(e);
		}
		return rval;
	}

	
	
	/* ---------------------------------------------------------------
	   Send template data to the specified host.
	   --------------------------------------------------------------- */
	public void send(String xml, String url) throws Exception {
		m_retry = 0;
		try {
			// The loop ends only when a post returns a reader or an ARSException escapes.
			while (sendXML(url, xml) == null) {
				nextRetry("connecting to "+url);
			}
		}
		catch (ARSException e) {
			SystemLog.error(e);
			Outbound.sendLocalAlert("SEND_STATUS_FAILED",CRSsettings.getSystemName());
		}
	}

	/* ---------------------------------------------------------------
	   Post an xml string to the specified URL and print the response.
	   Returns null if the connection failed.
	   --------------------------------------------------------------- */
	protected BufferedReader sendXML(String url, String xml)
	  throws ARSException {
		BufferedReader in = null;
	
		try {
			HttpSender sender = new HttpSender(url);
			in = sender.postXML(xml, m_pName, m_pValue);
			// The response is read to the end for printing, so the returned reader carries no
			// data. Callers should test only for null.
			if (in != null) { 
				System.out.println("- Response from XE to the status message\n");
				String line = in.readLine();
				while (line != null) {
					System.out.println(line);
					line = in.readLine();
				}
				in.close();
			}
		}
		catch (ConnectException e) {
			in = null;
		}
		catch (IOException e) {
			in = null;
		}
	
		return in;
	}
	
	/* ---------------------------------------------------------------
	   Post the problem table as XML to the specified URL; true if the
	   server's reply contains "XML response".
	   --------------------------------------------------------------- */
	protected boolean sendXML(String url, ProblemTable t)
	  throws ARSException {
		BufferedReader in = null;
		boolean connectionComplete = false;
		
		try {
			HttpSender sender = new HttpSender(url);
			in = sender.postXMLTimed(t, m_pName, m_pValue);
			if (in != null) {
				System.out.println("- Response recieved from server to the XML post\n");
				String line = in.readLine();
				while (line != null) {
					System.out.println(line);
					// Any line containing the marker counts, and reading continues so the whole
					// reply is drained.
					if((-1 != line.indexOf("XML response"))){
						connectionComplete = true;
					}
					line = in.readLine();
				}
			}
		}
		catch (ConnectException e) {
			// Connection and I/O failures return false, which the caller treats as retryable.
			SystemLog.error(e.toString());
		}
		catch (IOException e) {
			SystemLog.error(e.toString());
		} finally {
			try{
				// Close errors are ignored so they cannot change the result.
				if(in != null){
					in.close();
				}
			}catch(Exception e){}
			
		}
	
		return connectionComplete;
	}
	
}

package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.XMLdata;
import com.evnolia.ars.http.HttpSender;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Enumeration;

public class HTTPclient extends OutboundClient
	{

	/** 
	* Send the given XML data to the given URL using an HTTP
	* Post (form). If the send fails, the receiver is given
	* a null response.
	*
	*@param m carries the data to send
	*@param url the URL to send it to
	*/

	public void send(Message m, String url) throws Exception
		{
		BufferedReader in = null;
		String sendData = makeForm(m);
		// The retry count restarts for each message. The loop ends only when SendForm returns a
		// reader or when nextRetry or SendForm throws.
		m_retry = 0;
		System.out.println("entered httpclient:send");
		try
			{
			while ((in = SendForm(url, sendData)) == null)
				nextRetry("connecting to " + url);
			setCommState(true);
			}
		catch	(ARSException e)
			{
			SystemLog.error(e);
			// ARSException covers server errors, wrong protocol and empty replies from SendForm,
			// plus whatever nextRetry throws; the link is then marked down.
			Outbound.sendLocalAlert("SEND_FAILED", CRSsettings.getSystemName());
			setCommState(false);
			}
		finally
			{
			System.out.println("Reciever = " + m.getReceiver().getClass().toString());
			// This runs on every path past makeForm, so the receiver is told exactly once: with
			// the reader on success, with null on failure.
			m.getReceiver().receiveXML(m, in);
			}
		} // send

	// Add a form field name/value pair
	// arguments:		key - field key name
	//                 val - string value for data
	private String AddFormVariable(String key, String val)
					throws Exception
		{
		System.out.println(key + "=" + val);
		// Values are decoded from their XML form, then URL-encoded as UTF-8, so a b&c becomes
		// a+b%26c. Keys are not encoded.
		return key + "=" + URLEncoder.encode(XMLdata.decode(val), "UTF-8");
		}


	/** 
	* Translate all the table entries into URL encoded type
	* for inclusion in a FORM. The data will have been
	* encoded for XML, and must be properly decoded for
	* inclusion in the form.
	*/
	protected String makeForm(Message m) throws Exception
	{
		// Produces key=value pairs joined by '&', e.g.
		// txtAuthToken=0&txtSWVersion=7.1.1185&txtMessageSource=MCDATA&txtEventType=0
		MessageTable t = m.getPayload();
		StringBuffer b = new StringBuffer();
		if (t == null)
			return null;
		String strKey;
		Enumeration e = t.keys();
		while (e.hasMoreElements())
			{
			strKey = (String)e.nextElement();
			b.append(AddFormVariable(strKey, t.gets(strKey)));
			b.append("&");
			}
		// This drops the trailing '&'. An empty table gives an empty string and a null payload
		// gives null.
		if (b.length() > 0)
			b.setLength(b.length() - 1);
		return b.toString();
		} // makeForm


	protected BufferedReader SendForm(String inURL, String sendData)
					throws ARSException
	{
		BufferedReader input = null;
		String line;
		String errMsg = "";

		try
		{
			HttpSender sender = new HttpSender(inURL);
			input = sender.postFormTimed(sendData);
			
			// The first line's prefix classifies the reply: "??? - " means results are not ready
			// (retry), "!!! - " a server error, "*** " success, anything else unrecognized.
			line = input.readLine();
			System.out.println("Return data http send: " + line);
			if (line == null) {
				throw new ARSException( "HTTP_RESULTS_ERROR", inURL);
			} else if (line.startsWith("??? - ")) {
				return null; // results aren't available
			} else if (line.startsWith("!!! - ")) {
			  // Server reported an error, collect the remaining
			  // lines of the message
			  errMsg = line;
			  while ((line = input.readLine()) != null)
			    errMsg += " " + line;
			    // "HTTP Server Error: {message}"
			  SystemLog.info(CRSmain.translator.localize2("HTTP_SERVER_ERROR", errMsg, inURL) );
				throw new ARSException("HTTP_SERVER_ERROR", errMsg, inURL);
			} else if (line.startsWith("*** ")) {
				// The reader is returned with the status line already consumed.
				BufferedReader result = input;
				input = null;
				return result;
			} else {
			  // Unrecognized server response, process error message lines until end of response.
			  // If 503, throw special exception for wrong protocol
			  while (true) {
			  	errMsg += line;
					line = input.readLine();
					if (line == null)
						break;
				}
			  // "HTTP Server Error: {message}"
			  SystemLog.info(CRSmain.translator.localize2("HTTP_SERVER_ERROR", errMsg, inURL) );
			  // A 503 reply containing "hello" is taken as an SMTP server answering at this URL.
			  // Both matches must lie past the first character, since indexOf returning 0 does not
			  // count.
			  if ((errMsg.indexOf("503") > 0) && (errMsg.indexOf("hello") > 0))
			    throw new ARSException("WRONG_PROTOCOL", "HTTP", "SMTP", inURL);
			  // Null makes send retry.
			  return null;
			}
		}
		catch (ConnectException nohost)
		{
			// unable to connect. This means the remote end is down
			// and needs to return later
			return null;
		}
		catch	(IOException e)
		{
			return null; // null makes the caller retry
		}
		finally
		{
			if (input != null)
				try { input.close(); } catch (IOException e) { }
		}
	} // SendForm

	} // class HTTPclient

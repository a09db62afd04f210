package com.evnolia.ars.crs.ih.osm;

import com.evnolia.ars.http.HttpProcessThread;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.http.HttpXMLProvider;

import java.io.BufferedReader;
import java.util.Hashtable;

/**
 * implements HttpXMLProvider for OSM style (differs from old CLARIFY style)
 */

public class NSKheartbeatReceiver implements HttpXMLProvider {

	/**
	 * used to construct and register for reception
	 * 
	 */

	public NSKheartbeatReceiver() {
		// Each new instance registers itself with HttpProcessThread under this target when it is
		// constructed.
		String target = "replace with OSM URL";
		HttpProcessThread.registerURL(target, this);
	}

	/**
	 * processHttp
	 * 
	 * @param vars
	 *            Hashtable
	 * @param xmlString
	 *            String
	 * @return HttpResponse
	 * @throws Exception
	 */
	public HttpResponse processHttp(Hashtable vars, String xmlString) throws Exception {
		HttpResponse response = null;

		// need to implement

		return response;
	}

	/**
	 * setPostStream
	 * 
	 * @param streamIn
	 *            BufferedReader
	 * @throws Exception
	 */
	public void setPostStream(BufferedReader streamIn) throws Exception {
	}

	/**
	 * clean
	 * 
	 * @throws Exception
	 */
	public void clean() throws Exception {
	}

	/**
	 * isConfig
	 * 
	 * @return boolean
	 */
	public boolean isConfig() {
		return false;
	}

	/**
	 * processHttp
	 * 
	 * @param vars
	 *            Hashtable
	 * @return HttpResponse
	 * @throws Exception
	 */
	public HttpResponse processHttp(Hashtable vars) throws Exception {
		// ignore GETs. POSTs only
		HttpResponse response = new HttpResponse();
		// A GET is answered with this text rather than processed. Heartbeats are expected only
		// through the XML overload.
		response.addLine("!!! - " + " Wrong content-type. Should use text/xml");
		return response;
	}
}

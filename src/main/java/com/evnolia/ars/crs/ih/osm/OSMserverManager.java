package com.evnolia.ars.crs.ih.osm;

import com.evnolia.ars.crs.IManagedSystemUpdate;
import com.evnolia.ars.crs.IcallStatusUpdate;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.ProblemTable;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.http.HttpXMLProvider;

import java.io.BufferedReader;
import java.util.Hashtable;

/**
 * single object to manage and communicate with an OSM 'server'
 */

public class OSMserverManager implements IManagedSystemUpdate, IcallStatusUpdate, HttpXMLProvider {

	/**
	 * getServerContext
	 * 
	 * @param problemTable
	 *            ProblemTable
	 */
	public void getServerContext(ProblemTable problemTable) {
		// implement me!
	}

	/**
	 * change some part of OSM server configuration
	 * 
	 * @param dma
	 *            OsemManagedEntity
	 * @return String
	 */
	public String changeConfig(OsemManagedEntity dma) {
		return null;
	}

	/**
	 * reportConnectFail
	 * 
	 * @param failDetails
	 *            OSMserverConnectFail
	 */
	public void reportConnectFail(OSMserverConnectFail failDetails) {
		/* implement me */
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
		// Reports that this provider is not a configuration handler.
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
		// A GET is answered with this text rather than processed. Data is expected only as an XML
		// post.
		response.addLine("!!! - " + " Wrong content-type. Should use text/xml");
		return response;
	}

	/**
	 * statusUpdate
	 * 
	 * @param msg
	 *            Message
	 */
	public void statusUpdate(Message msg) {
	}
}

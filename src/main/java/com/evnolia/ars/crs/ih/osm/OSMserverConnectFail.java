package com.evnolia.ars.crs.ih.osm;

/**
 * used to notify client of connection fail
 */
public class OSMserverConnectFail {

	/**
	 * default constructor - not yet implemented
	 */
	public OSMserverConnectFail() {
		// implement me!
	}
}

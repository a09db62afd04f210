package com.evnolia.ars.crs.ih.osm;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.ProblemTable;

import java.util.Date;

/**
 * Specialized ProblemTable for OSM alerts
 */

public class OsmProblemTable extends ProblemTable {
	public OsmProblemTable() {
		// use ProblemTable c'tor
	}

	/**
	 * createOsmProblemMsg
	 * 
	 * @param origin
	 *            String
	 * @param receivedTimestamp
	 *            Date
	 * @param severity
	 *            String
	 * @throws ARSException
	 * @return Message
	 */
	public Message createOsmProblemMsg(String origin, Date receivedTimestamp, String severity)
			throws ARSException {
		// must have CASE_TITLE to be a problem case
		String caseTitle = "OSM alert";
		// The title is fixed, and any CASE_TITLE already present is overwritten before the message
		// is built.
		put("CASE_TITLE", caseTitle);
		return (createNewProblemMsg(origin, receivedTimestamp, severity));
	}

	private static final long serialVersionUID = -2740492362654875227L;
}

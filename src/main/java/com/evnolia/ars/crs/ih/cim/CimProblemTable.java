/*
 * Fills a problem table with the fields common to traps from CIM-XE and builds a message from it
 * through the inherited SNMP problem builder, using the CIM event ID.
 */
package com.evnolia.ars.crs.ih.cim;

import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.MsgDefs;
import com.evnolia.ars.crs.ih.snmp.FilterMap;
import com.evnolia.ars.crs.ih.snmp.SnmpProblemTable;

public class CimProblemTable extends SnmpProblemTable{
	/**
	 * Complete serialVersionUID
	 */
	private static final long serialVersionUID = -5612961650026959235L;

	/**
	 * Stores the notice under NOTICE_ID; the overload below takes the FilterMap first and stores
	 * the notice under HPSIM_NOTICE_ID instead. Both write into this table itself before
	 * delegating.
	 */
	public Message createCimProblemMsg( String noticeID, String timeTick, String trigger, FilterMap map ) throws Exception{
		put( "CASE_TITLE", "SNMP Trap from CIM-XE" );
		put( "NOTICE_ID", noticeID );
		put( "STATUS", "Informational" ); 
		return( createSnmpProblemMsg( MsgDefs.EVENT_ID_CIM, timeTick, trigger, map ) );
	}
	
	public Message createCimProblemMsg( FilterMap map, String noticeID, String timeTick, String trigger ) throws Exception{
		put( "CASE_TITLE", "SNMP Trap from CIM-XE" );
		put( "HPSIM_NOTICE_ID", noticeID );
		put( "STATUS", "Informational" ); 
		return( createSnmpProblemMsg( MsgDefs.EVENT_ID_CIM, timeTick, trigger, map ) );
	}
	
}

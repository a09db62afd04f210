/*
 * Holds the fields mapped from one WEBES report and turns them into the outgoing problem message;
 * the receiver fills it through the mapper, then calls createWebesProblemMsg once. getProblemArea
 * and getEventCode supply the generator name set by the receiver and an event code chosen from the
 * mapped fields.
 */
package com.evnolia.ars.crs.ih.webes;

import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.ProblemTable;
import com.evnolia.ars.logging.Trace;

import java.util.logging.Logger;

/**
 * WebesXmlProblemTable
 *
 * A simple encapsulation of a ProblemTable (MessageTable) that
 * translates values as required for WEBES XML reports.
 *
 * 
 */
public class WebesXmlProblemTable
extends ProblemTable
{
  private static final long serialVersionUID = -1325000903973186487L;
  public Message createWebesProblemMsg()
	throws Exception
	{
      String node = gets("SYSTEM_NAME");
      // When addHostID yields "unknown", renaming and supporting data are skipped and the message
      // is built from the mapped fields alone.
      String hostName = addHostID(node);
      if(!hostName.equals("unknown"))
      {
      	setSystemName(hostName);
 	        String sn = get("SYSTEM_NUMBER");
 	        String pn = get("PRODUCTID");
 	        String dsn = get("DEVICE_SERIAL_NUMBER");
 	        String dpn = get("DEVICE_PRODUCTID");
	        addSupportingData(gets("PRODUCT_SUPPORTING_DATA"), hostName, sn, pn, dsn, dpn);
		}
	    m_trace.finest("IP for WEBES node: " + node + " is " + gets("SYSTEM_IP"));
	    return createNewProblemMsg();
	}
   /**
    * Returns the trueProblemArea
    */
   public String getProblemArea()
   {
      return gets("EVENT_REPORT_GENERATOR");
   }

   /**
    * Returns the eventCode
    */
   public String getEventCode()
   {
      // CalloutID decides: a report with CA_CALLOUT_ID uses it, any other uses CCAT_REPORT_TITLE.
      if(containsKey("CA_CALLOUT_ID"))
      {
         return gets("CA_CALLOUT_ID");
      }
      else
      {
         return gets("CCAT_REPORT_TITLE");
      }
   }

  public static Logger m_trace = Trace.getTracer("TRACE_WEBES");

}

package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Settings;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * This class distributes updates from the Remote Server to the proper places. 
 * 
 * @see com.evnolia.ars.crs.FileManager
 */

public class UpdateDistributor implements XMLreceiver
{
  /**
   * Receives heartbeat reply messages from the Remote Server.
   */
  public void receiveXML(Message m, BufferedReader br) throws ARSException
  {
    CRSmain.hbSender.sendingHeartbeat(false);
    boolean success = true;
    if (br == null)
    {
      // Let's see if it's async.
      if (Outbound.isRemoteAsync())
      {
        CRSmain.control.incHeartbeats();
      }
      else
      {
        SystemLog.logger.fine(
          "Received NO response to heartbeat");
      }
      tellClient();
      return;
    }
    else
    {
      // We've got some data!
      CRSmain.control.incHeartbeats();
    }

    try
    {
      String openingTag = br.readLine(); // get the first tag
      // if this is a header tag then this XML 4.0 style response
      if (openingTag != null && openingTag.indexOf("xml") >= 0)
      {
        SystemLog.logger.fine(
          "Received 4.0 XML response to heartbeat");
        CRSmain.hbSender.receiveXML(m, br, openingTag);
        tellClient();
      }
      else if (openingTag != null && openingTag.trim().equals("<crs:response>"))
      {
        // for version 4.5 style <crs:response> is first (no xml header tag required)
        SystemLog.logger.fine(
          "Received 4.5 XML response to heartbeat");
        processResponse(m, br);
      }
      else // no recognised XML response
      {
        SystemLog.logger.fine(
          "Received response to heartbeat (no xml)");
        tellClient();
      }
    }
    catch(Exception e)
    {
      SystemLog.error(e);
      success = false;
    }
    finally
    {
      if (success)
      {
        m_tracer.finest("UpdateDistributor successful heartbeat response");
        Settings.get("LAST_HEARTBEAT_TIME").setValue(
            Long.toString(System.currentTimeMillis()));
      }
    }
  }

  /**
   * In version 4.5 we have a tag based version of our protocol, read line by
   * line.
   *
   * @param m extra Message information
   * @param br buffered reader with response from the server
   * @throws Exception errors that cannot be handled
   */
  private void processResponse(Message m, BufferedReader br) throws Exception
  {
    // grab <crs:element> tags until something else appears, which must be </crs:response>
    String elementType = null;
    while (true)
    {
      elementType = br.readLine();
      if (elementType == null)
      {
        throw new ARSException("RESPONSE_RESPONSE_INCOMPLETE",
            m.getValue("MESSAGE_ID"));
      }
      elementType = elementType.trim();

      if (!elementType.startsWith("<crs:element"))
      {
        break;
      }

      // we've found an element!
      m_tracer.finest("UpdateDistributor processing " +
          elementType);
      processElement(elementType, m, br);
    }
    if (!elementType.equals("</crs:response>"))
    {
      throw new ARSException("RESPONSE_TAG_UNKNOWN",
          m.getValue("MESSAGE_ID"), elementType);
    }
    m_tracer.finest("UpdateDistributor updating files");
    CRSmain.fileManager.updateFiles(); // once all elements are received, update config files
    m_tracer.finest("UpdateDistributor done updating files");
    tellClient();
  }

  /**
   * Processes the update elements from the 4.5 protocol.  We keep throwing exceptions
   * on up to the root of the heartbeat processing sequence.
   *
   * @param type <crs:element> tag
   * @param m extra Message information
   * @param br buffered reader with remaining response from the server
   * @throws Exception errors that cannot be handled
   */
  private void processElement(String type, Message m, BufferedReader br)
    throws Exception
  {
    // the element type is read at offset 19, just after <crs:element type="
    if (!type.startsWith("file", 19))
    {
      // status is also a valid element type
      if (type.startsWith("status", 19))
      {
        m_tracer.finest("UpdateDistributor receiving status update - " +
            type);
        StringBuffer status = new StringBuffer();
        status.append("<?xml version=\"1.0\"?><notifications>");
        String line = null;
        do
        {
          line = br.readLine();
          if (line == null)
          {
            throw new ARSException("RESPONSE_INCOMPLETE",
                m.getValue("MESSAGE_ID"));
          }

          if (line.trim().equals("</crs:element>"))
          {
            status.append("</notifications>");
            CRSmain.notifications.parse(new InputSource(new StringReader(status.
                toString())));
            m_tracer.finest("UpdateDistributer update was:\n\t" + status.
                toString());
            return;
          }
          status.append(line);
        }
        while (true);
      }
      // otherwise we don't know what this is
      throw new ARSException("RESPONSE_ELEMENT_TYPE_UNKNOWN",
          m.getValue("MESSAGE_ID"), type);
    }
    // this is a file type element
    else
    {
      m_tracer.finest("UpdateDistributor receiving new file - " + type);
      CRSmain.fileManager.updateFile(br, m);
    }
  }

  /**
   * Wakes a thread waiting on this object for the response.
   */
  private synchronized void tellClient()
  {
    notify();
  }

  private LocalizedString m_loc = ARSException.getLocalizedHandler();
  private Logger m_tracer = Trace.getTracer("TRACE_HB_RETURN");
}

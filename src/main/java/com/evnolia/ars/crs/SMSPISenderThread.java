/*
 * Sends queued messages through an XML-over-HTTP client to a server and port read from two named
 * settings, and handles queue overflow in isLost. A delivery ARSException marks the message's
 * notification Stalled and is logged rather than rethrown, so send then reports false; any other
 * exception propagates to the caller.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

public class SMSPISenderThread extends SenderThread
{
   public SMSPISenderThread (String serverReg, String portReg, String folder, String name) throws ARSException
   {
      m_queue = new MessageQueue (folder, name);
      m_port = Settings.get (portReg).getStringValue ();
      m_server = Settings.get (serverReg).getStringValue ();
      // One client object is stored both in the inherited m_outBoundClient field and in
      // m_HTTPclientXml, so the base class and send work on the same instance.
      m_outBoundClient = m_HTTPclientXml = new HTTPclientXml (null, null);
      
      setName ("SMSPISenderThread");
   }

   protected boolean send (Message m) throws Exception
   {
      boolean status = false;
      
      MessageTable t = m.getPayload ();
      String id = t.gets ("MESSAGE_ID");
      try 
      {
         status = m_HTTPclientXml.send (m, m_server, m_port);   
      }
      catch (ARSException e)
      {
         CRSmain.notifications.updateStatus (id, "Stalled");
         SystemLog.error (e);
      }

      return (status);
   }
   
   protected boolean isLost (Message m)
   {
      MessageTable t = m.getPayload ();
      // Returns false only for a problem payload with a MESSAGE_ID whose status update to Stalled
      // succeeds, after logging and raising a local QUEUE_FULL alert that names the server; every
      // other case returns true.
      if (t instanceof ProblemTable) 
      {
         String id = m.getValue ("MESSAGE_ID");
         if (id != null)
         {
            if (CRSmain.notifications.updateStatus (id, "Stalled"))
            {
               // Queue full; mark stalled and alert the user
               
               SystemLog.info (CRSmain.translator.localize ("STALLED_QUEUE_FULL"));
               Outbound.sendLocalAlert ("QUEUE_FULL", m_server);
               return (false);
            }
         }         
      }
      
      return (true);
   }

   // Private data
   
   private String m_server, m_port;
   private HTTPclientXml m_HTTPclientXml;
}

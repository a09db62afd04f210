/*
 * Sends queued messages by e-mail through one SMTPclient built for a local or remote
 * configuration, with server, port and recipient list read from named settings at construction.
 * Alerts carry their own recipient, subject and body, while other payloads go to the configured
 * recipients with a subject built by getSubject. When respond is set, the finally block runs after
 * every send attempt, even one that throws: it reports the resulting Delivered or Stalled status,
 * or answers a heartbeat with no document. The m_cron started here is the health watchdog the
 * client registers with during each send attempt.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.cron;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

public class SMTPsenderThread extends SenderThread
{
   public SMTPsenderThread (String serverReg, String portReg, String toReg, String folder, boolean respond, boolean local, String name) throws ARSException
   {
      m_queue = new MessageQueue (folder, name);
      m_respond = respond;
      
      m_server = Settings.get (serverReg).getStringValue ();
      m_port = Settings.get (portReg).getStringValue ();
      m_to = Settings.get (toReg).getStringValue ();

      m_outBoundClient = m_SMTPclient = new SMTPclient (local, this);

      setName ("SMTPSenderThread " + name);
      
      // The interval is set before start; m_cron already exists here because field initializers
      // run before the constructor body.
      m_cron.setSecondInterval (20);
      m_cron.start ();
   }

   protected boolean send (Message m) throws Exception
   {
      // Assume the message is stalled until delivery succeeds.
      m_status = "Stalled";
      MessageTable t = m.getPayload ();
      
      try 
      {
         // A blank server or port, or the server "(none)", skips sending, so the status stays
         // Stalled.
         if (!m_server.equals ("") && !m_port.equals ("") && !m_server.equals ("(none)"))
         {
            if (t instanceof AlertTable) 
            {
               m_SMTPclient.send (m_server, m_port, t.gets ("RECIPIENT"), t.gets ("SUBJECT"), t.gets ("BODY"), "Alert");
               m_status = "Delivered";
            }
            else
            {
               // A false result from the client, for example an invalid notification or an empty
               // recipient list, also sets the comm state to false here.
               if (m_SMTPclient.send (m_server, m_port, m_to, getSubject (t), m))
                  m_status = "Delivered";
               else 
                  m_SMTPclient.setCommState (false);
            }
         }
      }
      catch (ARSException e)
      {
         m_SMTPclient.setCommState (false);
         SystemLog.error (e);    
      }
      finally 
      {   
         if (m_respond)
         {
            SystemLog.logger.finest ("E-mail sending XML status update");
            // A heartbeat gets no reply by mail; a status document would be taken for a filter map.
            if (t instanceof HeartbeatTable)
               m.getReceiver ().receiveXML (m, null);
            else
               Outbound.sendStatus (m, m_status);
         }
      }

      // Every path that returns yields false, and the delivery outcome is carried only by the
      // status report above.
      return (false);
   }

   private String getSubject (MessageTable t)
   {
      String systemName = t.gets ("SYSTEM_NAME");
      String caseTitle = t.gets ("CASE_TITLE");
      String status = t.gets ("STATUS");

      // STATUS "In transit", SYSTEM_NAME "alpha" and CASE_TITLE "Disk error" give "Problem
      // report-Delivered alpha Disk error"; a title that already contains "alpha" leaves out the
      // separate name.
      if (status.length () == 0 || status.equals ("In transit"))
         status = "Delivered";

      String rval = "Problem report" + "-" + status;

      if ((systemName != null) && ((caseTitle == null) || (-1 == caseTitle.indexOf (systemName))))
         rval += " " + systemName;
         
      if (caseTitle != null)
         rval += " " + caseTitle;

      return (rval);
   }
   
   protected boolean isLost (Message m)
   {
      MessageTable t = m.getPayload ();
      // Returns false only when the Stalled update for a problem payload's MESSAGE_ID succeeds,
      // after raising an SNMP_QUEUE_FULL alert with an empty argument; every other case returns
      // true.
      if (t instanceof ProblemTable) 
      {
         String id = m.getValue ("MESSAGE_ID");
         if (id != null)
         {
            if (CRSmain.notifications.updateStatus (id, "Stalled"))
            {
               // Queue full; mark stalled and alert the user
               
               SystemLog.info (CRSmain.translator.localize ("STALLED_QUEUE_FULL"));
               Outbound.sendLocalAlert ("SNMP_QUEUE_FULL", "");
               return (false);
            }
         }         
      }
      
      return (true);
   }

   // Private data
   
   private boolean              m_respond = false;
   private String               m_server = null;
   private SMTPclient           m_SMTPclient = null;
   private String               m_port = null;
   private String               m_to = null;
   private String               m_status = null;
   protected cron               m_cron = new cron ("SMTP HEALTH");
}

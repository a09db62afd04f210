/*
 * Delivers e-mail over SMTP with the Apache Commons Net client, for either a local or a remote
 * sender configuration read from settings at construction. Problem notifications go through send
 * with a Message, which rechecks that the notification is still valid, adds the contact address
 * when enabled, builds the text with makeBody and calls the string send, which resolves every
 * address of the server name and hands them to sendMail. sendMail cycles through those addresses,
 * running SendHeader, SendBody and SendDone in that order against the shared m_client and m_writer
 * fields. While an attempt runs, the client is registered with the sender thread's cron, and
 * Strobe can disconnect a stalled connection. Local clients with a sender thread also receive case
 * updates through statusUpdate and queue the matching ones on that thread.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.Util;
import com.evnolia.ars.cronClient;
import com.evnolia.ars.crs.managedentities.OsemManagedEntity;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Wrapper class for the SMTP classes.
 **/

public class SMTPclient extends OutboundClient implements IcallStatusUpdate, cronClient
{
   public SMTPclient (boolean local, SMTPsenderThread senderThread)
   {
      m_senderThread = senderThread;
      m_local = local;
      m_SMTPClientType = new String (local ? "local" : "remote");
      // Subscribe to case table updates...

      if (local && (senderThread != null) && !Outbound.isLocalOnly()) 
      {
         // Only a local client that has a sender thread and is not in local-only mode subscribes,
         // which is why statusUpdate can push to m_senderThread without a null check.
         SystemLog.logger.finest ("Local mail subscribing for update");
         Outbound.subscribeForCallUpdates (this);
      }
   
      try 
      {
         // Contact mailing and the supporting-data switch are read only for local clients; a
         // remote client keeps the defaults 0 and 1, so it never adds the contact address and
         // always lists the table keys.
         if (local)
         {
            m_from = Settings.get ("LOCAL_SENDER").getStringValue ();
            m_mailMSContact = Settings.get ("EMAIL_MSCONTACT").getIntValue ();
            m_supportingData = Settings.get ("EMAIL_SUPPORTDATA").getIntValue ();
         }
         else
         {
            m_from = Settings.get ("REMOTE_SENDER").getStringValue ();
         }
         
         // An empty sender setting becomes null, so sendMail builds a from address instead.
         if (m_from.equals (""))
            m_from = null;
         
         int outboundSetting = Settings.get ("OUTBOUND_PROTOCOL").getIntValue ();
         // ISEE links are enabled for the ISEE protocol, or for the combined ISEE/SMSPI protocol
         // when outbound delivery is not local-only.
         m_Isee = ((outboundSetting == CRSsettings.OUT_ISEE) || ((outboundSetting == CRSsettings.OUT_ISEESMSPI) 
            && !Outbound.isLocalOnly()));
      }
      catch (Exception e)
      {
         // A settings failure stops the remaining reads, so any field not yet set, such as m_Isee,
         // keeps its default.
         m_from = null;
      }
   }
   
   public SMTPclient (boolean local)
   {
      this (local, null);
   }

   public void send (String server, String port, String to, String subj, String body, String Id) throws Exception
   {
      // One name can resolve to several addresses, and sendMail tries them in turn; an
      // unresolvable name throws before any mail attempt.
      InetAddress smtpServers [] = InetAddress.getAllByName (server);
      sendMail (smtpServers, port, to, subj, body, Id);
   }
   
   /**
    * Returns the message id if the notification is still valid, checking
    * up to three times with a short pause after each failed check.
    */
   
   private String notificationIsValid (Message m, MessageTable t)
   {
      String id = null, status = null;
      int retry = 3;

      if (t instanceof ProblemTable) 
      {
         id = m.getValue ("MESSAGE_ID");
         if (id != null)
         {
            // The post-decrement runs the body with retry at 3, 2 and 1, so isValid is called at
            // most three times, with up to 600 ms of sleep in all; an interrupt only cuts a pause
            // short.
            while (retry-- > 0)
            {
               if (CRSmain.notifications.isValid (id) == true)
               {
                  status = id;
                  break;
               }
               
               try {Thread.sleep (200);} 
               catch (InterruptedException e) {}
            }
         }
      }
      
      return (status);
   }
   
   /**
    * The message being sent may no longer be valid.  In that case we discard
    * without affecting the communication state.  If we successfully send the
    * message we will adjust the state accordingly and return true.
    */
   
   public boolean send (String server, String port, String to, String subj, Message m) throws Exception
   {
      MessageTable t = m.getPayload ();
      String id = null;
      boolean status = false;

      if (t instanceof ProblemTable)
      {
         // A non-problem payload, or one whose notification is no longer valid, returns false
         // without touching the communication state.
         id = notificationIsValid (m, t);
         if (id != null)
         {
            String msContact = null;
            
            // Is mailing the contact enabled AND is there a contact email address?
            if ((m_mailMSContact != 0) && (msContact = t.get ("CONTACTEMAIL")) != null)
            {
               // With a configured list X and a contact address Y the recipients become "X,Y";
               // SendHeader later splits this on commas and semicolons.
               if (to != null && to.length () > 0)
                  to += "," + msContact;
               else
                  to = msContact;
            }
            System.out.println ("m_mailMSContact="+m_mailMSContact+" "+msContact);
            // An empty recipient list skips sending, so status stays false and the comm state is
            // unchanged.
            if (to != null && to.length () > 0) 
            try
            {
               send (server, port, to, subj, makeBody (t, server), id);
               setCommState (true);
               status = true;
            }
            catch (ARSException e)
            {
               // Only an ARSException sets the comm state to false before being rethrown; other
               // exceptions propagate untouched. A remote client on OSEM logs the failure as info
               // rather than error.
               setCommState (false);
               
               if (m_local || !CRSsettings.isProductOSEM ()) 
                  SystemLog.error (id, m_SMTPClientType + "SMTP delivery failed Message");
               else
                  SystemLog.info (id, m_SMTPClientType, "SMTP delivery Message  Stalled");
               
               throw (e);
            }
         }
         else
            SystemLog.info (id, m_SMTPClientType, "Ignoring SMTP message notification no longer exists");
      }
      
      return (status);
   }

   /**
    * Will try all the smtp servers until success.
    */

   private void sendMail (InetAddress[] smtpServers, String port, String to, String subj, String body, String id) throws Exception
   {
      // A missing or empty sender is replaced by an address formed from the system name and the
      // first resolved server's host name.
      String from = m_from;
      if ((m_from == null) || (m_from.length () == 0))
         from = Util.formEmailFromAddress (CRSsettings.getSystemName (), smtpServers [0].getHostName ());

      m_retry = 0;                     // Start with the first server
      
      while (true)
      {
         // The modulo wraps the retry counter over the server list, so with two servers a counter
         // of 3 selects index 1. The loop ends only by returning after an accepted message, or by
         // an exception propagating out of it, for example from parseInt on a non-numeric port.
         InetAddress smtpServer = smtpServers [m_retry % smtpServers.length];
         SystemLog.info (id, m_SMTPClientType, "Sending mail to " + smtpServer.toString ());
            
         m_strobeCount = 4;                     // Reset the strobe counter
         // Registering with the sender thread's cron lets Strobe, counting down from the 4 just
         // set, disconnect m_client if this attempt stalls.
         if (m_senderThread != null)
            m_senderThread.m_cron.registerClient (this);
         
         // A null writer means SendHeader has already logged the failure and closed the
         // connection, so the attempt goes straight to the retry step.
         if ((m_writer = SendHeader (smtpServer, Integer.parseInt (port), from, to, subj)) != null)
         {
            try
            {
               // SendBody and SendDone use the writer and client opened by SendHeader; any
               // exception they raise is logged here and counted as a failed attempt.
               SendBody (body);
               // A mail the server rejects after DATA is retried like a failed connection.
               if (SendDone ())
               {
                  SystemLog.logger.finest ("Returning from sendMail");
                  if (m_senderThread != null)
                     m_senderThread.m_cron.unregisterClient (this);
                  return;
               }
            }
            catch (Exception e)
            {
               SystemLog.error (e);
            }
         }

         // The client unregisters from the cron when each attempt ends, whether it succeeded or
         // failed, and registers again at the top of the next attempt.
         if (m_senderThread != null)
            m_senderThread.m_cron.unregisterClient (this); 
         nextRetry (id, m_SMTPClientType, "Connecting to SMTP server: " + smtpServer.toString ());
      }
   }

   private String makeBody (MessageTable t, String server)
   {
      StringBuffer body = new StringBuffer ();
	  
      // The HTML link and the supporting data lead the body only for local clients or on OSEM; a
      // remote body on any other product holds at most the key listing.
      if (m_local || CRSsettings.isProductOSEM ())
      {
         String url = Notifications.makeNotificationURL (t.gets ("MESSAGE_ID"), server);

	 // With the switch off, the SNMP block is stripped from the supporting data and no plain-text
	 // key listing follows.
	 if (m_supportingData != 0) {
            body.append(t.gets("PRODUCT_SUPPORTING_DATA")+"\n\n");
	 } else {
	    // Remove SNMP supporting data
	    body.append(removeOidData(t.gets("PRODUCT_SUPPORTING_DATA"))+"\n\n");	 
        } 

         body.append ("View details in HTML here: " + url + "\n");

         if (m_Isee)
         {
            // The ISEE link is appended only when a non-empty URL comes back.
            url = Notifications.makeIseeURL (t.gets ("INCIDENT_ID"), t.gets ("INCIDENT_IP"), server);
            if (url != null && url.length () > 0)
               body.append ("View ISEE details here: " + url);
         }
         
	 if (m_supportingData != 0) {
            body.append ("\n\nor in plain text below this line\n-----------------------\n\n");
	 } 
      }

      if (m_supportingData != 0) {
         // Every key except the supporting data and the SNMP trap community is written as "KEY:
         // value", in the table's enumeration order.
         Enumeration e = t.keys ();
         while (e.hasMoreElements ())
         {
            String strKey = (String) e.nextElement ();
            if (!strKey.equals ("PRODUCT_SUPPORTING_DATA") && !strKey.equals ("SNMP_TRAP_COMMUNITY"))
               body.append (strKey + ": " + t.gets (strKey) + "\n");
         }
      }
      
      return (body.toString ());
   }

   String removeOidData (String supportingData) {
      // Deletes from the start of the SNMP marker up to, but not including, the filtermap marker
      // found after it; "A Supporting SNMP data: x MSADB filtermap version: 3" becomes "A MSADB
      // filtermap version: 3". If either marker is missing, the text is returned unchanged.
      StringBuffer rval = new StringBuffer (supportingData);
      int leadingIndex = rval.indexOf ("Supporting SNMP data:");
      if (leadingIndex > -1) {
         int trailingIndex = rval.indexOf ("MSADB filtermap version:", leadingIndex);
         if (trailingIndex > -1)
            rval.delete (leadingIndex, trailingIndex);
      }
      return rval.toString ();
   }

   private java.io.Writer SendHeader (InetAddress smtpServer, int port, String hdrFrom, String hdrTo, String hdrSubject)
   {
      boolean exception = false;
      java.io.Writer writer = null;
      // Recipients may be separated by commas or semicolons, while the header carries the whole
      // string unchanged.
      StringTokenizer toTok = new StringTokenizer(hdrTo, ",;");
      SimpleSMTPHeader header = new SimpleSMTPHeader (hdrFrom, hdrTo, hdrSubject);
      String recipent;
      String logData = "Sending email using " + smtpServer.toString ();
      
      try {
         // Each attempt stores a new client in m_client, so SendBody, SendDone and Strobe act on
         // the same connection.
         m_client = new SMTPClient ();  
         m_client.connect (smtpServer, port);
         // A greeting reply that is not a 2xx completion is treated like any other failure: the
         // client disconnects, then throws an ARSException that is caught below.
         if (!SMTPReply.isPositiveCompletion (m_client.getReplyCode ()))
         {
            m_client.disconnect ();
            throw new ARSException ("SMTP_CONNECT_ERROR", logData, Integer.toString (port));
         }
         
         if (!m_client.login ())
            throw new ARSException ("SMTP_LOGIN_FAILURE", logData);
         
         if (!m_client.setSender (hdrFrom))
            throw new ARSException ("SMTP_setSender_FAILURE", logData);
            
         while (toTok.hasMoreElements ())
         {
            recipent = toTok.nextElement ().toString ();
            // A rejected recipient is only logged, and the message still goes to the accepted
            // ones.
            if (!m_client.addRecipient (recipent))
               SystemLog.error ("SMTP_addRecipient_FAILURE " + recipent + " " + logData);
         }
         
         // sendMessageData issues DATA, and a null writer means the server did not accept it.
         if ((writer = m_client.sendMessageData ()) == null)
         {
            throw new ARSException ("SMTP_sendMessageData_FAILURE", logData);
         }
         
         // Headers are written first, and the writer stays open so SendBody can append the body.
         writer.write (header.toString ());
      }
      catch (Exception e)
      {
         exception = true;
         SystemLog.error (logData + " " + e.toString ());
      }
      finally
      {
         // On a failure, any writer obtained is closed and the connection
         // dropped before null is returned.
         if (exception)
         {
	         if (writer != null)
	            try {writer.close ();} catch (IOException f) {SystemLog.error (f);}
	         writer = null;
	         if (m_client.isConnected ())
            {
	            try {m_client.disconnect ();} catch (IOException f) {SystemLog.error (f);}
	            m_client = null;
            }
         }
      }
      
      return (writer);
   }

   private boolean SendBody (String body)
   {
      boolean status = true;
      
      try 
      {
         // On a write failure the writer and the connection are closed, both fields are cleared
         // and false is returned.
         m_writer.write (body);
      }
      catch (Exception e)
      {
         SystemLog.error (e);
         status = false;
	      try {m_writer.close ();} catch (IOException f) {SystemLog.error (f);}
	      m_writer = null;
	      try { m_client.disconnect (); } catch (IOException f) {SystemLog.error (f);}
	      m_client = null;
      }         
      
      SystemLog.logger.finest ("Return from SendBody");
      return (status);
   }

   /**
    * Closes the data stream, completes the pending command to read the server's reply to the
    * message, then logs out and disconnects. Each step checks the connection because an earlier
    * step may have dropped it. m_client always ends null. Returns true when the server accepted
    * the message.
    */
   private boolean SendDone ()
   {
      boolean accepted = false;
      try
      {
         if (m_writer != null)
         {
            SystemLog.logger.finest ("Closing writer");
            m_writer.flush ();
	         m_writer.close ();
	         m_writer = null; 
         }
         
         if (m_client.isConnected())
         {
            SystemLog.logger.finest ("completePendingCommand");
            // completePendingCommand reads the reply to the end of the DATA stream, which is where
            // the server accepts or rejects the message.
            accepted = m_client.completePendingCommand ();
            if (!accepted)
               SystemLog.error ("SMTP message rejected: " + m_client.getReplyString ());
         }
         
         if (m_client.isConnected())
         {
            SystemLog.logger.finest ("logout");
            m_client.logout();
         }
         
         if (m_client.isConnected ())
         {
            SystemLog.logger.finest ("disconnect");
            m_client.disconnect ();
         }
         else
         {
            SystemLog.logger.finest ("not connected");
         }
      }
      catch (Exception e)
      {
         SystemLog.error (e);
         if (m_client.isConnected ())
         {
            try {m_client.disconnect ();} catch (IOException f) {SystemLog.error (f);}
         }
         
      }
      m_client = null;
      SystemLog.logger.finest ("returning from sendDone");
      return (accepted);
   }

   public void Strobe ()
   {
      // Decrement the counter.  If we hit zero, let's boink the connection

      if (--m_strobeCount == 0)
      {
         try
         {
            // Only the call that brings the counter exactly to zero disconnects; later calls take
            // it below zero and do nothing until sendMail resets it to 4.
            if (m_client != null)
            {
               m_client.disconnect ();
               SystemLog.error ("SMTP thread hung");
            }
         }
         catch (Exception e)
         {
            SystemLog.error (e);
         }
      }
   }
 
   /**
    * IcallStatusUpdate
    */

   public void statusUpdate (Message message)
   {
      String n = message.readNotice ();
      SystemLog.logger.finest ("Local mail recieved update");

      // A message carrying a notice is always queued. A plain case update is queued only when
      // delivery is not local-only, the table passes the delivery filter, its managed entity is
      // either absent or not set to no reporting, and its status is one of the six listed.
      if (n == null)
      {
         MessageTable t = message.getPayload ();
         String status = t.gets ("STATUS");
         OsemManagedEntity s = t.m_ms;
         
         if (!Outbound.isLocalOnly() && Outbound.passedDeliveryFilter (t, false) && (s == null || s.getReportFilterInt () != OsemManagedEntity.NO_REPORTING))
         {
            if (status.equals ("Delivered") || status.equals ("Stalled") || status.equals ("Authorizing") ||
               status.equals ("Entitlement") || status.equals ("Configuration") || status.equals ("Blocked"))
               m_senderThread.push (message);
         }
      }
      else
      {
         m_senderThread.push (message);
      }
   }

   /**
    * Watchdog countdown read by Strobe; sendMail sets it to 4 at the start of each attempt.
    */
   private int             m_strobeCount = 2;
   protected boolean       m_local = false;
   private boolean         m_Isee = false;
   private SMTPsenderThread m_senderThread = null;
   private String          m_SMTPClientType = null;
   /**
    * Connection and data writer for the attempt in progress, shared by SendHeader, SendBody,
    * SendDone and Strobe.
    */
   private SMTPClient      m_client = null;
   private java.io.Writer  m_writer = null;
   /**
    * Settings values used as switches, where nonzero enables contact mailing and the full
    * supporting data with the key listing.
    */
   private int             m_mailMSContact = 0;
   private int             m_supportingData = 1;
   private String          m_from = null;                   
}

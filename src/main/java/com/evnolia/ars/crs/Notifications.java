/*
 * Keeps the locally stored problem notifications and serves the notifications web page. Each
 * notification is a ProblemReport backed by an XML file in the Notifications directory, and it is
 * indexed five ways: an insertion-ordered Vector, a Hashtable keyed by message ID, and four
 * OrderedMaps keyed by node, log time, status and title that back the page's sort columns. New
 * messages arrive through saveNotificationCSG or saveNotificationSPG, and delivery replies arrive
 * through receiveXML and parse. HTTP actions on the page retry, authorize or delete entries. A
 * background thread resends failed entries, and a cron callback run every minute ages out old
 * deletable ones, copying each file to an optional archive directory before deleting it.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.ARSdate;
import com.evnolia.ars.ARSdefs;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.Util;
import com.evnolia.ars.cron;
import com.evnolia.ars.cronClient;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.crs.ih.snmp.SnmpProblemTable;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.AuditUser;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.plugins.PluginManager;
import com.evnolia.ars.settings.Settings;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;
import com.objectspace.jgl.predicates.LessString;
import org.apache.xerces.parsers.DOMParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The class is its own substitution provider for the page template, the receiver of XML replies to
 * forwarded messages, and a client of its own aging cron.
 */
public class Notifications extends SubstitutionEngine implements XMLreceiver, SubstitutionProvider, cronClient
{
   /**
    * Reads settings, stops any earlier retry, loads the stored files and builds the detail and
    * supporting-data views, all before the cron starts. Because of that order, the first aging
    * pass already sees the loaded store.
    */
   public Notifications() throws FileNotFoundException, ARSException
   {
      // Serves the path /user/notifications with the html/notifications.htm template.
      super("/user/notifications", "html/notifications.htm", false);
      registerProvider(this); // register ourself
      // Upper bound on the number of cached reports; once it is reached, add evicts the oldest
      // report.
      m_cacheSize = Settings.get("NOTIFICATIONS_CACHE_SIZE").getIntValue();
      m_localhostConfig = Settings.get("LOCALHOST_CONFIG").getIntValue();

      // prepare file repository; can't write notification until it's ready
      m_store = new File("Notifications");

      // find out the URL option once
      s_urlOption = Settings.get("URL_OPTIONS").getIntValue();

      // wait for retry of stalled notifications to finish
      if (m_retry)
      {
         // m_retry and m_retryThread are static, so a retry started by an earlier instance is told
         // to stop here and is joined before loading. The retry loop checks m_retry after each
         // entry, so the join waits for at most one more resend.
         synchronized (m_retryThread)
         {
            m_retry = false;
            try
            {
               m_retryThread.join();
            }
            catch (Exception e)
            {
            }
         }
      }

      // determine the location of the archive destination
      String archiveDirectory = Settings.get("NOTIFICATIONS_ARCHIVE").getStringValue();
      // A blank or missing archive setting leaves m_archiveDestination null, and
      // removeNotification then deletes files without copying them.
      if (archiveDirectory != null && archiveDirectory.trim().length() > 0)
      {
         m_archiveDestination = new File(archiveDirectory);
      }

      // Loads the cached reports before the views that read them are created.
      initialize(); // load up local notifications
      m_notification = new Notification(this); // create notifications 'view'
      m_SupportingData = new SupportingData(this); // create SupportingData 'view'

      // whether SNMP data is shown with the supporting data
      m_supportingData = Settings.get("NOTIFICATION_SUPPORTDATA").getIntValue();

      // find out the URL option once
      m_urlBestIPMatch = Settings.get("URL_BESTIPMATCH").getIntValue();

      // aging of notifications
      m_archiveDeltaMillis = Settings.get("NOTIFICATIONS_AGE_HOURS").getIntValue();
      // convert hours to milliseconds
      m_archiveDeltaMillis *= cron.MILLISECONDS_PER_HOUR;
      // Zero lets aging also remove Stalled, Blocked, Entitlement and Configuration entries; any
      // other value restricts it to Delivered ones, as isNotificationDeletable checks.
      m_archiveDeliveredOnly = Settings.get("NOTIFICATIONS_AGE_DELVRD_ONLY").getIntValue();
      // The age read just above is in hours and is multiplied by cron.MILLISECONDS_PER_HOUR in
      // long arithmetic. For example, 48 hours becomes 48 times that constant with no int
      // overflow, and zero turns aging off in Strobe. Registering this object as the client comes
      // last, so the minute-interval callback Strobe only runs once everything above is set.
      m_cron.setMinuteInterval(1);
      m_cron.registerClient(this);
      m_cron.start();
   }
   /**
    * Resends notifications away from the request thread. Given a list of message IDs, it retries
    * exactly those through retryNotification. Given null, it walks every cached report: it sends
    * Configuration ones back through the SNMP handler and passes Stalled or Entitlement ones to
    * retryNode. Both loops stop early when Outbound is no longer running or m_retry has been
    * cleared.
    */
   private class retryThread extends Thread
   {
      public void run()
      {
         setName("Notifications.retryThread");
         SystemLog.info("Start Retry");
         if (m_retryNodes != null)
         {
            Enumeration e = m_retryNodes.elements();
            while (e.hasMoreElements())
            {
               String node = (String) e.nextElement();

               // if we get a stop notice from the sender, then
               // start unwinding
               if (!Outbound.isRunning() || !m_retry)
                  break;

               SystemLog.info("Retrying " + node);
               // Unknown IDs are only logged by retryNotification, and statuses other than the
               // three failure states are skipped by retryNode.
               retryNotification(node);
            }
         }
         else
         {
            Enumeration e = m_notifications.elements();
            while (e.hasMoreElements())
            {
               ProblemReport pr = (ProblemReport) e.nextElement();
               String status = pr.getStatus();

               // Configuration reports are rebuilt with an SnmpProblemTable payload, which is what
               // SNMPretry passes on to the SNMP handler.
               if (status.equalsIgnoreCase("Configuration"))
               {
                  System.out.println("SNMP retry");
                  try
                  {
                     SNMPretry(pr.getMessageInstance(new SnmpProblemTable()));
                  }
                  catch (Exception error)
                  {
                     SystemLog.error(error);
                  }
               }
               else if (status.equalsIgnoreCase("Stalled") || status.equalsIgnoreCase("Entitlement"))
                  retryNode(pr);

               // if we get a stop notice from the sender, then
               // start unwinding
               if (!Outbound.isRunning() || !m_retry)
                  break;
            }
         }
         // Clearing m_retry under the thread's lock lets retryStalled start a new run, and it ends
         // the constructor's wait.
         synchronized (m_retryThread)
         {
            m_retry = false;
            notify();
         }
      } // run()
   } // class retryThread

   /**
    * Passes a message to the SnmpIH plugin for resending. Any failure, checked or unchecked, puts
    * the stored report back in Configuration status, so checkStalled still reports it and a later
    * retry picks it up again.
    */
   private void SNMPretry(Message m)
   {
      try
      {
         SnmpIH snmpIH = (SnmpIH) PluginManager
               .getPlugin("com.evnolia.ars.crs.ih.snmp.SnmpIH");
         // make sure retry value is reset
         m.getPayload().remove("SNMP_RETRY");
         // A payload that is not an SnmpProblemTable only produces a stack dump for diagnosis;
         // forwarding still goes ahead.
         if (!(m.getPayload() instanceof SnmpProblemTable))
            Thread.dumpStack();
         snmpIH.forwardSnmpMessage(m);
      }
      catch (ARSException e)
      {
         e.printStackTrace();
         updateStatus(m.getValue("MESSAGE_ID"), "Configuration");
      }
      catch (Exception e)
      {
         e.printStackTrace();
         updateStatus(m.getValue("MESSAGE_ID"), "Configuration");
      }
   }
   
   // Checks the status of pr to see if it is OK to delete
   // Returns true if OK, false if not
   private boolean isNotificationDeletable(ProblemReport pr)
   {
      // Delivered is always deletable, while the four failure states are deletable only when
      // m_archiveDeliveredOnly is zero. A null report and any other status, such as In transit,
      // Authorizing, Authorized or Forwarded, yield false.
      boolean status = false;
      if (pr != null)
      {
         String prStatus = pr.getStatus();
         if (prStatus.equals("Delivered"))
            status = true;
         else if (m_archiveDeliveredOnly == 0 &&
            (prStatus.equals("Stalled") ||
               prStatus.equals("Blocked") ||
               prStatus.equals("Entitlement") ||
               prStatus.equals("Configuration")))
         {
            status = true;
         }
      }
      return(status);
   }
      
   /**
    * Ages out old notifications. The boundary is the current time minus the configured age, as a
    * decimal string, and it is compared to each log-time string lexically. Lexical order matches
    * numeric order only while both have the same number of digits. For example, with a 24-hour age
    * at 1700086400000 the boundary is 1700000000000, so an entry logged at 1699999999999 expires
    * and one logged at 1700000000001 ends the scan.
    */
   public void Strobe()
   {
      m_tracer.finest("Notification Strobe delta hours " + m_archiveDeltaMillis);
      if (m_archiveDeltaMillis > 0)
      {
         String archiveTimeBoundary = Long.toString(System.currentTimeMillis() - m_archiveDeltaMillis);
         
         // m_timeMap is ascending by log time. The scan therefore stops at the first deletable
         // entry that is not older than the boundary, while non-deletable entries are stepped over
         // without ending it. The index runs up to the size of m_notifications, which add,
         // removeNotification and clearall keep equal to the map's size.
         OrderedMapIterator omi = m_timeMap.begin();
         int notifications = m_notifications.size();
         m_tracer.finest("Scanning " + notifications + " notifications");
         Pair pair;
         ProblemReport pr;
         // Expired IDs are gathered first and removed afterwards, because removeNotification edits
         // m_timeMap and would shift the indexes still being read.
         Vector<String> expired = new Vector<String>();
         for (int i = 0; i < notifications; i++)
         {
            pair = (Pair) omi.get(i);
            if (pair != null)
            {
               pr = (ProblemReport) pair.second;
               // only process deletable messages
               if (isNotificationDeletable(pr))
               {
                  m_tracer.finest("Comparing " + pr.getID() + " " + pr.getLogTime() + " to " + archiveTimeBoundary);
                  if (pr.getLogTime().compareTo(archiveTimeBoundary) >= 0)
                     break;
                  else
                     expired.addElement(pr.getID());
               }
            }
         }
         for (String id : expired)
            removeNotification(id);
      }
      else
      {
         return;
      }
   }

   public synchronized void initialize()
   {
      // Loads every .xml file in the store at start-up. A missing directory gives a null listing
      // and loads nothing.
      String[] notifications = m_store.list();
      int length = (notifications == null ? 0 : notifications.length);
      SystemLog.info("Loading  " + length + " notifications");

      // Because add evicts once m_cacheSize is reached, only the last m_cacheSize files in listing
      // order stay cached. Earlier ones go through removeNotification, which archives or deletes
      // their files.
      for (int index = 0; (notifications != null) && (index < notifications.length); index++)
      {
         String filename = notifications[index];
         if (!filename.toLowerCase().endsWith(".xml"))
            continue;

         filename = "Notifications/" + filename;

         // delete zero length notification files
         File notificationFile = new File(filename);
         // Zero-length files are deleted and logged, and they still pass through ProblemReport
         // below, where an invalid report is removed instead of added.
         if (notificationFile.length() == 0)
         {
            notificationFile.delete();
            SystemLog.error(m_loc.localize1("NOTIFICATIONS_DEL_EMPTY", notificationFile));
         }

         ProblemReport pr = new ProblemReport(filename);
         if (pr.isValid())
            add(pr);
         else
         {
            SystemLog.error("Found invalid notification ");
            pr.remove();
         }
      }
   }
   
   // Any notifications with an "In transit" status are resent.
   public void intransitCleanup(boolean runOnce)
   {
      // Only when runOnce is true, resends every cached report still marked In transit. It uses
      // local forwarding when OUTBOUND_PROTOCOL is OUT_NONE and remote forwarding otherwise. A
      // failure on one report is logged and the loop moves on to the next.
      if (runOnce)
      {
         Enumeration n = m_notifications.elements();
         while (n.hasMoreElements())
         {
            ProblemReport pr = (ProblemReport) n.nextElement();
            if (pr.getStatus().equalsIgnoreCase("In transit"))
            {
               try
               {
                  Message m = pr.getMessageInstance();
                  m.setDestination("/ms/event", CRSmain.notifications);
                  if (Settings.get("OUTBOUND_PROTOCOL").getIntValue() == CRSsettings.OUT_NONE)
                     Outbound.forward(m);
                  else
                     Outbound.forwardRemote(m);
                  m_tracer.finest("Sending notification after upgrade" + m.getValue("MESSAGE_ID"));
               }
               catch (Exception e)
               {
                  SystemLog.error(e);
               }
            }
         }
      }
   }

   /**
    * The two save entry points differ only in what they copy into the payload's SORT_NAME before
    * calling the shared saveNotification.
    */
   public boolean saveNotificationCSG(Message m)
   {
      MessageTable t = m.getPayload();
      t.put("SORT_NAME", m.getValue("SYSTEM_NAME"));
      return (saveNotification(m));
   }
   public boolean saveNotificationSPG(Message m)
   {
      MessageTable t = m.getPayload();
      // OSEM products sort by system name; all others sort by the service identifier.
      if (CRSsettings.isProductOSEM())
         t.put("SORT_NAME", m.getValue("SYSTEM_NAME"));
      else
         t.put("SORT_NAME", m.getValue("SERVICE_IDENTIFIER")); // service name
      return (saveNotification(m));
   }

   private synchronized boolean saveNotification(Message m)
   {
      // A message whose notice reads stop counts as saved without being stored, so the caller sees
      // success.
      String notice = m.readNotice();
      if (notice != null && notice.equals("stop"))
         return (true);

      // The store directory is created on first use, and failing to create it is the only way this
      // method returns false.
      if (!m_store.isDirectory() && !m_store.mkdir())
      {
         SystemLog.error(m_loc.localize1("NOTIFICATIONS_DIR_CREATE_FAIL", m_store.getAbsolutePath()));
         return (false);
      }

      String messageID = m.getValue("MESSAGE_ID");
      ProblemReport pr = m_filenames.get(messageID);

      // A new message ID gets an XML file named after it, is cached, raises the problem count and
      // has its status forwarded. A repeated ID only updates the stored status from the message's
      // STATUS field.
      if (pr == null) // new notification
      {
         pr = new ProblemReport(m_store + "/" + messageID + ".xml", m);
         add(pr);
         CRSmain.control.incProblems();

         Outbound.forwardStatus(m);
      }
      else // duplicate notification, update
         updateStatus(messageID, m.getValue("STATUS"));

      return (true);
   }
   public String getServiceAccessName(String messageID)
   {
      // Returns null for a null or unknown message ID; otherwise the name is built from the
      // report's node.
      String serviceAccessName = null;
      ProblemReport pr = null;
      if (messageID != null)
      {
         pr = m_filenames.get(messageID);
         if (pr != null)
         {
            serviceAccessName = CRSsettings.buildServiceAccessName(pr.getNode());
         }
      }
      return serviceAccessName;
   }
   public synchronized String displaySummary(Hashtable<String, String> vars)
   {
      // Builds the table rows for one page of the list. The sort column chooses the ordered map
      // and the filters may narrow it. Rows are read from the lowest key when sortdirection is up
      // and from the highest key otherwise, so the default view shows the latest log time first.
      // The page number and page count are written back into vars for substitutePlaceholder.
      StringBuffer html = new StringBuffer();
      int line;
      if (m_notifications.isEmpty())
      {
         html.append("<tr><td colspan=4>" + m_loc.localize("NO_NOTIFICATIONS")
               + "</td></tr>");
         return (html.toString());
      }

      // Column names that are not recognised fall back to time inside getFilteredOrderedMap.
      String sort = "time"; // default sort key
      boolean sortDirection = false;
      if (vars.containsKey("sortdirection"))
      {
         sortDirection = vars.get("sortdirection").equalsIgnoreCase("up");
      }
      if (vars.containsKey("sortcolumn"))
      {
         sort = vars.get("sortcolumn");
      }

      html
            .append("<td><SCRIPT language=\"JavaScript\" type=\"text/JavaScript\">");
      // The sort name comes from the request, so it is escaped before it is placed in the script
      // string.
      html.append("sortOrder=\"" + escapeText(sort) + "\"");
      html.append("</SCRIPT></td>");

      OrderedMap om = getFilteredOrderedMap(sort, vars);
      OrderedMapIterator omi = om.begin();
      if (omi == null)
         return (html.toString());

      int page = 0;
      final int linesPerPage = ARSdefs.NOTIFICATIONS_PER_SCREEN;
      if (vars.containsKey("page"))
         page = Integer.valueOf(vars.get("page"));
      // The page count rounds up. For example, 25 entries at 10 per screen give 25 / 10 = 2 full
      // pages plus 1 for the remainder, so 3.
      long lastPage = (om.size() / linesPerPage)
            + ((om.size() % linesPerPage) > 0 ? 1 : 0);
      long pages = lastPage;
      // page is zero-based. A page past the end, such as page 5 of 25 entries at 10 per screen,
      // gives startLine 50 above stopLine 24, so no rows are written. A negative page is clamped
      // to 0.
      int startLine = Math.max(0, page * linesPerPage);
      int lastNotification = om.size() - 1;
      int stopLine = Math.min(lastNotification, startLine + linesPerPage - 1);

      boolean banded = false;
      for (line = startLine; line <= stopLine; line++)
      {
         ProblemReport pr = null;

         // Rows alternate, and the first row gets the grey band.
         html.append("<tr " + (banded ? "" : "bgcolor=\"#CCCCCC\"") + ">\n");
         banded = !banded;

         Pair pair = (Pair) omi.get(sortDirection ? line : lastNotification
               - line);
         pr = (ProblemReport) pair.second;

         if (pr == null)
         {
            html.append("\t<td>&nbsp;</td>\n");
            html.append("\t<td>&nbsp;</td>\n");
            html.append("\t<td>&nbsp;</td>\n");
            html.append("\t<td>&nbsp;</td>\n");
            html.append("\t<td>&nbsp;</td>\n");
         }
         else
         {
            String prId = pr.getID();
            // The checkbox name report_ followed by the ID is what getNodeList reads back when the
            // form is posted.
            html
                  .append("<td align=\"center\"><input type=\"checkbox\" name=\"report_"
                        + prId
                        + "\" id=\""
                        + "report_"
                        + prId
                        + "\" value=\"on\"></td>");
            html.append("\t<td align = \"left\">" + escapeText(pr.getNode()) + "</td>\n");
            ARSdate showTime = null;
            // If building the date or the link throws NullPointerException, the title cell reads
            // Invalid Notification Format. The time cell is blank only when the date itself could
            // not be built.
            try
            {
               showTime = new ARSdate(pr.getLogTime());
               html.append("\t<td align = \"left\"><A title=\""
                     + escapeText(pr.getError())
                     + "\""
                     + " href=\"/user/notification?id="
                     + prId
                     + "\">" + escapeText(pr.getTitle()) + "</a></td>\n");
            }
            catch (NullPointerException e)
            {
               html.append("\t<td>Invalid Notification Format</td>\n");
            }
            html.append("\t<td>" + (showTime != null ? showTime.toFormatted() : "&nbsp;") + "</td>\n");
            html.append("\t<td>" + pr.getStatus() + "</td>\n");
         }

         html.append("</tr>\n");
      }

      vars.put("page", Long.toString(page));
      vars.put("pages", Long.toString(pages));

      return (html.toString());
   }
   
   // encode characters that would end a quoted value, a script string or an element
   private static String escapeText(String value)
   {
      // Null passes through as null. Each of the six characters becomes an entity, so a value such
      // as a"b<c comes out with the quote and the less-than encoded. Encoding the ampersand first
      // keeps text that already looks like an entity showing exactly as typed.
      if (value == null)
         return (null);
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            case '\\': sb.append("&#92;"); break;
            default: sb.append(c);
         }
      }
      return (sb.toString());
   }

   private static boolean filter(Hashtable<String, String> vars, String varkey, String value, boolean filterState)
   {
      // Chains one filter test. Once an earlier test has failed, the state stays false and later
      // fields are not examined. Otherwise the result is whatever Util.match gives for the request
      // value against the report's field, and that request value is null when the filter was not
      // sent.
      if (filterState)
      {
         String varValue = vars.get(varkey);
         System.out.println("varValue =" + varValue);
         System.out.println("value =" + value);
         filterState = Util.match(varValue, value); 
      }
      
      return filterState;      
   }
   
   private static boolean filterDisplay(ProblemReport pr, Hashtable<String, String> vars)
   {
      // Applies the four filters in a fixed order: system name, title, formatted time and status.
      // A null report never matches, and the time filter is tested against the same formatted text
      // the page shows.
      boolean rval = true;
      
      if (pr != null)
      {
         ARSdate showTime = new ARSdate(pr.getLogTime());
         
         rval = filter(vars, "systemNameFilter", pr.getNode(), rval);
         rval = filter(vars, "titleFilter", pr.getTitle(), rval);
         rval = filter(vars, "timeFilter", showTime.toFormatted(), rval);
         rval = filter(vars, "statusFilter", pr.getStatus(), rval);
      }
      else
         rval = false;
      
      return(rval);
   }
   
   private static boolean filterDisplay(Hashtable<String, String> vars)
   {
      String t;
      
      // True when at least one filter field is present and non-empty; this alone decides whether
      // lists are filtered.
      if (((t = vars.get("systemNameFilter")) != null && t.length() > 0) ||
            ((t = vars.get("titleFilter")) != null && t.length() > 0) ||
            ((t = vars.get("timeFilter")) != null && t.length() > 0) ||
            ((t = vars.get("statusFilter")) != null && t.length() > 0))
         return(true);
      return(false);
   }

   public synchronized OrderedMap getFilteredOrderedMap(String sort, Hashtable<String, String> vars)
   {
      // The result map allows duplicate keys like the sort maps, so entries that share a key are
      // all kept.
      OrderedMap rval = new OrderedMap(new LessString(), true);
      
      OrderedMap om = null;
      OrderedMapIterator omi = null;
      
      // The sort name is matched case-insensitively, and any other name uses the time map.
      if (sort.equalsIgnoreCase("SystemName"))
         om = m_hostMap;
      else if (sort.equalsIgnoreCase("time"))
         om = m_timeMap;
      else if (sort.equalsIgnoreCase("status"))
         om = m_statusMap;
      else if (sort.equalsIgnoreCase("title"))
         om = m_titleMap;
      else
         om = m_timeMap;
      
      // With filters active, matching pairs are copied into a new map under their original keys,
      // so the order is unchanged. With no filter, the live sort map itself is returned rather
      // than a copy, and callers must not modify it.
      if (filterDisplay(vars))
      {
         Pair pair;
         ProblemReport pr;

         omi = om.begin();
         for (int i = 0; i < om.size(); i++)
         {
            pair = (Pair)omi.get(i);
            if (pair != null)
            {
               pr = (ProblemReport)pair.second;
               if (filterDisplay(pr, vars))
               {
                  rval.add(pair);
                  continue;
               }
            }
         }
      }
      else
         rval = om;
      return rval;
   }

   public synchronized String displayDetails(String messageID)
   {
      // Returns an empty string for a null ID and a localized NOTIFICATION_DELETED text for an
      // unknown one. Otherwise it returns the report's display output rendered into a string.
      String rval = "";

      if (messageID != null)
      {
         StringWriter sw = new StringWriter();
         ProblemReport pr = m_filenames.get(messageID);
         if (pr != null)
         {         
            pr.getDisplayStream(sw);
            rval = sw.toString();
         }
         else
         {
            rval = CRSmain.translator.localize1("NOTIFICATION_DELETED", messageID);
         }
      }
      return (rval);    
   }
   public String displaySupportingData(String messageID, String type)
   {
      // Turns a report's supporting-data text into HTML. The steps run in sequence: the SNMP
      // section is cut, URLs become links, line breaks become break tags, tabs become spaces, and
      // runs of spaces become non-breaking entities. The last step converts only runs of two or
      // more spaces, so the single spaces inside the inserted tags are left alone.
      StringWriter sw = new StringWriter();
      
      System.out.println (messageID);
      
      ProblemReport pr = m_filenames.get(messageID);
      
      if (pr != null)
      {         
         pr.getSupportingDataStream(sw, type);
         StringBuffer sb = new StringBuffer(sw.toString());
         
         // Remove SNMP data
         if (m_supportingData == 0)
         {
            int lIndex = sb.indexOf("Supporting SNMP data:");
            int tIndex = sb.indexOf("MSADB filtermap version:");
            if ((lIndex != -1) && (tIndex != -1))
            {
               sb.delete(lIndex, tIndex);
            }
            
         }
         
         // Convert URLs to HTML links
         int lIndex;
         for (int tIndex = 0; - 1 != (lIndex = sb.indexOf("http://", tIndex)); )
         {
            for (tIndex = lIndex + 7; tIndex < sb.length() && !Character.isWhitespace(sb.charAt(tIndex)); ++tIndex);
            String url = sb.substring(lIndex, tIndex);
            System.out.println(Util.getString(url.getBytes(), false));
            System.out.println("url =" + url);
            String link = "<a target=\"_blank\" href=\"" + url + "\">" + url + "</a>";
            sb.replace(lIndex, tIndex, link);
            // continue searching after the inserted link
            tIndex = lIndex + link.length();
         }
         
         // Convert new lines to breaks
         for (lIndex = 0; - 1 != (lIndex = sb.indexOf("\r\n", lIndex)); lIndex += 6)
         {
            // CRLF pairs are replaced before bare LF. Doing LF first would leave stray CR
            // characters. The index then skips the six characters of the inserted break.
            sb.replace(lIndex, lIndex + 2, "<br />");
         }
         
         // Convert new lines to breaks
         for (lIndex = 0; - 1 != (lIndex = sb.indexOf("\n", lIndex)); lIndex += 6)
         {
            // Handles any LF that was not part of a CRLF pair.
            sb.replace(lIndex, lIndex + 1, "<br />");
         }
         
         // Convert tabs to spaces
         for (lIndex = 0; - 1 != (lIndex = sb.indexOf("\t", lIndex)); lIndex += 8)
         {
            // Each tab becomes eight spaces, which the next loop then turns into non-breaking
            // entities.
            sb.replace(lIndex, lIndex + 1, "        ");
         }
         
         // Convert spaces to non breaking spaces
         lIndex = 0;
         // The first two spaces of a run become two entities, and each following space becomes one
         // more. Three spaces therefore become three entities, while single spaces between words
         // still allow wrapping.
         while (-1 != (lIndex = sb.indexOf("  ", lIndex)))
         {
            sb.replace(lIndex, lIndex + 2, "&nbsp;&nbsp;");
            lIndex += 12;
            while (lIndex < sb.length() && ' ' == sb.charAt(lIndex))
            {
               sb.replace(lIndex, lIndex + 1, "&nbsp;");
               lIndex += 6;
            }
         }
         
         return sb.toString();
      }
      
      else
      {
         return CRSmain.translator.localize1("NOTIFICATION_DELETED", messageID);
      }
      
   }


   public static String makeNotificationURL(String id, String destinationIPorName)
   {
      // Builds the link to one notification on this server's inbound port. With URL_BESTIPMATCH
      // off, the destination is dropped and Util.getAppropriateInterface receives null; otherwise
      // the destination is resolved first. Util.getURLMachineName picks the host form from the
      // FQDN, system name and IP according to URL_OPTIONS. Any failure is logged, and a fixed
      // message is returned in place of a URL.
      if (m_urlBestIPMatch == 0)
      {
         destinationIPorName = null;
      }
      else
         destinationIPorName =Util.resolveLocalHost(destinationIPorName);
      
      try
      {
         String systemName = EnvironmentInfo.getFullSystemName();
         InetAddress me = Util.getAppropriateInterface(destinationIPorName);
         
         String fqdn = me.getCanonicalHostName();
         String ip = me.getHostAddress();
         StringBuffer url = new StringBuffer("http://");
         url.append(Util.getURLMachineName(s_urlOption, fqdn, systemName, ip));
         url.append(":");
         url.append(Settings.get("INBOUND_PORT").getStringValue());
         url.append("/user/notification?id=");
         url.append(id);
         return (url.toString());
      }
      catch (Exception e)
      {
         SystemLog.error(e);
      }

      return ("(URL not available. See log)");
   }

   public static String makeIseeURL(String incident, String ip, String destinationIPorName)
   {
      // With best IP match off, the incident's own IP stands in as the destination. The result is
      // empty when the incident is none or the IP is missing. The incident must not be null,
      // because equalsIgnoreCase is called on it.
      String rval = "";
      
      if (m_urlBestIPMatch == 0)
      {
         destinationIPorName = ip;
      }
      else
         destinationIPorName = Util.resolveLocalHost(destinationIPorName);

      
      if (!incident.equalsIgnoreCase("none") && ip != null && ip.length() > 0)
         rval = getIseeURL(incident, ip, destinationIPorName);
      
      return (rval);
   }

   public static String getIseeURL(String incidentId, String ip, String destinationIPorName)
   {
      // Only IDs with text before an @ produce a URL; an @ at index 0 or no @ at all gives an
      // empty string. The part after @ is used as the system name and also as the host when ip is
      // null, so an ID ending in @hostA with a null ip looks up hostA.
      int i = incidentId.indexOf('@');
      String rval = "";
      int urlOption = s_urlOption;

      if (i > 0) // have an incident id
      {
         // this is assumed to be the form of an ISEE reference
         String systemName = incidentId.substring(i + 1);
         String fqdn = "";
         if (ip == null)
            ip = systemName;

         try
         {
            InetAddress iseeHost = null;

            // same machine case 
            if (Util.isMyIP(ip))
            {
               // use the best matching interface even when best IP match is off
               iseeHost = Util.getAppropriateInterface(destinationIPorName);
            }
            else
            {
               iseeHost = InetAddress.getByName(ip);
            }

            fqdn = iseeHost.getCanonicalHostName();
            ip = iseeHost.getHostAddress();
         }
         catch (Exception e)
         {
            // After a failed lookup, fqdn stays empty and ip keeps the value it was given.
            urlOption = 0; // IP address is the only viable option
            SystemLog.error(e);
         }

         String host = Util.getURLMachineName(urlOption, fqdn, systemName, ip);

         rval = new String("http://" + host
               + ":5060/swizzle/cmd/ui/takeMeThere?"
               + "incidentId=" + incidentId + "&vendorId=HP%20Services");
      }
      return (rval);
   }

   public synchronized boolean isValid(String messageID)
   {
      // True only for an ID that is currently cached.
      if (m_filenames.get(messageID) != null)
         return (true);
      return (false);
   }

   // return false if the message is not found
   public synchronized boolean updateStatus(String messageID, String status)
   {
      // For an unknown ID, logs MSG_NOT_FOUND, dumps a stack trace and returns false. Otherwise
      // the report records the status with an empty update time, and the status sort map is
      // re-keyed because it is ordered by status.
      m_tracer.finest("Called updateStatus for " + messageID + " with status: " + status);
      ProblemReport pr = m_filenames.get(messageID);
      if (pr == null)
      {
         SystemLog.info(m_loc.localize1("MSG_NOT_FOUND", messageID));
         Thread.dumpStack();
         return (false);
      }
      pr.updateStatus(status, "");
      updateOrderedStatus(pr);
      return (true);

   }
   public synchronized boolean updateIncident(String messageID, String incidentID, String ip)
   {
      // Stores the incident ID and IP on the report. No sort map needs changing because none is
      // keyed by incident.
      m_tracer.finest("Called updateIncident for " + messageID + " with: " + incidentID);
      ProblemReport pr = m_filenames.get(messageID);
      if (pr == null)
      {
         SystemLog.info(m_loc.localize1("MSG_NOT_FOUND", messageID));
         return (false);
      }

      pr.updateIncident(incidentID, ip, "");
      return (true);
   }
   public synchronized boolean updateStatus(String messageID, String status, String updateTime)
   {
      // Same as the two-argument form, but it passes the caller's update time to the report and
      // only logs an unknown ID.
      m_tracer.finest("Called updateStatus for " + messageID + " with status: " + status 
            + " at time " + updateTime);
      ProblemReport pr = m_filenames.get(messageID);
      if (pr == null)
      {
         SystemLog.info(m_loc.localize1("MSG_NOT_FOUND", messageID));
         return (false);
      }
      pr.updateStatus(status, updateTime);
      updateOrderedStatus(pr);
      return (true);
   }

   public synchronized boolean removeNotification(String messageID)
   {
      // Removes one notification from every place it is kept. A null or unknown ID returns false
      // immediately.
      if (messageID == null || !m_filenames.containsKey(messageID))
         return (false);
      File file = new File("Notifications/" + messageID + ".xml");
      if (file.exists())
      {
         // When an archive directory is set, the file is copied there before being deleted. If the
         // directory cannot be created, archiving is switched off for the rest of this instance's
         // life and files are only deleted.
         if (m_archiveDestination != null)
         {
            if (!m_archiveDestination.isDirectory() && !m_archiveDestination.mkdir())
            {
               SystemLog.error("NOTIFICATIONS_ARCHIVE_FAIL" + m_archiveDestination.getAbsolutePath());
               m_archiveDestination = null;
            }
   
            if (m_archiveDestination != null) // standard case
            {
               File aFile = new File(m_archiveDestination + "/" + messageID + ".xml");
               Util.copyfile(aFile, file);
            }
         }
            
         file.delete();
      }
      
      // The Vector is searched linearly by ID, and only the first match is removed.
      for (int index = 0; index < m_notifications.size(); index++)
      {
         if (m_notifications.elementAt(index).getID().equals(messageID))
         {
            m_notifications.removeElementAt(index);
            break;
         }
      }
      
      // Sort maps are searched by message ID because their keys are node, time, status or title,
      // not the ID.
      removeKeyFromSortMap(m_hostMap, messageID);
      removeKeyFromSortMap(m_timeMap, messageID);
      removeKeyFromSortMap(m_statusMap, messageID);
      removeKeyFromSortMap(m_titleMap, messageID);

      if (m_filenames.remove(messageID) != null)
         return (true);
      return (false);
   }

   public void receiveXML(Message m, java.io.BufferedReader msg) throws ARSException
   {
      // Handles the reply to a forwarded message. Nothing is done when the message is null or
      // sending is disabled. A null reply body means Delivered under remote async delivery;
      // otherwise it means Stalled and raises a local NO_STATUS alert.
      BufferedReader reader = null;
      synchronized (this)
      {
         if (m == null || !SenderThread.getEnabledState())
            return;
         try
         {
            if (msg == null)
            {
               if (Outbound.isRemoteAsync())
                  updateStatus(m.getValue("MESSAGE_ID"), "Delivered");
               else
               {
                  updateStatus(m.getValue("MESSAGE_ID"), "Stalled");
                  Outbound.sendLocalAlert("NO_STATUS", EnvironmentInfo.getSystemName());
               }
               return;
            }
            String element = "";
            reader = new java.io.BufferedReader(msg);
            // mark allows up to ten characters to be read before reset rewinds the reader, so
            // parse still sees the whole reply. A reply that begins with an XML declaration
            // contains xml within its first ten characters.
            int len = 10;
            char buff[] = new char[len + 1];
            reader.mark(len);
            len = reader.read(buff, 0, len);
            reader.reset();
            if (len <= 0) 
            {     
               // An empty reply body marks the message Forwarded.
               updateStatus(m.getValue("MESSAGE_ID"),"Forwarded" );
               return;
            }
            else 
            {
               // buff holds one character more than is read, and that slot stays zero.
               element =new String(buff);
               if (element.indexOf("xml")==-1) 
               {
                  SystemLog.error(m_loc.localize("NOTIFICATIONS_INVALID_XML"));
                  return;
               }
               
            }

         }
         catch (IOException e)
         {
            SystemLog.error(e);
            return;
         }
         parse(new InputSource(reader));
         return;
      }

   }

   public void parse(InputSource is)
   {
      // Applies the status and incident updates carried in notification elements. Only the parsing
      // runs under CRSmain.DOMParserLock, with external entities and external DTD loading turned
      // off beforehand. A parse error is logged and no updates are applied.
      Document doc = null;
      synchronized (CRSmain.DOMParserLock)
      {
         DOMParser domParser = new DOMParser();

         try
         {
            // do not resolve external entities or DTDs
            domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            domParser.parse(is);
            doc = domParser.getDocument();
         }
         catch (Exception e)
         {
            SystemLog.error(e);
         }
      }

      if (doc != null)
      {
         NodeList notificationNodes = doc.getElementsByTagName("notification");
         for (int notificationIndex = 0; notificationIndex < notificationNodes.getLength(); notificationIndex++)
         {
            NodeList children = notificationNodes.item(notificationIndex)
                  .getChildNodes();
            String messageID = null;
            String status = null;
            String incidentID = null;
            String incidentIP = null;

            for (int childIndex = 0; childIndex < children.getLength(); childIndex++)
            {
               // Each child element's value is the text of its first child node. An element with
               // no child is skipped, unknown names are ignored, and a repeated name keeps its
               // last value.
               Node childNode = children.item(childIndex);
               String nodeName = childNode.getNodeName();
               Node valueNode = childNode.getChildNodes().item(0);
               if (valueNode == null)
                  continue; // whitespace or empty element
               String nodeValue = valueNode.getNodeValue();

               if (nodeName.equals("MESSAGE_ID"))
                  messageID = nodeValue;
               else if (nodeName.equals("STATUS"))
                  status = nodeValue;
               else if (nodeName.equals("INCIDENTID"))
                  incidentID = nodeValue;
               else if (nodeName.equals("INCIDENTIP"))
                  incidentIP = nodeValue;

            }

            // Entries without MESSAGE_ID are dropped. The incident is applied before the status.
            if (messageID != null)
            {
               if (incidentID != null)
                  updateIncident(messageID, incidentID, 
                      incidentIP);
               if (status != null)
                  updateStatus(messageID, status);
            }
         }
      } // if (doc != null)
      return;
   }

   public String checkStalled()
   {
      // Returns the text true or false for the stalled placeholder. It is true only when sending
      // is enabled and at least one cached report is Stalled, Entitlement or Configuration.
      String status = "false";
      if (SenderThread.getEnabledState())
      {

         Enumeration e = m_notifications.elements();
         while (e.hasMoreElements())
         {
            ProblemReport pr = (ProblemReport) e.nextElement();
            String prStatus = pr.getStatus();
            if (prStatus.equalsIgnoreCase("Stalled")
                  || prStatus.equalsIgnoreCase("Entitlement")
                  || prStatus.equalsIgnoreCase("Configuration"))
            {
               status = "true";
               break;
            }
         }
      }
      return (status);
   }

   // set the vector of 'stalled' nodes to be retried and start the retry thread
   public void retryStalled(Vector nodes) throws ARSException
   {
      // While a retry is running, this call does nothing and the new list is dropped, not queued.
      // A null list means every cached entry is retried.
      if (!m_retry)
      {
         m_retry = true;
         m_retryNodes = nodes;
         m_retryThread = new retryThread();
         m_retryThread.start();
      }
   }

   @Override
   public synchronized HttpResponse processHttp(Hashtable<String, String> vars)
         throws Exception
   {
      // Dispatches the page's form actions; each one is written to the audit log and answered with
      // a redirect page. Retry and authorize need no host check. Deleting, singly or all at once,
      // is allowed only when isAuthorized accepts the connecting host, and a refused delete falls
      // through to the normal page. Requests with none of these keys get the page rendered by the
      // superclass.
      System.out.println(vars);
      if (vars.containsKey("retryStalled"))
      {
         AuditUser.write(vars, "pushed the Retry Stalled button");
         if (filterDisplay(vars))
         {
            // systemname selects the host map. Every sort map holds all entries, so this choice
            // only sets the order in which the filtered entries are retried.
            retryStalled(toNodeList(getFilteredOrderedMap("systemname", vars)));
         }
         else
            retryStalled(null);
         
         return (redirectPage());
      }
      else if (vars.containsKey(".authChecked")) // authorize node(s)
      {
         AuditUser.write(vars,
               "authorized one or more notifications for remote delivery");
         authorizeNodes(getNodeList(vars));
         return (redirectPage());
      }
      else if (vars.containsKey(".retryChecked")) // retry single notifications
      {
         AuditUser
               .write(vars,
                     "retried remote delivery for one or more notifications");
         retryStalled(getNodeList(vars));
         return (redirectPage());
      }
      else if (isAuthorized(vars.get("connectingHost")))
      {
         if (vars.containsKey(".deleteChecked")) // delete node(s)
         {
            AuditUser.write(vars, "deleted one or more notifications");
            deleteNodes(getNodeList(vars));
            return (redirectPage());
         }
         else if (vars.containsKey("clearall")) // delete all nodes
         {
            if (!filterDisplay(vars))
            {         
               AuditUser.write(vars, "deleted all notifications");

               // Without a filter, each known file is deleted without archiving, and then every
               // index is emptied directly. Files in the directory that are not in the Hashtable
               // stay on disk.
               Enumeration e = m_filenames.keys();
               while (e.hasMoreElements())
               {
                  File f = new File("Notifications/"
                        + (String) e.nextElement() + ".xml");
                  if (f.exists())
                     f.delete();
               }
               m_filenames.clear();
               m_notifications.removeAllElements();
               m_hostMap.clear();
               m_timeMap.clear();
               m_statusMap.clear();
               m_titleMap.clear();
            }
            else
            {
               // With a filter active, Clear All deletes only the matching entries, and they go
               // through removeNotification, so they are archived.
               deleteNodes(toNodeList(getFilteredOrderedMap("systemname", vars)));
            }
            return (redirectPage());
         }
      }
      return (super.processHttp(vars));
   }

   private Vector<String> toNodeList(OrderedMap om)
   {
      // Collects the IDs of all reports in the map in map order, skipping null values. An empty
      // map gives an empty Vector.
      Vector<String> nodes = new Vector<String>();
      OrderedMapIterator omi = om.begin();
      Pair pair;
      ProblemReport pr;
   
      if (omi != null)
      {
         while (omi.hasMoreElements())
         {
            pair = (Pair)omi.nextElement();
            pr = (ProblemReport)pair.second;
            if (pr != null)
            {
               nodes.add(pr.getID());
            }
         }
         return nodes;
      }
      else
         return nodes;
   }

   // with a non-zero local host config only connections from this machine
   // are authorized
   private boolean isAuthorized(String connectingHost)
   {
      boolean rval = false;
      try
      {
         // With LOCALHOST_CONFIG set, the connecting host is resolved and checked against this
         // machine's addresses. A name that cannot be resolved is logged and refused.
         rval = (m_localhostConfig == 0)
               || (Util.isMyIP(InetAddress.getByName(connectingHost)
                     .getHostAddress()));
      }
      catch (UnknownHostException e)
      {
         SystemLog.error(e);
      }
      return (rval);
   }

   private HttpResponse redirectPage()
   {
      return (new HttpFileResponse("redirectNotifications.htm"));
   }

   private Vector<String> getNodeList(Hashtable<String, String> vars)
   {
      // Each checked box arrives as report_ followed by the ID with the value on, so report_42=on
      // yields 42. Boxes with any other value are ignored.
      Vector<String> nodes = new Vector<String>();
      Enumeration e = vars.keys();
      while (e.hasMoreElements())
      {
         String var = (String) e.nextElement();
         if (var.startsWith("report_"))
         {
            String node = var.substring("report_".length());
            String value = vars.get(var);
            if (value.equalsIgnoreCase("on"))
               nodes.addElement(node);
         }
      }
      return (nodes);
   }

   private void deleteNodes(Vector<String> nodes) throws ARSException
   {
      // Unknown IDs are skipped, because removeNotification returns false for them.
      Iterator<String> e = nodes.iterator();
      while (e.hasNext())
      {
         String node = e.next();
         removeNotification(node);
      }
   }

   private void authorizeNodes(Vector<String> nodes) throws ARSException
   {
      // Each ID is authorized separately, and unknown ones are only logged.
      Iterator<String> e = nodes.iterator();
      while (e.hasNext())
      {
         String node = e.next();
         authorizeNotification(node);
      }
   }

   private void retryNotification(String messageID)
   {
      // Looks the ID up and passes the report to retryNode; an unknown ID is only logged.
      m_tracer.finest("Called retryNotification for " + messageID);
      ProblemReport pr = m_filenames.get(messageID);
      if (pr == null)
      {
         SystemLog.info(m_loc.localize1("MSG_NOT_FOUND", messageID));
         return;
      }
      retryNode(pr);
   }
    
   private void retryNode(ProblemReport pr)
   {
      // Resends one stored notification when its status is Stalled, Entitlement or Configuration;
      // any other status is left alone. Configuration reports get an SnmpProblemTable payload and
      // are resent through SNMPretry. The others use local or remote forwarding according to
      // OUTBOUND_PROTOCOL. Errors are logged.
      String status = pr.getStatus();
      if (status.equalsIgnoreCase("Stalled")
            || status.equalsIgnoreCase("Entitlement")
            || status.equalsIgnoreCase("Configuration"))
      {
         try
         {
            Message m;
            if (status.equalsIgnoreCase("Configuration"))
            {
               m = pr.getMessageInstance(new SnmpProblemTable());
            }
            else
               m = pr.getMessageInstance();
            m.setDestination("/ms/event", CRSmain.notifications);
            //Attach stored supporting data
            ProblemTable t = (ProblemTable) m.getPayload();
            String sysName = m.getValue("SYSTEM_NAME");
            String sn = m.getValue("SYSTEM_NUMBER"); 
            String pn = m.getValue("PRODUCTID");
            String dsn = m.getValue("DEVICE_SERIAL_NUMBER");
            String dpn = m.getValue("DEVICE_PRODUCTID");
            // Stored supporting data is attached again, identified by the system and device name,
            // number and product values read from the message.
            t.addSupportingData(m.getValue("PRODUCT_SUPPORTING_DATA"), sysName, sn, pn, dsn, dpn);
            // The status is set to In transit and the old incident ID is kept as
            // PREVIOUS_INCIDENT_ID. The file and cached summary are rewritten before sending, so
            // intransitCleanup can find the entry if sending does not finish.
            t.save("STATUS", "In transit");
            t.save("PREVIOUS_INCIDENT_ID", t.gets("INCIDENT_ID"));
            pr.writeXMLFile(t);
            pr.cacheSummaryInfo(t);
            Outbound.forwardStatus(m);
            if (status.equalsIgnoreCase("Configuration"))
            {
               SNMPretry(m);
            }
            else if (Settings.get("OUTBOUND_PROTOCOL").getIntValue() == CRSsettings.OUT_NONE)
               Outbound.forward(m);
            else
               Outbound.forwardRemote(m);
            m_tracer.finest("Retried notification " + m.getValue("MESSAGE_ID"));
         }
         catch (Exception e)
         {
            SystemLog.error(e);
         }
      }
   }

   // //////////////////////////////////////////////////////////////////////
   // // SubstitutionProvider interface methods
   public Enumeration placeholders()
   {
      // Lists the placeholders substitutePlaceholder answers. notifications has no branch of its
      // own there and receives the summary table.
      Vector<String> vec = new Vector<String>();
      vec.addElement(new String("pages"));
      vec.addElement(new String("notifications"));
      vec.addElement(new String("page"));
      vec.addElement(new String("stalled"));
      vec.addElement(new String("sortcolumn"));
      vec.addElement(new String("sortdirection"));
      vec.addElement(new String("systemNameFilter"));
      vec.addElement(new String("titleFilter"));
      vec.addElement(new String("timeFilter"));
      vec.addElement(new String("statusFilter"));
      
      return (vec.elements());
   }

   public String substitutePlaceholder(String placeholder, Hashtable<String, String> vars)
   {
      // Echoes request values back into the page, escaped, with these defaults: page 0, pages -1,
      // sort time, direction down and empty filters. pages reads -1 unless displaySummary has
      // already run for this request.
      if (placeholder.equals("page"))
      {
         if (vars.containsKey("page"))
            return (escapeText(vars.get("page"))); // html page viewed
         else
            return ("0");
      }
      if (placeholder.equals("pages"))
      {
         if (vars.containsKey("pages"))
            return (escapeText(vars.get("pages"))); // html pages viewed
         else
            return ("-1");
      }
      if (placeholder.equals("sortcolumn"))
      {
         if (vars.containsKey("sortcolumn"))
            return (escapeText(vars.get("sortcolumn"))); // sort column
         else
            return ("time");
      }
      if (placeholder.equals("sortdirection"))
      {
         if (vars.containsKey("sortdirection"))
            return (escapeText(vars.get("sortdirection"))); // sort direction
         else
            return ("down");
      }
      if (placeholder.equals("systemNameFilter"))
      {
         if (vars.containsKey("systemNameFilter"))
            return (escapeText(vars.get("systemNameFilter")));
         else
            return ("");
      }
      if (placeholder.equals("titleFilter"))
      {
         if (vars.containsKey("titleFilter"))
            return (escapeText(vars.get("titleFilter")));
         else
            return ("");
      }
      if (placeholder.equals("timeFilter"))
      {
         if (vars.containsKey("timeFilter"))
            return (escapeText(vars.get("timeFilter")));
         else
            return ("");
      }
      if (placeholder.equals("statusFilter"))
      {
         if (vars.containsKey("statusFilter"))
            return (escapeText(vars.get("statusFilter")));
         else
            return ("");
      }
      if (placeholder.equals("stalled"))
         return (checkStalled());

      // Any other placeholder, including notifications, renders the summary rows, which also
      // stores page and pages in vars.
      return (displaySummary(vars));
   }

   public Enumeration anchors()
   {
      // This provider has no anchors; both anchor methods return null.
      return (null);
   }

   public String substituteAnchor(String anchor, Hashtable vars)
   {
      return (null);
   }
   
   public void getUpdatedMessages(String hostName, HttpResponse response, String lastCheckTime) throws Exception
   {
      // Appends a status element for each notification of hostName updated after lastCheckTime. It
      // walks the whole host map and compares hosts case-insensitively. An empty lastCheckTime
      // counts as 0, so every entry for that host is sent. A non-numeric value throws
      // NumberFormatException to the caller.
      m_tracer.finest("Called getUpdatedMessages: " + lastCheckTime);
      OrderedMapIterator omi = m_hostMap.begin();
      Pair p = null;
      long lastCheckTimeLong = lastCheckTime.equals("") ? 0 : Long.valueOf(lastCheckTime).longValue();

      while (omi.hasMoreElements())
      {
         p = (Pair) omi.get();
   
         String nextHost = (String) p.first;
         m_tracer.finest("getUpdatedMessages nextHost " + nextHost);
         if (nextHost.equalsIgnoreCase(hostName))
         {
            ProblemReport pr = (ProblemReport) p.second;
            m_tracer.finest("getUpdatedMessages checking " + pr.getID());
            // For example, a lastCheckTime of 1000 sends only reports whose last update time is
            // above 1000.
            if (pr.getLastUpdateTime() > lastCheckTimeLong)
            {
               m_tracer.finest("getUpdatedMessages found matching an updated notification on SPG: + " + pr.getID());
               response.addLine("\t<crs:element type=\"status\">");
               response.addLine("<notification>");
               response.addLine("<MESSAGE_ID>" + pr.getID() + "</MESSAGE_ID>");
               response.addLine("<STATUS>" + pr.getStatus() + "</STATUS>");
               response.addLine("</notification>");
               response.addLine("\t</crs:element>");
               
            }
         }
         // advance must run for every pair, matching or not; without it the loop would keep
         // reading the same pair.
         omi.advance();

      }
      
   }

   private void authorizeNotification(String messageID)
   {
      // Moves a report from Authorizing to Authorized and leaves any other status as it is.
      // AUTHORIZED_TIME is then set on the payload of the message taken from the report. An error
      // at that step is logged after the status has already changed.
      m_tracer.finest("Called authorizeNotification for " + messageID);
      ProblemReport pr = m_filenames.get(messageID);
      if (pr == null)
      {
         SystemLog.info(m_loc.localize1("MSG_NOT_FOUND", messageID));
         return;
      }

      String status = pr.getStatus();
      if (status.equalsIgnoreCase("Authorizing"))
      {
         pr.updateStatus("Authorized", "");
         try
         {
            pr.getMessageInstance().getPayload().put("AUTHORIZED_TIME",
                  Long.toString(System.currentTimeMillis()));
         }
         catch (Exception e)
         {
            SystemLog.error(e);
         }
      } // if(status.equalsIgnoreCase("Authorizing"))
   } // private void authorizeNotification(String messageID)

   // re-key the report in the status sort map under its current status
   private synchronized void updateOrderedStatus(ProblemReport pr)
   {
      // The old status key is not known here, so the pair is removed by message ID before being
      // added again, which keeps one pair per report.
      removeKeyFromSortMap(m_statusMap, pr.getID());
      m_statusMap.add(pr.getStatus(), pr);
   }

   private synchronized void add(ProblemReport pr)
   {
      // When the cache is full, the oldest entry by insertion order is evicted, and its file is
      // archived or deleted. For example, with a cache size of 500, adding the 501st report first
      // removes the first report added.
      if (m_notifications.size() >= m_cacheSize)
      {
         String messageID = m_notifications.elementAt(0).getID();
         removeNotification(messageID);
      }
      m_notifications.addElement(pr);
      m_filenames.put(pr.getID(), pr);
      
      // Add to sort maps
      m_hostMap.add(pr.getNode(), pr);
      m_timeMap.add(pr.getLogTime(), pr);
      m_statusMap.add(pr.getStatus(), pr);
      m_titleMap.add(pr.getTitle(), pr);
   }
   
   private boolean removeKeyFromSortMap(OrderedMap om, String key)
   {
      // Finds a pair by message ID with a linear scan, since the keys repeat. Only the first match
      // is removed, and the result says whether one was found.
      OrderedMapIterator omi = om.begin();
      Pair p = null;
      while (omi.hasMoreElements())
      {
         p = (Pair) omi.get();
         if (((ProblemReport)p.second).getID().equals(key))
         {
            om.remove(omi);
            return (true);
         }
         omi.advance();
      }
      return(false);
   }

   // //////////////////////////////////////////////////////////////////////
   // // Class Fields

   private static Thread m_retryThread = null; // retry 'stalled' nodes
   /**
    * Static, together with m_retryThread, so a retry started by one instance is visible to the
    * next. It also prevents two retries from running at once.
    */
   private static boolean m_retry = false; // wait for stalled retry thread

   /**
    * IDs for the current retry, or null to retry every cached entry.
    */
   private Vector m_retryNodes = null; // active notifications to be retried

   /**
    * Insertion order; index 0 is the oldest entry and is the one evicted.
    */
   private Vector<ProblemReport> m_notifications =  new Vector<ProblemReport>(); // ProblemReport objects
   /**
    * Keyed by message ID; this is the lookup used for updates, details and deletes.
    */
   private Hashtable<String, ProblemReport> m_filenames = new Hashtable<String, ProblemReport>();

   // Ordered maps for sort
   // Keyed by sort key, values are pairs of sort key to ProblemReport
   private OrderedMap m_hostMap = new OrderedMap(new LessString(), true);
   /**
    * Keys are log-time strings, and both Strobe and the default newest-first view depend on this
    * map's ascending order. The true argument lets several reports share a key.
    */
   private OrderedMap m_timeMap = new OrderedMap(new LessString(), true);
   /**
    * Re-keyed by updateOrderedStatus whenever updateStatus changes a report's status.
    */
   private OrderedMap m_statusMap = new OrderedMap(new LessString(), true);
   private OrderedMap m_titleMap = new OrderedMap(new LessString(), true);

   // which machine name form to use in URLs
   private static int s_urlOption = 0;
   /**
    * Set in the constructor; it is not used to build paths in initialize or removeNotification.
    */
   private File m_store = null; // where we store notifications
   private LocalizedString m_loc = ARSException.getLocalizedHandler();
   private Notification m_notification;
   private SupportingData m_SupportingData;
   private int m_cacheSize; // max items to load locally from disk
   /**
    * Null means no archiving. removeNotification sets it to null if the directory cannot be
    * created.
    */
   private File m_archiveDestination = null;
   /**
    * Zero removes the SNMP section from the supporting-data display.
    */
   private int m_supportingData = 0;
   /**
    * Holds 1 only until the constructor reads the setting.
    */
   private int m_archiveDeliveredOnly = 1;
   /**
    * Zero or less turns off aging in Strobe.
    */
   private long m_archiveDeltaMillis = 0;
   /**
    * Static and written by the constructor, because the static URL builders read it.
    */
   private static int m_urlBestIPMatch = 0; // determine does the user want to search for the best matching URL
   /**
    * Static and written by the constructor; non-zero restricts deletes to connections from this
    * machine.
    */
   private static int m_localhostConfig = 0; // limit delete authorization to local connections

   /**
    * Its single client is this object, called once a minute once the constructor starts it.
    */
   private cron m_cron = new cron("NOTIFICATION AGING");
   private static Logger m_tracer = Trace.getTracer("DELIVER_CRG");

}

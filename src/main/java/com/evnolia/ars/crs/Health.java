package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.cron;
import com.evnolia.ars.cronClient;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;
import com.objectspace.jgl.predicates.LessString;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/** Implementation of the health logic
 *
 * CRS Health Implementation layer. This class is used to keep track
 * of the health state of the "client machines." It uses the heartbeat
 * functionality to update that state information and reports nodes
 * whose heartbeats are overdue.
 * Clients that communicate with CRS are the managed nodes in this 
 * implementation. 
 *
 * The heartbeat contains the frequency that the client is expected
 * to update its state. The CRS timer coordinates with this to allow for
 * clients to be not reporting state and goes into an alarm state if
 * not.
 */
public class Health extends SubstitutionEngine implements cronClient, SubstitutionProvider
{
    /** Constructor
     *
     * Used to initialize the object and read prior states into memory.
     */
    public Health() throws ARSException, FileNotFoundException
    {
        super("/user/health", "html/health.htm", true);
        // Field initializers have already run after super(), so m_cron exists for Deserialize to
        // set. Passing true allows falling back to health.bak when health.dat cannot be read.
        Deserialize(true);
        // Make sure a backup copy of the health data exists.
        File bakFile = new File(EnvironmentInfo.root + "/" + "health" + ".bak");
        // An existing backup is kept as it is. Only a missing one is written, from the data just
        // loaded.
        if (!bakFile.exists())
        {
            Serialize(EnvironmentInfo.root + "/" + "health" + ".bak");
        }

        registerProvider(this);

        // Nodes that were not overdue at shutdown get a fresh deadline of now plus their
        // frequency, so time the server spent down does not flag them on the first strobe. Overdue
        // nodes keep their old deadline and stay flagged.
        if (m_nodes != null)
        {
            Date nowDate = new Date();
            GregorianCalendar nodeCalendar = new GregorianCalendar();
            String strNode;
            Enumeration e = m_nodes.keys();
            while (e.hasMoreElements())
            {
                strNode = (String) e.nextElement();
                CRSMNode node = m_nodes.get(strNode);
                if (node.isOverdue() == false)
                {
                    nodeCalendar.setTime(nowDate);
                    nodeCalendar.setTimeInMillis(nodeCalendar.getTimeInMillis() + node.getFrequency());
                    node.setDateExpected(nodeCalendar.getTime());
                }
            }
        }

        // The timer is registered but not started; startCheckingNodes starts it.
        m_cron.registerClient(this);
    }

    // Start checking for overdue heartbeats
    //
    public void startCheckingNodes()
    {
        System.out.println("Health strobe start " + m_cron.getInterval());
        m_cron.start();
    }

    /** Routine to reinflate the serialized object
     *
     * Deserializes a binary object from the disk and attempts to
     * reinflate the nodes that are being recorded. If the file cannot
     * be read, the backup copy is used when recovery is requested.
     */
    private synchronized void Deserialize(boolean recover) throws ARSException
    {
        String eofHdr = "DESERIALIZE_EOF";
        // Up to three read attempts. Setting cnt to 0 ends the loop early.
        int cnt = 3;

        SystemLog.info("Loading health file");

        while (cnt-- != 0)
        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            // Each attempt starts from empty maps, so a partly read file leaves no mixed state
            // behind.
            initLocalData();
            try
            {
                // Open the input stream
                //
                fis = new FileInputStream(EnvironmentInfo.root + "/" + "health" + ".dat");
            }
            catch (FileNotFoundException e)
            {
                // With no data file yet, an empty one is written with a 60 minute interval. Backup
                // recovery is skipped, since there is nothing unreadable to recover from.
                cnt = 0;
                recover = false;
                m_cron.setMinuteInterval(60);
                Serialize(EnvironmentInfo.root + "/" + "health" + ".dat");
                break;
            }
            try
            {
                ois = new ObjectInputStream(new BufferedInputStream(fis));
                // Reads must follow the order Serialize writes: the interval as a long, then
                // m_nodes and the four sort maps.
                m_cron.setMillisecondInterval(ois.readLong());
                m_nodes = (Hashtable<String, CRSMNode>) ois.readObject();
                m_serverMap = (OrderedMap) ois.readObject();
                m_statusMap = (OrderedMap) ois.readObject();
                m_heartbeatMap = (OrderedMap) ois.readObject();
                m_expectedMap = (OrderedMap) ois.readObject();
                cnt = 0;
                recover = false;
            }
            catch (Exception e)
            {
                SystemLog.info(m_loc.localize(eofHdr) + e);
                if (cnt != 0)
                {
                    SystemLog.info("Reloading health file");
                }
            }
            finally
            {
                // Closing ois also closes fis. If ois was never created, the close throws and fis
                // is closed directly.
                try
                {
                    ois.close();
                }
                catch (Exception e)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
        }
        // All three attempts failed. The code restarts from empty data and a 60 minute interval,
        // then tries health.bak. If that also fails, an empty health.dat is written so the next
        // start finds a readable file.
        if (recover)
        {
            m_cron.setMinuteInterval(60);
            initLocalData();
            try
            {
                failoverToBackup();
            }
            catch (Exception e)
            {
                Serialize(EnvironmentInfo.root + "/" + "health" + ".dat");
            }
        }
    } // end of Deserialize

    // Failover to our backup cache file. Raise exception if not available
    //
    private void failoverToBackup() throws ARSException
    {
        String errHdr = "DESERIALIZE_NO_BACKUP";
        File bakFile = new File(EnvironmentInfo.root + "/" + "health" + ".bak");
        if (!bakFile.exists())
        {
            throw new ARSException(errHdr);
        }
        File logFile = new File(EnvironmentInfo.root + "/" + "health" + ".dat");
        // The old data file is deleted first because File.renameTo may fail when the target
        // exists.
        if (logFile.exists() && !logFile.delete())
        {
            throw new ARSException(errHdr);
        }
        if (!bakFile.renameTo(logFile))
        {
            throw new ARSException(errHdr);
        }
        try
        {
            // Passing false keeps an unreadable backup from sending Deserialize back here again.
            Deserialize(false);
        }
        catch (ARSException e)
        {
            initLocalData();
            SystemLog.error(e);
        }
        // The rename consumed the backup, so a new one is written from whatever was loaded.
        Serialize(EnvironmentInfo.root + "/" + "health" + ".bak");
    } // end of failoverToBackup

    /** Serialize the object.
     *
     * This routine serializes the object tree to the disk so on resumption of the
     * module it can start in the same context as when it was shutdown.
     */
    private synchronized void Serialize(String filespec) throws ARSException
    {
        String errHdr = "SERIALIZE_HEALTH_ERROR";
        SystemLog.logger.finest("Writing Health Data to " + filespec);
        int cnt = 3;
        // Data goes to filespec plus "~" first. The real file is replaced only after a complete
        // write and close, so a failed write leaves the previous file intact.
        String tempFile = filespec + "~";
        boolean success = false;
        while (cnt-- != 0)
        {
            try
            {
                // A failure opening the temp file is not retried; the outer catch rethrows it at
                // once.
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tempFile));
                try
                {
                    long interval = m_cron.getMilliseconds();
                    oos.writeLong(interval);
                    // All five objects go through one stream, so Java serialization keeps each
                    // node shared between m_nodes and the sort maps when read back. The order must
                    // match the reads in Deserialize.
                    oos.writeObject(m_nodes);
                    oos.writeObject(m_serverMap);
                    oos.writeObject(m_statusMap);
                    oos.writeObject(m_heartbeatMap);
                    oos.writeObject(m_expectedMap);
                    success = true;
                }
                catch (IOException e)
                {
                    // IOExceptions are retried; only the third failure is thrown.
                    if (cnt == 0)
                    {
                        throw new ARSException(errHdr, e.toString());
                    }
                }
                finally
                {
                    try
                    {
                        oos.close();
                        if (success)
                        {
                            cnt = 0; // finish
                        }
                    }
                    catch (Exception e)
                    {
                        if (cnt == 0)
                        {
                            throw new ARSException(errHdr, e.toString());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                throw new ARSException(errHdr, e.toString());
            }
        }
        if (success)
        {
            // The target is deleted before the rename because File.renameTo may fail when it
            // exists.
            File nf = new File(filespec);
            File tf = new File(tempFile);
            nf.delete();
            tf.renameTo(nf);
        }
    } // end of Serialize

    /** Received a heartbeat message.
     *
     * This routine is used after a heartbeat has been received by the processMessage
     * receiver. The primary purpose is to record the date and time of the heartbeat's
     * arrival. It is also used to update the frequency for that node.
     */
    public synchronized void RegisterHeartbeat(String strNode, String ip, long freq, boolean enabled) throws ARSException
    {
        // Bracket the frequency to at least fifteen minutes to prevent
        // overzealous testing
        long frequency = Math.max(freq, 60 * 15 * 1000);
        // Example: the 900000 ms floor gives a 180000 ms (3 minute) poll, and a one hour frequency
        // gives 720000 ms.
        long pollfrequency = frequency / 5;    // grab a sample 5 times in the interval
        // Make it to an interval that the CRSTimer will respond to. Only allow
        // the CRS Timer interval to be made more frequent
        long currentFrequency = m_cron.getMilliseconds();
        // A zero interval counts as unset. Otherwise the timer interval is only ever shortened
        // here, so the node with the shortest frequency sets it.
        if ((currentFrequency == 0 && pollfrequency > 0) ||
            (pollfrequency > 0 && pollfrequency < currentFrequency))
        {
            m_cron.setMillisecondInterval(pollfrequency);
        }
        Date date = new Date();
        GregorianCalendar nodeCalendar = new GregorianCalendar();
        nodeCalendar.setTime(date);
        nodeCalendar.setTimeInMillis(nodeCalendar.getTimeInMillis() + frequency);
        // Existing nodes are updated in place; rekeySortMaps refreshes the sort-map keys before a listing.
        CRSMNode node = m_nodes.get(strNode);
        if (node != null)
        {
            node.setDate(date);
            node.setDateExpected(nodeCalendar.getTime());
            node.setFrequency(frequency);
            node.setOnline(enabled);
            node.setip(ip);
        }
        else
        {
            // New nodes go through addNode so they appear in every sort map as well as in m_nodes.
            addNode(new CRSMNode(strNode, ip, date, nodeCalendar.getTime(), frequency, enabled));
        }
        // Both files are rewritten on each heartbeat so the backup tracks the latest state.
        Serialize(EnvironmentInfo.root + "/" + "health" + ".dat");
        Serialize(EnvironmentInfo.root + "/" + "health" + ".bak");
    } // end of RegisterHeartbeat

    /** Remove the node from active status.
     *
     * This routine is used internally and from html pages to delete
     * a node from consideration for possible demise.
     */
    public synchronized void RemoveNode(String strNode) throws ARSException
    {
        if (m_nodes.containsKey(strNode))
        {
            m_nodes.remove(strNode);
            // Every sort map holds one entry per node, so each must drop it too or the page would
            // still list the node.
            removeKeyFromSortMap(m_serverMap, strNode);
            removeKeyFromSortMap(m_statusMap, strNode);
            removeKeyFromSortMap(m_heartbeatMap, strNode);
            removeKeyFromSortMap(m_expectedMap, strNode);
            Serialize(EnvironmentInfo.root + "/" + "health" + ".dat");
            Serialize(EnvironmentInfo.root + "/" + "health" + ".bak");
        }
    }

    //
    // Remove the node that matches this key in the sort map.
    //
    private void removeKeyFromSortMap(OrderedMap om, String key)
    {
        // Matching is on the node's name rather than the map key, because keys such as the status
        // text are shared by many nodes. Only the first match is removed; names are unique in
        // m_nodes, so each map holds one.
        OrderedMapIterator omi = om.begin();
        Pair p = null;
        while (omi.hasMoreElements())
        {
            p = (Pair) omi.get();
            if (((CRSMNode) p.second).getName().equals(key))
            {
                om.remove(omi);
                break;
            }
            omi.advance();
        }
    }

    /** Update the node.
     *
     * This routine is used after a non-heartbeat has been received by the processMessage
     * receiver. The primary purpose is to record the date and time of the message's
     * arrival. This implies that the node is online and isn't false alarming the timer.
     *
     * @param msg - the incoming "heartbeat."
     * @see Message
     */
    public static synchronized void updateHealthNode(Message msg)
    {
        // Being static, this locks Health.class, not the instance that RegisterHeartbeat and
        // Strobe lock.
        MessageTable mt = msg.getPayload();
        // If it is a heartbeat overdue message being reported, then
        // ignore it!
        if (mt instanceof HeartbeatOverdueTable)
        {
            // An overdue report names the silent node. Counting it as traffic would clear the
            // alarm it raises.
            return;
        }
        // Only nodes already known from a heartbeat are touched. Messages from unknown systems
        // create nothing.
        String sysName = mt.gets("SYSTEM_NAME");
        CRSMNode node = m_nodes.get(sysName);
        if (node != null)
        {
            node.setip(mt.gets("SYSTEM_IP"));
            node.setssn(mt.gets("SYSTEM_NUMBER"));
            node.setspn(mt.gets("PRODUCTID"));
            Date date = new Date();
            GregorianCalendar nodeCalendar = new GregorianCalendar();
            nodeCalendar.setTime(date);
            // Any message pushes the deadline out by one frequency and clears the overdue flag,
            // like a heartbeat. The change is not written to disk here.
            nodeCalendar.setTimeInMillis(nodeCalendar.getTimeInMillis() + node.getFrequency());
            node.setDateExpected(nodeCalendar.getTime());
            node.setOverdue(false);
            System.out.println(node);
        }
    } // end of updateHealthNode

    /** Health timer strobe.
     *
     * This routine is involked when the internal timer wants to check the status
     * of the different nodes/client machines. It goes through and sets the overdue 
     * status of the node so that the proper state can be inserted into the html 
     * screen.
     */
    public synchronized void Strobe() throws Exception
    {
        Date nowDate = new Date();
        GregorianCalendar nodeCalendar = new GregorianCalendar();
        if (m_nodes == null)
        {
            return;        // Not initialized yet
        }
        SystemLog.logger.finest("Health strobe");
        String strNode;
        Enumeration e = m_nodes.keys();
        while (e.hasMoreElements())
        {
            strNode = (String) e.nextElement();
            CRSMNode node = m_nodes.get(strNode);
            SystemLog.logger.finest("Health strobe " + strNode);
            // Offline nodes are skipped and keep whatever overdue flag they had.
            if (node.isOnline())
            {
                nodeCalendar.setTime(node.getDateExpected());
                long frequency = node.getFrequency();
                // Example: a 900000 ms frequency gives 180000 ms slack, so a node becomes overdue
                // 18 minutes after its last heartbeat.
                long slack = (long) (frequency * .20); // Allow for 20% slop at a minimum
                nodeCalendar.setTimeInMillis(nodeCalendar.getTimeInMillis() + slack);
                if (nodeCalendar.getTime().before(nowDate))
                {
                    // If the node was overdue before, then don't flag
                    // it again in the event code
                    if (!node.isOverdue())
                    {
                        reportOutage(strNode, node.getip(), nowDate);
                        node.setOverdue(true);
                    }
                }
                else
                {
                    // Clearing the flag here re-arms reporting for the next outage.
                    node.setOverdue(false);
                }
            }
        }
    } // end of Strobe

    //
    // Build a heartbeat overdue message and forward
    //
    private void reportOutage(String strNode, String ip, Date nowDate) throws ARSException
    {
        HeartbeatOverdueTable t = new HeartbeatOverdueTable();
        Outbound.forward(t.createHeartbeatOverdueMsg(strNode, ip));
        SystemLog.logger.fine("Reporting overdue heartbeat from " + strNode);
    } // end of reportOutage

    //
    // Reset the polling interval.
    private void UpdatePollingFrequency()
    {
        long currentFrequency = m_cron.getMilliseconds();
        long shortestFrequency = Integer.MAX_VALUE;
        Enumeration e = m_nodes.elements();
        while (e.hasMoreElements())
        {
            CRSMNode node = (CRSMNode) e.nextElement();
            if (node.getFrequency() < shortestFrequency)
            {
                shortestFrequency = node.getFrequency();
            }
        }
        // This is one fifth of the shortest node frequency, as in RegisterHeartbeat. With no nodes
        // the target is Integer.MAX_VALUE / 5 = 429496729 ms, which leaves any shorter interval in
        // place.
        shortestFrequency = shortestFrequency / 5;
        if (currentFrequency > shortestFrequency)
        {
            m_cron.setMillisecondInterval(shortestFrequency);
        }
    } // end of UpdatePollingFrequency

    /** Returns set of hyperlink/Anchors objects.
     *
     * This routine returns a vector of anchors that are enabled by this class.
     * It is part of the SubstitutionProvider interface. The name is matched
     * by the template engine running an http query with the same name. If
     * it matches, then the "substituteAnchor" routine is invoked to produce
     * the output.
     *
     * @see #substituteAnchor(String name, Hashtable vars)
     * @see SubstitutionProvider
     */
    public Enumeration anchors()
    {
        Vector<String> vec = new Vector<String>();
        vec.addElement(new String("heartbeats"));
        return vec.elements();
    } // end of anchors

    /** Returns set of name keys.
     *
     * This routine returns a vector of names that are enabled by this class.
     * It is part of the SubstitutionProvider interface. The name is matched
     * by the template engine running an http query with the same the same 
     * name. If it matches, then the "substitutePlaceholder" routine is 
     * invoked to produce the output.
     *
     * @see #substitutePlaceholder(String name, Hashtable vars)
     * @see SubstitutionProvider
     */
    public Enumeration placeholders()
    {
        Vector<String> vec = new Vector<String>();
        vec.addElement(new String("dateandtime"));
        return vec.elements();
    } // end of placeholders

    /** Processes the http request.
     *
     * This routine processes the requests sent in the tags that are passed into
     * this object. The ".delete", ".enable" and ".disable" commands are applied
     * to the nodes selected on the form, then the request is handed to the
     * SubstitutionEngine base class.
     *
     * @param vars hashtable of pairs where the first()(key) is the name of the
     * tag and the second() is the value of the tag.
     */
    @Override
    public HttpResponse processHttp(Hashtable<String, String> vars) throws Exception
    {
        // All three commands act on the same selected list. Delete runs first, then enable, then
        // disable, so a request carrying both .enable and .disable leaves the nodes disabled.
        if (vars.containsKey(".delete"))
        {
            deleteNodes(getNodeList(vars));
        }
        if (vars.containsKey(".enable"))
        {
            setNodeState(getNodeList(vars), true);
        }
        if (vars.containsKey(".disable"))
        {
            setNodeState(getNodeList(vars), false);
        }
        return super.processHttp(vars);
    } // end of processHttp

    // List of nodes. Uses node tags
    private Vector getNodeList(Hashtable<String, String> vars)
    {
        Vector<String> nodes = new Vector<String>();
        String varName;
        String value;
        String node;
        Enumeration e = vars.keys();
        while (e.hasMoreElements())
        {
            varName = (String) e.nextElement();
            if (varName.startsWith("node_"))
            {
                node = varName.substring("node_".length());
                value = vars.get(varName);
                // A checked checkbox with no value attribute is submitted as "on". The text after
                // "node_" is the node name the browser decoded from the escaped attribute.
                if (value.equalsIgnoreCase("on"))
                {
                    nodes.addElement(node);
                }
            }
        }
        return nodes;
    } // end of getNodeList

    // Deletes the nodes in the list.
    private void deleteNodes(Vector nodes) throws ARSException
    {
        String node;
        Enumeration e = nodes.elements();
        while (e.hasMoreElements())
        {
            node = (String) e.nextElement();
            RemoveNode(node);
        }
    }

    // Sets the online state of the list of nodes.
    private void setNodeState(Vector nodes, boolean enable)
    {
        String node;
        Enumeration e = nodes.elements();
        while (e.hasMoreElements())
        {
            node = (String) e.nextElement();
            // This changes the online state in memory only; it is saved with the next heartbeat or
            // removal.
            CRSMNode n = m_nodes.get(node);
            if (n != null)
            {
                n.setOnline(enable);
            }
        }
    }

    /** Routine to process name tag
     *
     * The method receives a keyword as a result of the match of the vector of keys
     * through the placeholders enumeration. This gives it a key "name" for this
     * method and the hashtable of "tag"/value pairs that has been submitted
     * on the current http request.
     *
     * @param placeholder name of the key to use as a substitution token
     * @param vars hashtable of tag/name pairs to use as arguments
     *
     * @see #placeholders()
     * @see SubstitutionProvider
     */
    public String substitutePlaceholder(String placeholder, Hashtable<String, String> vars)
    {
        String html = new String();
        if (placeholder.equals("dateandtime"))
        {
            html = new Date().toString();
        }
        return html;
    } // end of substitutePlaceholder

    /** Anchor routine to process html links.
     *
     * This method is called in reaction to an anchor link being sent to a template
     * engine in the form of ^name^. The request generated to get the data is
     * then expressed as /user/health/name and that causes
     * the screen to be presented. In essence, it is like a tools menu reference.
     *
     * @param anchor name of the key to use as a substitution token
     * @param vars hashtable of tag/name pairs to use as arguments
     * 
     * @see #anchors()
     * @see SubstitutionProvider
     */
    public synchronized String substituteAnchor(String anchor, Hashtable<String, String> vars)
    {
        String html = new String();
        if (anchor.equals("heartbeats"))
        {
            boolean banded = false;
            String strNode;
            String sort = new String();

            // Without a sort parameter the table is ordered by last heartbeat. An unknown value
            // yields an empty string.
            if (vars.containsKey("sort"))
            {
                sort = vars.get("sort");
            }
            else
            {
                sort = "heartbeat";
            }
            rekeySortMaps();
            OrderedMapIterator omi = null;
            if (sort.equalsIgnoreCase("heartbeat"))
            {
                // Date keys are zero-padded milliseconds, so text order is time order.
                omi = m_heartbeatMap.begin();
            }
            else if (sort.equalsIgnoreCase("status"))
            {
                omi = m_statusMap.begin();
            }
            else if (sort.equalsIgnoreCase("server"))
            {
                omi = m_serverMap.begin();
            }
            else if (sort.equalsIgnoreCase("expected"))
            {
                omi = m_expectedMap.begin();
            }
            if (omi == null)
            {
                return html;
            }
            while (omi.hasMoreElements() == true)
            {
                Pair pair = (Pair) omi.get();
                // The iterator is advanced before use; the node is read from the pair already
                // fetched.
                omi.advance();
                CRSMNode node = (CRSMNode) pair.second;
                strNode = node.getName();

                // Rows alternate, starting with the grey band.
                html += "<tr  bgcolor=\"" + (banded ? "" : "#CCCCCC") + "\">\n";
                banded = !banded;
                // checkbox
                html += "<td align=\"center\"><input id=checkbox name=\"node_" + escapeHtml(strNode) + "\" type=checkbox></td>";
                // Server
                int delimiter = strNode.indexOf('.');
                // Only the host part before the first dot is shown; for example, "srv1.lab"
                // becomes "srv1".
                String shortNode = strNode;
                if (delimiter > -1)
                {
                    shortNode = strNode.substring(0, delimiter);
                }
                html += "<td>" + escapeHtml(shortNode) + "</td>";
                // Status
                html += "<td>";
                if (node.isOnline())
                {
                    html += node.isOverdue() ? "Overdue" : "Normal";
                }
                else
                {
                    html += "Offline";
                }
                html += "</td>";
                // Last Heartbeat
                html += "<td>" + node.getDate().toString() + "</td>";
                // Expected Next
                html += "<td>" + node.getDateExpected().toString() + "</td>";
                html += "</tr>";
            }
            return html;
        }
        return html;
    } // end of substituteAnchor

    // Escape text reported by clients before placing it in html markup
    private static String escapeHtml(String text)
    {
        if (text == null)
        {
            return text;
        }
        // Escaping quotes as well as &, < and > makes the result usable both in text and inside
        // quoted attribute values.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Determines if prepopulated.
     *
     * This routine indicates when this SubstitutionEngine was prepopulated.
     */
    public boolean haveChildren()
    {
        if (m_nodes == null)
        {
            return false;
        }
        return (!m_nodes.isEmpty());
    }

    // Add the node to all applicable state maps
    private synchronized void addNode(CRSMNode node)
    {
        m_nodes.put(node.getName(), node);
        m_serverMap.add(node.getName(), node);
        // Keys are captured at this point; rekeySortMaps brings them up to date before a listing.
        m_statusMap.add(node.isOverdue() ? "Overdue" : "Normal", node);
        m_heartbeatMap.add(String.format("%019d", node.getDate().getTime()), node);
        m_expectedMap.add(String.format("%019d", node.getDateExpected().getTime()), node);
    }

    // Rebuild the sort maps from the nodes' current state
    private synchronized void rekeySortMaps()
    {
        m_serverMap = new OrderedMap(new LessString(), true);
        m_statusMap = new OrderedMap(new LessString(), true);
        m_heartbeatMap = new OrderedMap(new LessString(), true);
        m_expectedMap = new OrderedMap(new LessString(), true);
        for (CRSMNode node : m_nodes.values())
        {
            addNode(node);
        }
    }

    private synchronized void initLocalData()
    {
        // The fields are static, so this replaces the data for every Health instance. The sort
        // maps allow duplicate keys, which the shared status and date keys require.
        m_nodes = new Hashtable<String, CRSMNode>();
        m_serverMap = new OrderedMap(new LessString(), true);
        m_statusMap = new OrderedMap(new LessString(), true);
        m_heartbeatMap = new OrderedMap(new LessString(), true);
        m_expectedMap = new OrderedMap(new LessString(), true);
    }

    // access to class data
    private static Hashtable<String, CRSMNode> m_nodes = null;
    private static OrderedMap m_serverMap = null;
    private static OrderedMap m_statusMap = null;
    private static OrderedMap m_heartbeatMap = null;
    private static OrderedMap m_expectedMap = null;
    private cron m_cron = new cron("Health");
    private static LocalizedString m_loc = ARSException.getLocalizedHandler();
} // end of class Health

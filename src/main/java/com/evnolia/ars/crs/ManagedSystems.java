/*
 * Keeps an in-memory registry of managed systems loaded from the XML files in the "ms" directory
 * and renders it as a paged, sortable HTML table through the substitution engine. Construction
 * creates the store directory, then loads each non-empty .xml file that yields a valid system.
 * Each system is held in five structures at once: a list, a name-keyed hashtable, and three
 * ordered maps sorted by name, serial and type. The synchronized add and remove methods keep these
 * five in step. HTTP requests either delete the checked systems, clear everything, or fall through
 * to the page template, whose placeholders are filled by substitutePlaceholder.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;
import com.evnolia.ars.logging.SystemLog;
import com.objectspace.jgl.OrderedMap;
import com.objectspace.jgl.OrderedMapIterator;
import com.objectspace.jgl.Pair;
import com.objectspace.jgl.predicates.LessString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;

public class ManagedSystems
  extends SubstitutionEngine
  implements SubstitutionProvider
{
  public ManagedSystems() throws FileNotFoundException, ARSException
  {
    super("/user/managedSystems", "html/managedSystems.htm");
    // Registers itself as its own provider, so the template's placeholders are answered by
    // substitutePlaceholder in this class.
    this.registerProvider(this);
    // The relative path resolves against the working directory; it must be set before initialize,
    // which reads it.
    m_store = new File("ms");
    initialize();
    // Created last, once the store has been read.
    m_managedSystemSummary = new ManagedSystemSummary(this);
  }


  /**
   * Initialization method to get all of the systems from the file store
   */
  void initialize()
  {
    createDirectory();

    String[] msFiles = m_store.list();
    // File.list returns null when the path is not a readable directory; the count here is only
    // used for the log line.
    int len = (msFiles == null ) ?  0 : msFiles.length;
    SystemLog.info("Loading " + len
                                        + " managed systems");

    // The null test is repeated in the loop condition so that a failed listing loads nothing.
    for(int i=0; msFiles != null && i < msFiles.length; ++i)
    {
      String filename = msFiles[i];
      // The suffix test is case-insensitive, so "A.XML" is loaded too.
      if(filename.toLowerCase().endsWith(".xml"))
      {
        // list() returns bare names, so the path is rebuilt under the store directory.
        filename = "ms" + File.separator + filename;
        File msFile = new File(filename);
        // Zero-length files are deleted and logged instead of being parsed.
        if(msFile.length() == 0)
        {
          msFile.delete();
          SystemLog.error(m_loc.localize1("MS_DELETE_EMPTY",msFile));
        }
        else
        {
          ManagedSystem ms = ManagedSystem.create(filename);
          // Systems that fail validation are skipped, and their files stay on disk.
          if(ms.isValid())
          {
            this.add(ms);
          }
        }
      }
    }
  }

  /**
   * Add a subscriber
   * Add a subscriber if a host system needs to be notified.
   *
   * @param subscriber the subscriber to add
   */
  public void subscribe(IManagedSystemUpdate subscriber)
  {
    subscribers.add(subscriber);
  }


  /**
   * Notify all subscribers of an update
   * Notifies all subscribers of a changed managed system.
   *
   * @param ms the changed managed system
   */
  protected void notify(ManagedSystem ms)
  {
    Enumeration e = subscribers.elements();
    while(e.hasMoreElements())
    {
      IManagedSystemUpdate subscriber
        = (IManagedSystemUpdate)e.nextElement();
      subscriber.changeConfig(ms);
    }
  }

  /**
   * Creates the directory where the configuration files for the managed systems are found.
   *
   */
  public void createDirectory()
  {
    if(!m_store.isDirectory())
    {
      if(!m_store.mkdir())
      {
        SystemLog.error(m_loc.localize1("MS_DIR_CREATE_FAIL",
                                          m_store.getAbsolutePath()));
      }
    }
  }

  /**
   * returns a vector with the name of the first ARS system found for a given
   * system type
   *
   * @param type system type
   * @return Vector list of managed systems
   *
   */
  Vector GetSupportedSystems(String type)
  {
    // Holds at most one name: the first system in insertion order whose type matches ignoring
    // case; it is empty when none match.
    Vector systems = new Vector();

    for(int i = 0; i < m_systems.size(); i++)
    {
      ManagedSystem ms = (ManagedSystem)m_systems.elementAt(i);

      String typeMS = ms.get(ms.TYPE);

      if(typeMS.compareToIgnoreCase(type) == 0)
      {
        systems.add(ms.get(ms.NAME));
        break;
      }
    }

    return systems;
  }

  /**
   * Returns a html representation of summary managed system list
   *
   * @return String html output
   *
   */
  String displaySummary(Hashtable vars)
  {
    StringBuffer html = new StringBuffer();

    // An empty registry gives one row spanning four columns, and page and pages are not written
    // back to vars.
    if(m_systems.isEmpty())
    {
      html.append("<tr><td colspan=4>"+m_loc.localize("NO_SYSTEMS")+"</td></tr>");

      return html.toString();
    }


    int page = 0;
    int linesPerPage = 20;
    if(vars.containsKey("page"))
    {
      // The page number comes from the request as text; non-numeric text makes valueOf throw
      // NumberFormatException.
      page = Integer.valueOf((String)vars.get("page")).intValue();
    }


    // Example with 45 systems: lastPage = 45/20 = 2, lastSystem = 44, pages = 2 + 1 = 3. With
    // exactly 40 systems, pages = 2 + 0 = 2.
    int lastPage = m_systems.size()/linesPerPage;
    int lastSystem = m_systems.size()-1;
    int pages = lastPage + ((m_systems.size() % linesPerPage) > 0 ? 1 : 0);

    // Page 2 of 45 systems shows rows 40 through min(44, 59) = 44. A page past the end makes the
    // start greater than the end, so the loop adds no rows.
    int fromThisLine = Math.max(0,page*linesPerPage);
    int toThisLine = Math.min(m_systems.size()-1,
                               fromThisLine+linesPerPage-1);

    boolean banded = false;

    String sort = "name";
    boolean sortDirection = true;
    if(vars.containsKey("sortdirection"))
    {
      // Any value other than "up" (ignoring case) means descending order.
      sortDirection = ((String) vars.get(
        "sortdirection")).equalsIgnoreCase("up");
    }
    if(vars.containsKey("sortcolumn"))
    {
      sort = (String)vars.get("sortcolumn");
    }

    OrderedMapIterator omi = null;
    if(sort.equalsIgnoreCase("name"))
    {
      omi = m_nameMap.begin();
    }
    else if(sort.equalsIgnoreCase("serial"))
    {
      omi = m_serialMap.begin();
    }
    else if(sort.equalsIgnoreCase("type"))
    {
      omi = m_typeMap.begin();
    }

    // An unknown sort column yields an empty table, and page and pages are left unset.
    if(omi == null)
    {
      return html.toString();
    }

    int len = toThisLine;

    for(int i = fromThisLine; i <= len; ++i)
    {
      ManagedSystem ms = null;

      // Rows alternate colour, starting with a grey first row.
      html.append("<tr " + (banded ? "" : "bgcolor=\"#CCCCCC\"") + ">\n");

      banded = !banded;

      // Reads the entry i places from the start of the sorted map. Descending order mirrors the
      // index: with 45 systems, i = 0 reads position 44.
      Pair pair = (Pair)omi.get(sortDirection ? i : lastSystem-i);
      ms = (ManagedSystem)pair.second;

      if(ms == null)
      {
        html.append("\t<td>&nbsp;</td>\n");
        html.append("\t<td>&nbsp;</td>\n");
        html.append("\t<td>&nbsp;</td>\n");
        html.append("\t<td>&nbsp;</td>\n");
      }
      else
      {
        // The checkbox name "report_<name>" is the key that getNodeList later strips back to the
        // system name.
        String msName = escapeHtml(ms.get(ms.NAME));
        String name = "report_" + msName;
        html.append("\t<td align=\"center\"><input type=\"checkbox\" "
                                          +"name=\"" + name + "\""
                                          +" id=\"" + name + "\""
                                          + " value=\"on\">"
                                          + "</td>\n");
        html.append("\t<td align = \"left\"><A href=\"/user/managedSystem?"
                                          + "SYSTEM_NAME=" + msName
                                          + "\">" + msName + "</a>"
                                          + "</td>\n");

        html.append("\t<td align = \"right\">" + escapeHtml(ms.get(ms.SERIAL))
                  + "</td>\n");
        html.append("\t<td>" + escapeHtml(ms.get(ms.TYPE))
                  + "</td>\n");
      }
      html.append("</tr>\n");
    }

    // Written back so that later lookups of the page and pages placeholders in the same vars see
    // the computed values.
    vars.put("page", java.lang.Long.toString(page));
    vars.put("pages", java.lang.Long.toString(pages));

    return html.toString();

  }
  /**
   * removes a given managed system stored locally.
   *
   * @param name name of the managed system that needs to be removed.
   * @return true if the managed system was removed
   *
   */
  synchronized boolean remove(String name)
  {
    // The file is deleted only if its canonical path lies inside the store directory.
    File file = new File("ms" + File.separator + name+".xml");
    if(isInStore(file) && file.exists())
    {
      file.delete();
    }

    // Only the first list entry with a case-sensitively equal name is dropped.
    for(int i = 0; i < m_systems.size(); i++)
    {
      if(((ManagedSystem)m_systems.elementAt(i)).get(ManagedSystem.NAME).equals(name))
      {
        m_systems.removeElementAt(i);
        break;
      }
    }

    // The sort maps are searched by each value's NAME, because the serial and type maps are keyed
    // by other fields.
    removeKeyFromSortMap(m_nameMap,name);
    removeKeyFromSortMap(m_serialMap,name);
    removeKeyFromSortMap(m_typeMap,name);

    // The result reflects only the name hashtable: it is true when the name was registered,
    // whether or not a file was deleted.
    return (m_filenames.remove(name) != null ? true : false);
  }

  /**
   * This function returns a reference to the ManagedSystem based on the name
   * thats passed in
   *
   * IMPORTANT: This is case insensitive, but clients will use this function
   *  as if it was case SENSITIVE.  Be aware of this fact!
   */
  public ManagedSystem getManagedSystemByName(String name)
  {
    ManagedSystem rval = null;

    // Scans the keys in sorted order and returns the first match, or null if none matches.
    for(Enumeration msKeyEnum = m_nameMap.keys();
         msKeyEnum.hasMoreElements(); )
    {
      String msKeyName = (String) msKeyEnum.nextElement();
      String msName = msKeyName;

      // Both names are cut at their first dot when it is not the leading character, so "HOST"
      // matches the key "host.site".
      int indexOfNameDot = name.indexOf('.');
      if(indexOfNameDot>0)
      {
        name = name.substring(0,indexOfNameDot);
      }

      int indexOfMsDot = 0;
      if((indexOfMsDot = msKeyName.indexOf('.')) > 0)
      {
        msName = msKeyName.substring(0, indexOfMsDot);
      }

      if( msName.equalsIgnoreCase(name) )
      {
        // Looks up the full key; with duplicate keys allowed, this returns one of the entries
        // stored under it.
        rval = (ManagedSystem) m_nameMap.get(msKeyName);
        break;
      }
    }

    return rval;
  }

  /**
   *
   * @return HttpResponse
   * @throws Exception
   */
  public HttpResponse processHttp(Hashtable vars) throws Exception
  {
    // Only one action runs per request, and ".deleteChecked" is tested before "clearall".
    if (vars.containsKey(".deleteChecked"))
    {
      Vector nodes = getNodeList(vars);
      deleteNodes(nodes);
      return this.redirectPage();
    }
    else if (vars.containsKey("clearall"))
    {
      // Locks the same instance as add and remove, so clearing does not interleave with them.
      synchronized (this)
      {
        // Only files of registered names are deleted; other .xml files in the directory remain and
        // load at the next start.
        for (Enumeration e = m_filenames.keys() ; e.hasMoreElements() ;)
        {
          String name = (String)e.nextElement();
          File msFile = new File("ms" + File.separator + name
                                 + ".xml");
          if (isInStore(msFile) && msFile.exists())
          {
            msFile.delete();
          }
        }
        m_filenames.clear();
        m_systems.removeAllElements();
        m_nameMap.clear();
        m_serialMap.clear();
        m_typeMap.clear();
      }

      return this.redirectPage();
    }
    else
    {
      return super.processHttp(vars);
    }
  }

  /**
   *
   * @return HttpResponse
   */
  private HttpResponse redirectPage()
  {
    return new HttpFileResponse("redirectMS.htm");
  }

  /**
   * extracts data elements
   *
   * @return Vector
   */
  private Vector getNodeList(Hashtable vars)
  {
    Vector nodes = new Vector();
    for (Enumeration e = vars.keys() ; e.hasMoreElements() ;)
    {
      String var = (String)e.nextElement();
      if (var.startsWith("report_"))
      {
        String node = var.substring("report_".length());
        String value = (String)vars.get(var);
        // Only checkboxes whose value is "on" (ignoring case) are collected.
        if (value.equalsIgnoreCase("on"))
        {
          nodes.addElement(node);
        }
      }
    }
    return nodes;
  }

  /**
   * deletes a vector of managed systems.
   *
   * @param nodes a vector of managed systems to be deleted.
   * @throws ARSException
   */
  private void deleteNodes(Vector nodes) throws ARSException
  {
    for (Enumeration e = nodes.elements() ; e.hasMoreElements() ;)
    {
      String node = (String)e.nextElement();
      this.remove(node);
    }

  }

  /**
   * Lists five placeholders. Any placeholder other than the four handled by name in
   * substitutePlaceholder, such as "ManagedSystems", renders the table.
   */
  public Enumeration placeholders()
  {
    Vector vec = new Vector();
    vec.addElement(new String("pages"));
    vec.addElement(new String("ManagedSystems"));
    vec.addElement(new String("page"));
    vec.addElement(new String("sortcolumn"));
    vec.addElement(new String("sortdirection"));
    return vec.elements();
  }

  public String substitutePlaceholder(String placeholder,Hashtable vars)
  {
    // Defaults when the request lacks a value: page "0", pages "-1", sortcolumn "name",
    // sortdirection "up".
    if(placeholder.equals("page"))
    {
      if(vars.containsKey("page"))
      {
        return (String) vars.get("page");
      }
      return "0";
    }

    if(placeholder.equals("pages"))
    {
      if(vars.containsKey("pages"))
      {
        return (String) vars.get("pages");
      }
      return "-1";
    }

    if(placeholder.equals("sortcolumn"))
    {
      if(vars.containsKey("sortcolumn"))
      {
        // The sort column is escaped because it is echoed into the page.
        return escapeHtml((String) vars.get("sortcolumn"));
      }
      return "name";
    }

    if(placeholder.equals("sortdirection"))
    {
      if(vars.containsKey("sortdirection"))
      {
        return (String) vars.get("sortdirection");
      }
      return "up";
    }

    return displaySummary(vars);
  }

  /**
   * Supplies no anchors; both anchor methods return null.
   */
  public Enumeration anchors()
  {
    return null;
  }

  public String substituteAnchor(String anchor,Hashtable vars)
  {
    return null;
  }

  /**
   * Adds the system to all five structures. On a duplicate name the hashtable entry is replaced,
   * while the list and the ordered maps keep both.
   */
  public synchronized void add(ManagedSystem ms)
  {
    System.out.println("Adding MS " + ms.get(ms.NAME));
    m_systems.addElement(ms);
    m_filenames.put(ms.get(ManagedSystem.NAME), ms);
    m_nameMap.add(ms.get(ms.NAME), ms);
    m_serialMap.add(ms.get(ms.SERIAL), ms);
    m_typeMap.add(ms.get(ms.TYPE), ms);

  }

  /**
   * Null passes through. Five characters become entities, so a<b becomes a&lt;b.
   */
  private static String escapeHtml(String s)
  {
    if (s == null)
    {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private boolean isInStore(File file)
  {
    try
    {
      // The trailing separator stops a sibling directory such as "ms2" from matching the "ms"
      // prefix.
      String base = m_store.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException e)
    {
      // When the canonical path cannot be resolved, the file counts as outside the store, so
      // nothing is deleted.
      return false;
    }
  }

  /**
   * Walks from the start and removes only the first entry whose system has the given name; neither
   * caller uses the returned flag.
   */
  private boolean removeKeyFromSortMap(OrderedMap om, String key)
  {
    OrderedMapIterator omi = om.begin();
    Pair p = null;
    while (omi.hasMoreElements())
    {
      p = (Pair) omi.get();
      if (((ManagedSystem)p.second).get(ManagedSystem.NAME).equals(key))
      {
        om.remove(omi);
        return true;
      }
      omi.advance();
    }

    return false;

  }

  /**
   * The list in insertion order, used by the paging bounds and by GetSupportedSystems.
   */
  private Vector m_systems = new Vector();
  /**
   * Maps each system's name to the system; remove's result depends on it.
   */
  private Hashtable m_filenames = new Hashtable();
  /**
   * Sorted by name with LessString; the true flag allows duplicate keys, and the same rule holds
   * for the serial and type maps below.
   */
  private OrderedMap m_nameMap = new OrderedMap(new LessString(), true);
  private OrderedMap m_serialMap = new OrderedMap(new LessString(), true);
  private OrderedMap m_typeMap = new OrderedMap(new LessString(), true);
  private File m_store;
  private LocalizedString m_loc = ARSException.getLocalizedHandler();
  private ManagedSystemSummary m_managedSystemSummary;

  private DOMParser m_parser = new DOMParser();

  /**
   * IManagedSystemUpdate subscribers, called in the order they subscribed.
   */
  private Vector subscribers = new Vector();

}

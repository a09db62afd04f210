package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.LocalizedString;
import com.evnolia.ars.Util;
import com.evnolia.ars.XMLdata;
import com.evnolia.ars.logging.SystemLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents an individual managed system.  Stores managed system information
 */
public class ManagedSystem
{
  /**
   * Element name that write emits as the root and load searches for; changing it makes existing
   * files read back empty.
   */
  static String rootTag = "ManagedSystem";
  static String FILESPEC = "FILESPEC";
  static String SERIAL = "SERIAL_NUMBER";
  static String MODEL = "MODEL_NUMBER";
  static String PRODUCTID = "SYSTEM_PRODUCTID";
  static String NAME = "SYSTEM_NAME";
  static String CONTACT = "CONTACT_NAME";
  static String PHONE = "CONTACT_PHONE";
  static String EMAIL = "CONTACT_EMAIL";
  static String LOCATION = "PHYSICAL_LOCATION";
  static String TYPE = "SYSTEM_TYPE";
  static String TYPE_PROLIANT = "ProLiant";
  static String TYPE_IA64 = "IA64";
  static String TYPE_ALPHA = "ALPHA";
  static String TYPE_DEFAULT = "Unknown";
  static int TYPE_INT_DEFAULT = 0;
  static int TYPE_INT_PROLIANT = 1;
  /**
   * The order must match the type combo box on the page, which posts an index. TYPE_INT_DEFAULT
   * and TYPE_INT_PROLIANT are indices into this array.
   */
  static String[] SYSYEM_TYPES =

  {
    TYPE_DEFAULT, TYPE_PROLIANT, TYPE_IA64, TYPE_ALPHA
  };

  static String AUTO_AUTHORIZE = "AUTO_AUTHORIZE";
  static String[] AUTHORIZATIONS =

  {
    "Automatic", "Manual"
  };

  static String REPORT_FILTER = "REPORT_FILTER";
  /**
   * The index of each entry is the value of LOCAL_REMOTE through NO_REPORTING, and it is what
   * getReportFilter returns. The order must also match the page combo box.
   */
  static String[] REPORT_FILTERS =

  {
    "Local and Remote", "Local Only", "Remote Only", "No Reporting"
  };

  static int LOCAL_REMOTE = 0;
  static int LOCAL_ONLY = 1;
  static int REMOTE_ONLY = 2;
  static int NO_REPORTING = 3;

  /**
   * Only keys in this list are written to a file by write (case-insensitive match), and only these
   * are copied from a posted form. Any other key in the hashtable is dropped on the next write.
   */
  static String[] varSet =

  {
    FILESPEC, SERIAL, MODEL, PRODUCTID, NAME, TYPE, CONTACT, PHONE, EMAIL, LOCATION, AUTO_AUTHORIZE, REPORT_FILTER
  };

  /**
   * Fields held per object from construction onward, so get answers them without touching the
   * file.
   */
  static String[] cacheVars =

  {
    FILESPEC, SERIAL, MODEL, PRODUCTID, NAME, TYPE
  };

  /**
   * Create a new empty ManagedSystem
   */
  protected ManagedSystem()
  {
    this(new Hashtable());
  }

  /**
   * Create a new ManagedSystem from a hashtable of variables
   * @param vars the hashtable whose variables will be loaded
   */
  protected ManagedSystem(Hashtable vars)
  {
    // The last-loaded slot is static, so one table is shared by all instances. Whichever object
    // was built or read last owns it.
    m_lastMsLoaded = this;
    m_lastMsLoadedCache = vars;
    // A field missing from vars is cached as "", so get still answers it from the cache.
    addToCache(vars, cacheVars);
  }

  /**
   * Factory to create a new ManagedSystem object
   * @param type the type of ManagedSystem to create
   * @return a ManagedSystem object with subclass depending on the type of system being created
   */
  static ManagedSystem createNew(String type)
  {
    // The match ignores case. Every other type, including IA64 and ALPHA, gets the base class.
    if (type.compareToIgnoreCase(TYPE_PROLIANT) == 0) { return new ManagedSystemProliant(); }

    return new ManagedSystem();
  }

  /**
   * Factory to create a ManagedSystem object
   * @param filespec the filespec belonging to the object that will be returned
   * @return a ManagedSystem object with subclass type depending on the type of system being created
   */
  static ManagedSystem create(String filespec)
  {
    // load creates the file if it is missing, so a new path yields a file holding only the root
    // element.
    Hashtable vars = load(filespec);
    String type = (String) vars.get(TYPE);

    // make sure we keep the filespec in the special location FILESPEC
    vars.put(FILESPEC, filespec);

    // A file with no SYSTEM_TYPE, or with an unrecognised one, falls through to the base class.
    if (type != null)
    {
      if (type.compareToIgnoreCase(TYPE_DEFAULT) == 0) { return new ManagedSystem(vars); }

      if (type.compareToIgnoreCase(TYPE_PROLIANT) == 0) { return new ManagedSystemProliant(vars); }
    }

    //Default type is ManagedSystem
    return new ManagedSystem(vars);
  }

  /**
   * Indicates whether or not the ManagedSystem is valid
   * @return true if the object is valid, false otherwise
   */
  public boolean isValid()
  {
    return m_valid;
  }

  /**
   * Gets the report filter as an integer
   * @return the index of the report filter in REPORT_FILTERS
   */
  public int getReportFilter() { return Util.getEnumIndex(REPORT_FILTERS, get(REPORT_FILTER)); }

  /**
   * Loads the variables stored in the file <code>filespec</code>.
   * The file is created empty if it does not exist.
   *
   * @param filespec the full path and filename to be loaded
   * @return the hashtable created while loading the variables
   */
  public static Hashtable load(String filespec)
  {
    Hashtable vars = new Hashtable();

    //load it
    FileReader fr = null;

    // The file is opened only to test that it exists. FileNotFoundException must be caught before
    // IOException because it is a subclass.
    try
    {
      fr = new FileReader(filespec);
      fr.close();
    }
    catch (FileNotFoundException e)
    {
      // An empty file with a root element is written so the parse below finds a document rather
      // than failing.
      write(filespec, vars);
    }
    catch (IOException e)
    {
      SystemLog.error(e);
    }

    // Up to three attempts. Only a successful parse sets retry to 0. If every open fails, this
    // throws; if every parse fails, the returned table is empty.
    int retry = 3;

    while (retry-- > 0)
    {
      try
      {
        fr = new FileReader(filespec);

        BufferedReader br = new BufferedReader(fr);
        DOMParser parser = new DOMParser();

        // do not resolve external entities
        try
        {
          // If a feature cannot be set, the error is logged and parsing continues.
          parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
          parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e)
        {
          SystemLog.error(e);
        }

        try
        {
          // Parse the XML data
          parser.parse(new InputSource(br));

          Document doc = parser.getDocument();
          // Every ManagedSystem element is read. If a field appears twice, the later value
          // replaces the earlier one.
          NodeList fields = doc.getElementsByTagName(rootTag);

          // extract the value of every child element
          for (int index = 0; index < fields.getLength(); index++)
          {
            NodeList children = fields.item(index).getChildNodes();

            for (int childIndex = 0; childIndex < children.getLength(); childIndex++)
            {
              Node childNode = children.item(childIndex);
              String name = childNode.getNodeName();
              // Whitespace text nodes between elements have no children, so they are skipped here.
              // An element with no text, such as an empty tag, leaves its key absent.
              Node item = childNode.getChildNodes().item(0);

              if (item != null)
              {
                String value = childNode.getChildNodes().item(0).getNodeValue();

                vars.put(name, value);
              }
            }
          }

          retry = 0;
        } // try parsing
        catch (SAXException e)
        {
          SystemLog.error(e);
        }
        catch (IOException e)
        {
          SystemLog.error(e);
        }
        finally
        {
          try
          {
            System.out.println("ManagedSystem.load Closing " + filespec);
            // Closing the BufferedReader also closes fr.
            br.close();
          }
          catch (Exception e)
          {
            SystemLog.error(e);
          }
        } // close the file
      } // open the file
      catch (IOException e)
      {
        SystemLog.error(e);

        // A file that cannot be opened must not be returned as an empty table, or a later put
        // would write that table back over the file.
        if (retry == 0) { throw new RuntimeException(e.getMessage()); }
      }
    } // Retry open three times

    return vars;
  }

  /**
   * Writes the data stored in a hashtable to an xml managed system file
   *
   * @param filespec the full path and filename to write the data to
   * @param vars the hashtable that has the data from a managed system
   */
  public static void write(String filespec, Hashtable vars)
  {
    //Create and/or save stuff to the file
    PrintWriter pw = null;

    // try three times to write to system
    int retry = 3;

    // Each attempt truncates the file. PrintWriter reports no write errors, so only a failure to
    // open the file causes a retry.
    while (retry-- > 0)
    {
      try
      {
        FileOutputStream fos = new FileOutputStream(filespec);
        pw = new PrintWriter(fos);

        pw.write("<?xml version=\"1.0\"?>\r\n");
        pw.write("\r\n<" + rootTag + ">\r\n");

        // Hashtable order is undefined, so the order of elements in the file can change between
        // writes.
        Iterator e = vars.keySet().iterator();

        while (e.hasNext())
        {
          String key = (String) e.next();
          boolean found = false;

          for (int index = 0; index < varSet.length; index++)
          {
            String curKey = varSet[index];

            // The key is written with the hashtable's spelling, not the spelling in varSet.
            if (curKey.compareToIgnoreCase(key) == 0)
            {
              found = true;

              break;
            }
          }

          if (found)
          {
            String value = XMLdata.encode((String) vars.get(key));
            String attribute = "";

            // A blank value is written as one space so the element keeps a text child and load
            // keeps the key. For example, "" is written as "<CONTACT_NAME> </CONTACT_NAME>", and
            // get trims it back to "".
            if (value.trim().length() == 0) { value = " "; }

            pw.write("\t<" + key + attribute + ">" + value + "</" + key + ">\r\n");
          }
        }

        pw.write("</" + rootTag + ">\r\n");
        retry = 0;
      }
      catch (IOException e)
      {
        SystemLog.error(e);
        SystemLog.error(m_loc.localize1("MS_CREATE_FAILED", filespec));
      }
      finally
      {
        System.out.println("ManagedSystem.write Closing " + filespec);
        // Closing flushes the buffered text to the file.
        try { pw.close(); } catch (Exception e) { SystemLog.error(e); }
      } // close the file
    } // try writing 3 times
  }

  /**
   * Protected accessor to add only select values to the cache
   */
  protected void addToCache(Hashtable vars, String[] cacheVars)
  {
    for (int index = 0; index < cacheVars.length; index++)
    {
      String cacheVar = cacheVars[index];
      String cacheValue = (String) vars.get(cacheVar);

      if (cacheValue == null) { cacheValue = ""; }

      m_cache.put(cacheVar, cacheValue);
    }
  }

  /**
   * Accessor for a field of this ManagedSystem
   * @param field the field to read
   * @return the value read from that field
   */
  public String get(String field)
  {
    String rval = null;

    //First check the cache
    if (m_cache.containsKey(field))
    {
      rval = (String) m_cache.get(field);
    }
    else if ((m_lastMsLoaded != null) && (m_lastMsLoaded == this) && (m_lastMsLoadedCache.containsKey(field)))
    {
      rval = (String) m_lastMsLoadedCache.get(field);
    }
    else
    {
      // FILESPEC is in cacheVars, so this inner get is answered from the cache. Every miss
      // rereads the whole file and takes over the shared slot.
      Hashtable vars = load(get(FILESPEC));

      m_lastMsLoaded = this;
      m_lastMsLoadedCache = vars;

      //Then check the entire hashtable
      if (vars.containsKey(field))
      {
        rval = (String) vars.get(field);
      }
    }

    //trim any whitespace and set to an empty string if not found
    if (rval != null)
    {
      // Callers always get a trimmed string, and "" when the field is absent.
      rval = rval.trim();
    }
    else
    {
      rval = "";
    }

    return rval;
  }

  /**
   * Puts a value into the ms file.
   * @param attrib the field to set
   * @param value the value to set attrib to
   */
  public void put(String attrib, String value)
  {
    Hashtable vars = null;

    // vars must hold the full file contents because write below replaces the file with this table.
    if ((m_lastMsLoaded != null) && (m_lastMsLoaded == this))
    {
      vars = m_lastMsLoadedCache;
    }
    else
    {
      vars = load(get(FILESPEC));

      m_lastMsLoaded = this;
      m_lastMsLoadedCache = vars;
    }

    //If attrib is already equal to value simply return
    if (get(attrib).trim().compareToIgnoreCase(value.trim()) == 0) { return; }

    //Notify the change of managed system registration
    CRSmain.ms.notify(this);
    // The cache is updated before the write so later gets of cached fields return the new value.
    updateCache(attrib, value);
    vars.put(attrib, value);
    // The whole table is written, so fields loaded earlier are kept, and keys outside varSet are
    // dropped.
    write(get(FILESPEC), vars);
  }

  /**
   * Updates a field in the cache
   * @param attrib the field to update in the cache
   * @param value the value to set it to
   */
  protected void updateCache(String attrib, String value)
  {
    //Update the cache if necessary
    for (int index = 0; index < cacheVars.length; index++)
    {
      String cacheVar = cacheVars[index];

      // The value is stored under the caller's spelling of the field name.
      if (cacheVar.compareToIgnoreCase(attrib) == 0)
      {
        m_cache.put(attrib, value);

        break;
      }
    }
  }

  /**
   * Removes this managed system from the system. Deletes the xml file belonging to this managed system
   * @return true if the file was deleted or did not exist, false otherwise
   */
  public boolean remove()
  {
    File file = new File(get(FILESPEC));

    // A file that is already gone counts as removed.
    if (file.exists())
    {
      return file.delete();
    }
    else
    {
      return true;
    }
  }

  /**
   * ManagedSystem information as a string
   * @return interesting information for logging.
   *
   */
  public String toString()
  {
    // Each get of an uncached field may reread the file.
    StringBuffer b = new StringBuffer("-- Managed System Information from database --\n");

    putLine(b, "System", get(NAME));
    putLine(b, "Type", get(TYPE));
    putLine(b, "Serial Number", get(SERIAL));
    putLine(b, "Model Number", get(MODEL));
    putLine(b, "Product Id", get(PRODUCTID));
    putLine(b, "Location", get(LOCATION));
    putLine(b, "Contact", get(CONTACT));
    putLine(b, "Phone", get(PHONE));
    putLine(b, "Email", get(EMAIL));

    return b.toString();
  }

  private void putLine(StringBuffer b, String label, String val)
  {
    // Empty fields are left out of the text.
    if ((val != null) && (val.length() > 0))
    {
      b.append("    " + label + ": " + val + "\n");
    }
  }

  private static LocalizedString m_loc = ARSException.getLocalizedHandler();
  private Hashtable m_cache = new Hashtable();
  private boolean m_valid = true;
  private static ManagedSystem m_lastMsLoaded = null;
  private static Hashtable m_lastMsLoadedCache = null;
}

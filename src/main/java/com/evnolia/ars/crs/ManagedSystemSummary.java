package com.evnolia.ars.crs;

import com.evnolia.ars.SubstitutionEngine;
import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.Util;
import com.evnolia.ars.http.HttpFileResponse;
import com.evnolia.ars.http.HttpResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages the managedSystem.htm page and all of its content
 */
public class ManagedSystemSummary extends SubstitutionEngine implements SubstitutionProvider
{
  /**
   * Must match the anchor name used in the page template.
   */
  static String CURRENT_VALUES_ANCHOR = "set_current_values";

  /**
   * Constructor
   * @param managedSystems the managed systems object that contains the ManagedSystems
   */
  public ManagedSystemSummary(ManagedSystems managedSystems) throws FileNotFoundException
  {
    super("/user/managedSystem", "html/managedSystem.htm");
    registerProvider(this);
    m_managedSystems = managedSystems;
  }

  /**
   * This method dispatches http requests
   * @param vars a hashtable of http vars.
   * @exception Exception
   * @return Response to dispatch
   */
  public HttpResponse processHttp(Hashtable vars) throws Exception
  {
    // A post with UPDATE saves the form. Anything else, including an update whose system is null
    // or invalid, renders the page.
    if (vars.containsKey("UPDATE"))
    {
      String id = (String) vars.get(ManagedSystem.NAME);

      // The name must be one or more non-whitespace characters. "" or "web 01" is rejected with an
      // UnknownHostException.
      if ((id != null) && (id.matches("^\\S+$")))
      {
        ManagedSystem ms = getMsFromVars(vars);

        if ((ms != null) && (ms.isValid()))
        {
          updateMs(ms, vars);

          return new HttpFileResponse("ManagedSystemDone.htm");
        }
      }
      else
      {
        throw new UnknownHostException("Name: " + id);
      }
    }

    HttpResponse response = super.processHttp(vars);

    return response;
  }

  /**
   * Update a ms with variables
   * @param ms the ManagedSystem to update
   * @param vars the vars to update the ManagedSystem from
   */
  private void updateMs(ManagedSystem ms, Hashtable vars)
  {
    //Get values for all the registered settings and save them into the MS
    for (int index = 0; index < ManagedSystem.varSet.length; index++)
    {
      // Each changed field is a separate put, and each put rewrites the file. Three changed fields
      // mean three writes.
      String key = ManagedSystem.varSet[index];

      if (vars.containsKey(key))
      {
        String value = (String) vars.get(key);

        if (value != null)
        {
          ms.put(key, value);
        }
      }
    }
  }

  /**
   * This method sets the post stream
   * @param in a BufferedReader in
   * @exception Exception
   */
  public void setPostStream(BufferedReader in) throws Exception
  {
    m_postIn = in;
  }

  public void clean() throws Exception
  {
  }

  /**
   * This method indicates the anchors handled by this provider
   *
   * @return an enumeration of type String
   */
  public Enumeration anchors()
  {
    Vector vec = new Vector();

    vec.addElement(CURRENT_VALUES_ANCHOR);

    return vec.elements();
  }

  /**
   * This methods indicates the placeholders handled by this provider.
   *
   * @return an enumeration of string
   */
  public Enumeration placeholders()
  {
    Vector vec = new Vector();

    return vec.elements();
  }

  /**
   * this method returns the string value of the desired place holder
   *
   * @param placeholder the placeholder to convert
   * @param vars model for output
   * @return the html representation of the desired placeholder
   */
  public String substitutePlaceholder(String placeholder, Hashtable vars)
  {
    String html = new String();

    return html;
  }

  /**
   * Gets a managed system from a set of variables,  If the variables do not
   * represent a managed system,  null is returned.
   *
   * @param vars the vars to get the managed system from
   * @return the ManagedSystem contained in the vars
   */
  private ManagedSystem getMsFromVars(Hashtable vars)
  {
    System.out.println(vars);

    if (!vars.containsKey(ManagedSystem.NAME))
    {
      System.out.println("Key lookup failed " + ManagedSystem.NAME);

      return null;
    }

    String id = (String) vars.get(ManagedSystem.NAME);

    //Check for valid name
    if (!id.matches("^\\S+$"))
    {
      System.out.println("expression match failed");

      return null;
    }

    // if we have an integer, convert it to the appropriate string
    // the combobox returns an index, so convert it here to a string name
    if (vars.containsKey(ManagedSystem.TYPE))
    {
      // This converts vars in place, so updateMs later stores text rather than indices. Each value
      // present must be a decimal index within its array, otherwise Integer.valueOf or the array
      // access throws.
      convertEnumerated(vars);
    }

    ManagedSystem ms = CRSmain.ms.getManagedSystemByName(id);

    if (ms != null)
    {
      // The stored name replaces the posted one, so the file name below follows the existing
      // system.
      id = ms.get(ManagedSystem.NAME);
      vars.put(ManagedSystem.NAME, id);
    }

    // Rejects names that resolve outside the ms folder. For example, "../conf" resolves to a file
    // whose parent is not ms.
    if (!isInMsFolder(id))
    {
      System.out.println("name is not a file in the ms folder");

      return null;
    }

    String filename = "ms" + File.separator + id + ".xml";

    File msFile = new File(filename);

    if (!msFile.exists())
    {
      // A new file is seeded with the posted values. Only keys in varSet are kept.
      ManagedSystem.write(filename, vars);
    }

    if (ms == null)
    {
      ms = ManagedSystem.create(filename);
      CRSmain.ms.add(ms);
    }

    return ms;
  }

  /**
   * Checks that the ms file for a system name lies directly in the ms folder
   * @param id the system name
   * @return true if the file for the name is inside the ms folder
   */
  private static boolean isInMsFolder(String id)
  {
    try
    {
      File base = new File("ms").getCanonicalFile();
      // Canonical paths resolve ".." and links before the parent folders are compared.
      File target = new File(base, id + ".xml").getCanonicalFile();

      return base.equals(target.getParentFile());
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * This method converts the enumerated variable coming from the web page to the appropriate value to save in an ms file.
   * @param vars a hashtable of variables to be converted in place
   */
  private void convertEnumerated(Hashtable vars)
  {
    convertOneEnumerated(ManagedSystem.TYPE, vars, ManagedSystem.SYSYEM_TYPES);
    convertOneEnumerated(ManagedSystem.REPORT_FILTER, vars, ManagedSystem.REPORT_FILTERS);
    convertOneEnumerated(ManagedSystem.AUTO_AUTHORIZE, vars, ManagedSystem.AUTHORIZATIONS);
  }

  /**
   * This method converts any enumerated (realized as a combo box on the web page) to its text equivalent.
   * The web page returns an integer, and we want the text in the ms xml file
   * @param key the key to be converted
   * @param vars the hashtable of vars to be converted
   * @param text the array of text on the web page
   */
  private void convertOneEnumerated(String key, Hashtable vars, String[] text)
  {
    String numericVal = (String) vars.get(key);

    if (numericVal != null)
    {
      String textVal = text[Integer.valueOf(numericVal).intValue()];

      vars.put(key, textVal);
    }
    else
    {
      System.out.println(vars);
    }
  }

  /**
   * Escapes a value so it can be placed inside a double quoted script string
   * @param value the value to escape
   * @return the escaped value
   */
  private static String jsEscape(String value)
  {
    if (value == null) { return ""; }

    // Backslashes are escaped first so the backslashes added by the later replacements are not
    // doubled. "<" becomes \x3c so a value cannot close the script element. CR and LF are escaped
    // because a script string cannot span lines.
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c")
        .replace("\r", "\\r").replace("\n", "\\n");
  }

  /**
   * This method substitutes the requested anchor with an appropiate string
   *
   * @param anchor The anchor we to be substituted
   * @param vars model for output
   * @return the html representation of the anchor
   */
  public String substituteAnchor(String anchor, Hashtable vars)
  {
    String html = new String();

    if (anchor.equals(CURRENT_VALUES_ANCHOR))
    {
      ManagedSystem ms = getMsFromVars(vars);

      if ((ms != null) && (ms.isValid()))
      {
        // Enumerated fields are sent as indices to select the combo box entries. Text fields are
        // escaped.
        html += "\tdocument.managedSystem." + ManagedSystem.TYPE + ".value = \"" + Util.getEnumIndex(ManagedSystem.SYSYEM_TYPES, ms.get(ManagedSystem.TYPE)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.NAME + ".value = \"" + jsEscape(ms.get(ManagedSystem.NAME)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.SERIAL + ".value = \"" + jsEscape(ms.get(ManagedSystem.SERIAL)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.MODEL + ".value = \"" + jsEscape(ms.get(ManagedSystem.MODEL)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.CONTACT + ".value = \"" + jsEscape(ms.get(ManagedSystem.CONTACT)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.PHONE + ".value = \"" + jsEscape(ms.get(ManagedSystem.PHONE)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.LOCATION + ".value = \"" + jsEscape(ms.get(ManagedSystem.LOCATION)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.EMAIL + ".value = \"" + jsEscape(ms.get(ManagedSystem.EMAIL)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.REPORT_FILTER + ".value = \"" + Util.getEnumIndex(ManagedSystem.REPORT_FILTERS, ms.get(ManagedSystem.REPORT_FILTER)) + "\";\n";
        html += "\tdocument.managedSystem." + ManagedSystem.AUTO_AUTHORIZE + ".value = \"" + Util.getEnumIndex(ManagedSystem.AUTHORIZATIONS, ms.get(ManagedSystem.AUTO_AUTHORIZE)) + "\";\n";
      }
    }

    return html;
  }

  private BufferedReader m_postIn = null;
  private ManagedSystems m_managedSystems;
}

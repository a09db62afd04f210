/*
 * Stand-in for the maker's library class com.hp.svctools.managedentities.DefaultManagedEntity
 * (not available): a managed entity held as case-ignoring text values and saved as one
 * java.util.Properties file "<UID>.me" in its storage folder.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

public class DefaultManagedEntity implements ManagedEntity
{
  /** variable -> allowed texts: one element is free text, more an enumeration, s_empty none */
  public static Hashtable<String,String[]> s_varDefinition = new Hashtable<String,String[]>();
  /** variable -> value every entity gets when it has none */
  public static Hashtable<String,String> s_requiredDefaults = new Hashtable<String,String>();
  public static final String[] s_empty = new String[0];
  private static final String[] s_text = { "" };

  static final String UID = "UID";
  static final String FILE_SUFFIX = ".me";

  static
  {
    String[] text = { NAME, "SYSTEM_IP", MODEL, ENTERED_SERIAL, ACQUIRED_SERIAL, ENTERED_PRODUCTID,
      ENTITLEMENT_ID, OBLIGATION_ID, TIMEZONE, CONTACT, PHONE, EMAIL, FAX, TITLE, SALUTATION,
      LANGUAGE, AVAILABILITY, CUSTOMER_NAME, CUSTOMER_STREET, "CUSTOMER_STREET2", CUSTOMER_CITY,
      CUSTOMER_STATE, CUSTOMER_POSTALCODE, CUSTOMER_COUNTRY, "PHYSICAL_LOCATION", "CONTACT_ADDNL1",
      "CONTACT_ADDNL2", "CONTACT_ADDNL3" };

    for (String key : text)
    {
      s_varDefinition.put(key, s_text);
    }
    // the type texts arrive with ManagedEntityFactory.setTypes
    s_varDefinition.put(TYPE, s_empty);
    s_varDefinition.put(ENTITLEMENT_TYPE, makeArray(null, ENTITLEMENT_TYPES));
  }

  private File m_dir;
  private HashtableIgnoreCase<String,String> m_vars;

  /**
   * Only for asking a class its type when it is registered.
   */
  protected DefaultManagedEntity()
  {
    m_vars = new HashtableIgnoreCase<String,String>();
  }

  public DefaultManagedEntity(File dir, String name)
  {
    this(dir, new HashtableIgnoreCase<String,String>(), one(NAME, name));
  }

  /**
   * The values of cvars (e.g. an entity this one replaces, UID included) with the known
   * variables of nvars merged over them.
   */
  public DefaultManagedEntity(File dir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
  {
    this(dir, cvars);
    merge(nvars);
  }

  /**
   * All values of vars, as loaded from a file; a new UID, the class's type and the required
   * defaults are added where missing.
   */
  public DefaultManagedEntity(File dir, HashtableIgnoreCase<String,String> vars)
  {
    m_dir = dir;
    m_vars = new HashtableIgnoreCase<String,String>(vars);
    if (!m_vars.containsKey(UID))
    {
      m_vars.put(UID, UUID.randomUUID().toString());
    }
    if (!m_vars.containsKey(TYPE))
    {
      m_vars.put(TYPE, getType());
    }
    for (Map.Entry<String,String> d : s_requiredDefaults.entrySet())
    {
      if (!m_vars.containsKey(d.getKey()))
      {
        m_vars.put(d.getKey(), d.getValue());
      }
    }
  }

  static HashtableIgnoreCase<String,String> one(String key, String value)
  {
    HashtableIgnoreCase<String,String> rval = new HashtableIgnoreCase<String,String>();

    if (value != null)
    {
      rval.put(key, value);
    }
    return rval;
  }

  /** {first, rest...}: enumerations keep their texts from index 1 on */
  public static String[] makeArray(String first, String[] rest)
  {
    String[] rval = new String[rest.length + 1];

    rval[0] = first;
    System.arraycopy(rest, 0, rval, 1, rest.length);
    return rval;
  }

  /** a named entitlement type; the first entry ("Unspecified") is not one */
  public static boolean isEntitlementTypeValid(String et)
  {
    for (int i = 1; i < ENTITLEMENT_TYPES.length; i++)
    {
      if (ENTITLEMENT_TYPES[i].equals(et))
      {
        return true;
      }
    }
    return false;
  }

  /** copies the values of the defined variables, e.g. from a posted form */
  private void merge(Hashtable<String,String> vars)
  {
    for (String key : s_varDefinition.keySet())
    {
      String value = vars.get(key);

      if (value != null)
      {
        m_vars.put(key, value);
      }
    }
  }

  public String get(String key)
  {
    return m_vars.get(key);
  }

  public String gets(String key)
  {
    String value = m_vars.get(key);

    return (value == null) ? "" : value;
  }

  public String getUID()
  {
    return m_vars.get(UID);
  }

  public String getLoadedType()
  {
    return m_vars.get(TYPE);
  }

  public String getType()
  {
    return "Unknown";
  }

  public String getName()
  {
    return m_vars.get(NAME);
  }

  public String getCustomerName()
  {
    return gets(CUSTOMER_NAME);
  }

  public boolean isHPSIMCacheStale()
  {
    return HPSIMManagedEntity.isStale(m_vars.get("HPSIMCACHETIME"));
  }

  public void set(HashtableIgnoreCase<String,String> vars)
  {
    merge(vars);
    save();
    ManagedEntityFactory.changed(this);
  }

  public void set(String key, String value)
  {
    if (value == null)
    {
      m_vars.remove(key);
    }
    else
    {
      m_vars.put(key, value);
    }
    save();
    ManagedEntityFactory.changed(this);
  }

  /** the non-empty values as sorted KEY=value lines */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    TreeMap<String,String> sorted;

    synchronized (m_vars)
    {
      sorted = new TreeMap<String,String>(m_vars);
    }
    for (Map.Entry<String,String> e : sorted.entrySet())
    {
      if (e.getValue().trim().length() > 0)
      {
        sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
      }
    }
    return sb.toString();
  }

  File file()
  {
    return new File(m_dir, getUID() + FILE_SUFFIX);
  }

  HashtableIgnoreCase<String,String> vars()
  {
    return m_vars;
  }

  synchronized void save()
  {
    Properties p = new Properties();

    synchronized (m_vars)
    {
      p.putAll(m_vars);
    }
    m_dir.mkdirs();
    try (OutputStream out = new FileOutputStream(file()))
    {
      p.store(out, getLoadedType());
    }
    catch (IOException e)
    {
      ManagedEntityFactory.s_logger.log(Level.SEVERE, "cannot save " + file(), e);
    }
  }
}

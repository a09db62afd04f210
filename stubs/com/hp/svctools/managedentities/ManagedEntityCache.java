/*
 * Stand-in for the maker's library class com.hp.svctools.managedentities.ManagedEntityCache
 * (not available): the loaded entities by UID, and the lookups by name, IP, MAC and serial.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ManagedEntityCache
{
  static final String ACQUIRED_PRODUCTID = "ACQUIRED_PRODUCTID";

  private static Map<String,ManagedEntity> s_entities = new LinkedHashMap<String,ManagedEntity>();

  /**
   * Finds the entity for the given identifiers: entity keys (NAME, SYSTEM_IP, ENTERED_SERIAL,
   * ACQUIRED_SERIAL, ENTERED_PRODUCTID) or the event keys of MessageTable.getLookupData
   * (SYSTEM_NAME, SYSTEM_IP, MAC_ADDRESS, SYSTEM_FQDN, DETECTED_SYSTEM_NUMBER, DETECTED_PRODUCTID).
   */
  public static ManagedEntity lookup(HashtableIgnoreCase<String,String> keys)
  {
    String serial = first(keys, "DETECTED_SYSTEM_NUMBER", ManagedEntity.ENTERED_SERIAL, ManagedEntity.ACQUIRED_SERIAL);
    String product = first(keys, "DETECTED_PRODUCTID", ManagedEntity.ENTERED_PRODUCTID, ACQUIRED_PRODUCTID);

    return find(keys.get(ManagedEntity.NAME), keys.get("SYSTEM_FQDN"), keys.get("SYSTEM_IP"), keys.get("MAC_ADDRESS"), serial, product);
  }

  private static String first(HashtableIgnoreCase<String,String> keys, String... names)
  {
    for (String name : names)
    {
      if (valid(keys.get(name)))
      {
        return keys.get(name);
      }
    }
    return null;
  }

  /** non-blank and not the "unknown" placeholder */
  static boolean valid(String s)
  {
    return s != null && s.trim().length() > 0 && !s.trim().equalsIgnoreCase("unknown");
  }

  /** equal ignoring case, or equal host part when only one of the two is qualified */
  static boolean sameHost(String a, String b)
  {
    a = a.trim();
    b = b.trim();
    if (a.equalsIgnoreCase(b))
    {
      return true;
    }
    int da = a.indexOf('.');
    int db = b.indexOf('.');

    if ((da < 0) == (db < 0))
    {
      return false;
    }
    return (da < 0 ? a : a.substring(0, da)).equalsIgnoreCase(db < 0 ? b : b.substring(0, db));
  }

  /**
   * First by name (or FQDN), then by IP, MAC and serial. An entity named otherwise than a given
   * name is not taken by IP, MAC or serial. A serial matches the entered or acquired one; when
   * both sides have a product ID those must match too.
   */
  static synchronized ManagedEntity find(String name, String fqdn, String ip, String mac, String serial, String product)
  {
    for (String host : new String[] { name, fqdn })
    {
      if (valid(host))
      {
        for (ManagedEntity e : s_entities.values())
        {
          if (e.getName() != null && sameHost(e.getName(), host))
          {
            return e;
          }
        }
      }
    }
    for (ManagedEntity e : s_entities.values())
    {
      // a named entity that matches the given name was found above
      if (valid(e.getName()) && (valid(name) || valid(fqdn)))
      {
        continue;
      }
      if ((valid(ip) && ip.trim().equals(e.get("SYSTEM_IP")))
        || (valid(mac) && mac.trim().equalsIgnoreCase(e.get("MAC_ADDRESS"))))
      {
        return e;
      }
      if (valid(serial) && (serial.trim().equalsIgnoreCase(e.get(ManagedEntity.ENTERED_SERIAL)) || serial.trim().equalsIgnoreCase(e.get(ManagedEntity.ACQUIRED_SERIAL))))
      {
        String ep = valid(e.get(ManagedEntity.ENTERED_PRODUCTID)) ? e.get(ManagedEntity.ENTERED_PRODUCTID) : e.get(ACQUIRED_PRODUCTID);

        if (!valid(product) || !valid(ep) || product.trim().equalsIgnoreCase(ep))
        {
          return e;
        }
      }
    }
    return null;
  }

  static synchronized ManagedEntity byName(String name)
  {
    for (ManagedEntity e : s_entities.values())
    {
      if (name != null && name.equalsIgnoreCase(e.getName()))
      {
        return e;
      }
    }
    return null;
  }

  static synchronized ManagedEntity byUID(String uid)
  {
    return s_entities.get(uid);
  }

  static synchronized void put(ManagedEntity e)
  {
    s_entities.put(e.getUID(), e);
  }

  static synchronized ManagedEntity remove(String uid)
  {
    return s_entities.remove(uid);
  }

  static synchronized void clear()
  {
    s_entities.clear();
  }

  static synchronized int size()
  {
    return s_entities.size();
  }

  static synchronized Iterator<ManagedEntity> entities()
  {
    return new ArrayList<ManagedEntity>(s_entities.values()).iterator();
  }
}

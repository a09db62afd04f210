/*
 * Stand-in for the maker's library class com.hp.svctools.managedentities.ManagedEntityFactory
 * (not available): creates entities of the class registered for their TYPE text, keeps them in
 * ManagedEntityCache, saves one file per entity under the save folder, loads them at
 * initialize, and tells the callback reset()/added(e)/removed(uid). No factory-wide lock is
 * held while the callback runs: the callback takes its own lock and also calls in here.
 */
package com.hp.svctools.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jdom.Element;

public class ManagedEntityFactory
{
  static Logger s_logger = Logger.getLogger("managedentities");
  private static File s_saveDir = new File("ms");
  private static String[] s_types = new String[0];
  /** type text -> class, in registration order; the first is the default */
  private static Map<String,Class<?>> s_classes = new LinkedHashMap<String,Class<?>>();
  private static ManagedEntityFactoryCallback s_callback = null;

  private static final Class<?>[] LOAD_SIG = { File.class, HashtableIgnoreCase.class };
  private static final Class<?>[] MERGE_SIG = { File.class, HashtableIgnoreCase.class, HashtableIgnoreCase.class };

  /** level null keeps the logger's level */
  public static void setLogger(Logger logger, Level level)
  {
    s_logger = logger;
    if (level != null)
    {
      logger.setLevel(level);
    }
  }

  /** the type texts in combo order; they become the TYPE enumeration */
  public static void setTypes(String[] types)
  {
    s_types = types;
    DefaultManagedEntity.s_varDefinition.put(ManagedEntity.TYPE, DefaultManagedEntity.makeArray(null, types));
  }

  public static void setSaveDir(File dir)
  {
    s_saveDir = dir;
  }

  /**
   * Registers a DefaultManagedEntity class under the type its no-argument constructor reports.
   */
  public static synchronized String registerClass(Class c)
  {
    String type = construct(c, new Class<?>[0]).getType();

    s_classes.put(type, c);
    return type;
  }

  /** true: the texts given to setTypes; false: the registered types in registration order */
  public static synchronized String[] getTypes(boolean asSet)
  {
    return asSet ? s_types : s_classes.keySet().toArray(new String[0]);
  }

  private static DefaultManagedEntity construct(Class<?> c, Class<?>[] sig, Object... args)
  {
    try
    {
      Constructor<?> k = c.getDeclaredConstructor(sig);

      k.setAccessible(true);
      return (DefaultManagedEntity)k.newInstance(args);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("cannot create a " + c.getName(), e);
    }
  }

  private static Class<?> classFor(String type)
  {
    Class<?> c = (type == null) ? null : s_classes.get(type);

    return (c != null) ? c : s_classes.values().iterator().next();
  }

  /**
   * Drops the entities held and loads every entity file of the save folder; listEntities logs
   * each one at INFO rather than FINE.
   */
  public static void initialize(ManagedEntityFactoryCallback callback, boolean listEntities)
  {
    s_callback = callback;
    ManagedEntityCache.clear();
    callback.reset();
    File[] files = s_saveDir.listFiles((d, n) -> n.endsWith(DefaultManagedEntity.FILE_SUFFIX));

    if (files != null)
    {
      for (File f : files)
      {
        ManagedEntity e = loadEntityFromFile(f);

        if (e != null)
        {
          s_logger.log(listEntities ? Level.INFO : Level.FINE, "managed entity " + e.getUID() + " " + e.getName());
        }
      }
    }
    s_logger.info(ManagedEntityCache.size() + " managed entities loaded from " + s_saveDir);
  }

  public static ManagedEntity loadEntityFromFile(File f)
  {
    Properties p = new Properties();

    try (InputStream in = new FileInputStream(f))
    {
      p.load(in);
    }
    catch (IOException e)
    {
      s_logger.log(Level.SEVERE, "cannot load " + f, e);
      return null;
    }
    HashtableIgnoreCase<String,String> vars = new HashtableIgnoreCase<String,String>();

    for (String key : p.stringPropertyNames())
    {
      vars.put(key, p.getProperty(key));
    }
    if (!vars.containsKey(DefaultManagedEntity.UID))
    {
      String n = f.getName();

      vars.put(DefaultManagedEntity.UID, n.substring(0, n.length() - DefaultManagedEntity.FILE_SUFFIX.length()));
    }
    DefaultManagedEntity e = construct(classFor(vars.get(ManagedEntity.TYPE)), LOAD_SIG, s_saveDir, vars);

    replace(e);
    return e;
  }

  /** puts e in place of the entity with its UID, if any, telling the callback */
  private static void replace(ManagedEntity e)
  {
    if (ManagedEntityCache.remove(e.getUID()) != null && s_callback != null)
    {
      s_callback.removed(e.getUID());
    }
    ManagedEntityCache.put(e);
    if (s_callback != null)
    {
      s_callback.added(e);
    }
  }

  /** after set(...) on an entity: the callback sees it removed and added again */
  static void changed(ManagedEntity e)
  {
    if (ManagedEntityCache.byUID(e.getUID()) == e && s_callback != null)
    {
      s_callback.removed(e.getUID());
      s_callback.added(e);
    }
  }

  /**
   * Creates and saves an entity of the class registered for vars' TYPE. An entity that vars
   * already identifies (ManagedEntityCache.lookup) is replaced by one of that class holding its
   * values (UID included) with the known variables of vars merged over them.
   */
  public static ManagedEntity newEntity(HashtableIgnoreCase<String,String> vars)
  {
    DefaultManagedEntity old = (DefaultManagedEntity)ManagedEntityCache.lookup(vars);
    String type = vars.get(ManagedEntity.TYPE);
    HashtableIgnoreCase<String,String> cvars = new HashtableIgnoreCase<String,String>();

    if (old != null)
    {
      cvars = old.vars();
      if (type == null)
      {
        type = old.getLoadedType();
      }
    }
    DefaultManagedEntity e = construct(classFor(type), MERGE_SIG, s_saveDir, cvars, vars);

    e.save();
    replace(e);
    return e;
  }

  public static ManagedEntity newEntityName(String name)
  {
    return newEntity(DefaultManagedEntity.one(ManagedEntity.NAME, name));
  }

  public static ManagedEntity newEntity(String name, String type)
  {
    HashtableIgnoreCase<String,String> vars = DefaultManagedEntity.one(ManagedEntity.NAME, name);

    vars.put(ManagedEntity.TYPE, type);
    return newEntity(vars);
  }

  public static void renameEntity(String oldName, String newName)
  {
    ManagedEntity e = getManagedEntityByName(oldName);

    if (e != null)
    {
      e.set(ManagedEntity.NAME, newName);
    }
  }

  public static boolean entityExists(String name)
  {
    return getManagedEntityByName(name) != null;
  }

  /** type text -> registered class */
  public static Hashtable getEntityTypes()
  {
    return new Hashtable<String,Class<?>>(s_classes);
  }

  /** the enumerated variables: variable -> allowed texts (from index 1) */
  public static Hashtable getEntitySpecials()
  {
    Hashtable<String,String[]> rval = new Hashtable<String,String[]>();

    for (Map.Entry<String,String[]> d : DefaultManagedEntity.s_varDefinition.entrySet())
    {
      if (d.getValue().length > 1)
      {
        rval.put(d.getKey(), d.getValue());
      }
    }
    return rval;
  }

  public static Iterator entities()
  {
    return ManagedEntityCache.entities();
  }

  public static ManagedEntity getManagedEntityByUID(String uid)
  {
    return ManagedEntityCache.byUID(uid);
  }

  /** exact name, case ignored */
  public static ManagedEntity getManagedEntityByName(String name)
  {
    return ManagedEntityCache.byName(name);
  }

  /** by the keys of MessageTable.getLookupData or the entity keys, see ManagedEntityCache */
  public static ManagedEntity getManagedEntity(HashtableIgnoreCase<String,String> keys)
  {
    return ManagedEntityCache.lookup(keys);
  }

  /** host name, short and qualified names matching */
  public static ManagedEntity getManagedSystemByName(String name)
  {
    return ManagedEntityCache.find(name, null, null, null, null, null);
  }

  /**
   * The managed system of an event: found by name, IP, MAC or serial, never created. The serial
   * and product ID the event reports (the device's when the system has none) are recorded as the
   * acquired ones, the MAC address as given, and the IP when the entity has none. null when no
   * managed system is found. sid (the event's identifiers element) is filled from the result by
   * the caller.
   */
  public static ManagedEntity getManagedSystemBySid(String messageId, Element sid, String name, String ip, String mac, String sn, String pn, String dsn, String dpn, String type)
  {
    boolean device = !ManagedEntityCache.valid(sn);
    String serial = device ? dsn : sn;
    String product = device ? dpn : pn;
    ManagedEntity e = ManagedEntityCache.find(name, null, ip, mac, serial, product);

    if (e == null)
    {
      s_logger.fine(messageId + " no managed system found");
      return null;
    }
    if (!ManagedEntityCache.valid(e.get("SYSTEM_IP")))
    {
      record(e, "SYSTEM_IP", ip);
    }
    record(e, "MAC_ADDRESS", mac);
    record(e, ManagedEntity.ACQUIRED_SERIAL, serial);
    record(e, ManagedEntityCache.ACQUIRED_PRODUCTID, product);
    return e;
  }

  private static void record(ManagedEntity e, String key, String value)
  {
    if (ManagedEntityCache.valid(value) && !value.trim().equals(e.get(key)))
    {
      e.set(key, value.trim());
    }
  }

  /** deletes the entity and its file */
  public static ManagedEntity removeByUID(String uid)
  {
    DefaultManagedEntity e = (DefaultManagedEntity)ManagedEntityCache.remove(uid);

    if (e != null)
    {
      e.file().delete();
      if (s_callback != null)
      {
        s_callback.removed(uid);
      }
    }
    return e;
  }

  public static ManagedEntity removeByName(String name)
  {
    ManagedEntity e = getManagedEntityByName(name);

    return (e == null) ? null : removeByUID(e.getUID());
  }

  public static void remove(String name, String ip, String esn, String epn)
  {
    ManagedEntity e = ManagedEntityCache.find(name, null, ip, null, esn, epn);

    if (e != null)
    {
      removeByUID(e.getUID());
    }
  }

  public static void removeAcquired(String name, String ip, String esn, String epn)
  {
    ManagedEntity e = ManagedEntityCache.find(name, null, ip, null, esn, epn);

    if (e != null)
    {
      removeAcquiredByUID(e.getUID());
    }
  }

  /** forgets the serial and product ID taken from events */
  public static void removeAcquiredByUID(String uid)
  {
    ManagedEntity e = ManagedEntityCache.byUID(uid);

    if (e != null)
    {
      e.set(ManagedEntity.ACQUIRED_SERIAL, null);
      e.set(ManagedEntityCache.ACQUIRED_PRODUCTID, null);
    }
  }

  public static int getSystemCount()
  {
    return ManagedEntityCache.size();
  }

  /** deletes every entity and its file */
  public static void removeAll()
  {
    Iterator<ManagedEntity> i = ManagedEntityCache.entities();

    while (i.hasNext())
    {
      ((DefaultManagedEntity)i.next()).file().delete();
    }
    ManagedEntityCache.clear();
    if (s_callback != null)
    {
      s_callback.reset();
    }
  }
}

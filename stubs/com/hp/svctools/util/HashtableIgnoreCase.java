/*
 * Stand-in for the maker's library class com.hp.svctools.util.HashtableIgnoreCase
 * (not available): a Hashtable whose String key lookups ignore case. Keys keep
 * the case they were first stored with.
 */
package com.hp.svctools.util;

import java.util.Hashtable;
import java.util.Map;

public class HashtableIgnoreCase<K,V> extends Hashtable<K,V>
{
  private static final long serialVersionUID = 1L;

  /** lower-cased key -> key as stored */
  private Hashtable<String,K> m_keys = new Hashtable<String,K>();

  public HashtableIgnoreCase()
  {
  }

  public HashtableIgnoreCase(Map<? extends K,? extends V> t)
  {
    putAll(t);
  }

  private Object stored(Object key)
  {
    K k = (key instanceof String) ? m_keys.get(((String)key).toLowerCase()) : null;
    return (k == null) ? key : k;
  }

  public synchronized V get(Object key)
  {
    return super.get(stored(key));
  }

  public synchronized boolean containsKey(Object key)
  {
    return super.containsKey(stored(key));
  }

  public synchronized V put(K key, V value)
  {
    @SuppressWarnings("unchecked")
    K k = (K)stored(key);
    if (key instanceof String)
    {
      m_keys.put(((String)key).toLowerCase(), k);
    }
    return super.put(k, value);
  }

  public synchronized V remove(Object key)
  {
    Object k = stored(key);
    if (key instanceof String)
    {
      m_keys.remove(((String)key).toLowerCase());
    }
    return super.remove(k);
  }

  public synchronized void clear()
  {
    m_keys.clear();
    super.clear();
  }
}

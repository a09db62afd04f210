/*
 * Stand-in for the ObjectSpace JGL class com.objectspace.jgl.OrderedMap (library not served by any
 * registry): a map kept sorted by a BinaryPredicate on its keys, with unique keys or, when asked
 * for, duplicate keys (a new duplicate goes after the existing equal keys). Keys and values may
 * not be null. Held as a sorted list of Pairs; serializable.
 */
package com.objectspace.jgl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

public class OrderedMap implements Serializable
{
  private static final long serialVersionUID = 1L;

  private BinaryPredicate m_comparator;
  private boolean m_allowDuplicates;
  ArrayList<Pair> m_pairs = new ArrayList<Pair>();

  public OrderedMap(BinaryPredicate comparator)
  {
    this(comparator, false);
  }

  public OrderedMap(BinaryPredicate comparator, boolean allowDuplicates)
  {
    m_comparator = comparator;
    m_allowDuplicates = allowDuplicates;
  }

  /** An iterator positioned at the first pair; its nextElement() returns Pairs. */
  public synchronized OrderedMapIterator begin()
  {
    return new OrderedMapIterator(this, 0);
  }

  public synchronized int size()
  {
    return m_pairs.size();
  }

  public synchronized boolean isEmpty()
  {
    return m_pairs.isEmpty();
  }

  public synchronized void clear()
  {
    m_pairs.clear();
  }

  /**
   * Adds the pair. With unique keys an existing key is left alone and its value returned;
   * otherwise returns null.
   */
  public synchronized Object add(Object key, Object value)
  {
    if (key == null || value == null)
    {
      throw new NullPointerException();
    }
    if (!m_allowDuplicates)
    {
      int i = find(key);
      if (i >= 0)
      {
        return m_pairs.get(i).second;
      }
    }
    m_pairs.add(upperBound(key), new Pair(key, value));
    return null;
  }

  public Object add(Pair pair)
  {
    return add(pair.first, pair.second);
  }

  /** Replaces the value of the first pair with this key and returns the old value, or adds it. */
  public synchronized Object put(Object key, Object value)
  {
    if (key == null || value == null)
    {
      throw new NullPointerException();
    }
    int i = find(key);
    if (i < 0)
    {
      m_pairs.add(upperBound(key), new Pair(key, value));
      return null;
    }
    Object old = m_pairs.get(i).second;
    m_pairs.set(i, new Pair(key, value));
    return old;
  }

  /** The value of the first pair with this key, or null. */
  public synchronized Object get(Object key)
  {
    int i = find(key);
    return (i < 0) ? null : m_pairs.get(i).second;
  }

  /** Removes the pair at the iterator's position and returns its value (null at the end or when gone). */
  public synchronized Object remove(Enumeration pos)
  {
    OrderedMapIterator omi = (OrderedMapIterator)pos;
    Object pair = omi.get();
    for (int i = 0; omi.m_map == this && i < m_pairs.size(); i++)
    {
      if (m_pairs.get(i) == pair)
      {
        return m_pairs.remove(i).second;
      }
    }
    return null;
  }

  /** Index of the first pair whose key does not sort before key. */
  private int lowerBound(Object key)
  {
    int lo = 0;
    int hi = m_pairs.size();
    while (lo < hi)
    {
      int mid = (lo + hi) >>> 1;
      if (m_comparator.execute(m_pairs.get(mid).first, key))
      {
        lo = mid + 1;
      }
      else
      {
        hi = mid;
      }
    }
    return lo;
  }

  /** Index of the first pair whose key sorts after key. */
  private int upperBound(Object key)
  {
    int lo = 0;
    int hi = m_pairs.size();
    while (lo < hi)
    {
      int mid = (lo + hi) >>> 1;
      if (m_comparator.execute(key, m_pairs.get(mid).first))
      {
        hi = mid;
      }
      else
      {
        lo = mid + 1;
      }
    }
    return lo;
  }

  private int find(Object key)
  {
    int i = lowerBound(key);
    return (i < m_pairs.size() && !m_comparator.execute(key, m_pairs.get(i).first)) ? i : -1;
  }
}

/*
 * Stand-in for the ObjectSpace JGL class com.objectspace.jgl.OrderedMapIterator (library not
 * served by any registry): a position in an OrderedMap that yields its Pairs in order.
 */
package com.objectspace.jgl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class OrderedMapIterator implements Enumeration
{
  OrderedMap m_map;
  int m_index;

  OrderedMapIterator(OrderedMap map, int index)
  {
    m_map = map;
    m_index = index;
  }

  /** The Pair at the current position. */
  public Object get()
  {
    return get(0);
  }

  /** The Pair n steps from the current position. */
  public Object get(int n)
  {
    synchronized (m_map)
    {
      return m_map.m_pairs.get(m_index + n);
    }
  }

  public void advance()
  {
    m_index++;
  }

  public boolean hasMoreElements()
  {
    synchronized (m_map)
    {
      return m_index < m_map.m_pairs.size();
    }
  }

  /** The Pair at the current position; then moves to the next one. */
  public Object nextElement()
  {
    synchronized (m_map)
    {
      if (m_index >= m_map.m_pairs.size())
      {
        throw new NoSuchElementException();
      }
      return m_map.m_pairs.get(m_index++);
    }
  }
}

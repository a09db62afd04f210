/*
 * Stand-in for the ObjectSpace JGL class com.objectspace.jgl.OrderedMapIterator (library not
 * served by any registry): a position in an OrderedMap that yields its Pairs in order. The Pairs
 * are those the map held when the iterator was made, so removals during a walk do not shift it.
 */
package com.objectspace.jgl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class OrderedMapIterator implements Enumeration
{
  OrderedMap m_map;
  Pair[] m_pairs;
  int m_index;

  OrderedMapIterator(OrderedMap map, int index)
  {
    m_map = map;
    m_pairs = map.m_pairs.toArray(new Pair[0]);
    m_index = index;
  }

  /** The Pair at the current position. */
  public Object get()
  {
    return get(0);
  }

  /** The Pair n steps from the current position, or null past the end. */
  public Object get(int n)
  {
    return (m_index + n < m_pairs.length) ? m_pairs[m_index + n] : null;
  }

  public void advance()
  {
    m_index++;
  }

  public boolean hasMoreElements()
  {
    return m_index < m_pairs.length;
  }

  /** The Pair at the current position; then moves to the next one. */
  public Object nextElement()
  {
    if (m_index >= m_pairs.length)
    {
      throw new NoSuchElementException();
    }
    return m_pairs[m_index++];
  }
}

/*
 * Stand-in for the ObjectSpace JGL class com.objectspace.jgl.Pair (library not served by any
 * registry): a key/value pair as held by an OrderedMap.
 */
package com.objectspace.jgl;

import java.io.Serializable;

public class Pair implements Serializable
{
  private static final long serialVersionUID = 1L;

  public Object first;
  public Object second;

  public Pair(Object first, Object second)
  {
    this.first = first;
    this.second = second;
  }
}

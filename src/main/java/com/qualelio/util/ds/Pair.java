package com.qualelio.util.ds;

/**
 * Plain pair of two objects.
 */
public class Pair
{
  public Object first;
  public Object second;

  public Pair(Object first, Object second)
  {
    this.first = first;
    this.second = second;
  }
}

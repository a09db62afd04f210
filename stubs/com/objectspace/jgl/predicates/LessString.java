/*
 * Stand-in for the ObjectSpace JGL class com.objectspace.jgl.predicates.LessString (library not
 * served by any registry): true when the first object's string sorts before the second's.
 */
package com.objectspace.jgl.predicates;

import com.objectspace.jgl.BinaryPredicate;

public class LessString implements BinaryPredicate
{
  private static final long serialVersionUID = 1L;

  public boolean execute(Object first, Object second)
  {
    return first.toString().compareTo(second.toString()) < 0;
  }
}

/*
 * Stand-in for the ObjectSpace JGL interface com.objectspace.jgl.BinaryPredicate (library not
 * served by any registry): a two-argument test, used here as the ordering of an OrderedMap.
 */
package com.objectspace.jgl;

import java.io.Serializable;

public interface BinaryPredicate extends Serializable
{
  boolean execute(Object first, Object second);
}

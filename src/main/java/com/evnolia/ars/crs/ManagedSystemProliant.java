package com.evnolia.ars.crs;

import java.util.Hashtable;

/**
 * ManagedSystem for ProLiant systems, which also caches the MODE field
 */
public class ManagedSystemProliant extends ManagedSystem
{
  /**
   * This hides the base cacheVars. The base fields are still cached by the super constructor.
   */
  protected static String[] cacheVars =

  {
    "MODE"
  };

  /**
   * Construct an empty managed system
   */
  public ManagedSystemProliant()
  {
  }

  /**
   * Constructor
   * @param vars a hashtable of variables to be loaded into the ManagedSystem
   */
  public ManagedSystemProliant(Hashtable vars)
  {
    // The base fields are cached first, then MODE is added on top.
    super(vars);
    addToCache(vars, cacheVars);
  }
}

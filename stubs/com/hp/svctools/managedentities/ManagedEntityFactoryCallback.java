/*
 * Stand-in for the maker's library interface
 * com.hp.svctools.managedentities.ManagedEntityFactoryCallback (not available): told by
 * ManagedEntityFactory when its set of entities changes.
 */
package com.hp.svctools.managedentities;

public interface ManagedEntityFactoryCallback
{
  /** all entities were dropped */
  void reset();

  void added(ManagedEntity entity);

  void removed(String uid);
}

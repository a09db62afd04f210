package com.evnolia.ars.crs;

import com.evnolia.ars.crs.managedentities.OsemManagedEntity;

/**
 * Interface for a class used by a ManagedSystem, in particular the OsemManagedEntity, to determine what needs to
 *  be done when a system needs to be updated due to a configuration change.
 */
public interface IManagedSystemUpdate
{
	/**
	 * Used by the OsemManagedEntity to determine how to implement any required configuration changes
	 */
	String changeConfig(OsemManagedEntity osemManagedEntity);
}

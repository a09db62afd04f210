/*
 * Adds a server kind to the OsemDefaultManagedEntity hierarchy. The constructors are pure
 * pass-throughs to the parent, and the three overrides return constants.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedDELL extends OsemDefaultManagedEntity 
{
	public ManagedDELL(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedDELL(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedDELL(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "DELL Server";
	
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	/**
	 * Business and device id deliberately return the same fixed label, which differs from the
	 * THISTYPE value returned by getType.
	 */
	@Override
	public String getBusiness()
	{
		return "DELL";
	}

	@Override
	public String getDeviceId()
	{
		return "DELL";
	}
	
	protected ManagedDELL() {}
}

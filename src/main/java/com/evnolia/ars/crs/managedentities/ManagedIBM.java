/*
 * Adds a server kind whose constructors simply delegate to OsemDefaultManagedEntity. The overrides
 * fix its type, business and device id to constants.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedIBM extends OsemDefaultManagedEntity 
{
	public ManagedIBM(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedIBM(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedIBM(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "IBM Server";
	
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	/**
	 * Business and device id share one short label, which is distinct from the longer THISTYPE
	 * string.
	 */
	@Override
	public String getBusiness()
	{
		return "IBM";
	}

	@Override
	public String getDeviceId()
	{
		return "IBM";
	}
	
	protected ManagedIBM() {}
}

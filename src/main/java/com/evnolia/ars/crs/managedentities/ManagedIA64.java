/*
 * Defines one processor-family entity kind on OsemDefaultManagedEntity. Constructors delegate to
 * the parent, and the overrides return constant labels.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedIA64 extends OsemDefaultManagedEntity 
{

	public ManagedIA64(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedIA64(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedIA64(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "IA64";
	
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	/**
	 * Business and device id use a hyphenated spelling, while THISTYPE is unhyphenated.
	 */
	@Override
	public String getBusiness()
	{
		return "IA-64";
	}
	
	@Override
	public String getDeviceId()
	{
		return "IA-64";
	}
	
	protected ManagedIA64() {}
}

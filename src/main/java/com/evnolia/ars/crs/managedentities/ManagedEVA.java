/*
 * Another fixed-label entity kind on OsemDefaultManagedEntity. Its constructors only forward their
 * arguments, and type, business and device id are constants.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedEVA extends OsemDefaultManagedEntity 
{
	public ManagedEVA(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedEVA(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedEVA(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "EVA";
	
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	/**
	 * All three labels here are the same string, so type, business and device id cannot be told
	 * apart for this kind.
	 */
	@Override
	public String getBusiness()
	{
		return "EVA";
	}

	@Override
	public String getDeviceId()
	{
		return "EVA";
	}
	
	protected ManagedEVA() {}
}

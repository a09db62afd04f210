/*
 * Defines one managed-entity kind on top of OsemDefaultManagedEntity. Each constructor passes its
 * storage directory and its name or variable tables straight to the parent, and the overrides fix
 * the type, business and device id to constant strings.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedALPHA extends OsemDefaultManagedEntity
{
	public ManagedALPHA(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedALPHA(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedALPHA(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	/**
	 * getType returns this constant for every instance, whatever variables were loaded, and
	 * business and device id share one fixed label.
	 */
	public static final String THISTYPE = "ALPHA";
	
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	@Override
	public String getBusiness()
	{
		return "Legacy VAX/Alpha";
	}

	@Override
	public String getDeviceId()
	{
		return "Legacy VAX/Alpha";
	}
	
	protected ManagedALPHA() {}
}

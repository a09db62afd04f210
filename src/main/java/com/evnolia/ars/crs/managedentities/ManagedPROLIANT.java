/*
 * Server entity kind on OsemDefaultManagedEntity with constant type, business and device id.
 * ManagedPROLIANTNSK extends it, replacing type and business but keeping the device id returned
 * here.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedPROLIANT extends OsemDefaultManagedEntity 
{
	public ManagedPROLIANT(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedPROLIANT(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedPROLIANT(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "ProLiant";
	
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	@Override
	public String getBusiness()
	{
		return "ProLiant";
	}
	
	/**
	 * ManagedPROLIANTNSK inherits this method, so changing it changes that subclass's device id
	 * too.
	 */
	@Override
	public String getDeviceId()
	{
		return "ProLiant";
	}
	
	protected ManagedPROLIANT() {}
}

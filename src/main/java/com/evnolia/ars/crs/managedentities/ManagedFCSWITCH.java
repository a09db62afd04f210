/*
 * Generic switch entity on OsemDefaultManagedEntity. ManagedBSERIESFCSWITCH,
 * ManagedCSERIESFCSWITCH and ManagedMSERIESFCSWITCH extend it and override only getType, so the
 * business and device id set here apply to all of them.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedFCSWITCH extends OsemDefaultManagedEntity
{
	public ManagedFCSWITCH(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedFCSWITCH(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedFCSWITCH(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "FC Switch";
	
	/**
	 * Changing this label or the device id below also changes them for every series subclass.
	 */
	@Override
	public String getBusiness()
	{
		return "FCSwitch";
	}

	@Override
	public String getDeviceId()
	{
		return "FCSwitch";
	}
	
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	protected ManagedFCSWITCH() {}
}

/*
 * Specializes ManagedPROLIANT. Its constructors forward to the parent, and it overrides type and
 * business while keeping the parent's device id, so both kinds report the same device id.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedPROLIANTNSK extends ManagedPROLIANT
{
	public ManagedPROLIANTNSK(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedPROLIANTNSK(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedPROLIANTNSK(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "ProLiantNSK";
	
	/**
	 * The override is needed because the parent's getType returns the parent's static THISTYPE,
	 * not this one.
	 */
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	@Override
	public String getBusiness()
	{
		return "NSK_Servers";
	}

	protected ManagedPROLIANTNSK() {}
}

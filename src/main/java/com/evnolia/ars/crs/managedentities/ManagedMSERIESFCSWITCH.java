/*
 * A third switch series derived from ManagedFCSWITCH. It differs from the parent only in its type
 * label, with business and device id inherited.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedMSERIESFCSWITCH extends ManagedFCSWITCH
{
	public ManagedMSERIESFCSWITCH(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedMSERIESFCSWITCH(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedMSERIESFCSWITCH(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "M-Series FC Switch";
	
	/**
	 * Required so this series reports its own THISTYPE, because the parent's getType reads the
	 * parent's static field.
	 */
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	protected ManagedMSERIESFCSWITCH() {}
}

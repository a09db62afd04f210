/*
 * A second switch series built on ManagedFCSWITCH. Only the type label differs, and the business
 * and device id are inherited from the parent.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedCSERIESFCSWITCH extends ManagedFCSWITCH
{
	public ManagedCSERIESFCSWITCH(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedCSERIESFCSWITCH(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedCSERIESFCSWITCH(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "C-Series FC Switch";
	
	/**
	 * Without this override the parent's getType would keep returning its own THISTYPE, since a
	 * static field is bound where it is referenced.
	 */
	@Override
	public String getType()
	{
		return THISTYPE;
	}

	protected ManagedCSERIESFCSWITCH() {}
}

/*
 * Narrows ManagedFCSWITCH to one switch series by replacing only getType. Constructors forward to
 * the parent unchanged, so business and device id come from ManagedFCSWITCH.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedBSERIESFCSWITCH extends ManagedFCSWITCH
{
	public ManagedBSERIESFCSWITCH(File storageDir, String name)
	{
		super(storageDir, name);
	}

	public ManagedBSERIESFCSWITCH(File storageDir, HashtableIgnoreCase<String,String> cvars, HashtableIgnoreCase<String,String> nvars)
	{
		super(storageDir, cvars, nvars);
	}

	public ManagedBSERIESFCSWITCH(File storageDir, HashtableIgnoreCase<String,String> vars)
	{
		super(storageDir, vars);
	}

	public static final String THISTYPE = "B-Series FC Switch";
	
	/**
	 * This override is needed because static fields are not polymorphic: the inherited getType
	 * would still return ManagedFCSWITCH.THISTYPE.
	 */
	@Override
	public String getType()
	{
		return THISTYPE;
	}
	
	protected ManagedBSERIESFCSWITCH() {}
}

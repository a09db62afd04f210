/*
 * Marks a managed entity as a VAX system. It adds no state, passes each constructor straight to
 * OsemDefaultManagedEntity, and overrides only the type name, business category and device id.
 */
package com.evnolia.ars.crs.managedentities;

import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;

public class ManagedVAX extends OsemDefaultManagedEntity 
{
    public static final String THISTYPE = "VAX";

    /**
     * Please don't use this type of constructor.
     */
    protected ManagedVAX()
    {
        super();
    }

    public ManagedVAX(File storageDir, String name)
    {
        super(storageDir, name);
    }

    public ManagedVAX(File storageDir, HashtableIgnoreCase<String, String> cvars, HashtableIgnoreCase<String, String> nvars)
    {
        super(storageDir, cvars, nvars);
    }

    public ManagedVAX(File storageDir, HashtableIgnoreCase<String, String> vars)
    {
        super(storageDir, vars);
    }

    public String getType()
    {
        return THISTYPE;
    }

    /**
     * Same text as BUSINESS_LEGACY_ALPHA_VMS, written as a literal.
     */
    public String getBusiness() { return "Legacy VAX/Alpha"; }
    public String getDeviceId() { return DEVICEID_LEGACY_ALPHA_VMS; }

}

/*
 * Base managed entity that adds three enumerated settings (auto-authorize, report filter and Model
 * 3) to the variable definitions and required defaults shared by DefaultManagedEntity, and
 * converts those settings between stored text and integer indexes. The static block runs once when
 * the class loads, so every subclass such as ManagedVAX sees the added variables.
 * convertEnumerated turns index strings from a form into text before storage, and getEnumIndexs
 * does the reverse for display. Subclasses override getType, getBusiness and getDeviceId.
 */
package com.evnolia.ars.crs.managedentities;

import com.evnolia.ars.Util;
import com.evnolia.ars.settings.Settings;
import com.hp.svctools.managedentities.DefaultManagedEntity;
import com.hp.svctools.managedentities.ManagedEntity;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.util.Enumeration;

/**
 * This class implements the presentation interface of the ManagedEntity class.
 */
public class OsemDefaultManagedEntity extends DefaultManagedEntity implements OsemManagedEntity
{
    public static final String THISTYPE = "Unknown";

    /**
     * Each added setting defaults to the first entry of its text array, e.g. "Automatic" and
     * "Local and Remote".
     */
    static
    {
        // add stuff to the user configurable variables in ManagedEntity:
        s_varDefinition.put(AUTO_AUTHORIZE, DefaultManagedEntity.makeArray(null, AUTHORIZATIONS));
        s_varDefinition.put(REPORT_FILTER, DefaultManagedEntity.makeArray(null, REPORT_FILTERS));
        s_varDefinition.put(MODEL_THREE, DefaultManagedEntity.makeArray(null, MODEL3_STATES));
        s_requiredDefaults.put(AUTO_AUTHORIZE, AUTHORIZATIONS[0]);
        s_requiredDefaults.put(REPORT_FILTER, REPORT_FILTERS[0]);
        s_requiredDefaults.put(MODEL_THREE, MODEL3_STATES[0]);
    }

    /**
     * Please don't use this type of constructor.
     */
    protected OsemDefaultManagedEntity()
    {
        super();
    }

    public OsemDefaultManagedEntity(File storageDir, String name)
    {
        super(storageDir, name);
    }

    public OsemDefaultManagedEntity(File storageDir, HashtableIgnoreCase<String, String> cvars, HashtableIgnoreCase<String, String> nvars)
    {
        super(storageDir, cvars, nvars);
    }

    public OsemDefaultManagedEntity(File storageDir, HashtableIgnoreCase<String, String> vars)
    {
        super(storageDir, vars);
    }

    /*
     * Caller is supposed to make sure these are in integer form first.
     */
    public static void convertEnumerated(HashtableIgnoreCase<String, String> vars)
    {
        // Type texts come from the factory, unlike the fixed arrays used for the other four
        // settings.
        convertOneEnumerated(TYPE, vars, OsemManagedEntityFactory.getTypes());
        convertOneEnumerated(ENTITLEMENT_TYPE, vars, ENTITLEMENT_TYPES);
        convertOneEnumerated(REPORT_FILTER, vars, REPORT_FILTERS);
        convertOneEnumerated(AUTO_AUTHORIZE, vars, AUTHORIZATIONS);
        convertOneEnumerated(MODEL_THREE, vars, MODEL3_STATES);
    }

    /**
     * Replaces an index string with its text, e.g. "1" with REPORT_FILTERS becomes "Local Only".
     * Non-numeric input throws NumberFormatException and an out-of-range index throws
     * ArrayIndexOutOfBoundsException; a missing key leaves vars unchanged and prints it.
     */
    private static void convertOneEnumerated(String key, HashtableIgnoreCase<String, String> vars, String[] text)
    {
        String numericVal = vars.get(key);

        if (numericVal != null)
        {
            String textVal = text[Integer.valueOf(numericVal)];

            vars.put(key, textVal);
        }
        else
            System.out.println(vars);
    }

    /**
     * Strip out variables which are not part of our variable list.
     */
    public static void osemOnly(HashtableIgnoreCase<String, String> htic)
    {
        // Keeps only the keys that have a required default and removes all others from the table
        // in place.
        Enumeration<String> keys = htic.keys();

        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();

            if (!s_requiredDefaults.containsKey(key))
                htic.remove(key);
        }
    }

    /**
     * The enumerations of this class are given back as index into a string array (type = "Tcp" etc.)
     */
    public HashtableIgnoreCase<String, String> getEnumIndexs()
    {
        // This needs to return a hashtable of the enum variables.
        HashtableIgnoreCase<String, String> rval = new HashtableIgnoreCase<String, String>();
        // Single-element definitions are treated as plain strings and copied as stored. Longer
        // ones become index strings, and the shared s_empty array is skipped.
        Enumeration e = s_varDefinition.keys();

        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            String[] value = (String[]) s_varDefinition.get(key);
            String data = (String)this.get(key);

            // A missing value becomes a single space before conversion.
            if (data == null)
                data = " ";
            if (value.length == 1) // a String
            {
                if (key.equals(ManagedEntity.CUSTOMER_NAME))
                    data = getCustomerName((String)this.get(key));
                rval.put(key, data);
            }
            else
                if (value != DefaultManagedEntity.s_empty) // not an empty
                    rval.put(key, Integer.toString(getEnumIndex(value, data)));
        }
        return rval;
    }

    // Falls back to the customer name from the settings when none is given.
    String getCustomerName(String data)
    {
        // If the settings lookup throws, the result stays a single space.
        if (data == null)
        {
            data = " ";
            try
            {
                data = Settings.get("CUSTOMER_NAME").getStringValue();
            }
            catch (Exception e)
            {;}
        }
        return data;
    }

    /**
     * Compares value with enumeration[index + 1] and returns index, so the first element is never
     * matched. With {"x", "Automatic", "Manual"} and "manual", the result is 1. A null value or no
     * match gives 0.
     */
    public static int getEnumIndex(String[] enumeration, String value)
    {
        int index = 0;

        if (value != null)
        {
            try
            {
                for (index = 0; index < enumeration.length - 1; index++)
                {
                    if (enumeration[index + 1].equalsIgnoreCase(value))
                        return index;
                }
                index = 0;
            }
            catch (NumberFormatException e)
            {
            }
        }
        return index;
    }

    public String getDeviceId()
    {
        return "";
    }

    public boolean getModel3()
    {
        boolean rval = false;
        // True only for the exact, case-sensitive text "true", the MODEL3_TRUE entry of
        // MODEL3_STATES.
        String m3 = (String)this.get(MODEL_THREE);

        if (m3 != null)
            if (m3.equals("true"))
                rval = true;
        return rval;
    }

    public static boolean isEntitlementTypeSAID(String ettext)
    {
        boolean rval = false;

        // An exact, case-sensitive match is required; null gives false.
        if (ettext != null)
            if (ettext.equals(SAID))
                rval = true;
        return rval;
    }

    public static boolean isEntitlementTypeWARRANTY(String ettext)
    {
        boolean rval = false;

        // An exact, case-sensitive match is required; null gives false.
        if (ettext != null)
            if (ettext.equals(WARRANTY))
                rval = true;
        return rval;
    }

    public static boolean isEntitlementTypeValid(String et)
    {
        return DefaultManagedEntity.isEntitlementTypeValid(et);
    }

    /**
     * Returns the report filter as an index into REPORT_FILTERS.
     */
    public int getReportFilterInt()
    {
        return Util.getEnumIndex(REPORT_FILTERS, (String)this.get(REPORT_FILTER));
    }

    public String getAutoAuthorize()
    {
        return (String)this.get(AUTO_AUTHORIZE);
    }

    public String getReportFilter()
    {
        return (String)this.get(REPORT_FILTER);
    }

    public String getModelThree()
    {
        return (String)this.get(MODEL_THREE);
    }

    public void setAutoAuthorize(int state)
    {
        // The state indexes AUTHORIZATIONS directly; a value outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        this.set(AUTO_AUTHORIZE, AUTHORIZATIONS[state]);
    }

    public void setReportFilter(int state)
    {
        // For example, NO_REPORTING (3) stores "No Reporting"; a value outside 0..3 throws.
        this.set(REPORT_FILTER, REPORT_FILTERS[state]);
    }

    public void setModelThree(int state)
    {
        // MODEL3_TRUE stores "true", which is the text getModel3 checks for.
        this.set(MODEL_THREE, MODEL3_STATES[state]);
    }

    public String getBusiness() { return BUSINESS_UNKNOWN; }
}

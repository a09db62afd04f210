/*
 * Handles a setting whose value must be one of a fixed list of strings, compared without regard to
 * case, with the default given as an index into the list. The constructor stores the default entry
 * when the saved value is missing or blank. setValue rejects any string not in the list. The HTML
 * methods emit JavaScript Option lines for a select field. They can be suppressed when another
 * named setting does not hold a given state.
 */
package com.evnolia.ars.settings;

import com.evnolia.ars.ARSException;

public class EnumeratedSetting extends Setting
{
    /**
     * values must be non-null and defaultIndex a valid index into it, or getDefaultValue fails
     * when the constructor calls it.
     */
    public EnumeratedSetting(String name, final String[] values, boolean readOnly, int defaultIndex) throws ARSException
    {
        // does nothing in base class constructor
        m_name = name;

        addSubstitutions();

        m_readOnly = readOnly;
        // The list and default index are set before getDefaultValue is used, because it reads
        // both.
        m_enumerations = values;

        m_defaultEnumeration = defaultIndex;
        getStringValue(getDefaultValue());

        Settings.addSetting(new String(name), this);
        setDefaultValue(getDefaultValue());
    }

    public EnumeratedSetting(String name, final String[] values, boolean readOnly, int defaultIndex, final String providerOptionSetting,
                final String providerOptionState) throws ARSException
    {
        this(name, values, readOnly, defaultIndex);
        // These are set after the delegated constructor has run, so the gating in providerOption
        // only applies to later HTML calls.
        m_providerOptionSetting = providerOptionSetting;
        m_providerOptionState = providerOptionState;
    }

    /**
     * Returns the list position of the stored value, e.g. with list {"Low","High"} a stored "high"
     * gives 1. An unlisted stored value is overwritten with the default, and the second loop then
     * returns the default index.
     */
    public synchronized int getIntValue() throws ARSException
    {
        int i;

        try
        {
            for (i = 0; i < m_enumerations.length; i++)
            {
                if (m_enumerations[i].equalsIgnoreCase(getStringValue(getDefaultValue())))
                    return i;
            }
            // if there's no match, set the default value and re-run the loop
            setValue(getDefaultValue());
            for (i = 0; i < m_enumerations.length; i++)
            {
                if (m_enumerations[i].equalsIgnoreCase(getStringValue(getDefaultValue())))
                {
                    return i;
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            return m_defaultEnumeration;
        }
        // Reached only if even the rewritten default matches no entry.
        throw new ARSException("SETTING_BOUNDS_ERROR");
    }

    public String getDefaultValue() throws ARSException
    {
        return m_enumerations[m_defaultEnumeration];
    }

    public synchronized void setValue(String input) throws ARSException
    {
        int i;
        for (i = 0; i < m_enumerations.length; i++)
            if (m_enumerations[i].equalsIgnoreCase(input))
                break;
        // The loop leaves i equal to the list length only when nothing matched.
        if (i == m_enumerations.length)
            throw new ARSException("MOD_SETTING_ERROR", input);
        // The input is stored with its own spelling, so "high" stays "high" rather than becoming
        // "High".
        super.setValue(input);
    }

    public synchronized void setValue(int index) throws ARSException
    {
        // Only the upper bound is checked; a negative index reaches the array access and throws
        // ArrayIndexOutOfBoundsException.
        if (index >= m_enumerations.length)
            throw new ARSException("MOD_SETTING_ERROR", Integer.toString(index));
        setValue(m_enumerations[index]);
    }

    public synchronized String getCurrentValueHTML() throws ARSException
    {
        boolean provide = providerOption();
        String str = new String();
        // Reading with the default may write that default to the file when the stored value is
        // blank.
        String currentValue = getStringValue(getDefaultValue());
        if (provide)
        {
            for (int i = 0; i < m_enumerations.length; i++)
            {
                String strEnumeration = m_enumerations[i];
                // The same flag is passed as both the default-selected and selected arguments of
                // Option, so the current value is preselected.
                String selected = m_enumerations[i].equalsIgnoreCase(currentValue) ? "true" : "false";

                // For setting MODE with "Low" current at index 0 this emits
                // document.settings.MODE.options[0] = new Option("Low", "Low",true,true);
                str += "	document.settings." + toString() + ".options[" + String.valueOf(i) + "] = new Option(\"" + strEnumeration
                            + "\", \"" + strEnumeration + "\"," + selected + "," + selected + ");\n";
            }
        }

        return str;
    }

    /**
     * Returns true when no controlling setting is named, or when that setting's value equals the
     * expected state ignoring case.
     */
    private boolean providerOption()
    {
        boolean status = true;
        // check to see if the option element should be provided
        if (m_providerOptionSetting != null)
        {
            try
            {
                // if the setting is not bound to the named state, return false
                // otherwise return true.
                // an exception leaves the option element provided
                if (!Settings.get(m_providerOptionSetting).getStringValue().equalsIgnoreCase(m_providerOptionState))
                {
                    status = false;
                }
            }
            catch (Exception e)
            {
            }
        }
        return status;
    }

    public synchronized String restoreDefaultValueHTML()
    {
        String str = new String();
        boolean provide = providerOption();
        if (m_readOnly || !provide)
        {
            // since the Setting is readOnly, don't provide html for it
        }
        else
        {
            // The case body starts with an empty statement, and the following option lines select
            // the default index rather than the stored value.
            str = "		case \"" + toString() + "\" : ;\n";
            for (int i = 0; i < m_enumerations.length; i++)
            {
                String strEnumeration = m_enumerations[i];
                String selected = (i == m_defaultEnumeration) ? "true" : "false";

                str += "	document.settings." + toString() + ".options[" + String.valueOf(i) + "] = new Option(\"" + strEnumeration
                            + "\", \"" + strEnumeration + "\"," + selected + "," + selected + ");\n";
            }
            str += "		break;\n";
        }
        return str;
    }

    private String[] m_enumerations = null;
    /**
     * Index of the default entry in m_enumerations.
     */
    private int m_defaultEnumeration;
    /**
     * Name of the setting whose value decides whether the HTML is emitted, and the value it must
     * hold.
     */
    private String m_providerOptionSetting = null;
    private String m_providerOptionState = null;

}

/*
 * Stores an integer setting as text in the settings file, under its name. Each constructor sets
 * the name and anchors, and writes the default when the stored value is missing or blank. It then
 * registers the object with Settings. The HTML methods emit JavaScript lines that fill in or reset
 * a settings form field.
 */
package com.evnolia.ars.settings;

import com.evnolia.ars.ARSException;

public class DWORDSetting extends Setting
{
    public DWORDSetting(String name) throws ARSException
    {
        this(name, false);
    }

    public DWORDSetting(String name, boolean readOnly) throws ARSException
    {
        // does nothing in base class constructor
        m_name = name;

        addSubstitutions();

        m_readOnly = readOnly;
        // m_default still holds 0 in this constructor, so a missing or blank value is stored as
        // "0".
        getStringValue(Integer.toString(m_default));

        Settings.addSetting(new String(name), this);
    }

    public DWORDSetting(String name, boolean readOnly, int defaultValue) throws ARSException
    {
        // does nothing in base class constructor
        m_name = name;
        addSubstitutions();

        m_readOnly = readOnly;
        // The default must be set before the next line, which writes it when the stored value is
        // blank.
        m_default = defaultValue;
        getStringValue(Integer.toString(m_default));

        Settings.addSetting(name, this);
        setDefaultValue(Integer.toString(m_default));

    }

    public DWORDSetting(String name, boolean readOnly, int defaultValue, int lowerBound, int upperBound) throws ARSException
    {
        // The delegated constructor does the seeding and registration; only the bounds are new
        // here.
        this(name, readOnly, defaultValue);
        // does nothing in base class constructor
        m_default = defaultValue;
        m_readOnly = readOnly;
        m_lowerBound = lowerBound;
        m_upperBound = upperBound;
    }

    public int getIntValue() throws ARSException
    {
        // Throws ARSException when the value is missing and NumberFormatException when it is not a
        // decimal integer.
        return Integer.parseInt(getStringValue());
    }

    public void setValue(int input) throws ARSException
    {
        setValue(Integer.toString(input));
    }

    public String getCurrentValueHTML() throws ARSException
    {
        // For a setting PORT holding 80 this gives a tab, then document.settings.PORT.value =
        // "80"; and a newline.
        return "	document.settings." + toString() + ".value = " + '"' + getStringValue() + "\";\n";
    }

    public String restoreDefaultValueHTML()
    {
        String str = new String();
        // A read-only setting contributes an empty string, so it gets no reset clause.
        if (m_readOnly)
        {
            // ignore the case
        }
        else
        {
            // Builds one case of a JavaScript switch, e.g. case "PORT" :
            // document.settings.PORT.value = "80"; then break.
            str = "		case \"" + toString() + "\" : document.settings." + toString() + ".value = \"" + Integer.toString(m_default)
                        + "\";\n";
            str += "		break;\n";

        }

        return str;
    }

    /**
     * Without explicit bounds the whole int range is kept.
     */
    private int m_lowerBound = Integer.MIN_VALUE;
    private int m_upperBound = Integer.MAX_VALUE;

}

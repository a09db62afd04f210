/*
 * Base setting whose value lives in SettingFile under the key m_name, so subclasses must assign
 * m_name before reading or writing. It also acts as a substitution provider. The two anchors
 * registered by addSubstitutions map to getCurrentValueHTML and restoreDefaultValueHTML, which
 * subclasses override to produce page script. Writes go straight to SettingFile, which persists
 * them.
 */
package com.evnolia.ars.settings;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;

import java.util.Enumeration;
import java.util.Vector;

public class Setting implements com.evnolia.ars.SubstitutionProvider
{
    /**
     * SettingFile returns values trimmed, so a blank entry comes back as an empty string here;
     * only a missing key throws.
     */
    public synchronized String getStringValue() throws ARSException
    {
        String tmp = SettingFile.getProperty(m_name);

        if (tmp == null)
        {
            throw new ARSException("READ_SETTINGS_ERROR", m_name);
        }
        return tmp;
    }

    /**
     * A missing or whitespace-only value is replaced in the file by defaultValue, which is also
     * returned.
     */
    public synchronized String getStringValue(String defaultValue) throws ARSException
    {
        String tmp = SettingFile.getProperty(m_name);

        // get the property value and check for null or blank
        // if so, then set the value to the default and return it
        if (tmp == null || tmp.trim().length() == 0)
        {
            setValue(defaultValue);
            return defaultValue;
        }
        return tmp;
    }

    public synchronized void setDefaultValue(String defaultValue) throws ARSException
    {
        try
        {
            // SettingFile only stores this when the key is absent from both the working and
            // default property sets.
            SettingFile.setDefault(m_name, defaultValue);
        }
        catch (Exception e)
        {
            SystemLog.logger.fine("Exception while accessing property " + m_name + ": " + e.toString());
            e.printStackTrace();
            throw new ARSException("MOD_SETTING_ERROR", m_name);
        }
    }

    public synchronized void setValue(String value) throws ARSException // set the setting to the given string
    {
        try
        {
            // SettingFile trims the value and saves only when it differs from the current one; any
            // failure, including a null value, becomes an ARSException naming the setting.
            SettingFile.setProperty(m_name, value);
        }
        catch (Exception e)
        {
            SystemLog.logger.fine("Exception while accessing property " + m_name + ": " + e.toString());
            e.printStackTrace();
            throw new ARSException("MOD_SETTING_ERROR", m_name);
        }

    }

    public synchronized int getIntValue() throws ARSException
    {
        return 0;
    }

    /**
     * Does nothing here; subclasses that accept integers override it.
     */
    public void setValue(int value) throws ARSException
    {
    }

    public String getCurrentValueHTML() throws ARSException
    {
        return null;// overridden by derived classes
    }

    public String restoreDefaultValueHTML()
    {
        return null;// overridden by derived classes
    }

    public boolean IsReadOnly()
    {
        return m_readOnly;
    }

    public String toString()
    {
        return m_name;
    }

    public Enumeration placeholders()
    {
        // placeholders for the Setting subclasses take the form name".body"
        return m_placeholders.elements();
    }

    public Enumeration anchors()
    {
        return m_anchors.elements();
    }

    /**
     * Each call appends, so calling it twice lists both anchors twice.
     */
    public void addSubstitutions()
    {
        m_anchors.addElement("setting_current_value");
        m_anchors.addElement("setting_restore_default_value");
    }

    public String substitutePlaceholder(String s, java.util.Hashtable runtimeInfo)
    {
        if (s.equalsIgnoreCase(toString().concat(".body")))
        {}
        return null;
    }

    /**
     * An ARSException from either generator is swallowed and returns null, the same result as an
     * unknown anchor.
     */
    public String substituteAnchor(String s, java.util.Hashtable runtimeInfo)
    {

        try
        {
            if (s.equalsIgnoreCase("setting_current_value"))
            {
                return getCurrentValueHTML();
            }
            else if (s.equalsIgnoreCase("setting_restore_default_value"))
            {
                return restoreDefaultValueHTML();
            }

            return null;
        }
        catch (ARSException arse)
        {
            return null;
        }
    }

    protected Vector m_placeholders = new Vector();
    /**
     * Filled by addSubstitutions and handed out by anchors().
     */
    protected Vector<String> m_anchors = new Vector<String>();

    protected String m_name = new String();
    protected boolean m_readOnly = false;
    /**
     * Defaults to 0 unless a subclass constructor assigns it.
     */
    protected int m_default;
}

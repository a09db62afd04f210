/*
 * Supplies the values for a fixed list of placeholder names. Four names are answered directly from
 * CRS settings or a constant, and every other name is looked up in Settings. No anchors are
 * provided.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.SubstitutionProvider;
import com.evnolia.ars.settings.Settings;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Registration implements SubstitutionProvider
{

    public String substitutePlaceholder(String ph, Hashtable vars)
    {
	try {
	    // Any failure, including a missing setting, is returned as text starting "??EXCEPTION: "
	    // instead of being thrown.
	    if (ph.equals("SA_NAME"))
		return CRSsettings.getServiceAccessName();


	    if (ph.equals("REGISTER_URL"))
		return "registerWW.asp";

	    if (ph.equals("SERVICE_IDENTIFIER"))
		return CRSsettings.getServiceID();

	    if (ph.equals("SYSTEM_ID"))
		return CRSsettings.getSystemName();
	    return Settings.get(ph).getStringValue();
	} catch (Exception e) {
	    return "??EXCEPTION: " + e.toString();
	}
    }

    public String substituteAnchor(String anchor, Hashtable vars)
    {
	// No anchor is ever substituted.
	return null;
    }

    public Enumeration placeholders()
    {
	return m_placeholders.elements();
    }

    public Enumeration anchors()
    {
	return m_anchors.elements();
    }

    public Registration()
    {
	// The four contact names have no special case, so their values come from Settings.
	m_placeholders.addElement("REGISTER_URL");
	m_placeholders.addElement("SA_NAME");
	m_placeholders.addElement("SYSTEM_ID");
	m_placeholders.addElement("SERVICE_IDENTIFIER");
	m_placeholders.addElement("CONTACTFIRSTNAME");
	m_placeholders.addElement("CONTACTLASTNAME");
	m_placeholders.addElement("CONTACTPHONENUMBER");
	m_placeholders.addElement("CONTACTALTPHONENUMBER");
    }

    protected Vector<String> m_placeholders = new Vector<String>();

    /**
     * Nothing in this class adds to this list, so anchors() enumerates nothing.
     */
    protected Vector m_anchors = new Vector();

}

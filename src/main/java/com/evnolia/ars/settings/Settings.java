/*
 * Keeps one process-wide table of named Setting objects in static fields. Adding under an existing
 * name replaces the earlier entry, and looking up an absent name returns null.
 */
package com.evnolia.ars.settings;

import java.util.Enumeration;
import java.util.Hashtable;

public class Settings
{
	private Settings()
	{
	}

	public static Settings getInstance()
	{
		return m_this;
	}

	public static void addSetting(String elementName, Setting element)
	{
		m_settings.put(elementName, element);
	}

	public static Setting get(String elementName)
	{
		return m_settings.get(elementName);
	}

	public static Enumeration elements()
	{
		return m_settings.elements();
	}

	public static Enumeration keys()
	{
		return m_settings.keys();
	}

	private static Settings m_this = new Settings();
	/**
	 * Hashtable rejects null keys and values, so addSetting with either one throws
	 * NullPointerException.
	 */
	private static Hashtable<String, Setting> m_settings = new Hashtable<>();
}

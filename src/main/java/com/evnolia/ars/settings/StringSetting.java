/*
 * Holds one text setting. Each constructor strips double quotes from the name (and from the
 * default), registers the instance in Settings under that name and records the default. The HTML
 * methods emit JavaScript lines that set or reset the field of that name in the form called
 * settings.
 */
package com.evnolia.ars.settings;

import com.evnolia.ars.ARSException;

public class StringSetting extends Setting
{
	private String m_default;
	private int m_length;

	public StringSetting(String name, boolean readOnly) throws ARSException
	{
		this.m_name = name.replaceAll("\\\"", "");
		this.addSubstitutions();

		this.m_readOnly = readOnly;
		this.m_default = new String();

		this.getStringValue(this.m_default);

		// Registration happens during construction, so a second StringSetting with the same name
		// replaces the first in the table.
		Settings.addSetting(new String(this.m_name), this);

		setDefaultValue(this.m_default);
	}

	public StringSetting(String name) throws ARSException
	{
		// The default is the empty string here.
		this(name, false);
	}

	public StringSetting(String name, boolean readOnly, String defaultValue)
		throws ARSException
	{
		this.m_name = name.replaceAll("\\\"", "");
		this.addSubstitutions();

		this.m_readOnly = readOnly;
		this.m_default = new String(defaultValue.replaceAll("\\\"", ""));

		this.getStringValue(this.m_default);

		Settings.addSetting(new String(this.m_name), this);

		setDefaultValue(this.m_default);
	}

	@Override
	public int getIntValue() throws ARSException
	{
		try
		{
			// Parses the current value. If that is not a number, the default is parsed instead,
			// which throws NumberFormatException when the default is not numeric either, as with
			// the empty default.
			return Integer.parseInt(this.getStringValue(this.m_default));
		}
		catch (NumberFormatException localNumberFormatException)
		{
		}
		return Integer.parseInt(this.m_default);
	}

	public String getDefaultValue() throws ARSException
	{
		return this.m_default;
	}

	@Override
	public void setValue(int newValue)
		throws ARSException
	{
		// Integers are stored as their decimal text, e.g. 42 becomes "42".
		setValue(Integer.toString(newValue));
	}

	public void setMinimumLength(int length)
	{
		this.m_length = length;
	}

	@Override
	public String getCurrentValueHTML() throws ARSException
	{
		// Quotes are removed and the remaining special characters escaped, so the value cannot end
		// the JavaScript string literal it is placed in.
		String value = escapeScript(getStringValue(this.m_default).replaceAll("\\\"", ""));

		return new StringBuilder().append("\tdocument.settings.").append(toString()).append(".value = \"").append(value).append("\";\n").toString();
	}

	private static String escapeScript(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' || c == '<' || c < 0x20 || c == '\u2028' || c == '\u2029')
			{
				sb.append(String.format("\\u%04X", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String restoreDefaultValueHTML()
	{
		String str = new String();

		// A read-only setting yields an empty string, so it gets no case in the restore switch.
		if (!this.m_readOnly)
		{
			String value = this.m_default.replaceAll("\\\"", "");
			str = new StringBuilder().append(str).append("\t\tcase \"").append(toString()).append("\" : document.settings.").append(toString()).append(".value = \"").append(value).append("\";\n").toString();
			str = new StringBuilder().append(str).append("\t\tbreak;\n").toString();
		}
		return str;
	}
}

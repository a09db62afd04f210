package com.evnolia.ars.crs;

import com.evnolia.ars.ARSdate;

import java.util.HashMap;

/*
 * MessageTableMapper
 * this class is used to map between XML OSEM node values
 * and MessageTable variables
  */
public class MessageTableMapper
{
	
	/**
	 * Keys are matched case-sensitively; a key with no mapper is ignored.
	 */
	public void map(String key, String val, MessageTable t)
	{
		if (m_map.containsKey(key))
		{
			IelementToMessageTable mapper = m_map.get(key);
			mapper.map(val, t);
		}
	}

	/**
	 * Converts an ISO date into the internal string form used for _TIME values.
	 */
	protected String isoDate2Millis(String isoDate)
	{
		ARSdate d = new ARSdate(isoDate);
		return d.toInternal();
	}
	
	protected HashMap<String, IelementToMessageTable> m_map = new HashMap<String, IelementToMessageTable>();
	
}

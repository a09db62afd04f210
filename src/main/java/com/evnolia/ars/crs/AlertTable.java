/*
 * Alert message table that writes recipient, subject, body and optionally PRIORITY=HIGH into its
 * own entries, then wraps itself in a Message.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;

public class AlertTable extends MessageTable
{
	public AlertTable()
	{

	}

	@Override
	public boolean isHighPriority()
	{
		String priority = get("PRIORITY");
		if (priority != null)
		{
			if (priority.equalsIgnoreCase("HIGH"))  return true;
		}
		return false;
	}

	public Message createAlertMessage(String recipient, String subject, String body, boolean highPriority) throws ARSException
	{
		put("RECIPIENT", recipient);
		put("SUBJECT", subject);
		put("BODY", body);
		// A false flag leaves any PRIORITY already stored in place.
		if (highPriority)
		{
			put("PRIORITY", "HIGH");
		}
		return new Message(this, null, null);
	}

	private static final long serialVersionUID = 1L;
}

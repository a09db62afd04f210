/*
 * Lazily builds one shared local SNMP service; the synchronized getter keeps concurrent first
 * callers from each creating one.
 */
package com.qualelio.services.protocol.snmp;

import java.net.SocketException;

public class SnmpServiceLocator
{
	private static SnmpServiceLocalImpl instance = null;

	public static synchronized SnmpService getLocalService()
		throws SocketException
	{
		if (instance == null)
		{
			// If construction throws, instance stays null and the next call retries.
			instance = new SnmpServiceLocalImpl();
		}

		return instance;
	}
}

/*
 * Starts and stops SNMP detection through the SnmpIH plugin fetched from PluginManager, plus the
 * native snmpJNI instance when CRSmain.m_loadcrsmJNI is set. start() must run before stop() or
 * pause(), which use the plugin.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.crs.ih.snmp.SnmpIH;
import com.evnolia.ars.plugins.PluginManager;

/**
* Interface to snmpJNI
*/

public class Detector
{
	public Detector()
	{
		if (CRSmain.m_loadcrsmJNI) m_snmpJNI = snmpJNI.getInstance();
	}

	public int getThreadCount()
	{
		// Before start() there is no plugin, so the count is 0.
		if ( m_snmpIH != null )
			return( m_snmpIH.getThreadCount() );
		else
			return( 0 );
	}

	public void start() throws ARSException
	{
		// start up the SNMP plugin
		m_snmpIH = (SnmpIH)PluginManager.getPlugin("com.evnolia.ars.crs.ih.snmp.SnmpIH");

		if (CRSmain.m_loadcrsmJNI) m_snmpJNI.start();
	}

	public void stop() throws ARSException
	{
		if (CRSmain.m_loadcrsmJNI) m_snmpJNI.stop();
		// Throws NullPointerException if start() never ran.
		m_snmpIH.removePlugin();
	}

	public void pause() throws ARSException
	{
		// pause the SNMP plugin
		m_snmpIH.removePlugin();
	}


	/*===********************************************************************************
	 * DATA MEMBERS
	 */
	public snmpJNI	m_snmpJNI = null;
	private SnmpIH	m_snmpIH = null;

}

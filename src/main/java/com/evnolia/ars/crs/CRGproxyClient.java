package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.ServerSideProxy;
import com.evnolia.ars.settings.Settings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/** Client side proxy for the CRS. Proxied pages are forwarded to the
	outbound host, or to the local inbound port when running remote
	async or in CRG mode.
*/
public class CRGproxyClient extends CRGproxyBase
{
	public CRGproxyClient(String urlName, String prefix) throws ARSException
	{
		m_realURL = init(urlName, prefix);
		
		m_client = new ServerSideProxy("/" + prefix + "/" + urlName, this);		
	}

	protected String init(String urlName, String prefix) throws ARSException
	{
		String host;
		String port;
		
		// Remote async or CRG mode posts to this machine's own inbound port; otherwise pages go to
		// the configured outbound host and port.
		if (Outbound.isRemoteAsync() || CRSsettings.isModeCRG())
		{
			try
			{
				// The numeric address is used, not the host name.
				host = InetAddress.getLocalHost().getHostAddress();
			}
			catch (UnknownHostException e)
			{
				// since we don't know where we are, just mark that
				host = "localhost";
			}

			port = Settings.get("INBOUND_PORT").getStringValue();
		}
		else
		{
			host = Settings.get("OUTBOUND_NAME").getStringValue();
			port = Settings.get("OUTBOUND_PORT").getStringValue();
		}
		
		return "http://" + host + ":" + port + "/" + urlName;
	}
  /*******************************************************************
	Uses the notification's service access name as the SA name when running
	in CRG mode, otherwise the configured one.
  */
	protected void changeVars(Hashtable<String, String> vars)
	{
		String serviceAccessName = null;
		// Any client-supplied SA_NAME is discarded and replaced.
		vars.remove("SA_NAME");
		if (CRSsettings.isModeCRG())
			serviceAccessName = CRSmain.notifications.getServiceAccessName(vars.get("MESSAGE_ID"));
		// fall back to the normal service access name
		if (serviceAccessName == null)
			serviceAccessName = CRSsettings.getServiceAccessName();
		vars.put("SA_NAME", serviceAccessName);
		
		// The configured service ID always replaces any client-supplied value.
		vars.remove("PROXY_SERVICE_ID");
		vars.put("PROXY_SERVICE_ID", CRSsettings.getServiceID());
 	}

}

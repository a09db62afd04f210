/*
 * Caches the local machine's host name and IP address string in one shared instance returned by
 * getNetworkingInstance. Each getter calls InetAddress.getLocalHost only while its field is null,
 * and a failed lookup is logged and leaves the field null, so the next call tries again. reset
 * clears both fields to force fresh lookups.
 */
package com.evnolia.svctools.desta.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Networking {
	
	private String hostName;
	private String hostAddress;
	
	private static Networking networking;
	
	private Networking() {
		
	}
	
	/**
	 *  getNetworkingInstance singleton method.
	 *
	 *  @return the networking instance
	 */
	public static synchronized Networking getNetworkingInstance() {
		// Because the method is synchronized, concurrent first calls cannot create two instances.
		if (networking == null) {
			networking = new Networking();
		}
		return networking;
	}
	
	
	public String getThisMachineHostName()
	{
		if (hostName == null)
		{
		    try 
		    {
				hostName = InetAddress.getLocalHost().getHostName();
		    }
		    catch (UnknownHostException uhe)
		    {
				DESTALog.logItem("Problem getting the director's host InetAddress -> ", uhe, 6);
		    }
		    catch ( Exception e )
		    {
				DESTALog.logItem("Problem getting the director's host name -> ", e, 6);
		    }
		}
		return hostName;
	}

	public String getThisMachineAddress()
	{
		if (hostAddress == null)
		{
		    try 
		    {
				hostAddress = InetAddress.getLocalHost().getHostAddress();
		    }
		    catch (UnknownHostException uhe)
		    {
				DESTALog.logItem("Problem getting the director's host InetAddress when getting host's address -> ", uhe, 6);
		    }
		    catch ( Exception e )
		    {
				DESTALog.logItem("Problem getting the director's address string -> ", e, 6);
		    }
		}
		return hostAddress;
	}
	
	public void reset() {
		hostName = null;
		hostAddress = null;
		
	}

}

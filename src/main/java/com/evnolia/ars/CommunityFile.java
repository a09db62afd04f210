/*
 * Chooses the SNMP community for a host. If the endpoint in CRSmain.s_hpsimEndpoint is connected,
 * its per-node credential is used; otherwise the host and mask tables inherited from
 * InetAddressFile are searched, the most specific matching mask winning, and a trap's community
 * can stand in for the default. The default is a static field shared by all instances.
 */
package com.evnolia.ars;

import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;
import com.evnolia.ars.settings.StringSetting;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class CommunityFile
	extends InetAddressFile
{
	//
	//  private member data
	private static String defaultCommunity = "public";
	
	
	//
	//  constructor
	public CommunityFile( String hostsfile )
	{
        super( hostsfile );
        try
        {
           // Static, so each construction resets the default for all callers; an empty setting
           // restores "public", and an exception is logged and keeps the earlier value.
           defaultCommunity = 
              Settings.get( "DEFAULT_GET_COMMUNITY" ).getStringValue();
           if( defaultCommunity.length() == 0 )
           {
             defaultCommunity = "public";
           }
        }
        catch( Exception e )
        {
           SystemLog.error( e );
        }
    }
    
	
	//
	//  public methods
	public String getCommunity( String ip, String trapCommunityName )
	{
	   // if HP SIM is connected, use the community it has registered for the
	   // node, otherwise the one from the communities file or the trap;
	   // fall back to the default community
	   String rval = null;
		try
		{
			InetAddress hostAddress = InetAddress.getByName( ip );
			if( CRSmain.s_hpsimEndpoint != null && 
					CRSmain.s_hpsimEndpoint.isConnected() )
			{
                try
                {
				   // Looked up by host name; null, blank or a thrown error falls back to
				   // getDefaultCommunity.
				   rval = CRSmain.s_hpsimEndpoint
               				.getNodeCredential( hostAddress.getHostName(), "SNMP" );
                   if( rval == null || rval.trim().length() == 0 )
                   {
                      rval = getDefaultCommunity();
                   }
				} 
				catch( Exception e )
				{
					SystemLog.error( e );
					rval = getDefaultCommunity();
				}
				
			}
			else
			{
			   rval = getCommunity( hostAddress ); 
				// Compared by value: if the file gives "public", the default is "public" and the
				// trap named "ops", the result is "ops", even when the file named that host
				// explicitly.
				if( rval.equals( getDefaultCommunity() ) && 
						trapCommunityName != null && trapCommunityName.length() > 0 )
				{
					rval = trapCommunityName;
				}
			}
		}
		catch( UnknownHostException e )
		{
			if( trapCommunityName != null && trapCommunityName.length() > 0  )
			{
				rval = trapCommunityName;
			}
			else
			{
				rval = getDefaultCommunity();
			}
		}
        return rval;
	}
	
	public static String getDefaultCommunity()
	{
		// As a side effect this stores the "@default1" credential in the DEFAULT_GET_COMMUNITY
		// setting; the static field is unchanged until the next constructor reads it.
		String rval = defaultCommunity;
		// When HP SIM is connected, its "@default1" SNMP credential is written to
		// DEFAULT_GET_COMMUNITY, and that credential is returned instead of the static value.
		if( CRSmain.s_hpsimEndpoint != null && 
				CRSmain.s_hpsimEndpoint.isConnected() )
		{
			try
			{
				String snmpCommunity = 
					CRSmain.s_hpsimEndpoint.getNodeCredential( "@default1", "SNMP" );
				if( snmpCommunity != null && snmpCommunity.trim().length() > 0 )
				{
					StringSetting ss = (StringSetting)Settings.get( "DEFAULT_GET_COMMUNITY" );
					ss.setValue( snmpCommunity );
					rval = snmpCommunity;
			        SystemLog.info( "HPSIM community=" + snmpCommunity );
				}
			} 
			catch( Exception e )
			{
			   SystemLog.error( e );
			}
		}
		return rval;
	}
	
	public static void setDefaultCommunity( String cname )
	{
	    defaultCommunity = cname;
	}
	
	public String getCommunity( InetAddress hostAddress )
	{
	    // Returns the static field directly, so the endpoint is not consulted here.
	    if( !m_active )
	    {
	    	SystemLog.logger.finest( "Using default community for " + 
	    			hostAddress.getHostAddress() + " because communities.txt is bad or missing" );
	        return defaultCommunity;
	    }
	    boolean myip = false;
	    try
	    {
	       InetAddress localhost = InetAddress.getLocalHost();
	       myip = localhost.equals( hostAddress );
	    }
	    catch( Exception e )
	    {
	       SystemLog.error( "Failed to get own IP" );
	       SystemLog.error( e );
	    }
	    //  is it in the list?
		if( m_hosts.elements().hasMoreElements() )
		{
			Enumeration e = m_hosts.elements();
			while( e.hasMoreElements() )
			{
			    InetAddress host = (InetAddress)e.nextElement();
			    if( hostAddress.equals( host )
			       || ( host.getHostAddress().equals( "127.0.0.1" ) && myip ) )
			    {
			       return m_values.get( host.getHostAddress() );
			    }
			}
		}
	    return getCommunity( hostAddress.getAddress(), hostAddress.getHostName(), hostAddress.getHostAddress() );
	}
	

    String getCommunity( byte[] hostBytes, String name, String ip )
    {
		//  check for IP address matches
		String rval = defaultCommunity;
		Enumeration e = m_masks.keys();
		InetAddress maskFound = null;
		while( e.hasMoreElements() )
		{
			InetAddress maskIPAddress = (InetAddress)e.nextElement();
			InetAddress maskAddress = m_masks.get( maskIPAddress );
			byte[] keyBytes = maskIPAddress.getAddress();
			SystemLog.logger.finest( "Community" + maskIPAddress.getHostAddress() + 
				"/" + maskAddress.getHostAddress() );
			byte[] maskBytes = maskAddress.getAddress();
			byte [] testBytes = new byte[4];
			int testResult = 0;
			for( int index=0; index < 4; index++ )
			{
				testBytes[index] = (byte)(hostBytes[index]^keyBytes[index]);
				testBytes[index] &= maskBytes[index];
				testResult |= testBytes[index];
			}
			if( testResult == 0 && (maskFound == null 
					|| smallerMask( maskFound.getAddress(), maskBytes ) ) )
			{
    			rval = m_values.get( maskIPAddress.getHostAddress() );
				maskFound = maskAddress;
			}
		}
		SystemLog.logger.finest( "Using community name " + rval + " for " + name + "\\" + ip );
		return rval;
	}
	
	//  Utilities
	private boolean smallerMask( byte [] oldMask, byte [] newMask )
	{
		boolean rval = false;
		for( int i = 0; i < 4; i++ )
		{
			if( (oldMask[i] & 0xff) < (newMask[i] & 0xff) )
			{
				rval = true;
				break;
			}
		}
		return rval;
	}
}

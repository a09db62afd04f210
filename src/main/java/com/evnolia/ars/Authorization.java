package com.evnolia.ars;

import com.evnolia.ars.logging.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * Checks a host against the host names and the address/mask entries inherited from
 * InetAddressFile.
 */
public class Authorization
	extends InetAddressFile
{
	//
	//  member data
	private Logger m_tracer = Trace.getTracer( "TRACE_HB_RETURN" );
	
	//
	//  constructor
	public Authorization( String hostsfile )
	{
		super( hostsfile );
	}
	
	//
	//  public methods
	//  @param host Host for which to check authorization
	//  @return true if host authorized to query this system
	public boolean isAuthorized( String host )
	{
	    InetAddress hostAddress;
	    try
	    {
	       hostAddress = InetAddress.getByName( host );
	    }
	    catch( UnknownHostException e )
	    {
	       // A name that cannot be resolved is never authorized.
	       return false;
	    }
		return isAuthorized( hostAddress );
	}
	
	//  @param hostAddress Host for which to check authorization
	//  @return true if host authorized to query this system
	public boolean isAuthorized( InetAddress hostAddress )
	{
        // This machine's own addresses always pass. Any other host passes only while the list is
        // active, and then only if both lists are empty or the host matches a name or mask entry.
        boolean status = false;
       // don't forget to check that local IP address
       if( Util.isMyIP( hostAddress.getHostAddress() ) )
       {
 	      status = true;
       }
       else if( m_active )
       {
          //  if no authorization is needed, indicate good
          if( m_hosts.elements().hasMoreElements() 
                || m_masks.keys().hasMoreElements() )
    	  {
            // first check named hosts
	        if( testHostName( hostAddress ) )
	        {
                status = true;
	        }
            else
            {
                status = testIpMask( hostAddress );
            }
          }
          else
          {
             status = true;
          }
       }
       return status;
	}
	

	//
	//  private methods
	private boolean testHostName( InetAddress hostAddress )
	{
	    boolean status = false;
		//  is it in the list?
		if( m_hosts.elements().hasMoreElements() )
		{
			Enumeration e = m_hosts.elements();
			while( e.hasMoreElements() )
			{
			    InetAddress authorizedHost = (InetAddress)e.nextElement();
			    if( hostAddress.equals( authorizedHost ) )
			    {
			        m_tracer.finest( "Authorization found name" );
                    status = true;
		            break;
				}
			}
		}
		return status;
	}

	private boolean testIpMask( InetAddress hostAddress )
	{
	    boolean status = false;
		//  check for IP address matches
		if( !status && m_masks.keys().hasMoreElements() )
		{
			Enumeration e = m_masks.keys();
			while( e.hasMoreElements() )
			{
				InetAddress maskIPAddress = (InetAddress)e.nextElement();
				InetAddress maskAddress = m_masks.get( maskIPAddress );
			    byte[] hostBytes = hostAddress.getAddress();
			    byte[] keyBytes = maskIPAddress.getAddress();
				byte[] maskBytes = maskAddress.getAddress();
				byte [] testBytes = new byte[4];
				int testResult = 0;
				for( int index=0; index < 4; index++ )
				{
					testBytes[index] = (byte)(hostBytes[index]^keyBytes[index]);
					testBytes[index] &= maskBytes[index];
					testResult |= testBytes[index];
				}
				if( testResult == 0 )
				{
			        m_tracer.finest( "Authorization found IP" );
                    status = true;
		            break;
				}
			}
		}
		return status;
	}
	
}

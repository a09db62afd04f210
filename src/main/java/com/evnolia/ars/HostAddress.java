package com.evnolia.ars;

/**
 * data holder for a single line in the hosts.txt and communities.txt files
 */
public class HostAddress
{	
	/** @param host set host name
	 *  @param mask set host mask
	 *  @param value set host value
	 */
	public HostAddress( String host, String mask, String value )
	{
		// Fields are set only here, so an instance never changes after construction.
		m_host = host;
		m_mask = mask;
		m_value = value;
	}
	/** @return host's name */
	public String host( ) { return m_host; }
	/** @return mask's name */
	public String mask( ) { return m_mask; }
	/** @return host's value */
	public String value( ) { return m_value; }
	
	private String m_host;
	private String m_mask;
	private String m_value;
}

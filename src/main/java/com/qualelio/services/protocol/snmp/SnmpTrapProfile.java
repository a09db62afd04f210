package com.qualelio.services.protocol.snmp;

import java.net.InetAddress;
import java.util.NoSuchElementException;

/**
Specifies the functionality of a profile used by the 
<code>SnmpService</code> to determine which traps are passed
on to a particular <code>SnmpTrapListener</code>.  A profile is 
essentially a list of <code>java.net.InetAddress</code> for the IP 
addresses of agents, a list of <code>java.lang.String</code>
objects that represent the OIDs of agents and a list containing
<code>java.lang.Integer</code> objects that represent Trap Types.
<p>
An empty list the specifies that no traps of that type are to be received.
Otherwise, for a trap to match a profile it must specify an Object ID, 
Agent IP address, and a generic trap type that are in the profile's
corresponding lists.
<p>
The <code>Integer</code> that represents a generic trap type here does
not represent the actual trap type (inluding Enterprise Specific which 
is 6), but rather the <i>value</i> found in the trap packet.
<p>
Specific trap types are optional.  If a profile contains a list of 
supported specific trap types, only traps with values in that list
will be passed to the profiles owner. 
*/

public interface SnmpTrapProfile
{
	/**
	Adds an IP address to this profile's list of valid IP addresses.
	@param ip an IP address.
	@return <code>true</code> if <code>ip</code> was added to the list
	of valid IP addresses.
	*/
	public boolean addAgentAddress(InetAddress ip);

	/**
	Adds an Object ID to this profile's list of valid Object IDs.  Object
	IDs added to this profile will be matched exactly, as to matching
	a branch of the MIB tree, use wildcard matching in the IOD, for
	example, "1.3.5.1.5.1.*".
	@param oid an Object ID string.
	@return <code>true</code> if O<code>oid</code> was added to the list
	of valid Object IDs.
	@throws IllegalArgumentException if the oid specified is invalid.
	*/
	public boolean addEnterpriseOID(String oid)
		throws IllegalArgumentException;

	/**
	Adds a generic trap type to this profile's list of valid generic trap 
	types.
	@param generic an <code>Integer</code> that represents a generic trap 
	type.
	@return <code>true</code> if <code>generic</code> was added to the list
	of valid generic trap types.
	*/
	public boolean addGenericTrapType(Integer generic);

	/**
	Adds a specific trap type to this profile's list of valid specific
	trap types.
	@param specific an <code>Integer</code> that represents a specific trap 
	type.
	@return <code>true</code> if <i>specific</i> was added to the list
	of valid specific trap types.
	*/
	public boolean addSpecificTrapType(Integer specific);

	/**
	@return the port that this profile asks for traps on.
	*/ 
	public int getPort();

	/**
	Lists the agent IP addresses for this profile.
	@return an array of <code>InetAddress</code>, where each element 
	corresponds to an element in the protile's IP address list.
	*/
	public InetAddress[] listAgentAddresses();

	/**
	Lists the agent Object IDs for this profile.
	@return an array of <code>String</code>, where each element 
	corresponds to an element in the protile's list of valid Object IDs.
	*/
	public String[] listEnterpriseOIDs();

	/**
	Lists the generic trap types in this profile.
	@return an array of <code>Integer</code>, where each element 
	corresponds to an element in the protile's list of valid generic 
	trap type values.
	*/ 
	public Integer[] listGenericTrapTypes();

	/**
	Lists the specific trap types in this profile.
	@return an array of <code>Integer</code>, where each element 
	corresponds to an element in the protile's list of valid specific 
	trap type values.
	*/ 
	public Integer[] listSpecificTrapTypes();

	/**
	Removes an IP address from this profile's list of valid IP addresses.
	@param ip an IP address.
	@return <code>true</code> if <code>ip</code> was removed from the list
	of valid IP addresses.
	@throws NoSuchElementException if <code>ip</code> is not an IP address 
	for this profile.
	*/
	public boolean removeAgentAddress(InetAddress ip)
		throws NoSuchElementException;

	/**
	Removes an Object ID from this profile's list of valid Object IDs.
	@param oid an Object ID string.
	@return <code>true</code> if O<code>oid</code> was removed from the list
	of valid Object IDs.
	@throws NoSuchElementException if <code>oid</code> is not an Object ID 
	for this profile.
	*/

	public boolean removeEnterpriseOID(String oid)
		throws NoSuchElementException;

	/**
	Removes a generic trap type from this profile's list of valid generic 
	trap types.
	@param generic a generic trap type value.
	@return <code>true</code> if <i>generic</i> was removed from the list
	of valid generic trap types.
	@throws NoSuchElementException if <i>generic</i> is not a generic trap
	type code for this profile.
	*/

	public boolean removeGenericTrapType(Integer generic)
		throws NoSuchElementException;

	/**
	Removes a specific trap type from this profile's list of valid specific
	trap types.  The specific trap type will not be removed if it is used
	as a generic trap type.
	@param specific a specific trap type value.
	@return <code>true</code> if <i>specific</i> was removed from the list
	of valid specific trap types.
	@throws NoSuchElementException if <i>specific</i> is not a specific trap
	type code for this profile.
	*/

	public boolean removeSpecificTrapType(Integer specific)
		throws NoSuchElementException;

}

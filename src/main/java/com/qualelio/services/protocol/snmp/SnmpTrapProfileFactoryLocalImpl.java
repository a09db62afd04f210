package com.qualelio.services.protocol.snmp;

class SnmpTrapProfileFactoryLocalImpl
	implements SnmpTrapProfileFactory
{

	//  This tag is automatically filled in by CVS.
	private static final String REVISION = "$Revision: 2 $";

	////////////////////////////////////////////////////////////////////////////
	//  SnmpTrapProfileFactory Interface Implementation.
	////////////////////////////////////////////////////////////////////////////

	/**
	@param port the port number.
	@return a <code>SnmpTrapProfileLocalImpl</code> object.
	*/

	public SnmpTrapProfile createSnmpTrapProfile(int port)
	{
		// Each call returns a new profile of the type that SnmpServiceLocalImpl.incomingTrap casts
		// to.
		return new SnmpTrapProfileLocalImpl(port);
	}
}

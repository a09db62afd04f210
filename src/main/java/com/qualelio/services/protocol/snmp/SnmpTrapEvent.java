package com.qualelio.services.protocol.snmp;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
Description: represents an SNMP trap.
*/

public class SnmpTrapEvent
{
	private InetAddress agentAddress;
	private int port;
	private String enterpriseOID;
	private Integer genericTrapType;
	private Integer specificTrapType;
	private Integer timeStamp;
	private Vector varBinds;

	/**
	 * Decodes a trap datagram. Any field that does not match the expected encoding raises
	 * Asn1Exception.
	 */
	SnmpTrapEvent(DatagramPacket packet, int port)
		throws Asn1Exception, IOException
	{
		varBinds = new Vector();

		this.port = port;

		//  The data in the packet is an SNMP Trap Request.  We decode it 
		//  according to the Snmp/Asn.1 protocol.
		Asn1InputStream trapStream = new Asn1InputStream(packet.getData());

		int length = 0;

		length = trapStream.readSequence();

		BigInteger version = trapStream.readInteger();

		// Version 0 is SNMPv1, and only the v1 trap layout is parsed below.
		if (!version.equals(new BigInteger("0")))
			throw new Asn1Exception("SNMP version not supported");

		//  Community string, PDU type and PDU length are skipped.
		trapStream.readOctetString();

		trapStream.readType();
		length = trapStream.readLength();
		enterpriseOID = trapStream.readOID();

		byte[] ip = trapStream.readIPAddress();

		StringBuffer strIP = new StringBuffer();

		// Masking with 0xFF prints each byte as unsigned: the byte -64 becomes 192.
		for (int j = 0; j < ip.length - 1; j++)
		{
			strIP.append(ip[j] & 0xFF);
			strIP.append('.');
		}

		strIP.append(ip[ip.length - 1] & 0xFF);

		try
		{
			// A dotted numeric string is parsed directly rather than looked up by name.
			agentAddress = InetAddress.getByName(strIP.toString());
		}
		catch (UnknownHostException uhe)
		{
			throw new Asn1Exception("Unknown host: " + strIP);
		}

		genericTrapType = new Integer(trapStream.readInteger().intValue());
		specificTrapType = new Integer(trapStream.readInteger().intValue());
		// The unsigned 32-bit value is narrowed to int, so stamps above 2147483647 wrap negative:
		// 3000000000 becomes -1294967296.
		timeStamp = new Integer(trapStream.readUnsigned32Bit().intValue());

		length = trapStream.readSequence();

		int varBindsStart = trapStream.getPosition();
		int varBindsEnd = varBindsStart + length;

		// Varbinds are read until the stream reaches the end of the sequence whose length was just
		// read.
		while (trapStream.getPosition() < varBindsEnd)
		{
			varBinds.addElement(new SnmpVarBind(trapStream));
		}
	}

	public SnmpTrapEvent(InetAddress agentAddress, int port, String enterpriseOID,
		Integer genericTrapType, Integer specificTrapType,
		Integer timeStamp, Vector varBinds)
	{
		this.agentAddress = agentAddress;
		this.port = port;
		this.enterpriseOID = enterpriseOID;
		this.genericTrapType = genericTrapType;
		this.specificTrapType = specificTrapType;
		this.timeStamp = timeStamp;
		this.varBinds = varBinds;
	}

	/**
	 @return the IP address of the agent sending the trap.
	*/
	public InetAddress getAgentAddress()
	{
		return agentAddress;
	}

	/** 
	 @return the enterprise OID for the agent.
	*/
	public String getEnterpriseOID()
	{
		return enterpriseOID;
	}

	/**
	 @return the generic trap type value for the trap.
	*/

	public Integer getGenericTrapType()
	{
		return genericTrapType;
	}

	/**
	 @return the number of <code>VarBind</code>s enclosed in this 
	 <code>TrapEvent</code>.
	*/
	public int getNumberOfVarBinds()
	{
		return varBinds.size();
	}

	/**
	 @return the port that this trap arrived on.
	*/ 
	public int getPort()
	{
		return port;
	}

	/**
	 @return the specific trap type value for the trap.
	*/
	public Integer getSpecificTrapType()
	{
		return specificTrapType;
	}

	/**
	 @return the time stamp value for the trap.
	*/
	public Integer getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 Returns a <code>VarBind</code> enclosed in this <code>TrapEvent</code>.
	 @param index the index of the VarBind to get.
	 @return the specified <code>VarBind</code> object.
	*/
	public SnmpVarBind getVarBind(int index)
	{
		return (SnmpVarBind)varBinds.elementAt(index);
	}

	/**
	 @return <code>true</code> if the trap is a generic trap.
	*/
	public boolean isGeneric()
	{
		// Values 0 to 5 are generic trap types; 6 and above, or negatives, are not.
		return (((genericTrapType.intValue() < 6) && (genericTrapType.intValue() >= 0)) ? true : false);
	}
}

package com.qualelio.services.protocol.snmp;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.util.Vector;

/**
 *
 * Decodes PDU's returned from remote SNMP agents.
 *
 */
class SnmpRequestResponsePdu {

    private int requestId;
    private byte type;
    private int errorStatus;
    private int errorIndex;

	//Vector to hold the VarBinds returned by the agent
    private Vector varBinds = new Vector();

    /**
     * Decodes the received data from the specified datagram packet.
     *
     * @exception Asn1Exception
     * @exception IOException
     */
    SnmpRequestResponsePdu(DatagramPacket datagramPacket) throws Asn1Exception, IOException {
        /*
         *  First decode the Asn1 layer and check the version is V1
         */
        Asn1InputStream stream = new Asn1InputStream(datagramPacket.getData());
        int pduLength;

        stream.readSequence();
        if (stream.readInteger().equals(new BigInteger("0"))) {
            // It's V1 do nothing
        } else {
            throw new Asn1Exception("SNMP version not supported");
        }

        stream.readOctetString();                  // Can be ignored
        type = stream.readType();
        pduLength = stream.readLength();

        requestId = stream.readInteger().intValue();

        errorStatus = stream.readInteger().intValue();
        errorIndex = stream.readInteger().intValue();

        int terminus;
        pduLength = stream.readSequence();
        terminus = stream.getPosition() + pduLength;

        while (stream.getPosition() < terminus) {
            varBinds.addElement( new SnmpVarBind(stream));
        }
    }

    /**
     * Accessor
     *
     */
    final int getErrorIndex() {
        return errorIndex;
    }

    /**
     * Accessor
     *
     */
    final int getErrorStatus() {
        return errorStatus;
    }

    /**
     * Returns the number of VarBinds that the SNMP response PDU was sent with.
     *
     * @return result The number of VarBinds that the SNMP response PDU was sent with.
     */
    int getNumberOfVarBinds() {
        return varBinds.size();
    }

    /**
     * Accessor
     *
     */
    final int getRequestID() {
        return requestId;
    }

    /**
     * Accessor
     *
     */
    final byte getType() {
        return type;
    }

    /**
     * Gets the i'th VarBind of the SNMP response PDU.
     *
     * @param i The number of the VarBind to obtain; note that the VarBinds are indexed from 0-->n
     *
     * @return result The i'th VarBind of the SNMP response PDU.
     */
    SnmpVarBind getVarBind(int i) {
        return (SnmpVarBind) varBinds.elementAt(i);
    }
}

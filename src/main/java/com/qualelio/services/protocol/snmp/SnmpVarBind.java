package com.qualelio.services.protocol.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SnmpVarBind {

    private String name;
    private byte type;
    private Object value;

    /**
     * Reads the enclosing sequence, then the OID name, then the value. The tag is peeked rather
     * than consumed so that each reader can read its own tag.
     */
    SnmpVarBind(Asn1InputStream in) throws Asn1Exception, IOException {
        in.readSequence();
        name = in.readOID();
        type = in.peekType();

        // Tags 2, 4, 5 and 6 are the ASN.1 INTEGER, OCTET STRING, NULL and OBJECT IDENTIFIER. Tags
        // 64 to 68 are the SNMP IpAddress, Counter, Gauge, TimeTicks and Opaque. Any other tag
        // throws.
        switch (type) {
            case SnmpConstants.ASN_INTEGER:
                value = in.readInteger();
                break;
            case SnmpConstants.ASN_OCTSTR:
                value = in.readOctetString();
                break;
            case SnmpConstants.ASN_OID:
                value = in.readOID();
                break;
            case SnmpConstants.ASN_NULL:
                in.readNull();
                value = null;
                break;
            case SnmpConstants.ASN_IPADDRESS:
                // The octets are rendered as a dotted-decimal string. "& 0xff" undoes sign
                // extension, so byte -64 becomes 192.
                byte[] octets = in.readIPAddress();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < octets.length - 1; i++) {
                    sb.append(octets[i] & 0xff);
                    sb.append('.');
                }
                sb.append(octets[octets.length - 1] & 0xff);
                try {
                    value = InetAddress.getByName(sb.toString());
                } catch (UnknownHostException e) {
                    throw new Asn1Exception("Unknown host in decoding network address");
                }
                break;
            // Counter, Gauge and TimeTicks share the unsigned 32-bit reader.
            case SnmpConstants.ASN_COUNTER:
            case SnmpConstants.ASN_GAUGE:
            case SnmpConstants.ASN_TIMETICKS:
                value = in.readUnsigned32Bit();
                break;
            case SnmpConstants.ASN_OPAQUE:
                value = in.readOpaque();
                break;
            default:
                throw new Asn1Exception("Unsupported type, " + type);
        }
    }

    /**
     * Instantiate a VarBind from an OID name, a type tag and a value.
     *
     * @param name The VarBind name (ex. OID)
     * @param type The VarBind type tag
     * @param value The VarBind value
     */
    public SnmpVarBind(String name, byte type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /**
     * Instantiate a VarBind with the type given as a short; it is
     * narrowed to a byte.
     */
    public SnmpVarBind(String name, short type, Object value) {
        this.name = name;
        // Narrowing keeps the low 8 bits, so 320 becomes 64 and 128 becomes -128.
        this.type = (byte) type;
        this.value = value;
    }

    /**
     * Get the OID name field of the VarBind
     *
     * @return The OID name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the type field of the VarBind
     *
     * @return The type field
     */
    public byte getType() {
        return type;
    }

    /**
     * Get the value field of the VarBind
     *
     * @return The value field
     */
    public Object getValue() {
        return value;
    }
}

package com.qualelio.services.protocol.snmp;

/**
 *
 * SNMP and ASN.1 constant definitions
 *
 * RFC 1157 ASN.1 (Abstract Syntax Notation) type definitions:
 *
 *    INTEGER       ::= 0x02    (universal generic)
 *    OCTET STRING  ::= 0x04    (universal generic)
 *    NULL          ::= 0x05    (universal generic)
 *    OBJECT ID     ::= 0x06    (universal generic)
 *    SEQUENCE      ::= 0x30    (constructed, universal generic)
 *    IP ADDRESS    ::= 0x40    (application specific)
 *    COUNTER       ::= 0x41    (application specific)
 *    GAUGE         ::= 0x42    (application specific)
 *    TIME ticks    ::= 0x43    (application specific)
 *    OPAQUE        ::= 0x44    (application specific)
 *
 * RFC 1157 SNMP types:
 *
 *    GetRequest-PDU         ::= 0xA0   (constructed)
 *    GetNextRequest-PDU     ::= 0xA1   (constructed)
 *    GetResponse-PDU        ::= 0xA2   (constructed)
 *    SetRequest-PDU         ::= 0xA3   (constructed)
 *    Trap-PDU               ::= 0xA4   (constructed)
 *
 *****************************************************************************/

public class SnmpConstants
{

  // ASN.1 Type and Class of Data Types

  static final byte  ASN_APPLICATION  = (byte) 0x40;
  static final byte  ASN_CONSTRUCTED  = (byte) 0x20;

  // Basic encodings (CCITT X.209)
  // REF: RFC1157 -- Universal generic ASN.1 data types.

  public static final byte  ASN_INTEGER =  2;
  public static final byte  ASN_OCTSTR  =  4;
  public static final byte  ASN_NULL    =  5;
  public static final byte  ASN_OID     =  6;
  static final byte ASN_SEQUENCE        = ( (byte) 0x30);

  public final static byte  ASN_IPADDRESS  = (ASN_APPLICATION | 0x00);
  public final static byte  ASN_COUNTER    = (ASN_APPLICATION | 0x01);
  public final static byte  ASN_GAUGE      = (ASN_APPLICATION | 0x02);
  public final static byte  ASN_TIMETICKS  = (ASN_APPLICATION | 0x03);
  public final static byte  ASN_OPAQUE     = (ASN_APPLICATION | 0x04);

  // REF: RFC1157 -- SNMP Message Request Types

  public final static byte  SNMP_GET  =                         ( (byte) 0xA0);
  public final static byte  SNMP_GET_NEXT  =                    ( (byte) 0xA1);
  public final static byte  SNMP_GET_RESP  =                    ( (byte) 0xA2);
  public final static byte  SNMP_SET  =                         ( (byte) 0xA3);
  public final static byte  SNMP_TRAP  =                        ( (byte) 0xA4);

  // REF: RFC1157 -- SNMP Message Response Error Codes (Receipt Status)

  public final static int   SNMP_ERR_NONE      =  0;  // No error
  public final static int   SNMP_ERR_TOOBIG    =  1;  // Too much data
  public final static int   SNMP_ERR_NOSUCHNAME =  2;  // No such field
  public final static int   SNMP_ERR_BADVALUE  =  3;  // Invalid value
  public final static int   SNMP_ERR_READONLY  =  4;  // Field is RO
  public final static int   SNMP_ERR_GENERAL   =  5;  // Unspecified error

  // Internal use error codes

  public final static int   SNMP_ERR_TIMEOUT   =  112;
  public final static int   SNMP_ERR_RESPONSE_SIZE_MISMATCH  =  113;
  public final static int   SNMP_ERR_COMM_CRASH  =  114;
  public final static int   SNMP_ERR_UNSUPPORTED_TYPE  =  115;
  public final static int   SNMP_ERR_ATOMIC_SUCCESS    =  116;
  public final static int   SNMP_ERR_ATOMIC_UNKNOWN    =  117;

  // REF: RFC1157 -- SNMP Trap Message Types

  public final static Integer   TRAP_COLD_START = new Integer(0);
  public final static Integer   TRAP_WARM_START =  new Integer(1);
  public final static Integer   TRAP_LINK_DOWN  =  new Integer(2);
  public final static Integer   TRAP_LINK_UP  =   new Integer(3);
  public final static Integer   TRAP_AUTHENTICATION_FAILURE =   new Integer(4);
  public final static Integer   TRAP_EGP_NEIGHBOR_LOSS =  new Integer(5);
  public final static Integer   TRAP_ENTERPRISE_SPECIFIC =  new Integer(6);

  // PRIVATE: MIB-II Error Names, indexed by error ID.

  private static final String[] ERROR_NAMES = new String[ (SNMP_ERR_GENERAL +
    1)];

  private static final String[] TIMEOUT_NAMES = new String[ (SNMP_ERR_ATOMIC_UNKNOWN -
    SNMP_ERR_TIMEOUT) + 1];

  static
  {

    // Errors

    ERROR_NAMES[0] = "None";
    ERROR_NAMES[1] = "Too Big";
    ERROR_NAMES[2] = "No Such Name";
    ERROR_NAMES[3] = "Bad Value";
    ERROR_NAMES[4] = "Read-only";
    ERROR_NAMES[5] = "General Error";

    TIMEOUT_NAMES[0] = "Timeout";
    TIMEOUT_NAMES[SNMP_ERR_RESPONSE_SIZE_MISMATCH - SNMP_ERR_TIMEOUT] = "Response Size Mismatch";
    TIMEOUT_NAMES[SNMP_ERR_COMM_CRASH - SNMP_ERR_TIMEOUT] = "Communication Crash";
    TIMEOUT_NAMES[SNMP_ERR_UNSUPPORTED_TYPE - SNMP_ERR_TIMEOUT] = "Unsupported Type";
    TIMEOUT_NAMES[SNMP_ERR_ATOMIC_SUCCESS - SNMP_ERR_TIMEOUT] = "Atomic Success";
    TIMEOUT_NAMES[SNMP_ERR_ATOMIC_UNKNOWN - SNMP_ERR_TIMEOUT] = "Atomic Unknown";

  } // static declarations

  private SnmpConstants()
  {

  } // constructor /////////////////////////////////////////////////////////////

  /**
   *
   * Retrieve a name for an error id.
   *
   * @param id     SNMP error id.
   *
   * @return Error name.
   *
   **************************************************************************/

  public final static String errorIDToString(int id)
  {

    try
    {
		if (id < SNMP_ERR_TIMEOUT)
			return ERROR_NAMES[id];
		else
			return TIMEOUT_NAMES[id-SNMP_ERR_TIMEOUT];
    }
    catch (ArrayIndexOutOfBoundsException oob)
    {
		return "Unknown Error";
    } // catch

  } // errorIDToString

} // class SnmpConstants

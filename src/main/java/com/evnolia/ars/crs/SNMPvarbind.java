/*
 * Builds SNMP variable bindings as BER byte arrays: a SEQUENCE holding an OID TLV followed by a
 * value TLV. toBer picks a value encoder by tag byte. Each encoder fills the static scratch
 * buffers through a helper, then copies them into a right-sized array behind a tag and length.
 * getBytes splits numbers into 7- or 8-bit groups, least significant first, and the callers
 * reverse them. Every call shares buffer1 and buffer2, so each encoder copies its bytes out before
 * the next encoder call overwrites them.
 */
package com.evnolia.ars.crs;

import java.util.StringTokenizer;

/**
 * Contains encoding from SNMP values to BER encoding.
 */
public class SNMPvarbind
{
   // Varbind datatypes
   public final static byte INTEGER      = (byte) 0x02;
   public final static byte STRING       = (byte) 0x04;
   public final static byte NULL         = (byte) 0x05;
   public final static byte OID          = (byte) 0x06;
   public final static byte SEQUENCE     = (byte) 0x30;
   public final static byte IPADDRESS    = (byte) 0x40;
   public final static byte COUNTER      = (byte) 0x41;
   public final static byte GAUGE        = (byte) 0x42;
   public final static byte TIMETICKS    = (byte) 0x43;
   public final static byte OPAQUE       = (byte) 0x44; // Tunneled data
   public final static byte COUNTER64    = (byte) 0x46; // Unsigned 64 bit num

   /**
    * Determines the SNMP data type of the object
    * specified from the string named.
    *
    * @param type the type object in string format
    *             (String, Integer...)
    * @return the byte representation of the type
    */
   public static byte getType(String type)
   {
      // Any name not listed, including a different letter case, leaves 0, which matches no case in
      // toBer. "HEX" maps to the NULL tag only as a selector: toBer then emits hex bytes under the
      // STRING tag.
      byte rval = 0;

      if (type.equals("INTEGER"))
         rval = INTEGER;
      else if (type.equals("HEX"))
         rval = NULL;
      else if (type.equals("STRING"))
         rval = STRING;
      else if (type.equals("ADDRESS"))
         rval = IPADDRESS;
      else if (type.equals("IPADDRESS"))
         rval = IPADDRESS;
      else if (type.equals("COUNTER"))
         rval = COUNTER;
      else if (type.equals("GAUGE"))
         rval = GAUGE;
      else if (type.equals("TIMETICK"))
         rval = TIMETICKS;
      else if (type.equals("TIMETICKS"))
         rval = TIMETICKS;
      else if (type.equals("OPAQUE"))
         rval = OPAQUE;
      else if (type.equals("COUNTER64"))
         rval = COUNTER64;
      else if (type.equals("OID"))
         rval = OID;

      return rval;
   }

   public SNMPvarbind()
   {
   };

   public SNMPvarbind(String OIDString, byte type, String value)
   {
      // varbindber is set only here; the no-argument constructor leaves it null.
      varbindber = toBer(OIDString, type, value);
   }

   /**
    * Public conversion method
    *
    * @param OIDString OID to be converted (eg .1.3.6.1.4)
    * @param type      the data type of the object being converted
    * @param value     the value of the object
    *
    * @return the Ber encoded byte[] in TLVTLV format
    */
   public static byte[] toBer(String OIDString, byte type, String value)
   {
      byte[] OIDber = OIDtoBer(OIDString);
      byte[] valueber = null;

      OIDber = OIDtoBer(OIDString);

      // A tag with no case, such as the 0 from getType, leaves valueber null, so reading its
      // length below throws NullPointerException.
      switch (type)
      {
         case INTEGER:
            valueber = INTtoBer(value);
            break;

         case STRING:
            valueber = STRINGtoBer(value);
            break;

         case NULL:
            valueber = HEXSTRINGtoBer(value);
            break;

         case OID:
            valueber = OIDtoBer(value);
            break;

         case IPADDRESS:
            valueber = IPtoBer(value);
            break;

         case COUNTER:
         case GAUGE:
         case TIMETICKS:
            valueber = UINTtoBer(value, type);
            break;

         case OPAQUE:
         {
            // Wraps a whole nested varbind (this OID plus the value as a STRING) inside an OPAQUE
            // TLV. The recursive call uses buffer2 itself, so lengthToBytes must run after it
            // returns.
            byte[] opaque = toBer(OIDString, STRING, value);
            int elLength = lengthToBytes(buffer2, opaque.length);
            valueber = new byte[1+elLength+opaque.length];

            valueber[0] = OPAQUE;
            System.arraycopy(buffer2, 0, valueber, 1, elLength);
            System.arraycopy(opaque, 0, valueber, 1+elLength,
               opaque.length);
            break;
         }

         case COUNTER64:
            valueber = UINTtoBer(value, type);
            break;
      }

      // Example: a 10-byte OID TLV plus a 5-byte value TLV gives objLength 15, a one-byte length
      // 0x0F, and a 17-byte result.
      int objLength = OIDber.length + valueber.length;
      int elLength = lengthToBytes(buffer2, objLength);
      byte[] rval = new byte[1 + elLength + objLength];

      rval[0] = SEQUENCE;

      int offset = 1;
      System.arraycopy(buffer2, 0, rval, offset, elLength);

      offset += elLength;
      System.arraycopy(OIDber, 0, rval, offset, OIDber.length);

      offset += OIDber.length;
      System.arraycopy(valueber, 0, rval, offset, valueber.length);

      return rval;
   }

   private static int intToBytes(byte[] buffer, String value)
   {
      // Zero or a negative number leaves getBytes' loop unused and yields a single 0x00 byte.
      return getBytes(buffer, Long.parseLong(value.trim()), 8);
   }

   private static int strToBytes(byte[] buffer, String value)
   {
      // Uses the platform default charset, so non-ASCII text may encode differently between hosts.
      byte[] bytes = value.getBytes();
      System.arraycopy(bytes, 0, buffer, 0, bytes.length);
      return bytes.length;
   }

   private static int hexstrToBytes(byte[] buffer, String value)
   {
      int dindx = 0;

      // Input must start with "0x", or no bytes are produced; a string shorter than two characters
      // throws. An odd trailing digit is dropped, so "0x0A1" gives one byte 0x0A.
      if (value.substring(0, 2).equals("0x"))
      {
         int sindx = 2;
         while (sindx+2 <= value.length())
         {
            buffer[dindx++] = (byte)
               Integer.parseInt(value.substring(sindx, sindx+2), 16);
            sindx += 2;
         }
      }

      return dindx;
   }

   private static int ipToBytes(byte[] buffer, String value)
   {
      int length = 0;
      StringTokenizer iptokenizer = new StringTokenizer(value, ".");

      // Only four dot-separated parts are accepted; anything else yields an empty address. Each
      // part is truncated to a byte.
      if (iptokenizer.countTokens() == 4)
      {
         while (iptokenizer.hasMoreTokens())
            buffer[length++] = (byte) Integer.parseInt(iptokenizer.nextToken());
      }

      return length;

   }

   public static byte[] OIDtoBer(String OIDString)
   {
      // Encode an OID to a BER buffer (TLV)
      byte[] OIDber = null;

      int oidLength = OIDtoBytes(buffer1, OIDString);
      int lenLength = lengthToBytes(buffer2, oidLength);
      OIDber = new byte[oidLength + lenLength + 1];

      OIDber[0] = OID;

      System.arraycopy(buffer2, 0, OIDber, 1, lenLength);

      System.arraycopy(buffer1, 0, OIDber, lenLength+1, oidLength);

      return OIDber;
   }

   public static byte[] IPtoBer(String IPstring)
   {
      byte valueber[];

      int objLength = ipToBytes(buffer1, IPstring);

      valueber = new byte[2+objLength];

      valueber[0] = IPADDRESS;
      // One length byte is enough because the address holds at most 4 bytes.
      valueber[1] = (byte) objLength;

      System.arraycopy(buffer1, 0, valueber, 2, objLength);
      return valueber;
   }

   protected static byte[] INTtoBer(String value)
   {
      int i;
      byte valueber[];

      int objLength = intToBytes(buffer1, value);

      // The last buffer byte is the most significant. If its top bit is set, a 0x00 is appended so
      // the value is not read as negative. Example: 200 gives [0xC8], then [0xC8, 0x00], which is
      // emitted as 02 02 00 C8.
      if (objLength > 0 && (buffer1[objLength-1] & 0x80) != 0)
         buffer1[objLength++] = 0x00;

      valueber = new byte[2+objLength];

      valueber[0] = INTEGER;
      valueber[1] = (byte) objLength;

      i = 2;
      // Copies in reverse to turn the least-significant-first buffer into big-endian order.
      while (objLength-- > 0)
         valueber[i++] = buffer1[objLength];

      return valueber;
   }

   protected static byte[] UINTtoBer(String value, byte type)
   {
      int i;
      byte valueber[];

      int objLength = intToBytes(buffer1, value);

      if (objLength > 0 && (buffer1[objLength-1] & 0x80) != 0)
         buffer1[objLength++] = 0x00;

      valueber = new byte[2+objLength];
      // Same as INTtoBer but tagged with the caller's type, which is COUNTER, GAUGE, TIMETICKS or
      // COUNTER64.
      valueber[0] = type;
      valueber[1] = (byte) objLength;

      i = 2;
      while (objLength-- > 0)
         valueber[i++] = buffer1[objLength];

      return valueber;
   }

   public static byte[] STRINGtoBer(String value)
   {
      // Encode a String to a BER buffer (TLV)
      byte[] valueber;

      int objLength = strToBytes(buffer1, value);

      int elLength = lengthToBytes(buffer2, objLength);
      valueber = new byte[objLength + elLength + 1];

      valueber[0] = STRING;

      System.arraycopy(buffer2, 0, valueber, 1, elLength);
      System.arraycopy(buffer1, 0, valueber, 1+elLength, objLength);

      return valueber;
   }

   public static byte[] HEXSTRINGtoBer(String value)
   {
      // Encode a String to a BER buffer (TLV)
      byte[] valueber;

      int objLength = hexstrToBytes(buffer1, value);

      int elLength = lengthToBytes(buffer2, objLength);
      valueber = new byte[objLength + elLength + 1];

      // Hex input is emitted as an OCTET STRING.
      valueber[0] = STRING;

      System.arraycopy(buffer2, 0, valueber, 1, elLength);
      System.arraycopy(buffer1, 0, valueber, 1+elLength, objLength);

      return valueber;
   }

   protected static int lengthToBytes(byte[] destination, int length)
   {
      int i;

      byte[] lenBytes = new byte[8];

      // Uses short form when the length fits in one byte below 0x80; otherwise writes 0x80 ORed
      // with the byte count, then the bytes big-endian. Example: 200 gives 0x81 0xC8, and 300
      // gives 0x82 0x01 0x2C.
      i = getBytes(lenBytes, length, 8);

      int j = 0;

      if (i > 1 || (lenBytes[0] & 0x80) != 0)
         destination[j++] = (byte) (0x80 | i);

      while (i-- > 0)
         destination[j++] = lenBytes[i];

      return j;
   }

   private static int OIDtoBytes(byte[] destination, String oid)
   {
      int length = 0;

      if (oid != null && oid.length() > 0)
      {
         // In BER the first two arcs 1.3 combine into one byte, 40*1+3 = 0x2b.
         destination[length++] = (byte) 0x2b;

         StringTokenizer oidtokenizer = new StringTokenizer(oid, ".");

         int token;

         String s;

         if ((s = oidtokenizer.nextToken()).equals(" "))
         {
            oidtokenizer.nextToken();
            oidtokenizer.nextToken();
         }
         else if (s.equals("#"))
         {
            // Append the enterprise prefix
            destination[length++] = 0x06;
            destination[length++] = 0x01;
            destination[length++] = 0x04;
            destination[length++] = 0x01;
         }
         else
         {
            // Skip the .org node, already covered by 0x2b
            oidtokenizer.nextToken();
         }

         while (oidtokenizer.hasMoreTokens())
         {
            // Each arc is base-128 encoded: 7-bit groups with 0x80 on all but the last. Example:
            // 300 gives groups [0x2C, 0x02], written as 0x82 0x2C.
            token = Integer.parseInt(oidtokenizer.nextToken());

            byte[] oidbytes = new byte[8];
            int i = getBytes(oidbytes, token, 7);

            while (--i > 0)
               destination[length++] = (byte) (oidbytes[i] | 0x80);

            destination[length++] = oidbytes[i];
         }
      }

      return length;
   }

   private static int getBytes(byte[] oidBytes, long value, int bits)
   {
      // Use a right shift with a mask for division (speed)
      byte[] bs = new byte[9];
      // bs[n] masks the low n bits; callers only pass 7 or 8.
      bs[1] = (byte) 0x01;
      bs[2] = (byte) 0x03;
      bs[3] = (byte) 0x07;
      bs[4] = (byte) 0x0F;
      bs[5] = (byte) 0x1F;
      bs[6] = (byte) 0x3F;
      bs[7] = (byte) 0x7F;
      bs[8] = (byte) 0xFF;

      int length = 0;

      byte mask = bs[bits];

      while (value > 0)
      {
         oidBytes[length++] = (byte) (value & mask);

         // Shifting by the group width replaces division by 128 or 256; the loop stops once all
         // set bits are consumed.
         value = value >> bits;
      }

      // Make sure a NULL value (0) still goes out
      if (length == 0)
         oidBytes[length++] = 0;

      return length;
   }

   protected byte[] varbindber = null;
   /**
    * buffer1 holds content bytes and buffer2 holds length bytes; content longer than 2048 bytes
    * throws when written.
    */
   private static final byte[] buffer1 = new byte[2048];
   private static final byte[] buffer2 = new byte[2048];
}

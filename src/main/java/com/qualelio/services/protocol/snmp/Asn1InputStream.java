/*
 * Reads BER-encoded ASN.1 values for SNMP from a byte array by advancing one shared cursor. Each
 * read method consumes a tag byte, checks it against the expected SnmpConstants type, takes the
 * length from readLength and then the content, so callers must read fields in the order they were
 * encoded. Running past the end of the array becomes EOFException, and a wrong tag or unsupported
 * length becomes Asn1Exception.
 */
package com.qualelio.services.protocol.snmp;

import com.qualelio.util.log.SysInfo;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;

/**
 *
 * Turn byte[] into an ASN.1 InputStream
 *
 *****************************************************************************/

class Asn1InputStream
{

  /** Creates a new instance of Asn1InputStream */

  Asn1InputStream(byte[] data)
  {

    // The cursor starts at the first byte and only moves forward.
    this.data     = data;
    this.position = 0;

  } // constructor


  final int getPosition() {
	  return position;
  }
  
  
  /**
   * Returns the tag at the cursor without consuming it, so a caller can choose which read method
   * comes next.
   */
  final byte peekType() throws IOException
  {

    try
    {

      return data[position];

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // peekType


  final byte[] readIPAddress() throws Asn1Exception, IOException
  {

    try
    {

      int type = readType();

      if (type != SnmpConstants.ASN_IPADDRESS)
      {

        throw new Asn1Exception("Type is not an ASN.1 IPADDRESS");

      }

      // checkLength has already ensured size fits in the remaining bytes, so the copy stays in
      // range.
      int      size    = readLength();
      byte[]   bits    = new byte[size];
      System.arraycopy(data, position, bits, 0, size);

      this.position += size;

      return bits;

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readIPAddress


  final BigInteger readInteger() throws Asn1Exception, IOException
  {

    try
    {

      int type = readType();

      if (type != SnmpConstants.ASN_INTEGER)
      {

        throw new Asn1Exception("Type is not an ASN.1 INTEGER");

      }

      int      size    = readLength();
      byte[]   bits    = new byte[size];
      System.arraycopy(data, position, bits, 0, size);

      this.position += size;

      // BigInteger reads the content as big-endian two's complement, so FF gives -1 and 00 FF
      // gives 255.
      return new BigInteger(bits);

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readInteger


  final int readLength() throws Asn1Exception, IOException
  {

    try
    {

      // The short form holds lengths 0–127 in one byte. In the long form the low seven bits give a
      // count of length bytes, e.g. 82 01 00 means two bytes, giving 256.
      int b1     = data[position++];

      if ( (b1 & 0x80) == 0)
      {

        return checkLength(b1);

      }
      else
      {

        int length = 0;
        b1     &= 0x7F;

        // A count of zero (indefinite length) or more than four bytes is rejected. Four bytes can
        // still overflow to a negative int, which checkLength rejects.
        if ( (b1 == 0) || (b1 > 4))
        {

          throw new Asn1Exception("Length " + b1 + " not supported");

        }

        for (int i = b1; i > 0; i--)
        {

          length <<= 8;
          length |= (data[position++] & 0xFF);

        }

        return checkLength(length);

      }

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readLength


  private int checkLength(int length) throws Asn1Exception, IOException
  {

    if (length < 0)
    {

      throw new Asn1Exception("Length " + length + " not supported");

    }

    // Written as a subtraction so that position plus length cannot overflow.
    if (length > data.length - position)
    {

      throw new EOFException();

    }

    return length;

  } // checkLength


  final void readNull() throws Asn1Exception, IOException
  {

    try
    {

      int type = readType();

      if (type != SnmpConstants.ASN_NULL)
      {

        throw new Asn1Exception("Type is not an ASN.1 NULL");

      }

      readLength();

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readNull


  final String readOID() throws Asn1Exception, IOException
  {

    try
    {

      int type = readType();

      if (type != SnmpConstants.ASN_OID)
      {

        throw new Asn1Exception("Type is not an ASN.1 OID");

      }

      int          size    = readLength();
      StringBuffer oid     = new StringBuffer();
      long         id      = 0;
      int          digits  = 0;
      byte         chunk   = 0;

      // We deal separately with the first two identifiers since the
      // encoding rules are different

      do
      {

        // Subidentifiers are base-128 with the high bit marking continuation. Because bytes are
        // signed, a set high bit shows as chunk < 0.
        chunk = data[position++];

        id <<= 7;
        id += chunk & 0x7F;
        size--;

        // At most nine 7-bit groups (63 bits) are accepted, so id always fits in a long.
        if (++digits > 9)
        {

          throw new Asn1Exception("OID subidentifier too large");

        } // else

      }
      while (chunk < 0); // continue if bit is on

      // First two identifiers in an OID are combined into a single
      // subidentifier as (first * 40) + second.

      long second = id % 40;
      // For example, 43 splits into 43 % 40 = 3 and (43 - 3) / 40 = 1, giving "1.3".
      long first  = (id - second) / 40;

      oid.append(first);
      oid.append('.');
      oid.append(second);

      // All other identifiers are encoded normally

      while (size > 0) // rest is normal OIDs
      {

        // Each subidentifier starts from zero. For example, 86 48 gives (6 << 7) | 0x48 = 840.
        id     = 0;
        digits = 0;

        do
        {

          chunk = data[position++];

          id <<= 7;
          id |= (chunk & 0x7F);
          size--;

          if (++digits > 9)
          {

            throw new Asn1Exception("OID subidentifier too large");

          } // else

        }
        while (chunk < 0); // continue if bit is on

        oid.append('.');
        oid.append(id);

      }

      return oid.toString();

    } // try
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readOID


  final byte[] readOctetString() throws Asn1Exception, IOException
  {

    try
    {

      int type = readType();

      if (type != SnmpConstants.ASN_OCTSTR)
      {

        throw new Asn1Exception("Type is not an ASN.1 OCTSTR");

      }

      int      size    = readLength();
      byte[]   bits    = new byte[size];
      System.arraycopy(data, position, bits, 0, size);

      this.position += size;

      return bits;

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readOctetString


  final byte[] readOpaque() throws Asn1Exception, IOException
  {

    try
    {

      int type = readType();

      if (type != SnmpConstants.ASN_OPAQUE)
      {

        throw new Asn1Exception("Type is not an ASN.1 OPAQUE");

      }

      int      size    = readLength();
      byte[]   bits    = new byte[size];
      System.arraycopy(data, position, bits, 0, size);

      this.position += size;

      return bits;

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readOpaque


  final int readSequence() throws Asn1Exception, IOException
  {

    try
    {

      int type = readType();

      if (type != SnmpConstants.ASN_SEQUENCE)
      {

        throw new Asn1Exception("Type is not an ASN.1 SEQUENCE");

      }

      // Only the tag and length are consumed, so the cursor is left on the first contained item.
      return (readLength());

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readSequence


  final byte readType() throws IOException
  {

    byte datum;

    try
    {

      // The tag is returned as a signed byte, so tags from 0x80 up are negative.
      datum = data[position++];

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

    return datum;

  } // readType


  final Long readUnsigned32Bit() throws Asn1Exception, IOException
  {

    try
    {

      byte type = readType();

      // One range test covers counter, gauge and timeticks (0x41–0x43), which are consecutive
      // positive tags.
      if ( (type >= SnmpConstants.ASN_COUNTER) && (type <= SnmpConstants.ASN_TIMETICKS))
      {

        int  size = readLength();
        long ul   = 0;

        // A fifth, leading zero byte is how BER keeps an unsigned value with its top bit set
        // positive. For example, 00 FF FF FF FF is 4294967295, so the zero is skipped and the
        // event is logged.
        if (size > 4)
        {

          if (data[position] != 0)
          {

            throw new Asn1Exception(
              "Length of ASN.1 (COUNTER,GAUGE,TIMETICKS) greater than 4 octets");

          }
          else
          {

            SysInfo.getLog().info("ASN.1 InputStream contains a 4-byte integer whose length was set to 5-bytes");

            position++;
            size--;

          }

        } // if size > 4

        while (size-- > 0)
        {

          ul <<= 8;
          // Masking keeps each byte unsigned while accumulating big-endian, e.g. 01 00 gives 256.
          ul |= (data[position++] & 0xFF);

        }

        return new Long(ul);

      }
      else
      {

        throw new Asn1Exception("Type is not an ASN.1 (COUNTER,GAUGE,TIMETICKS)");

      }

    }
    catch (ArrayIndexOutOfBoundsException oob)
    {

      throw new EOFException();

    }

  } // readUnsigned32Bit


  private byte[]  data;
  /**
   * Index of the next unread byte, shared by all read methods.
   */
  private int     position;

} // class Asn1InputStream

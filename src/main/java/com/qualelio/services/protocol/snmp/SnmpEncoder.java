/*
 * Builds one BER-encoded SNMP message in a fixed 484-byte array, writing forward from pos and
 * leaving three-byte length fields as zero, then seeking back to rewrite them. The community/PDU
 * constructor lays down the message header, community and PDU header. encodeOIDWithValue and
 * encodeOIDWithNull then append varbinds and record each start in oidOffsets, and encodeRequestID
 * fills a reserved six-byte slot. prepareForNetwork must run last: it rewrites the message, PDU
 * and varbind-list lengths, may compact a SET PDU's length, and sets prepared so further appends
 * fail. The copying constructor splits a message by cloning the header and a run of its varbinds,
 * and getBytes and getLength hand the array and its used length to the sender.
 */
package com.qualelio.services.protocol.snmp;

import com.qualelio.util.Assert;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.StringTokenizer;

class SnmpEncoder
{
   /**
    * Upper bound on the whole encoded message; any write past it raises
    * ArrayIndexOutOfBoundsException, which encodeOIDWithValue turns into SnmpRequestFullException.
    */
   private static final int           BUFFER_SIZE = 484;
   /**
    * Caps the varbinds per message and sizes oidOffsets.
    */
   private static final int           MAX_OIDS    = 25;
   /**
    * BigInteger zero encodes to a single 0x00 content byte, so the version and error fields
    * written with it take exactly three bytes each.
    */
   private static BigInteger          ZERO        = new BigInteger("0");
   private byte[]                     buffer;
   private int                        pos;
   /**
    * Start offset in buffer of each varbind's SEQUENCE header, in order; the copying constructor
    * uses them to cut out a run of varbinds.
    */
   private int[]                      oidOffsets;
   private int                        oidCount;
   /**
    * Positions of headers rewritten after the varbinds are known; pduPos points at the PDU's
    * length field itself, just after its tag.
    */
   private int                        messagePos;
   private int                        pduPos;
   private int                        requestIdPos;
   private int                        varBindsPos;
   private boolean                    fixupEnabled = true;
   /**
    * Stays -1 until a constructor sets or copies it; it is both the tag written and the switch for
    * the SET length fixup.
    */
   private byte                       pduType      = -1;
   /**
    * Once true, lengths are final and the encode methods assert instead of appending.
    */
   private boolean                    prepared     = false;

   SnmpEncoder()
   {
      buffer = new byte[BUFFER_SIZE];
      oidOffsets = new int[MAX_OIDS];
      pos = 0;
      // Boolean.getBoolean is true only when the system property nocmufixup equals "true" ignoring
      // case; then SET PDUs keep their three-byte length field.
      fixupEnabled = !(Boolean.getBoolean("nocmufixup"));
   }

   /**
    * Builds a message holding varbinds start to start + pieceCount - 1 of original: header bytes
    * are copied as they are, then the selected varbind bytes right after them. prepared is not
    * copied, so prepareForNetwork must run again to fix the copied lengths.
    */
   SnmpEncoder(SnmpEncoder original, int start, int pieceCount)
   {
      this();
      pduType = original.pduType;
      messagePos = original.messagePos;
      pduPos = original.pduPos;
      requestIdPos = original.requestIdPos;
      varBindsPos = original.varBindsPos;

      System.arraycopy(original.oidOffsets, start, oidOffsets, 0, pieceCount);
      if (start != 0)
      {
         // Shifts the copied offsets so the first lands where original's first did. Example:
         // offsets 30, 45, 62 with start 1 and pieceCount 2 give offset 15 and new offsets 30, 47.
         int offset = original.oidOffsets[start] - original.oidOffsets[0];
         for (int i = 0; i < pieceCount; i++)
         {
            oidOffsets[i] -= offset;
         }
      }

      oidCount = pieceCount;

      // varBindsPos + 4 is the first byte after the four-byte varbind-list header, so this copies
      // message, community and PDU header, including any request ID already written.
      System.arraycopy(original.buffer, 0, buffer, 0, (varBindsPos + 4));

      // The run ends at the next varbind's start, or at original.pos when it reaches the last one.
      // Continuing the example with pos 80: count is 80 - 45 = 35 and the new pos 30 + 35 = 65.
      int endPos = (original.oidCount == (start + pieceCount) ? original.pos : original.oidOffsets[start + pieceCount]);
      int count = endPos - original.oidOffsets[start];

      System.arraycopy(original.buffer, original.oidOffsets[start], buffer, (varBindsPos + 4), count);

      pos = (varBindsPos + 4) + count;
   }

   /**
    * Writes the fixed part of a request with every length and the request ID left to be filled in
    * later.
    */
   SnmpEncoder(String community, byte pduType)
   {
      this();

      this.pduType = pduType;

      messagePos = pos; // Write out the message header.
      writeSequenceHeader(0); // Leave room for minimum length
      writeInteger(ZERO); // Leave room for version.
      // Uses the platform default charset of String.getBytes.
      writeOctetString(community.getBytes());

      writeTag(pduType);

      pduPos = pos;
      writeFixedLength(0);

      requestIdPos = pos; // Write out the inside of the PDU header.
      // Skips six bytes for the request ID (INTEGER tag, length 4, four value bytes) written later
      // by encodeRequestID; until then they stay zero from the new array.
      pos += 6;
      writeInteger(ZERO); // Leave room for error status.
      writeInteger(ZERO); // Leave room for error index.

      varBindsPos = pos; // Write out the new VarBind Sequence header.
      writeSequenceHeader(0); // Leave room header;
      // VarBinds are added to end of message
   }

   /**
    * Decodes a BER length at pos: short form is the byte itself, long form 0x80|n is followed by n
    * big-endian bytes. For 0x82 0x01 0x2C, lengthCount is 2 and the result is 300.
    */
   private int readLength(byte[] buffer, int pos)
   {
      int length = 0;

      if ((buffer[pos] & 0x80) != 0)
      {
         int lengthCount = buffer[pos] & 0x7f;

         // Lengths longer than four bytes would overflow an int, so they are refused.
         if (lengthCount > 4)
         {
            throw new IllegalArgumentException("Length fields of " + lengthCount + " bytes  not supported");
         }

         pos++;

         while (lengthCount > 0)
         {
            length = ((length << 8) | ((int) buffer[pos++]) & 255);
            lengthCount--;
         }
      }
      else
      {
         length = buffer[pos];
      }

      return length;
   }

   private final void writeInteger(BigInteger value)
   {
      writeTag(SnmpConstants.ASN_INTEGER); // INTEGER
      // toByteArray gives minimal two's-complement bytes, so 255 becomes 00 FF and still reads as
      // positive.
      byte[] valueBytes = value.toByteArray();
      writeLength(valueBytes.length);
      System.arraycopy(valueBytes, 0, buffer, pos, valueBytes.length);
      pos += valueBytes.length;
   }

   private void writeIpAddress(byte[] addressBytes)
   {
      writeTag(SnmpConstants.ASN_IPADDRESS); // IpAddress
      writeLength(addressBytes.length);
      System.arraycopy(addressBytes, 0, buffer, pos, addressBytes.length);
      pos += addressBytes.length;
   }

   /**
    * Uses the shortest BER length form: 100 gives 0x64, 200 gives 0x81 0xC8, 300 gives 0x82 0x01
    * 0x2C.
    */
   private final void writeLength(int length)
   {
      if (length < 0x80)
      {
         buffer[pos++] = (byte) length;
      }
      else if (length <= 0xff)
      {
         buffer[pos++] = (byte) 0x81;
         buffer[pos++] = (byte) (length & 0xff);
      }
      else
      {
         buffer[pos++] = (byte) 0x82;
         buffer[pos++] = (byte) ((length >> 8) & 0xff);
         buffer[pos++] = (byte) (length & 0xff);
      }
   }

   // Always uses the two-byte long form so the field can be rewritten in place later.
   private final void writeFixedLength(int length)
   {
      buffer[pos++] = (byte) 0x82;
      buffer[pos++] = (byte) ((length >> 8) & 0xff);
      buffer[pos++] = (byte) (length & 0xff);
   }

   /**
    * Always four bytes, tag plus three-byte length; the "- 4" in every header rewrite subtracts
    * exactly this.
    */
   private final void writeSequenceHeader(int length)
   {
      writeTag(SnmpConstants.ASN_SEQUENCE); // SEQUENCE
      writeFixedLength(length);
   }

   private final void writeNull()
   {
      writeTag(SnmpConstants.ASN_NULL); // NULL
      writeLength(0);
   }

   /**
    * The first two arcs are merged as first * 40 + second, and each sub-identifier is written in
    * base 128, big-endian, with bit 0x80 set on all but its last byte. The length is rewritten
    * once the content size is known.
    */
   private final void writeOid(String oid)
   {
      writeTag(SnmpConstants.ASN_OID); // OBJECT IDENTIFIER
      int oidPos = pos;
      long subId;
      int length = 0;
      int oidTokens = 0;
      int octets;

      writeFixedLength(0);

      StringTokenizer tokens = new StringTokenizer(oid, ".");
      oidTokens = tokens.countTokens();

      // With fewer than two arcs, such as "1", nothing is written and the content length stays 0.
      if (oidTokens < 2)
      {
         oidTokens = 0;
      }
      else
      {
         subId = (Long.parseLong(tokens.nextToken()) * 40) + Long.parseLong(tokens.nextToken());
         // Clears the sign bit so a negative arc becomes a large positive value instead of passing
         // every threshold test.
         subId &= Long.MAX_VALUE;
         oidTokens -= 2;

         // The first two sub-identifiers are combined into one value
         if (subId < (1 << 28))
         { // 0xfffffff
            // The nested tests count the 7-bit groups needed: below 2^7 one octet, below 2^14 two,
            // and so on up to nine for the 63 bits left after masking.
            if (subId < (1 << 14))
            { // 0x3fff
               if (subId < (1 << 7))
               { // 0x7f
                  octets = 1;

               }
               else
               {
                  octets = 2;
               }
            }
            else
            {
               if (subId < (1 << 21))
               { // 0x1fffff
                  octets = 3;
               }
               else
               {
                  octets = 4;
               }
            }
         }
         else
         {
            if (subId < (1L << 49))
            { // 0x1ffffffffffffL
               if (subId < (1L << 35))
               { // 0x7ffffffffL
                  octets = 5;
               }
               else
               {
                  if (subId < (1L << 42))
                  { // 0x3ffffffffffL
                     octets = 6;
                  }
                  else
                  {
                     octets = 7;
                  }
               }
            }
            else
            {
               if (subId < (1L << 56))
               { // 0xffffffffffffffL
                  octets = 8;
               }
               else
               {
                  octets = 9;
               }
            }
         }

         // All bits in the first byte <= 0x7f
         if (octets == 1)
         {
            buffer[pos++] = (byte) (subId & 0x7f);
         }
         else
         { // Everything else
            // Emits the high groups first. Example: 300 needs two octets, so shift 7 gives (300 >>
            // 7) | 0x80 = 0x82, then 300 & 0x7f = 0x2C.
            int shift = 7 * (octets - 1);
            for (; shift >= 7; shift -= 7)
            {
               buffer[pos++] = (byte) (((subId >> shift) & 0x7f) | 0x80);
            }
            buffer[pos++] = (byte) (subId & 0x7f);
         }

         length += octets;
      }

      while (oidTokens-- > 0)
      {
         subId = Long.parseLong(tokens.nextToken()) & 0x7fffffffffffffffL;

         if (subId < (1 << 28))
         { // 0xfffffff
            if (subId < (1 << 14))
            { // 0x3fff
               if (subId < (1 << 7))
               { // 0x7f
                  octets = 1;

               }
               else
               {
                  octets = 2;
               }
            }
            else
            {
               if (subId < (1 << 21))
               { // 0x1fffff
                  octets = 3;
               }
               else
               {
                  octets = 4;
               }
            }
         }
         else
         {
            if (subId < (1L << 49))
            { // 0x1ffffffffffffL
               if (subId < (1L << 35))
               { // 0x7ffffffffL
                  octets = 5;
               }
               else
               {
                  if (subId < (1L << 42))
                  { // 0x3ffffffffffL
                     octets = 6;
                  }
                  else
                  {
                     octets = 7;
                  }
               }
            }
            else
            {
               if (subId < (1L << 56))
               { // 0xffffffffffffffL
                  octets = 8;
               }
               else
               {
                  octets = 9;
               }
            }
         }

         // All bits in the first byte <= 0x7f
         if (octets == 1)
         {
            buffer[pos++] = (byte) (subId & 0x7f);
         }
         else
         {
            int shift = 7 * (octets - 1);
            for (; shift >= 7; shift -= 7)
            {
               buffer[pos++] = (byte) (((subId >> shift) & 0x7f) | 0x80);
            }
            buffer[pos++] = (byte) (subId & 0x7f);
         }

         length += octets;
      }

      // Seeks back to rewrite the length field and returns to the end; the length counts only
      // sub-identifier bytes.
      int savePos = pos;
      pos = oidPos;
      writeFixedLength(length);
      pos = savePos;
   }

   private void writeOctetString(byte[] value)
   {
      writeTag(SnmpConstants.ASN_OCTSTR); // OCTET STRING
      writeLength(value.length);
      System.arraycopy(value, 0, buffer, pos, value.length);
      pos += value.length;
   }

   private void writeOpaque(byte[] value)
   {
      writeTag(SnmpConstants.ASN_OPAQUE); // Opaque
      writeLength(value.length);
      System.arraycopy(value, 0, buffer, pos, value.length);
      pos += value.length;
   }

   private final void writeSequence(int length)
   {
      writeTag(SnmpConstants.ASN_SEQUENCE); // SEQUENCE
      writeLength(length);
   }

   private final void writeTag(byte tag)
   {
      buffer[pos++] = tag;
   }

   /**
    * Writes an unsigned 32-bit value with the given tag in the fewest content bytes whose top bit
    * is clear. Example: 200 is above 0x7f, so length 2 gives 00 C8; 0xFFFFFFFF arrives as int -1,
    * so length 5 gives 00 FF FF FF FF.
    */
   private final void writeCounter(byte ber_type, Long counter)
   {
      long highBits = counter.longValue() & 0xffffffff00000000L;

      // Values needing more than 32 bits fail the assertion before anything is written.
      Assert.isTrue(highBits == 0, "Value for type 0x" + Integer.toHexString(ber_type) + " too big: " + counter.toString());

      int length;
      int value = counter.intValue();

      writeTag(ber_type);

      // A negative int means bit 31 was set, which needs a leading zero byte to read back as
      // positive.
      if (value < 0)
      {
         length = 5;
      }
      else if (value > 0x7fffff)
      {
         length = 4;
      }
      else if (value > 0x7fff)
      {
         length = 3;
      }
      else if (value > 0x7f)
      {
         length = 2;
      }
      else
      {
         length = 1;
      }

      writeLength(length);

      if (length == 5)
      {
         buffer[pos++] = 0;
         length--;
      }

      while (length > 0)
      {
         buffer[pos++] = (byte) ((value >>> (8 * (length - 1))) & 0xff);
         length--;
      }

   }

   /**
    * Rewrites the PDU length set by prepareForNetwork in its shortest form and slides everything
    * after it down by the bytes saved. Example: content length 100 fits one byte, so diff is 2;
    * 200 takes 0x81 0xC8, diff 1; 300 keeps three bytes and nothing moves. Only the PDU length
    * shrinks; the other length fields stay three bytes.
    */
   private void shrinkLengthField()
   {
      if (fixupEnabled && (pduType == SnmpConstants.SNMP_SET)) // SetRequest PDU
      {
         int oldPduLength = readLength(buffer, pduPos);
         // The length field at pduPos is three bytes, so the request ID starts at pduPos + 3.
         int oldBindsHeader = pduPos + 3;
         int varBinds = pos - oldBindsHeader;
         int preEndingPos = pos;
         pos = pduPos;

         writeLength(oldPduLength);

         int diff = oldBindsHeader - pos;

         if (diff > 0)
         {
            // arraycopy handles overlapping ranges as if through a temporary copy, so shifting
            // down within buffer is correct.
            System.arraycopy(buffer, oldBindsHeader, buffer, pos, varBinds);
            requestIdPos -= diff;
            varBindsPos -= diff;

            // This is the new end of the message; since messagePos is 0, end - 4 is the message
            // content length.
            int newPduLength = pos + varBinds;
            pos = messagePos;
            writeSequenceHeader(newPduLength - 4);
            pos = newPduLength;
         }
         else
         {
            // No bytes saved, so the end position is restored unchanged.
            pos = preEndingPos;
         }
      }
   }

   // called by Snmp Invoice
   final void encodeOIDWithNull(String oid) throws SnmpRequestFullException
   {
      // The assertion rejects changes once prepareForNetwork has fixed the lengths.
      Assert.isFalse(prepared, "Already prepped for network -- No changes allowed");

      try
      {
         encodeOIDWithValue(oid, SnmpConstants.ASN_NULL, null);
      }
      catch (SnmpUnsupportedTypeException x)
      {
         // This will NEVER happen.
         throw new InternalError("Failed to Encode ASN_NULL");
      }
   }

   // Called by SnmpInvoice
   final void encodeOIDWithValue(String oid, byte syntaxValue, Object value) throws SnmpRequestFullException,
         SnmpUnsupportedTypeException
   {
      Assert.isFalse(prepared, "Already prepped for network -- No changes allowed");

      // Set once the varbind is fully written; otherwise the write position
      // is rolled back in the finally block.
      boolean isGood = false;

      if (oid == null)
      {
         throw new IllegalArgumentException("OID is null");
      }

      // Make sure the arrays have enough room to hold another request.
      if (oidCount == MAX_OIDS)
      {
         // Checked before writing so oidOffsets never overflows; a full buffer is caught later
         // through the array exception.
         throw new SnmpRequestFullException();
      }

      // Start of this varbind, used both to roll back on failure and to record in oidOffsets.
      int oidPos = pos;

      try
      {
         /*
          * The varbind is written out in the same order in which it needs to
          * appear in the packet. Its sequence length isn't available yet, so
          * we leave it blank and go back to fill it in afterwards.
          */

         writeSequenceHeader(0);
         writeOid(oid);

         try
         {
            switch (syntaxValue)
            {
               case SnmpConstants.ASN_NULL: // NULL
               {
                  writeNull();
                  break; // SNMP Manager requests
               }

               case SnmpConstants.ASN_OCTSTR: // OCTET STRING
               {
                  writeOctetString((byte[]) value);
                  break;
               }

               case SnmpConstants.ASN_OID: // OBJECT IDENTIFIER
               {
                  writeOid((String) value);
                  break;
               }

               case SnmpConstants.ASN_OPAQUE: // Opaque
               {
                  writeOpaque((byte[]) value);
                  break;
               }

               case SnmpConstants.ASN_INTEGER: // INTEGER
               {
                  writeInteger((BigInteger) value);
                  break; // SNMP Manager requests
               }

               case SnmpConstants.ASN_IPADDRESS: // IpAddress
               {
                  if (value instanceof byte[])
                  {
                     writeIpAddress((byte[]) value);
                  }
                  else
                  {
                     writeIpAddress(((InetAddress) value).getAddress());
                  }
                  break;
               }

               case SnmpConstants.ASN_COUNTER: // Counter
               case SnmpConstants.ASN_GAUGE: // Gauge
               case SnmpConstants.ASN_TIMETICKS: // TimeTicks
               {
                  if (value instanceof java.lang.Integer)
                  {
                     // An Integer is read as unsigned 32 bits, so -1 becomes 4294967295 and
                     // writeCounter encodes it in five bytes.
                     long unsignedValue = 0xffffffffL
                           & ((long) ((java.lang.Integer) value).intValue());

                     writeCounter(syntaxValue, new Long(unsignedValue));
                  }
                  else
                  {
                     writeCounter(syntaxValue, (Long) value);
                  }

                  break;
               }

                  // Currently Unsupported
               default:
               {
                  throw new SnmpUnsupportedTypeException("Type = " + syntaxValue);
               }
            }
         }
         catch (ClassCastException x)
         {
            // A value of the wrong class for the type, such as a String for OCTET STRING, is
            // reported as an illegal argument; the finally block discards the partial varbind.
            throw new IllegalArgumentException(value.getClass().toString() + " not valid for type " + syntaxValue);
         }

         int end = pos;

         // Rewrites this varbind's SEQUENCE length: everything after its four-byte header.
         pos = oidPos;
         writeSequenceHeader(end - oidPos - 4);
         pos = end;

         // Recorded only after a complete write, so oidOffsets lists whole varbinds.
         oidOffsets[oidCount++] = oidPos;

         // If we get this far, everything's fine.
         isGood = true;
      }
      catch (ArrayIndexOutOfBoundsException x)
      {
         throw new SnmpRequestFullException();
      }
      finally
      {
         if (!isGood)
         {
            // Any exception, including SnmpUnsupportedTypeException and NumberFormatException,
            // rewinds pos so the message ends after the last complete varbind; bytes past pos are
            // left but ignored.
            pos = oidPos;
         }
      }
   }

   /**
    * Writes the request ID into the slot reserved by the constructor, always as four big-endian
    * bytes so it fills exactly six; the local pos leaves the write position alone. It does not
    * check prepared. Example: 258 gives 02 04 00 00 01 02.
    */
   final void encodeRequestID(int requestID)
   {
      int pos = requestIdPos;

      buffer[pos++] = SnmpConstants.ASN_INTEGER; // INTEGER
      buffer[pos++] = (byte) 4;
      buffer[pos++] = (byte) ((requestID >> 24) & 0xff);
      buffer[pos++] = (byte) ((requestID >> 16) & 0xff);
      buffer[pos++] = (byte) ((requestID >> 8) & 0xff);
      buffer[pos++] = (byte) (requestID & 0xff);
   }

   /**
    * Returns the internal array itself, including unused bytes past getLength(); later writes show
    * through.
    */
   byte[] getBytes()
   {
      return buffer;
   }

   int getLength()
   {
      return pos;
   }

   /**
    * Rewrites all three length fields from the final end position; a second call returns at once.
    */
   final void prepareForNetwork()
   {
      if (prepared)
      {
         return; // Else go back and update message lengths
      }

      //--
      //-- Save the current write position
      //--
      int currentPos = pos;

      //--
      //-- Re-write the header length
      //--
      pos = messagePos;
      writeSequenceHeader(currentPos - messagePos - 4);

      //--
      //-- Set the PDU's length
      //--
      pos = pduPos;
      // pduPos is the length field itself, so only its own three bytes are excluded, unlike the
      // four-byte SEQUENCE headers.
      writeFixedLength(currentPos - pduPos - 3);

      //--
      //-- Set the VarBinds sequence length
      //--
      pos = varBindsPos;
      writeSequenceHeader(currentPos - varBindsPos - 4);

      //--
      //-- Restore the current write position
      //--
      pos = currentPos;

      if (fixupEnabled && (pduType == SnmpConstants.SNMP_SET))
      {
         shrinkLengthField();
      }

      prepared = true;
   }
}

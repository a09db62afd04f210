package com.qualelio.services.protocol.snmp;

import java.net.InetAddress;

/** 
    SnmpInvoice is a class that holds all of the information that needs to be sent 
	in order to send a packet. It also defines a couple of helper methods such 
	as timeout() which is used to let the Invoice know that it timed out. (That it has 
	to decrement the number of retries left.) SnmpInvoice has a pointer to each clerk 
	that provided data for this packet.
	
	The SnmpInvoice contains an encoded byte stream of all the packet information 
	so the sender doesn't have to know how to format things.

	The SnmpEncoder class performs the encoding of the SNMP message, including the 
	community and the variable bindings, while the SnmpInvoice stores the clerks 
	and the transport settings.

*/

class SnmpInvoice
{
   /**
    * Equals the encoder's MAX_OIDS, so clerk i matches varbind i.
    */
   private static final int  MAX_CLERKS = 25;

   private InetAddress       host;
   private int               port;
   private int               timeout;
   private int               retries;
   private SnmpEncoder       encoder;               // contains the encoded bytes for this packet
   private SnmpClerk[]       clerks = new SnmpClerk[MAX_CLERKS];
   private int               clerkCount = 0;
   private boolean           breakable;

   private SnmpInvoice()
   {}

   /**
    * Slices clerks and varbinds with the same start and count so their indexes stay aligned.
    * retries carries over the count still left.
    */
   SnmpInvoice( SnmpInvoice original, int start, int pieceCount )
   {
      this();

      host      = original.host;
      port      = original.port;
      timeout   = original.timeout;
      retries   = original.retries;

      encoder = new SnmpEncoder( original.encoder, start, pieceCount );

      System.arraycopy( original.clerks, start, clerks, 0, pieceCount );

      clerkCount = pieceCount;
      breakable  = original.breakable;
   }

   /**
    * Note the order: retries comes before timeout.
    */
   SnmpInvoice( InetAddress host,        // host
                int         port,        // port
                int         retries,     // retries
                int         timeout,     // timeout
                String      community,   // community
                byte        pduType,     // PDU Type
                boolean     breakable
              )
   {
      this();

      this.host      = host;
      this.port      = port;
      this.retries   = retries;
      this.timeout   = timeout;
      this.breakable = breakable;

      this.encoder = new SnmpEncoder(community, pduType);
   }

   /**
    * SnmpInvoice has a list of all the varbinds that will be filled
    * by the requests from their respective clerks. This method adds 
    * a new varbind to this list. The embedded encoder is used to
    * perform the actual encoding of the OID with a NULL value.
    */
   void addInspector( SnmpClerk clerk, String oid ) throws SnmpRequestFullException
   {
      if( clerkCount == MAX_CLERKS )
      {
         throw new SnmpRequestFullException();
      }

	   // Encoding comes first. If it throws, no clerk is recorded and the counts stay equal.
	   encoder.encodeOIDWithNull( oid);

      clerks[clerkCount++] = clerk;
   }

   void addModifier( SnmpClerk clerk, String oid, byte typeValue, Object val )
   throws SnmpRequestFullException, SnmpUnsupportedTypeException
   {
	   // There is no clerk-count check here. The encoder's limit of 25 throws before the clerks
	   // array can overflow.
	   encoder.encodeOIDWithValue( oid, typeValue, val );

	   clerks[clerkCount++] = clerk;
   }

   /**
    * Only the first getNumClerks() entries are set.
    */
   public SnmpClerk[] getClerks()
   { return clerks; }
   
   public SnmpEncoder getEncoder()
   { return encoder; }
   
   public InetAddress getHost()
   { return host; }

   public int getNumClerks()
   { return clerkCount; }

   public int getPort()
   { return port; }

   public int getRetriesLeft()
   { return retries; }

   public int getTimeout()
   { return timeout; }

   public boolean okayToBreakUpShipment()
   {
      return breakable;
   }

   /**
    * Stops at zero.
    */
   public void timeout()
   { if (retries > 0) retries--; }
}

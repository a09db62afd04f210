package com.qualelio.services.protocol.snmp;

import com.qualelio.util.concurrency.ThreadResource;
import com.qualelio.util.ds.Pair;
import com.qualelio.util.log.SysInfo;

import java.net.InetAddress;
import java.util.Vector;

/**
 * SnmpInspectionClerk is used to deal with GET or GET_NEXT
 * requests from customers. Since a GET or GET_NEXT 
 * request only involves one OID, the SnmpInspectionClerk 
 * doesn't have to worry about filling requests efficiently. 
 * It simply passes on the request to a SnmpShipper. The 
 * SnmpInspectionClerk then waits for the return of the packet 
 * response, which triggers the sending of the response data
 * back to the requesting customer(s).
 */ 
class SnmpInspectionClerk     
implements Runnable, SnmpClerk
{
   /** reference to the shipper that will send the packet
       for an invoice created by this clerk.
   */
   private SnmpShipper           shipper;
   private InetAddress           host;
   private int                   port;
   private int                   timeout;
   private int                   retries;
   private byte                  version;
   private String                community;
   private String                oid;
   /**
    * Time the last shipment reply arrived. It is 0 until the first reply.
    */
   private long 					      cacheTime;
   private Vector                customers;
   private boolean               pending;
   private boolean               goodShipment;
   private int                   errorStatus;
   private SnmpVarBind           varBind;
   private long                  latestTimestamp = 0;

   /**
    * Runs once at class load, so all clerks share one pool.
    */
   static
   {
      /* Allocate one pool of clerks for EVERYTHING.
       */
      ThreadResource.allocatePool(SnmpClerk.POOL_NAME, 
                                  SnmpClerk.POOL_NUM_THREADS, 
                                  SnmpClerk.POOL_THREAD_PRIORITY);
   }

   SnmpInspectionClerk( SnmpShipper shipper,
                        InetAddress host,
                        int port,
                        int timeout,
                        int retries,
                        byte version,
                        String community,
                        String oid
                      )
   {
      SysInfo.getLog().debug(
         "SnmpInspectionClerk(" 
            + shipper + ","
            + host + ","
            + port + ","
            + timeout + ","
            + retries + "," 
            + version + "," 
            + community + ","
            + oid 
            + ") : ENTERING"
      );

      this.shipper   = shipper;
      this.host      = host;
      this.port      = port;
      this.timeout   = timeout;
      this.retries   = retries;
      this.version   = version;
      this.community = community;
      this.oid       = oid;

      customers      = new Vector();
      
      SysInfo.getLog().debug(
         "SnmpInspectionClerk(" 
            + shipper + ","
            + host + ","
            + port + ","
            + timeout + ","
            + retries + "," 
            + version + "," 
            + community + ","
            + oid 
            + ") : LEAVING"
      );
   }

   /**
    *  Add a customer that is requesting the value of this varbind. If
    *  cache is "valid", value is returned immediately; else, a shipper
    *  is called to ship an inspection invoice.
    */
   synchronized void addCustomer( SnmpCustomer customer, int varBindID, long lastValueTimeStamp )
   {
      SysInfo.getLog().debug(
         "SnmpInspectionClerk.addCustomer(" 
            + customer + ","
            + varBindID + ","
            + lastValueTimeStamp
            + ") : ENTERING"
      );

      // Keeps the largest timestamp seen. staleClerk uses it.
      if( lastValueTimeStamp > latestTimestamp )
      {
         latestTimestamp = lastValueTimeStamp;
      }

   	//--
   	//-- Is this varbind pending ?
   	//--	
   	if( pending == false )
   	{
      	//--
         //-- Decide whether the value stored in CACHE can be used.
      	//-- 
      	if( (System.currentTimeMillis() - lastValueTimeStamp) >= cacheTime )
      	{
        	   /* The cached value can't be used, so ship a new
	           * inspection invoice.
	          */ 
            SysInfo.getLog().info( "Cache MISS for OID: " + oid );

            // Set before shipping so customers who arrive before the reply join the waiting list
            // instead of shipping again. While cacheTime is 0, any timestamp not in the future is
            // a miss.
            pending = true;

        	   shipper.shipInspector( this, host, port, timeout, retries, version, community, oid );

	         customers.addElement( new Pair( customer, new Integer( varBindID ) ) );
      	}
      	else
      	{
            SysInfo.getLog().info( "Cache HIT for OID: " + oid );

         	//--
				//-- no further progress is necessary. 
				// then immediately deliver it as a response 
				// to customer that requested it.
				//-- 
            customers.addElement( new Pair( customer, new Integer( varBindID ) ) );

         	// run delivers the result of the last reply to everyone now listed, including this
         	// customer.
         	ThreadResource.allocateResource( "SnmpClerkPool", this );
      	}
   	}
   	else
   	{
        	//--
         //-- The shipment has not been received. 
         //-- Add this customer to wait for its receipt.
         //--
         customers.addElement( new Pair( customer, new Integer( varBindID ) ) );
   	}

      SysInfo.getLog().debug(
         "SnmpInspectionClerk.addCustomer(" 
            + customer + ","
            + varBindID + ","
            + lastValueTimeStamp
            + ") : LEAVING"
      );
   }

   /**
    * Check to see if its cache of the value is up-to-date with
    * the current timestamp.
    */
   synchronized boolean cachedValueOutdated( long currentTime )
   {
      // True only when a reply has been recorded, nothing is pending, and the reply time is
      // earlier than currentTime.
      return (!pending) && (cacheTime != 0) && (cacheTime < currentTime);
   }

   public synchronized void receiveBadShipment( int errorStatus )
   {
      SysInfo.getLog().debug(
         "SnmpInspectionClerk.receiveBadShipment(" 
            + errorStatus
            + ") : ENTERING"
      );

      //--
      //-- Store the current time for comparison against future times
   	//--
      cacheTime = System.currentTimeMillis();

      //--
      //-- This request failed
      //--
      goodShipment = false;

      //-- 
      //-- We no longer need to wait on this request
      //--
      pending = false;

      // State is set before scheduling. run also locks this clerk, so it sees these values.
      this.errorStatus = errorStatus;

      ThreadResource.allocateResource( "SnmpClerkPool", this);

      SysInfo.getLog().debug(
         "SnmpInspectionClerk.receiveBadShipment(" 
            + errorStatus
            + ") : LEAVING"
      );
   }

   /** Stores the shipped varbind as the single result of this clerk
    * and schedules its delivery to the waiting customers.
    * @param shippedVarBind
    */
   public synchronized void receiveGoodShipment( SnmpVarBind shippedVarBind )
   {
      //--
      //-- Store the current time for comparison against future times
	   //--
      cacheTime = System.currentTimeMillis();

      //--
      //-- This request succeeded
      //--
      goodShipment = true;

      //--
      //-- Stop waiting for it
      //--
      pending = false;

      varBind = shippedVarBind;

      //--
      //-- Deliver the successful order to the customer.
      //--
      ThreadResource.allocateResource( "SnmpClerkPool", this );
   }

   /**
    * Send each customer waiting for this varbind a copy of the varbind,
    * or the error status if the shipment failed.
    */ 
   public void run()
   {
      SysInfo.getLog().trace( "SnmpInspectionClerk.run() : ENTERING" );

      // Copy the data out of the object -- this fixes a 
      // synchronization problem.
      boolean goodShipmentCopy;
      int     errorStatusCopy;
      Pair[]  customersCopy;
      SnmpVarBind varBindCopy;
      
      // Snapshots and clears the list under the lock, so each customer is served once. Callbacks
      // then run without holding the clerk's monitor.
      synchronized( this )
      {
         customersCopy      = new Pair[ customers.size() ];
         
         customers.copyInto( customersCopy);
         
         customers.removeAllElements();
         
         errorStatusCopy    = errorStatus;
         goodShipmentCopy = goodShipment;
         varBindCopy        = varBind;
      }
      
      //--
      //-- Deliver the shipment or its failure to each customer.
      //--
      if( goodShipmentCopy == true)
      {
         //-- Process the successful shipments
         for( int i = 0; i < customersCopy.length; i++)
         {
            ((SnmpCustomer)customersCopy[i].first).deliverSuccessfulOrder(
               (Integer)customersCopy[i].second,
               varBindCopy
            );
         }
      }
      else
      {
         for( int i = 0; i < customersCopy.length; i++)
         {
            ((SnmpCustomer)customersCopy[i].first).deliverFailedOrder(
               (Integer)customersCopy[i].second,
               errorStatusCopy
            );
         }
      }

      SysInfo.getLog().trace( "SnmpInspectionClerk.run() : LEAVING" );
   }

   /** 
    * Check to see if this clerk is stale, that is to say that it is not
    * pending and its cached value is older than the expire limit.
    */       
   synchronized boolean staleClerk()
   { 
      // The window is factor * latestTimestamp when that exceeds floor * 1000, otherwise floor *
      // 1000.
      long timeToRemoveThisClerk = latestTimestamp;
      
      if( (SnmpServiceConfiguration.c_cacheExpireFactor * timeToRemoveThisClerk) 
         > (SnmpServiceConfiguration.c_cacheExpireFloor * 1000) )
      {
         timeToRemoveThisClerk *= SnmpServiceConfiguration.c_cacheExpireFactor;
      }
      else
      {
         timeToRemoveThisClerk = (SnmpServiceConfiguration.c_cacheExpireFloor * 1000);
      }

      // Never stale while a request is pending or before the first reply.
      return (!pending) && (cacheTime != 0) &&
             (cacheTime + timeToRemoveThisClerk < System.currentTimeMillis());
   }
}

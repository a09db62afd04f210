package com.qualelio.services.protocol.snmp;

/**
 *
 * Interface for clients that want to send SNMP requests to agents
 *
 *****************************************************************************/

interface SnmpClerk
{

  public static final String POOL_NAME = "SnmpClerkPool";
  public static final int   POOL_THREAD_PRIORITY = 5;
  public static final int   POOL_NUM_THREADS     =
    SnmpServiceConfiguration.c_clerkThreadPool;

  /**
   *
   * Receive an SnmpVarBind from a get, getNext, or set request.
   *
   * @param varBind      SnmpVarBind from any get, getNext, or set request
   *
   **************************************************************************/

  void receiveGoodShipment(SnmpVarBind varBind);

  /**
   *
   * Signals a timeout or other problem (ie. no such name).
   *
   * @param errorStatus  The SNMP status error code
   *
   **************************************************************************/

  void receiveBadShipment(int errorStatus);

} // interface SnmpClerk

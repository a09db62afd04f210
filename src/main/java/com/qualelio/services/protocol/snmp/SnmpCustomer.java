package com.qualelio.services.protocol.snmp;

/**
 * Receives the results of inspection and modification orders. Each variable of an order is
 * delivered once, on a thread of the clerk pool, with index = the order's first index + its
 * position in the order.
 */
public interface SnmpCustomer
{
  /**
   * @param index the variable's index in the order
   * @param varBind the name, type and value the agent returned
   */
  public void deliverSuccessfulOrder(int index, SnmpVarBind varBind);

  /**
   * @param index the variable's index in the order
   * @param status SNMP error status 1-5, or 112-117 for the service's own errors
   * (see SnmpConstants)
   */
  public void deliverFailedOrder(int index, int status);
}

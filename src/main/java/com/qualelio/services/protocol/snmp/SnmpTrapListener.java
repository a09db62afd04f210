package com.qualelio.services.protocol.snmp;

/**
 * Receives the traps that fit one of its profiles (SnmpService.addTrapListenerProfile). Called on
 * the receiving thread while the service is locked.
 */
public interface SnmpTrapListener
{
  public void trapReceived(SnmpTrapEvent event);
}

package com.qualelio.services.protocol.snmp;

/**
 * Creates the trap profiles the service accepts (SnmpLocalInterfaces.getTrapProfileFactory).
 */
public interface SnmpTrapProfileFactory
{
  /**
   * @param port the UDP port on which the profile asks for traps
   * @return a new profile with empty lists (matching any trap on that port)
   */
  public SnmpTrapProfile createSnmpTrapProfile(int port);
}

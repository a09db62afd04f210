/*
 * Stand-in for the HP SIM client interface com.hp.svctools.hpsim.HPSIMConnectedCallback (maker's
 * library, not available): told when an HPSIMEndpoint has connected to its management server.
 */
package com.hp.svctools.hpsim;

public interface HPSIMConnectedCallback
{
  void HPSIMConnected();
}

/*
 * Called by cron each tick; throwing unregisters the client.
 */
package com.evnolia.ars;

public interface cronClient
{
	public void Strobe()  throws Exception;
}

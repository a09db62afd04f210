/*
 * A callback that receives a message together with a reader over its XML reply.
 */
package com.evnolia.ars.crs;

import java.io.BufferedReader;

public interface XMLreceiver {

	public void receiveXML(Message message, BufferedReader reply) throws Exception;

}

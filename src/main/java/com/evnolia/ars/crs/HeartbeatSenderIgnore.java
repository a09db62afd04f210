package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;

/**
 * Do-nothing version of the heartbeat sender, used when heartbeats are to be ignored.
 */

public class HeartbeatSenderIgnore extends HeartbeatSender {

	/**
	 * Simply logs that heartbeats are disabled instead of sending one.
	 */
	@Override
	protected void sendHeartbeat(boolean force) throws ARSException {
		// Replaces the worker, so Strobe, sendHeartbeat and sendForcedHeartbeat only log, and the
		// in-progress flag is never set.
		SystemLog.logger.fine("Heartbeats disabled. Not sending one.");
	}
}

package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.ARSdate;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.cron;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.util.Date;

/**
 * The class used to construct Heartbeat Messages.
 */
public class HeartbeatTable extends MessageTable {
	// Where:
	// HEARTBEAT_FREQUENCY the value in milliseconds of the heartbeat frequency
	// REPORTING_STATE ON if reporting is enabled,
	// OFF otherwise
	// LAST_HEARTBEAT_TIME date/time of last heartbeat
	// message published

	/**
	 * Creates a new heartbeat message and fills in appropriate values from the
	 * current environment.
	 * 
	 * @return A Message built from this table's current contents, and ready for
	 *         placing in an outbound queue.
	 * @exception ARSException
	 *                if this attempt to create the message fails.
	 */
	public Message createHeartbeatMessage() throws ARSException {
		// An ARSException for bad HEARTBEAT_UNITS is thrown partway through, and no message is
		// returned.
		setSystemName(getHostID());
		put("HEARTBEAT_FREQUENCY", getHeartbeatFrequency());
		put("HEARTBEAT_VERSION", "V5.1");
		put("LAST_HEARTBEAT_TIME", Settings.get(
				"LAST_HEARTBEAT_TIME").getStringValue());
		put("REPORTING_STATE", SenderThread.getEnabledState() ? "ON"
				: "OFF");

		// Heartbeats are addressed to /ms/heartbeat through CRSmain.distributor.
		return new Message(this, "/ms/heartbeat", CRSmain.distributor);
	}

	/**
	 * All heartbeat messages should be sent in the high-priority queue.
	 */
	@Override
	public boolean isHighPriority() {
		return true;
	}

	/**
	 * All heartbeat messages should be sent always, no matter what.
	 */
	@Override
	public boolean isForced() {
		return true;
	}

	/**
	 * Special override used for generating log messages out of heartbeat
	 * messages.
	 */
	@Override
	public Object[] getSignificantData() {
		Date now = new Date();

		// The array order is fixed: name, frequency, ON/OFF state, last heartbeat time, then the
		// current time.
		Object[] vars = { gets("SYSTEM_NAME"),
				gets("HEARTBEAT_FREQUENCY"),
				gets("REPORTING_STATE"), /* ON/OFF */
				new ARSdate(gets("LAST_HEARTBEAT_TIME"))
						.toFormatted(), new ARSdate(now).toFormatted() };

		return vars;
	}

	private static final long serialVersionUID = 7674502701241112589L;

	// Returns the value of the SYSTEM_NAME attribute that should be placed into
	// an outgoing heartbeat. Failures in creating the string will result in an
	// entry being placed in the log file, but the string "unknown host" will be
	// returned.
	private String getHostID() {
		String host = null;
		try {
			// In QSAP mode, unless the product is OSEM, the heartbeat is identified by the service
			// ID instead of the host name.
			if (CRSsettings.isModeQSAP() && !CRSsettings.isProductOSEM()) {
				host = CRSsettings.getServiceID();
			} else {
				host = EnvironmentInfo.getFullSystemName();
			}
		} catch (Exception e) {
			// Any failure is logged and replaced by "unknown host", so a heartbeat is still built.
			host = "unknown host";
			SystemLog.error(e);
		}
		return host;
	}

	// Do the heavy lifting for the HEARTBEAT_FREQUENCY attribute in outgoing
	// heartbeat messages. Returns a value multiplied up into milliseconds.
	private String getHeartbeatFrequency() throws ARSException {
		int frequency = Settings.get("HEARTBEAT_FREQUENCY")
				.getIntValue();
		int i = Settings.get("HEARTBEAT_UNITS").getIntValue();

		// The frequency is widened to long before multiplying. For example, 30 days gives
		// 2,592,000,000 ms, which exceeds the int range. 2 hours gives 7,200,000.
		if (i == 0) {
			return Long.toString((long) frequency * cron.MILLISECONDS_PER_MINUTE); // minute
		} else if (i == 1) {
			return Long.toString((long) frequency * cron.MILLISECONDS_PER_HOUR); // hour
		} else if (i == 2) {
			return Long.toString((long) frequency * cron.MILLISECONDS_PER_DAY); // day
		} else {
			// Only units 0 (minutes), 1 (hours) and 2 (days) are accepted.
			throw new ARSException("BAD_HB_UNITS_SETTING", Integer.toString(i));
		}
	}
}

package com.evnolia.ars.crs;

/**
 * Reports to a client that a heartbeat message has failed to arrive for a
 * specified system attached to this host.
 */
public class HeartbeatOverdueTable extends ProblemTable {

	/**
	 * Creates a new Heartbeat Overdue message for send to a client.
	 * 
	 * @param systemName
	 *            The full name of the system from which the heartbeat message is
	 *            expected.
	 * @param ip
	 *            IP address for the system in question.
	 */
	public Message createHeartbeatOverdueMsg(String systemName, String ip) {
		// Every field is put on the table before createNewProblemMsg, so the built message carries
		// the title, system name, IP and supporting data.
		put("CASE_TITLE", "Heartbeat Message Overdue");
		setSystemName(systemName);
		put("SYSTEM_IP", ip);
		addSupportingData(CRSmain.translator.localize1("HEARTBEAT_OVERDUE", systemName), systemName, null, null, null, null);
		// no problem id is passed here
		Message msg = createNewProblemMsg("1", null, "2");

		// set routing of message if mode = CRG
		if (CRSsettings.isModeCRG()) {
			// Only in CRG mode are SERVICE_IDENTIFIER and SA_NAME put, on the payload of the
			// message already built.
			MessageTable mt = msg.getPayload();
			mt.put("SERVICE_IDENTIFIER", systemName);
			String saName = CRSsettings.buildServiceAccessName(systemName);
			mt.put("SA_NAME", saName);
		}

		return msg;
	}

	private static final long serialVersionUID = -6332068949997697926L;

	@Override
	public String getProblemArea() {
		return "CRSM problem";
	}
}

/*
 * Routes queued messages between two child sender threads, one for ISEE and one for SMSPI, which
 * the constructor creates and starts. The constructor also reads a comma-separated list of
 * enterprise OIDs, and send uses it to pick the target for SNMP and CIM problem messages. Other
 * problem messages go to ISEE, and non-problem messages go to both threads. The communication
 * state is up only when both child threads report it up.
 */
package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.util.StringTokenizer;

public class ISEESMSPISenderThread extends SenderThread
{
	private SMSPISenderThread SMSPISenderThread;
	private ISEESenderThread ISEESenderThread;

	public ISEESMSPISenderThread (String folder, String name) throws ARSException
	{
		m_queue = new MessageQueue (folder, name);
		m_queueName = name;

		// StringTokenizer skips empty tokens, so an empty setting yields a zero-length array, and
		// then every parseable SNMP trap goes to SMSPI.
		String enterprises = Settings.get("ISEE_ENTERPRISE_OIDS").getStringValue();
		StringTokenizer strtok = new StringTokenizer(enterprises, ",");
		m_enterprises = new String[strtok.countTokens()];
		int i = 0;

		while (strtok.hasMoreTokens())
		{
			m_enterprises[i] = strtok.nextToken();
			i++;
		}

		m_forwardNotice = true;
		// Both child threads must exist before send runs, since send pushes to them without a null
		// check.
		ISEESenderThread = new ISEESenderThread("WCCP_CENTRAL_SERVER", "WCCP_PORT", "remote", "ISEE");
		ISEESenderThread.start();
		SMSPISenderThread = new SMSPISenderThread("SMSPI_SERVER", "SMSPI_PORT", "remote2", "SMSPI");
		SMSPISenderThread.start();
		setName ("ISEESMSPISenderThread");
	}

	// Problem messages go to ISEE unless they are SNMP events whose enterprise
	// is not in the configured list; those go to SMSPI. Other messages go to both.
	@Override
	protected boolean send (Message message)
	throws Exception
	{
		MessageTable table = message.getPayload();
		boolean ISEEMessage = true;

		if (table instanceof ProblemTable)
		{
			String eventId = table.gets("EVENT_ID");

			if (eventId.equals(MsgDefs.EVENT_ID_SNMP_TRAP) || eventId.equals(MsgDefs.EVENT_ID_CIM))
			{
				String SNMPEvent = table.get("SNMP_EVENT_ID");

				// "snmp_trap_" is 10 characters; for "snmp_trap_232.0_6" the text between it and
				// the next underscore is "232.0", which is cut at the dot to "232".
				if (SNMPEvent != null && SNMPEvent.length() > 10 && SNMPEvent.indexOf("snmp_trap_") == 0)
				{
					int tIndex = SNMPEvent.indexOf('_', 10);

					if (tIndex != -1)
					{
						String tEnterprize = SNMPEvent.substring(10, tIndex);

						if (-1 != (tIndex = tEnterprize.indexOf('.')))
						{
							tEnterprize = tEnterprize.substring(0, tIndex);
						}

						// Only a fully parsed enterprise can divert a message to SMSPI; malformed
						// IDs keep the ISEE default.
						ISEEMessage = false;

						for (int i = 0; i < m_enterprises.length; i++)
						{
							if (m_enterprises[i].equals(tEnterprize))
							{
								ISEEMessage = true;
								break;
							}
						}
					}
					else
					{
						SystemLog.error("Unexpected SNMPEvent form2");
					}
				}
				else
				{
					SystemLog.error("Unexpected SNMPEvent form1");
				}
			}

			if (ISEEMessage)
			{
				ISEESenderThread.push(message);
			}
			else
			{
				SMSPISenderThread.push(message);
			}
		}
		else
		{
			SMSPISenderThread.push(message);
			ISEESenderThread.push(message);
		}

		return false;
	}

	// Try to mark a queued problem message as stalled in Notifications. If that
	// succeeds, a local queue-full alert is sent and the message is not
	// treated as lost.
	@Override
	protected boolean isLost (Message message)
	{
		MessageTable table = message.getPayload();

		if (table instanceof ProblemTable)
		{
			String id = message.getValue("MESSAGE_ID");

			// The message counts as lost only when it has no id or its Notifications status cannot
			// be set to Stalled.
			if (id != null && CRSmain.notifications.updateStatus(id, "Stalled"))
			{
				SystemLog.info(CRSmain.translator.localize("STALLED_QUEUE_FULL"));
				Outbound.sendLocalAlert("QUEUE_FULL", m_queueName);
				return false;
			}
		}

		return true;
	}


	@Override
	public boolean getCommState()
	{
		// Reports false until both child threads exist.
		if (SMSPISenderThread != null && ISEESenderThread != null)
		{
			if (SMSPISenderThread.getCommState() && ISEESenderThread.getCommState())
			{

				return true;
			}
		}

		return false;
	}

	private String m_queueName = null;
	private String[] m_enterprises = null;

}

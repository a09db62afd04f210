/*
 * Plugin that sets up the HPSIM endpoint and wires the event receiver, event delivery and
 * service-event handlers to it. The constructor creates the endpoint shared through
 * CRSmain.s_hpsimEndpoint. insertPlugin starts the status sender and the monitor thread and
 * connects, and the endpoint's connected callback reconnects while the plugin is inserted. Call
 * status updates go to the status sender, filtered by STATUS unless the message carries a notice.
 */
package com.evnolia.ars.crs.ih.nimbus;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.EnvironmentInfo;
import com.evnolia.ars.crs.CRSmain;
import com.evnolia.ars.crs.CRSsettings;
import com.evnolia.ars.crs.IcallStatusUpdate;
import com.evnolia.ars.crs.Message;
import com.evnolia.ars.crs.Outbound;
import com.evnolia.ars.crs.ProblemTable;
import com.evnolia.ars.crs.managedentities.OsemManagedEntityFactory;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.plugins.Plugin;
import com.evnolia.ars.plugins.PluginFactory;
import com.evnolia.ars.plugins.PluginManager;
import com.evnolia.ars.settings.Settings;
import com.evnolia.ars.settings.StringSetting;
import com.hp.svctools.hpsim.HPSIMConnectedCallback;
import com.hp.svctools.hpsim.HPSIMEndpoint;
import com.hp.svctools.hpsim.HPSIMEventDelivery;

import java.io.File;
import java.util.logging.Logger;

public class NimbusIH implements Plugin, IcallStatusUpdate, HPSIMConnectedCallback
{
	/**
	 * Polls the endpoint's connection state on a one-second tick: every 300 ticks while connected
	 * and every 30 while not, with a first check straight away since count starts at 0. It exits
	 * when removePlugin clears m_pluginInserted, when the shared endpoint is null, or on
	 * interrupt.
	 */
	private class Simmon extends Thread
	{
		public Simmon()
		{
			setName("Sim Monitor");
		}

		@Override
		public void run()
		{
			int count = 0;

			boolean connected = false;
			while (m_pluginInserted && CRSmain.s_hpsimEndpoint != null)
			{
				if (connected && count % 300 == 0) // every 5 minutes
					connected = CRSmain.s_hpsimEndpoint.isConnected();
				else if (connected == false && count % 30 == 0)
					connected = CRSmain.s_hpsimEndpoint.isConnected();

				try
				{
					synchronized (m_simmon)
					{
						Thread.sleep(1000L);
						count++;
					}
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}

	}

	private Simmon						m_simmon			= null;
	private NimbusEventXMLNotification	m_eventReciever		= null;
	private HPSIMEventDelivery			m_eventDelivery		= null;
	private NimbusServiceEvent			m_serviceEvent		= null;
	private NimbusStatusSenderThread	m_statusThread		= null;

	/**
	 * Task and query definitions passed to HPSIMEventDelivery, resolved under the installation
	 * root.
	 */
	private static final File			s_taskXML			= new File(EnvironmentInfo.root, "hpsimEvent\\AOESNMPEventTask.xml");
	private static final File			s_filterXML			= new File(EnvironmentInfo.root, "hpsimEvent\\AOESNMPEventQuery.xml");
	private static File					s_rconfig			= null;
	/**
	 * Volatile because insertPlugin and removePlugin write it while the monitor thread reads it.
	 */
	private volatile boolean			m_pluginInserted	= false;
	protected static Logger				m_tracer					= Trace.getTracer("TRACE_HPSIM");

	private static final File s_certFile = new File(EnvironmentInfo.root, "jre\\lib\\security\\cacerts");

	public NimbusIH()
	{
		boolean connect = true;
		try
		{
			StringSetting nimbusConnect = null;
			nimbusConnect = new StringSetting("HPSIM_CONNECT", false, "yes");
			// Unlike NimbusEventXMLNotification, only HPSIM_CONNECT is checked here; if the
			// setting cannot be built, connect stays true.
			connect = nimbusConnect != null && nimbusConnect.getStringValue().equals("yes");
		}
		catch (ARSException e)
		{
			SystemLog.error(e);
		}

		if (CRSsettings.s_hpsimRoot != null && connect)
		{
			// Falls back to server_key.pem when server_cert.pem is absent; if neither exists, the
			// error is logged and the missing path is still passed on.
			s_rconfig = new File(CRSsettings.s_hpsimRoot, "/config/certstor/server_cert.pem");
			if (!s_rconfig.exists())
			{
				s_rconfig = new File(CRSsettings.s_hpsimRoot, "/config/certstor/server_key.pem");
				if (!s_rconfig.exists())
					SystemLog.error(new StringBuilder("Server key missing.").append(s_rconfig.getAbsolutePath()).toString());
			}

			CRSmain.s_hpsimEndpoint = new HPSIMEndpoint (s_certFile, s_rconfig, null, "hpsimtest", "<PASSWORD>", this, m_tracer, null);
		}
	}

	static
	{
		// Registers the factory when the class is loaded, holding the lock on the shared factory
		// map.
		synchronized (PluginManager.pluginFactories)
		{
			PluginManager.pluginFactories.put("com.evnolia.ars.crs.ih.nimbus.NimbusIH", new NimbusIHfactory());
		}
	}

	@Override
	public void insertPlugin() throws ARSException
	{
		SystemLog.logger.fine("initializing NimbusIH");

		String NimbusHost = Settings.get("NIMBUS_HOST").getStringValue();
		String community = Settings.get("NIMBUS_TRAP_COMMUNITY").getStringValue();
		int serviceTrapRev = Settings.get("NIMBUS_TRAP_REVISION").getIntValue();
		int agentIPisms = Settings.get("NIMBUS_AGENTIP_MS").getIntValue();

		if (NimbusHost != null && NimbusHost.length() > 0)
		{
			// The status sender and the call-update subscription exist only when NIMBUS_HOST is
			// set, and statusUpdate pushes to m_statusThread.
			m_statusThread = new NimbusStatusSenderThread(NimbusHost, community, serviceTrapRev + 1, agentIPisms, "serviceTrapStatus");
			m_statusThread.start();

			Outbound.subscribeForCallUpdates(this);
		}

		OsemManagedEntityFactory.setHPSIMEndpoint(CRSmain.s_hpsimEndpoint);

		HPSIMConnect();

		// Set before the monitor starts, since its loop runs only while this is true.
		m_pluginInserted = true;
		m_simmon = new Simmon();
		m_simmon.start();
	}

	@Override
	public void HPSIMConnected()
	{
		// Callbacks that arrive before insertPlugin has finished are ignored; insertPlugin
		// connects on its own.
		if (m_pluginInserted)
		{
			System.out.println("HPSIM CONNECTED callback");
			HPSIMConnect();
		}
	}

	/**
	 * Each call replaces the receiver, delivery and service-event objects with new ones.
	 * Synchronized because it is reached both from insertPlugin and from the endpoint's callback.
	 */
	private synchronized void HPSIMConnect()
	{
		if (CRSmain.s_hpsimEndpoint != null)
		{
			m_eventReciever = new NimbusEventXMLNotification(CRSmain.s_hpsimEndpoint);
			m_eventDelivery = new HPSIMEventDelivery(CRSmain.s_hpsimEndpoint, CRSsettings.s_hpsimRoot, s_taskXML, s_filterXML);
			m_serviceEvent = new NimbusServiceEvent(CRSmain.s_hpsimEndpoint);

			try
			{
				String snmpCommunity = CRSmain.s_hpsimEndpoint.getNodeCredential("@default1", "SNMP");
				// A non-blank SNMP credential for "@default1" overwrites the DEFAULT_GET_COMMUNITY
				// setting; lookup failures are only logged.
				if (snmpCommunity != null && snmpCommunity.trim().length() > 0)
				{
					StringSetting ss = (StringSetting)Settings.get("DEFAULT_GET_COMMUNITY");
					ss.setValue(snmpCommunity);
					SystemLog.info("HPSIM community updated");
				}
			}
			catch (Exception e)
			{
				SystemLog.error(e);
			}
		}
	}

	@Override
	public void removePlugin() throws ARSException
	{
		SystemLog.logger.fine("removing NimbusIH");
		// Only clears the flag: the monitor loop ends within about a second and later connected
		// callbacks are ignored.
		m_pluginInserted = false;
	}

	@Override
	public Object getInfo(Object o) throws ARSException
	{
		return null;
	}

	@Override
	public int getThreadCount()
	{
		return 0;
	}

	@Override
	public void statusUpdate(Message message)
	{
		String n = message.readNotice();
		if (n == null)
		{
			ProblemTable p = (ProblemTable) message.getPayload();

			String status = p.gets("STATUS");

			// Messages without a notice are forwarded only for these six STATUS values; messages
			// with a notice are always forwarded.
			if ((status.equals("Delivered") || status.equals("Stalled")) || status.equals("Entitlement") || status.equals("Configuration") || status.equals("Authorizing") || status.equals("Blocked"))

				m_statusThread.push(message);
		}
		else m_statusThread.push(message);
	}

	static class NimbusIHfactory extends PluginFactory
	{
		@Override
		public Plugin create() throws Exception
		{
			return new NimbusIH();
		}
	}
}

package com.qualelio.services.protocol.snmp;

import com.qualelio.util.ds.Pair;
import com.qualelio.util.ds.Queue;
import com.qualelio.util.log.SysInfo;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Packs inspection requests for the same agent settings into one invoice. The invoice is held for
 * c_bufferDelay ms after its first request so that later requests can join before it is sent.
 */
class SnmpShipper
	implements Runnable
{

	private SnmpLoadingDock loadingDock;
	private Hashtable invoicesByKey;
	private Queue queue;
	private Thread thread;

	SnmpShipper(SnmpLoadingDock loadingDock)
	{
		this.loadingDock = loadingDock;
		invoicesByKey = new Hashtable();
		queue = new Queue(50, 50);
		thread = new Thread(this);
		thread.start();
	}

	public void run()
	{
		Pair pair = null;
		long firstShipmentTime = 0;

		while (true)
		{
			pair = (Pair)queue.remove();
			if (SnmpServiceConfiguration.c_bufferDelay > 0)
			{
				// Waits until c_bufferDelay ms after the invoice was queued. Example: queued at
				// 1000, a delay of 200, and now 1050 give a 150 ms sleep.
				firstShipmentTime = (((long[])pair.first)[0]);
				// whoops - need to be able to update firstPacketTime field
				// in our time vector when a send packet gets to the invoice
				// so that we won't flush too soon.
				long waitTime = firstShipmentTime + SnmpServiceConfiguration.c_bufferDelay - System.currentTimeMillis();

				if (waitTime > 0)
				{
					try
					{
						Thread.currentThread().sleep(waitTime);
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			// The shipment and its key have been placed in a Pair in our Queue.
			synchronized(this)
			{
				SnmpInvoice invoice = null;

				// The invoice leaves the table before sending, so later requests for this key
				// start a new invoice instead of joining one already sent.
				invoice = (SnmpInvoice)invoicesByKey.remove(((Pair)(pair.second)).first);
				// After a full invoice, a newer invoice may hold this key. Removing it would be
				// wrong, so it is put back.
				if (invoice != ((SnmpInvoice)((Pair)(pair.second)).second))
				{
					SysInfo.getLog().debug("SnmpShipper.run() : OOPS! Removed Invoice by mistake!");
					invoicesByKey.put(((Pair)(pair.second)).first, invoice);
				}

				loadingDock.sendShipment(((SnmpInvoice)((Pair)(pair.second)).second));
			}
		}
	}

	/**
	 A new clerk order has arrived.  We must place it into the correct
	 invoice.  If none exists, then one is created.
	 @param newClerk the new Clerk request to insert.
	*/
	synchronized void shipInspector(SnmpClerk newClerk,
		InetAddress agentAddress,
		int agentPort,
		int agentRetries,
		int agentTimeout,
		byte version,
		String community,
		String oid)
	{
		SnmpInvoice invoice = null;
		boolean createNewInvoice = false;
		String key = null;

		// lets calculate hash code value first
		key = new StringBuffer(agentAddress.toString()).append(':').
			append(agentPort).append(':').
			append(version).append(':').
			append(agentRetries).append(':').
			append(agentTimeout).append(':').
			append(community).toString();

		// Same-key requests join the open invoice until SnmpRequestFullException says it has no
		// room.
		invoice = (SnmpInvoice)invoicesByKey.get(key);
		if (invoice != null)
		{
			try
			{
				invoice.addInspector(newClerk, oid);
				SysInfo.getLog().info("SnmpShipper.shipInspector(...) : PDU Packing for " + oid);
			}
			catch (SnmpRequestFullException e)
			{
				SysInfo.getLog().trace("SnmpShipper.shipInspector(...) : FULL Invoice");
				// Invoice full.  Add new invoice with request.
				createNewInvoice = true;
			}
		}
		else
		{
			SysInfo.getLog().info("SnmpShipper.shipInspector(...) : NOT PDU Packing for " + oid);
			// A new packet, and invoice must be created.
			createNewInvoice = true;
		}

		// A request that does not fit even an empty invoice is failed on its clerk and never
		// queued.
		if (createNewInvoice == true)
		{
			// No invoice of that packet type in shipping container yet.
			SnmpInvoice newInvoice = new SnmpInvoice(agentAddress, agentPort, agentRetries,
				agentTimeout, community, version, true);

			try
			{
				newInvoice.addInspector(newClerk, oid);
			}
			catch (SnmpRequestFullException e)
			{
				// Oow!  Couldn't add packet to empty new Invoice.
				newClerk.receiveBadShipment(SnmpConstants.SNMP_ERR_TOOBIG);
				return;
			}

			long[] addTime = new long[1];

			addTime[0] = System.currentTimeMillis();

			invoicesByKey.put(key, newInvoice);
			// The queue entry pairs the enqueue time with the key and invoice, which is what run()
			// unpacks.
			queue.insert(new Pair(addTime, new Pair(key, newInvoice)));
		}
	}

	/**
	 * Sends oids from firstClerk onward as one SET invoice. A transactional order fails every
	 * clerk from firstClerk and sends nothing. A non-transactional order ships the entries that
	 * fit and recurses for the rest.
	 */
	synchronized void shipModifiers(SnmpClerk[] clerks, InetAddress agentAddress,
		int agentPort, int agentRetries,
		int agentTimeout, String community,
		boolean transactional,
		String[] oids, byte[] types, Object[] values,
		int firstClerk)
	{
		SnmpInvoice invoice = null;
		boolean needToAddVarBind = false;

		invoice = new SnmpInvoice(agentAddress, agentPort, agentRetries, agentTimeout,
			community, SnmpConstants.SNMP_SET, !transactional);

		for (int i = firstClerk; i < oids.length; i++)
		{
			try
			{
				invoice.addModifier(clerks[i], oids[i], types[i], values[i]);
				needToAddVarBind = true;
			}
			catch (SnmpUnsupportedTypeException e)
			{
				if (transactional)
				{
					for (int j = firstClerk; j < clerks.length; j++)
						clerks[j].receiveBadShipment(SnmpConstants.SNMP_ERR_UNSUPPORTED_TYPE);
					// No more shipments will be made due to transactional order failure.
					return;
				}
				else // non-transactional
				{
					// Not added into the shipment.
					clerks[i].receiveBadShipment(SnmpConstants.SNMP_ERR_UNSUPPORTED_TYPE);
					// Example: five non-transactional OIDs with the third unsupported. This
					// invoice carries the first two, clerk 2 fails, and the recursive call ships
					// the last two.
					if (i != clerks.length - 1)
						// place a new order with this bad modification taken out.
						shipModifiers(clerks, agentAddress, agentPort, agentRetries, agentTimeout,
							community, transactional, oids, types, values, i + 1);
					break; // Either end of loop (now inner-loop) or recursive call
						  // will take care of remaining shipments.
				}
			}
			catch (SnmpRequestFullException e)
			{
				if (transactional)
				{
					for (int j = firstClerk; j < clerks.length; j++)
						clerks[j].receiveBadShipment(SnmpConstants.SNMP_ERR_TOOBIG);
					// No more shipments will be made due to transactional order failure.
					return;
				}
				else // non-transactional so we don't do the ones behind
				{
					// If the first entry alone overflows an empty invoice, it can never fit, so it
					// fails and the rest move on. Otherwise the rest start a new invoice, and this
					// one still ships what it already holds.
					if (i == firstClerk)
					// Oops - kick the offender out
					{
						clerks[i].receiveBadShipment(SnmpConstants.SNMP_ERR_TOOBIG);
						shipModifiers(clerks, agentAddress, agentPort, agentRetries, agentTimeout,
							community, transactional, oids, types, values, i + 1);
					}
					else
					// This one still has room left to put the largest one we'll have all morning!
					{
						shipModifiers(clerks, agentAddress, agentPort, agentRetries, agentTimeout,
							community, transactional, oids, types, values, i);
					}
					break; // either way we are done here.
				}
			}
		}

		// With no entry added, nothing is sent.
		if (needToAddVarBind == true)
			loadingDock.sendShipment(invoice);
	}
}

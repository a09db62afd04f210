package com.qualelio.services.protocol.snmp;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.qualelio.util.BrowserHelper;
import com.qualelio.util.license.TimeBomb;
import com.qualelio.util.log.SysInfo;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * Single service object behind the SnmpService interface. One background thread prunes stale
 * inspection clerks, and one SnmpTrapReceiver runs per open trap port. Trap registration state is
 * changed only under this object's lock.
 */
class SnmpServiceLocalImpl
	implements Runnable, SnmpService
{
	private static final char COLON = ':';

	/**
	 * The shipper and loading dock are created once here and shared by every inspection and
	 * modification order.
	 */
	private SnmpLoadingDock loadingDock;
	private SnmpShipper shipper;
	/**
	 * Maps an agent-settings-plus-OID key to the one SnmpInspectionClerk that serves it. Orders
	 * add clerks and the pruning thread removes them.
	 */
	private Hashtable inspectionClerks;
	private Thread thread;

	//  Trap receiving fields.
	//--Contains port numbers mapped to number of occurrences ---
	private Hashtable portCounts;
	//--Maps listeners to their profile Vector. 
	private Hashtable listenerProfiles;
	//--Active trap reception threads. ---
	private Vector trapReceivers;

	SnmpServiceLocalImpl()
		throws SocketException
	{
		// An expired licence ends the whole JVM, not just this service.
		if (TimeBomb.hasExpired())
		{
			SysInfo.getLog().error("jSNMP License has Expired");
			System.exit(-1);
		}

		portCounts = new Hashtable();
		listenerProfiles = new Hashtable();
		trapReceivers = new Vector();

		try
		{
			loadingDock = new SnmpLoadingDock();
			shipper = new SnmpShipper(loadingDock);
		}
		catch (UnknownHostException uhe)
		{
			// Rethrown as a SocketException so the constructor keeps its single declared exception
			// type.
			throw new SocketException(uhe.toString());
		}

		inspectionClerks = new Hashtable();
		// The pruning thread is started last because run() reads inspectionClerks from its first
		// pass. Starting it earlier could see the field still null.
		thread = new Thread(this);
		// One step below normal priority so pruning gives way to request and trap threads.
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}

	///////////////////////////////////////////////////////////////////////////
	//  Trap Handling.
	///////////////////////////////////////////////////////////////////////////

	//----------------------------------------------------------------------------
	//    openTrapPort
	///////////////////////////////////////////////////////////////////////////

	/**
	Opens the specified UDP port on this host for receiving traps if it is not 
	already open. This will only be called by a synchronized method.
	@param port the port to open.
	@throws SocketException if the port cannot be opened.
	*/

	private void openTrapPort(int port)
		throws SocketException
	{
		// portCounts holds the number of registered profiles using each port, and only one
		// receiver is ever started per port. Example: two profiles on 162 give a count of 2 and
		// one receiver. The receiver is created before the count is stored, so if its
		// SocketException is thrown, nothing is recorded.
		Integer portKey = new Integer(port);
		Integer count = (Integer)portCounts.get(portKey);

		//  If port is open, we only increment occurrence count.
		if (count != null)
		{
			//  We add another listener waiting on this port.
			portCounts.put(portKey, new Integer(count.intValue() + 1));
		}
		else
		{

			//  Start a receiver thread for this port.
			trapReceivers.addElement(new SnmpTrapReceiver(this, port));

			//  Add the port number with an occurrence count of 1.
			portCounts.put(portKey, new Integer(1));
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//  SnmpService Interface Implementation
	///////////////////////////////////////////////////////////////////////////
	/**
	 Adds the supplied profile to the list of profiles for a registered
	 <code>SnmpTrapListener</code>. An attempt to add a profile for an
	 unregistered listener will result in that listener being
	 registerd with <code>this</code>. If the port specified in
	 <code>profile</code> is not already open for receiving traps,
	 it will be opened by this method.
	 @param listener a <code>SnmpTrapListener</code>.
	 @param profile the profile to add.
	 @throws SocketException if the trap reception port cannot be opened.
	*/
	public synchronized boolean addTrapListenerProfile(SnmpTrapListener listener,
		SnmpTrapProfile profile)
		throws SocketException
	{
		// Each public entry point asks the browser's security layer for network access before
		// touching sockets or name lookup. The branch taken depends on BrowserHelper.getBrowser();
		// with any other value, nothing is requested.
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		// The port is opened before the profile is stored, so a SocketException leaves this
		// listener's profiles unchanged.
		Vector profiles = (Vector)listenerProfiles.get(listener);

		//  If there is already a listener in the list, we simply add the specified
		//  profile.
		if (profiles != null)
		{

			//  Add the profile to the end of the list, as long as it isn't already there.
			if (profiles.indexOf(profile) == -1)
			{

				//  Open the trap reception port if necessary.
				openTrapPort(profile.getPort());
				profiles.addElement(profile);
				return true;
			}
			else
			{
				// A profile already in the list (found by equals) is refused without raising the
				// port count. This keeps each count equal to the stored profiles that later call
				// closeTrapPort.
				return false;
			}
		}
		else
		{

			//  Open the trap reception port if necessary.
			openTrapPort(profile.getPort());

			//  If the profile is the first one, then we must create a 
			//  new profile vector and associate it with the listener.
			Vector newProfiles = new Vector();

			newProfiles.addElement(profile);
			listenerProfiles.put(listener, newProfiles);

			return true;
		}
	}

	//----------------------------------------------------------------------------
	//    incomingTrap
	///////////////////////////////////////////////////////////////////////////
	/**
	Called by an internal worker thread when an incoming trap has been received.
	The trap will be received by all listeners that have profiles that match
	its contents.
	@param evt the trap received.
	*/

	public synchronized void incomingTrap(SnmpTrapEvent evt)
	{
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		// This runs under the service lock, so registration changes from other threads wait until
		// every listener callback returns.
		Enumeration listeners = listenerProfiles.keys();

		//  For each listener registeed with this service.
		while (listeners.hasMoreElements())
		{
			SnmpTrapListener listener = (SnmpTrapListener)listeners.nextElement();

			//  Go through its profiles.
			Enumeration profiles = ((Vector)(listenerProfiles.get(listener))).elements();

			while (profiles.hasMoreElements())
			{
				// Profiles must be SnmpTrapProfileLocalImpl instances, or this cast fails. The
				// factory in this package only creates that type.
				SnmpTrapProfileLocalImpl profile = (SnmpTrapProfileLocalImpl)profiles.nextElement();

				//  If its profile matches the event, the listener receives
				//  the event.
				if (profile.doesTrapFitProfile(evt))
				{
					listener.trapReceived(evt);
					// A listener gets each trap at most once, even when several of its profiles
					// match.
					break;
				}
			}
		}
	}

	//----------------------------------------------------------------------------
	//    listTrapListenerProfiles
	///////////////////////////////////////////////////////////////////////////
	/**
	Lists the profiles for a registered <code>SnmpTrapListener</code>.
	@param listener a <code>SnmpTrapListener</code>.
	@return an array containing the registered profiles for <code>listener</code>.
	@throws NoSuchElementException if <code>listener</code> is ungistered.
	*/

	public synchronized SnmpTrapProfile[] listTrapListenerProfiles(SnmpTrapListener listener)
		throws NoSuchElementException
	{
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		Vector profiles = (Vector)listenerProfiles.get(listener);

		if (profiles == null)
		{
			throw new NoSuchElementException();
		}

		// Callers receive a copy; changing the returned array does not alter the registration.
		SnmpTrapProfile[] result = new SnmpTrapProfile[profiles.size()];

		profiles.copyInto(result);

		return result;
	}

	//----------------------------------------------------------------------------
	//    placeInspectionOrder
	///////////////////////////////////////////////////////////////////////////
	/**
	Invokes the <i>get</i> operation on an agent.
	@param host the IP address or host name of the agent.
	@param port the port that the agent is listening on.
	@param version the version of the protocol to use in communicating with 
	the agent.
	@param retries the number of times to retry before giving up on the agent.
	@param timeout the number of milliseconds to wait after a retry.
	@param community the community name for the agent.
	@param oids the set of object ids to inspect.
	@param customer the customer to return the requested data to.
	@param firstIndex the index of the first element to inspect.
	@param maxAge the maximum age in milliseconds of requested data.
	*/

	public void placeInspectionOrder(String host, int port,
		int retries, int timeout, long maxAge, byte version,
		String community, String[] oids,
		SnmpCustomer customer, int firstIndex)
	{
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		try
		{
			// Name lookup failure reaches the caller as an IllegalArgumentException, not as
			// UnknownHostException.
			placeInspectionOrder(InetAddress.getByName(host), port, retries, timeout, maxAge, version,
				community, oids, customer, firstIndex);
		}
		catch (UnknownHostException e)
		{
			SysInfo.getLog().debug(e.getMessage() + " : " + host);
			throw new IllegalArgumentException("Bad Hostname");
		}
	}

	public void placeInspectionOrder(InetAddress agentAddress, int agentPort,
		int agentRetries, int agentTimeout, long maxAge,
		byte version, String community, String[] oids,
		SnmpCustomer customer, int firstIndex)
	{
		// oids must hold at least one element, because this log line reads oids[0].
		SysInfo.getLog().debug("SnmpServiceLocalImpl.placeInspectionOrder("
			+ agentAddress + "," + agentPort + "," + agentRetries +
			"," + agentTimeout + "," + maxAge + "," + version + "," +
			community + "," + oids[0] +
			"," + customer + "," + firstIndex + ")");

		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		if (agentPort <= 0)
		{
			throw new IllegalArgumentException("Port must be > 0");
		}

		if (agentTimeout <= 0)
		{
			throw new IllegalArgumentException("Timeout must be > 0");
		}

		// Clerks are shared only between orders with identical agent settings and OID. Example
		// key: <address>:161:2:1000:0:public: followed by the OID. The trailing colon keeps the
		// settings apart from the OID text.
		String agentKey = new StringBuffer(agentAddress.toString()).append(COLON).
			append(agentPort).append(COLON).
			append(agentRetries).append(COLON).
			append(agentTimeout).append(COLON).
			append(version).append(COLON).
			append(community).append(COLON).
			toString();

		SnmpInspectionClerk clerk = null;
		String clerkKey = null;

		//  For each oid that is inspected, we check if there is already a clerk.
		for (int i = 0; i < oids.length; i++)
		{

			clerkKey = new StringBuffer(agentKey).append(oids[i]).toString();
			clerk = (SnmpInspectionClerk)inspectionClerks.get(clerkKey);

			// Hashtable.get is itself synchronized, so the unlocked lookup handles the common
			// case. The second lookup inside the lock stops two threads from creating two clerks
			// for the same key.
			if (clerk == null)
			{
				synchronized(inspectionClerks)
				{
					clerk = (SnmpInspectionClerk)inspectionClerks.get(clerkKey);

					//  One hasn't been created yet, so we must create one.
					if (clerk == null)
					{
						clerk = new SnmpInspectionClerk(shipper, agentAddress, agentPort,
							agentRetries, agentTimeout, version,
							community, oids[i]);
						inspectionClerks.put(clerkKey, clerk);
					}
				}
			}

			//  Assign the customer to the chosen clerk waiting to do a particular oid.
			clerk.addCustomer(customer, firstIndex + i, maxAge);
		}
	}

	public void placeModificationOrder(String host, int port,
		int retries, int timeout,
		String community, boolean atomic, String[] oids,
		byte[] types, Object[] values,
		SnmpCustomer customer, int firstIndex)
	{
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		try
		{
			placeModificationOrder(InetAddress.getByName(host), port, retries,
				timeout, community, atomic, oids,
				types, values, customer, firstIndex);
		}
		catch (UnknownHostException e)
		{
			SysInfo.getLog().debug(e.getMessage() + " : " + host);
			throw new IllegalArgumentException("Bad Hostname");
		}
	}

	public void placeModificationOrder(InetAddress agentAddress, int agentPort,
		int agentRetries, int agentTimeout,
		String community, boolean atomic, String[] oids,
		byte[] types, Object[] values,
		SnmpCustomer customer, int firstIndex)
	{
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		//  Create a clerk to receive the response for each oid.
		SnmpClerk[] clerks = new SnmpClerk[oids.length];

		for (int i = 0; i < clerks.length; i++)
		{
			// Unlike inspections, modification clerks are never shared: each OID gets a fresh
			// clerk. Results go to index firstIndex + i, so firstIndex 4 with three OIDs fills 4,
			// 5 and 6.
			clerks[i] = new SnmpModificationClerk(customer, firstIndex + i);
		}

		// types and values are indexed like oids, so each must be at least as long as oids.
		shipper.shipModifiers(clerks, agentAddress, agentPort, agentRetries, agentTimeout,
			community, atomic, oids, types, values, 0);
	}

	//----------------------------------------------------------------------------
	//    receiverAborted
	///////////////////////////////////////////////////////////////////////////
	/**
	This is where trap receiver threads die so they can be replaced on the 
	next occurrence of a fatal java.net.SocketException.
	*/

	public synchronized void receiverAborted(SnmpTrapReceiver receiver)
	{
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		// An index of -1 means closeTrapPort already removed this receiver, or it was already
		// replaced, so no new one is started.
		int index = trapReceivers.indexOf(receiver);

		//  If the receiver thread has already been replaced we are into 
		//  a whole other scene.
		if (index != -1)
		{

			//  Create another receiver and register it in place of the dead one.
			int port = receiver.getPort();
			try
			{
				SnmpTrapReceiver newReceiver = new SnmpTrapReceiver(this, port);
				// The replacement takes the dead receiver's slot, so the vector still holds
				// exactly one receiver per port.
				trapReceivers.setElementAt(newReceiver, index);

				SysInfo.getLog().warning("Trap receiving on port " + port + " was interrupted, some traps may have been lost.");
			}
			catch (SocketException s)
			{
				SysInfo.getLog().warning("Unable to receive traps on port" + port + " -- socket exception encountered.");
				SysInfo.getLog().warning(s.toString());
				// Failing to reopen the port is raised as an Error to the calling receiver thread.
				throw new Error("SNMP Service cannot receive traps");
			}
		}
	}

	//----------------------------------------------------------------------------
	//    closeTrapPort
	///////////////////////////////////////////////////////////////////////////
	/**
	Decrement the occurrence count for a specified port and close the port
	if it is no longer being listened to.  This will only be called by a 
	synchronized method.
	@param port the port to close.
	*/

	private void closeTrapPort(int port)
	{

		Integer portKey = new Integer(port);
		Integer count = (Integer)portCounts.get(portKey);

		//  If occurrence count is 1, we stop a receiver thread and remove 
		//  the port from the occurence count Hashtable.
		if (count.intValue() == 1)
		{

			// At a count of 1, the last profile on this port is leaving, so both the count and the
			// receiver go. Higher counts are only decremented.
			portCounts.remove(portKey);

			//  Close the port.	
			Enumeration e = trapReceivers.elements();

			while (e.hasMoreElements())
			{

				SnmpTrapReceiver r = (SnmpTrapReceiver)e.nextElement();

				//  When we find the receiver thread for this port, we shut
				//  it down and remove it from the vector of active trap
				//  receivers.					
				if (r.getPort() == port)
				{
					r.shutdown();
					trapReceivers.removeElement(r);
					// Only one receiver exists per port, and leaving the enumeration right after
					// removeElement avoids walking a Vector that just shifted.
					break;
				}
			}
		}
		else
		{
			portCounts.put(portKey, new Integer(count.intValue() - 1));
		}
	}

	//----------------------------------------------------------------------------
	//    removeTrapListener
	///////////////////////////////////////////////////////////////////////////
	/**
	Removes all occurrences of an <code>SnmpTrapListener</code> from the
	listener list.
	@param listener the listener to remove.
	@throws NoSuchElementException if <code>listener</code> is unregistered.
	*/

	public synchronized void removeTrapListener(SnmpTrapListener listener)
		throws NoSuchElementException
	{
		// This method holds the service lock, as closeTrapPort requires of its callers.
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		//  Remove all occurrences of the listener.
		Vector profiles = (Vector)listenerProfiles.remove(listener);

		//  If there are no profiles for the specified listener we throw an 
		//  exception.
		if (profiles == null)
		{
			throw new NoSuchElementException();
		}

		//  Go through the profiles, closing the associated port for each one.
		Enumeration e = profiles.elements();

		// Each stored profile releases its port once. Example: two profiles on one port with a
		// count of 2 bring it to zero, and that receiver is shut down.
		while (e.hasMoreElements())
		{
			//  Close the port.	
			closeTrapPort((((SnmpTrapProfile)e.nextElement()).getPort()));
		}
	}

	//----------------------------------------------------------------------------
	//    removeTrapListenerProfile
	///////////////////////////////////////////////////////////////////////////
	/**
	Removes an <code>SnmpTrapListener</code> profile from the listener's
	profile list.
	@param listener the <code>SnmpTrapListener</code> to remove a profile for.
	@param profile the profile to remove.
	@return <code>true</code> if the specified <code>SnmpTrapListener</code> was 
	listening for traps with the specified profile.
	*/

	public synchronized boolean removeTrapListenerProfile(SnmpTrapListener listener,
		SnmpTrapProfile profile)
		throws NoSuchElementException
	{
		if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE)
		{
			PrivilegeManager.enablePrivilege("UniversalConnect");
		}
		else
		if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT)
		{
			PolicyEngine.assertPermission(PermissionID.NETIO);
		}

		//  Remove the profile.	
		Vector profiles = (Vector)listenerProfiles.get(listener);

		if (profiles == null)
		{
			throw new NoSuchElementException();
		}

		// The port is released only when a profile was actually removed, so a failed remove leaves
		// counts untouched.
		boolean result = profiles.removeElement(profile);

		//  Close the port.				
		if (result)
		{
			closeTrapPort(profile.getPort());
		}

		//  If there are no profiles, then we can unregister the profile.
		if (profiles.size() == 0)
		{
			// Once a listener has no profiles, it is unregistered, and listTrapListenerProfiles
			// then throws NoSuchElementException for it.
			listenerProfiles.remove(listener);
		}

		return result;
	}

	//----------------------------------------------------------------------------
	//  Runnable Interface
	///////////////////////////////////////////////////////////////////////////

	public void run()
	{
		boolean exit = false;

		Runtime runtime = Runtime.getRuntime();

		//  The cache is now checked for expired data.
		while (exit == false)
		{
			// --- Mark+Sweep Clerk Cache ---
			Hashtable walkClerks = (Hashtable)inspectionClerks.clone();
			// The walk runs over a clone, so stale clerks can be removed from the live table while
			// iterating.
			Enumeration walk = walkClerks.keys();

			SysInfo.getLog().info("Start--Memory: " + (runtime.totalMemory() - runtime.freeMemory()) +
				" Clerks: " + walkClerks.size());

			while (walk.hasMoreElements())
			{

				Object key = walk.nextElement();

				if (((SnmpInspectionClerk)walkClerks.get(key)).staleClerk() == true)
				{
					inspectionClerks.remove(key);
				}
			}

			if (SnmpServiceConfiguration.c_forceGC == true)
			{
				runtime.gc();
			}

			// mark our local clerks reachable and we should be done.
			walkClerks.clear();
			walkClerks = null;
			walk = null;

			// --------------------------------------------
			SysInfo.getLog().info("End--Memory: " + (runtime.totalMemory() - runtime.freeMemory()) +
				" Clerks: " + inspectionClerks.size());

			try
			{
				// c_cachePrunePeriod is in seconds: 60 gives a 60000 ms sleep between passes.
				Thread.currentThread().sleep(SnmpServiceConfiguration.c_cachePrunePeriod * 1000);
			}
			catch (InterruptedException i)
			{
				// An interrupt is the only way out of the pruning loop.
				exit = true;
			}
		}
	}
}

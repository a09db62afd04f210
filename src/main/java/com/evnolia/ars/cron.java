/*
 * Runs a daemon thread that wakes every interval times units milliseconds and calls Strobe on each
 * registered cronClient unless paused. A client whose Strobe throws is logged and dropped from
 * that cron. Every instance joins a static list when constructed and leaves it when its run loop
 * ends, or through shutdownAll if it was never started. Interval and units are reread each cycle,
 * so changes apply from the next sleep.
 */
package com.evnolia.ars;

import com.evnolia.ars.logging.SystemLog;

import java.util.Enumeration;
import java.util.Vector;

public class cron extends Thread
{
	public cron(String name)
	{
		 // Daemon status lets the program exit while cron threads are still sleeping.
		 setDaemon(true);
		 synchronized(m_crons)
		 {
			 m_crons.addElement(this);
		 }
		 setName(name+"-cron");
		 SystemLog.logger.fine("Adding cron object "+getName());
	 }


	 public void shutdown()
	 {
		SystemLog.logger.fine("Shutting down a cron object "+getName());
		 // Clearing the flag ends the loop after the current strobe pass; the interrupt wakes a
		 // sleeping thread at once, so run exits through its catch.
		 m_run = false;
		 interrupt();
	 }


	 public static void shutdownAll()
	 {
		 SystemLog.logger.fine("Shutting down all "+m_crons.size()+ " cron objects");
		 synchronized(m_crons)
		 {
			// Iterates a copy because removeElement below changes m_crons; holding the lock also
			// makes a stopping thread's own removal in run wait until this returns.
			Vector<cron> mcrons = new Vector<cron>(m_crons);
			Enumeration e = mcrons.elements();
			while (e.hasMoreElements())
			{
				 cron c = (cron)e.nextElement();
				 // Started threads are interrupted and remove themselves; threads never started are
				 // only dropped from the list.
				 if (c.m_running || c.isAlive())
				 {
						c.shutdown();
				 }
				 else
				 {
					 if (!m_crons.removeElement(c))
					 {
						SystemLog.logger.fine("Failed to removed dead cron object "+c.getName());
					 }
					 else
					 {
						SystemLog.logger.fine("Removed dead cron object "+c.getName());
					 }
				 }
			 }
		 }
	 }


	 public long getMilliseconds()
	 {
		 return (m_interval * m_units);
	 }

	 public long getInterval()
	 {
		 return (m_interval);
	 }


	 public long getUnits()
	 {
		 return (m_units);
	 }


	 public String getUnitName()
	 {
		 // Only exact unit constants get a name, for example 1000 gives seconds; any other value,
		 // say 500, gives "500 milliseconds".
		 switch ((int)m_units)
		 {
		 case MILLISECONDS: return ("milliseconds");
		 case MILLISECONDS_PER_SECOND: return ("seconds");
		 case MILLISECONDS_PER_MINUTE: return ("minutes");
		 case MILLISECONDS_PER_HOUR: return ("hours");
		 case MILLISECONDS_PER_DAY: return ("days");
		 default: return (Long.toString(m_units)+" milliseconds");
		 }
	 }


	 /**
	  * Only the count changes, so it is scaled by the current units: after setSecondInterval(5),
	  * setInterval(10) means 10 seconds.
	  */
	 public void setInterval(long milliseconds)
	 {
		m_interval = milliseconds;
	 }


	 public void setUnits(long units)
	 {
		m_units = units;
	 }


	 public void setMillisecondInterval(long milliseconds)
	 {
		m_interval = milliseconds;
		m_units = MILLISECONDS;
	 }


	 public void setSecondInterval(long seconds)
	 {
		m_interval = seconds;
		m_units = MILLISECONDS_PER_SECOND;
	 }


	 public void setMinuteInterval(long minutes)
	 {
		m_interval = minutes;
		m_units = MILLISECONDS_PER_MINUTE;
	 }


	 public void setHourInterval(long hours)
	 {
		m_interval = hours;
		m_units = MILLISECONDS_PER_HOUR;
	 }


	 public void setDayInterval(long days)
	 {
		m_interval = days;
		m_units = MILLISECONDS_PER_DAY;
	 }


	 public void unpause()
	 {
		m_paused = false;
	 }


	 public void pause()
	 {
		// Pausing does not stop the timer; the thread keeps sleeping and only skips the strobe
		// passes.
		m_paused=true;
	 }


	 public void toggle()
	 {
		m_paused = !m_paused;
	 }


	 /**
	  * Reports only the pause flag, not whether the thread is alive.
	  */
	 public boolean isRunning()
	 {
		 return (!m_paused);
	 }


	 public void registerClient(cronClient client)
	 {
		SystemLog.logger.fine("registered cron client "+m_clients.size());
		 synchronized(m_clients)
		 {
			m_clients.addElement(client);
		 }
	 }


	 public void unregisterClient(cronClient client)
	 {
		SystemLog.logger.fine("removed cron client "+m_clients.size());
		 synchronized(m_clients)
		 {
			m_clients.removeElement(client);
		 }
	 }


	 @Override
	 public void run()
	 {
		 // Lowers this thread one priority step below its current priority, but not under 1.
		 setPriority((getPriority() > 1) ? getPriority()-1 : 1);
		 m_running = true;
		 while (m_run)
		 {
				long normalizedInterval = m_interval * m_units;
				try
				{
					sleep(normalizedInterval);
			}
			catch (InterruptedException ie)
			{
				SystemLog.logger.fine("Cron thread was interrupted "+getName());
				break;
			}
			if (!m_paused)
			{
				synchronized(m_clients)
				{
					// The copy lets a failing client be removed from m_clients mid-pass; the lock
					// is held for the whole pass, so registering from another thread waits until
					// it ends.
					Enumeration enumeration = new Vector<cronClient>(m_clients).elements();
					while (enumeration.hasMoreElements())
					{
						cronClient client = (cronClient)enumeration.nextElement();
						try
						{
					client.Strobe();
				}
				catch (Exception e)
				{
					m_clients.removeElement(client);
							SystemLog.error(e);
				}
			}
				}
			}
		 }
		SystemLog.logger.fine("Leaving cron run method "+getName());
		 synchronized(m_crons)
		 {
			 if (m_crons.removeElement(this) == false)
			 {
				SystemLog.logger.fine("Cron object not found in m_crons list "+getName());
			 }
			 else
			 {
				SystemLog.logger.fine("Cron object removed from m_crons list "+getName());
			 }
		 }
		 m_running = false;
	}


	private Vector<cronClient> m_clients = new Vector<cronClient>();
	 private long m_interval = 1000;
	 private long m_units = MILLISECONDS;
	 private volatile boolean m_run = true;
	 private volatile boolean m_running = false;
	 private volatile boolean m_paused = false;
	 private static Vector<cron> m_crons = new Vector<cron>();

	 public static final int MILLISECONDS = 1;
	 public static final int MILLISECONDS_PER_SECOND  = 1000;
	 public static final int MILLISECONDS_PER_MINUTE  = MILLISECONDS_PER_SECOND * 60;
	 public static final int MILLISECONDS_PER_HOUR    = MILLISECONDS_PER_MINUTE * 60;
	 public static final int MILLISECONDS_PER_DAY     = MILLISECONDS_PER_HOUR * 24;

	private static LocalizedString m_loc = ARSException.getLocalizedHandler();
}

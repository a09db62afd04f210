package com.evnolia.ars.crs;

import com.evnolia.ars.logging.SystemLog;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/*****************************************************************************
   TimerThread

   This is a simple class to do some high level timing and tracking
   of other threads and the state of the overall containment of CRSM.
*****************************************************************************/
public class TimerThread extends Thread
{
   /* Don't let anyone instantiate this class */
   private TimerThread() {}


   /***************************************************************************
    * Registers a thread that is timed out after the default maximum time.
    *
    * @param thread      Thread to be checked.
    *
    * @result            false means registering was denied because CRSM is
    *                    shutting down.
    */
   public static synchronized boolean registerThread(Thread thread)
   {
      if(CRSmain.shuttingDown())
         return false;

      // A timeout of 0 means m_maxTime, ten minutes.
      m_us.addThread(thread, new Date(), new Integer(0));
      return true;
   }


   /***************************************************************************
    * Registers a thread that is timed out after the given time.
    *
    * @param thread      Thread to be checked.
    * @param timeout     Time the thread may stay on the list (milliseconds).
    *
    * @result            false means registering was denied because CRSM is
    *                    shutting down.
    */
   public static synchronized boolean registerThread(Thread thread,
      int timeout)
   {
      if(CRSmain.shuttingDown())
         return false;

      m_us.addThread(thread, new Date(), new Integer(timeout));
      return true;
   }


   /***************************************************************************
    * Puts a thread on the critical thread list.  Critical threads are
    * never timed out, but the timeout list must be kept accurate as
    * threads come and go.  A thread being interrupted or otherwise
    * gracefully shutting down will CAUSE CRSM TO SHUTDOWN if the thread
    * was registered here.
    *
    * NEVER REGISTER A THREAD WITH THIS METHOD UNLESS IT IS CRITICAL
    * TO THE RUNNING OF CRSM.
    *
    * @param thread     Thread to register
    *
    * @result            false means registering was denied because CRSM is
    *                    shutting down.
    */
   public static synchronized boolean registerCriticalThread(Thread thread)
   {
      if (CRSmain.shuttingDown())
         return false;

      // An entry date of 0 is the critical marker checkThreads tests for, and such entries never
      // time out.
      m_us.addThread(thread, new Date(0), new Integer(0));
      return true;
   }


   /****************************************************************************
    * Removes a thread from the timeout list.
    */
   public static void removeThread(Thread thread)
   {
      // An unknown thread is logged with a stack dump, except while shutting down.
      m_us.deleteThread(thread);
   }


   /****************************************************************************
    * Initiates the shutdown
    */
   public synchronized static void shutdown()
   {
      SystemLog.logger.fine("TimerThread called to shutdown");
      // The interrupt only wakes the loop. run ends only once CRSmain.shuttingDown() is true;
      // otherwise it keeps checking.
      m_us.interrupt();
   }


   /****************************************************************************
    * Thread body; not meant to be called directly.
    */
   @Override
   public void run()
   {
      setName("TimerThread");
      SystemLog.logger.fine("TimerThread run.");

      for(;;)
      {
         try
         {
            // Checked on each pass, about every 10 seconds. The final pass removes every entry.
            if(CRSmain.shuttingDown())
            {
               // Call one final time to clean up the threads in the list
               // This will generate shutdown messages for the threads
               checkThreads(true);
   
               SystemLog.logger.fine("TimerThread shutting down because " +
                  "system shutting down");
               break;
            }
            else
               checkThreads(false);

            sleep(10000);
         }
         catch(InterruptedException e)
         {
            SystemLog.logger.fine("TimerThread was interrupted.");
         }
      }
   }


   /***************************************************************************
    * Adds a thread to the list and starts the timer thread if it is not
    * running yet.
    */
   private synchronized void addThread(Thread thread, Date date,
      Integer timeout)
   {
      // Throw an error if the thread is already there
      if(m_threads.put(thread, date) != null)
         SystemLog.error("TimerThread was asked to add a thread " +
            "that was already there");
      // A duplicate replaces both entries, restarting its clock, and is logged. The single m_us
      // thread is started lazily below, and holding its lock lets only one caller start it.
      if(m_timeouts.put(thread, timeout) != null)
         SystemLog.error("TimerThread was asked to add a thread " +
            "that was already there");

      // Make sure the timer thread is running
      if (m_us.isAlive() == false)
         m_us.start();
   }


   /****************************************************************************
    * Deletes a thread.
    */
   private synchronized void deleteThread(Thread thread)
   {
      if (m_threads.get(thread) == null)
      {
         // Thread wasn't added, throw an error if we're not shutting down
         if (CRSmain.shuttingDown() == false)
         {
            SystemLog.error("TimerThread was asked to delete a thread " +
               "that wasn't there");
            Thread.dumpStack();
         }
      }
      else
      {
         m_threads.remove(thread);
         m_timeouts.remove(thread);
      }
   }


   /***************************************************************************
    * Checks the registered threads for timeouts and dead critical threads,
    * shutting CRSM down if one is dead or hung.
    */
   private synchronized void checkThreads(boolean shutdown)
   {
      Thread t;
      int waitTime;

      // CRSM may have fallen over -- so don't bother checking threads
      if( CRSmain.m_serviceStarted &&
          ServiceManager.queryServiceState( "stopped" ) )
      {
         // A stopped service ends CRSM and skips all checks, including the final cleanup pass.
         CRSmain.shutDown( "ServiceManager state is stopped" );
         return;
      }

      // Cycle through the list
      for( Enumeration n = m_threads.keys(); n.hasMoreElements(); )
      {
         // Hashtable key enumerations are not fail-fast, so deleting or re-putting entries inside
         // this loop does not throw.
         t = (Thread) n.nextElement();

         // The time entered into the list
         Date entryTime = m_threads.get( t );

         // The timeout the thread was tagged with
         Integer timeout = m_timeouts.get( t );

         // Get the amount of time the thread has been on the list
         int elapsedTime = (int) (System.currentTimeMillis() -
            entryTime.getTime());

         // Figure out the appropriate timeout to use
         if (timeout.intValue() > 0)
            waitTime = timeout.intValue();
         else
            waitTime = m_maxTime;

         // Critical entries must be tested before the elapsed check, since their time since the
         // epoch overflows the int cast.
         if( shutdown )
         {
            SystemLog.logger.fine( "Removed" + t.toString() + "@" +
               t.hashCode() + " shutdown" );
            deleteThread( t );
         }
         // If date of 0 then it's a critical thread, and if it is dead,
         // CRSM is shut down.
         else if( entryTime.getTime() == 0 )
         {
            // If the thread dies then we should log the exception then shut
            // down CRSM

            if ( t.isAlive() == false )
            {
               SystemLog.error( "Critical " + t.toString() + "@" +
                  t.hashCode() + " " + t.getName() + " dead shutting down" );
               CRSmain.shutDown( "Critical " + t.toString() + "@" +
                  t.hashCode() + " " + t.getName() + " dead" );
               // Ends the pass and leaves the remaining entries unchecked.
               break;
            }
         }
         // Shutdown the thread if necessary
         else if( elapsedTime > waitTime )
         {
            SystemLog.logger.fine( "Thread timed out or shutdown." +
               " Stopping it" );

            // Shuts down thread by treating it like a timeout
            if (t.isAlive() == false)
            {
               // If not alive, then remove from the list
               SystemLog.info("Timed out " + t.toString() + "@" + t.hashCode() +
                  " was not alive");
               deleteThread(t);
               continue;
            }
            else
               m_threads.put(t, new Date());

            // The first timeout interrupts the thread and restarts its clock. If the interrupt
            // flag is still set one waitTime later, CRSM is shut down. With the default that is an
            // interrupt after about 10 minutes and shutdown after about 20. A thread that clears
            // its flag is just interrupted again.
            if(t.isInterrupted() == false)
            {
               SystemLog.info("Timed out " + t.toString() + "@" + t.hashCode() +
                  " interrupted");
               t.interrupt();
            }
            else
            {
               SystemLog.error("Timed out " + t.toString() + "@" + t.hashCode() +
                  " hung shutting down");
               CRSmain.shutDown("Timed out " + t.toString() + "@" + t.hashCode() +
                  " hung");
               break;
            }
         }
      }
   }

   // List of running threads
   private static Hashtable<Thread,Date> m_threads = new Hashtable<Thread,Date>();

   // Timeout value tagged with thread
   private static Hashtable<Thread,Integer> m_timeouts = new Hashtable<Thread,Integer>();

   // This class
   private static TimerThread m_us = new TimerThread();

   // Maximum run time for a thread to be on this list (10 minutes)
   private static final int m_maxTime = 10*60*1000;
}

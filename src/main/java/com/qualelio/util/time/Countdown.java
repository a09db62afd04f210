package com.qualelio.util.time;

import com.qualelio.util.log.SysInfo;

import java.util.PriorityQueue;

/**
 * Timer for many countdowns at once. run() is the timer loop and must be given its own thread;
 * each countdown calls its target's countdownTrigger(key) once, on that thread, after its delay.
 * Countdowns cannot be cancelled: a target ignores keys it no longer knows.
 */
public class Countdown implements Runnable
{
  private PriorityQueue<Entry> m_pending = new PriorityQueue<Entry>();
  // Keeps countdowns with the same due time in the order they were started.
  private long m_started = 0;

  /**
   * Starts a countdown.
   *
   * @param target told when the delay has passed
   * @param key handed back to target
   * @param delayMs the delay in milliseconds
   */
  public synchronized void countdown(ICountdownNotification target, Object key, long delayMs)
  {
    m_pending.add(new Entry(System.nanoTime() + delayMs * 1000000L, m_started++, target, key));
    notifyAll();
  }

  /**
   * Waits for the earliest due countdown and triggers it, until the thread is interrupted.
   */
  public void run()
  {
    while (true)
    {
      Entry due;

      synchronized (this)
      {
        try
        {
          while (true)
          {
            Entry first = m_pending.peek();
            if (first == null)
            {
              wait();
            }
            else
            {
              long left = first.m_due - System.nanoTime();
              if (left <= 0)
              {
                break;
              }
              wait(left / 1000000L + 1);
            }
          }
        }
        catch (InterruptedException e)
        {
          return;
        }
        due = m_pending.poll();
      }

      // Triggered outside the lock, so the target may start new countdowns.
      try
      {
        due.m_target.countdownTrigger(due.m_key);
      }
      catch (RuntimeException e)
      {
        SysInfo.getLog().printStackTrace(e);
      }
    }
  }

  private static class Entry implements Comparable<Entry>
  {
    long m_due;
    long m_order;
    ICountdownNotification m_target;
    Object m_key;

    Entry(long due, long order, ICountdownNotification target, Object key)
    {
      m_due = due;
      m_order = order;
      m_target = target;
      m_key = key;
    }

    public int compareTo(Entry o)
    {
      if (m_due != o.m_due)
      {
        return (m_due - o.m_due < 0) ? -1 : 1;
      }
      return (m_order < o.m_order) ? -1 : ((m_order == o.m_order) ? 0 : 1);
    }
  }
}

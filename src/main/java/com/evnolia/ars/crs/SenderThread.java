package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.DWORDSetting;

import java.util.logging.Logger;

/**
 * The base SenderThread class. All other SenderThreads are inherited from this
 * class. Many functions really should be defined in the subclasses, but they
 * are here for simplicity. Use as needed and override when necessary.
 */
public abstract class SenderThread extends Thread 
{
  /**
   * this method needs to be implimented by any class that uses the SenderThread
   * class.
   */
  protected boolean send(Message m) throws Exception
  {
    return false;
  }

  /**
   * This is the run method for the thread. Note, mounting complexities are 
   * found within. m_enabled, m_inbound or a forced message is needed to send,
   * otherwise the message is handed to its receiver with no response. When
   * send returns true the message is placed back on the queue, otherwise it
   * is removed. (See MessageQueue for details on the queue behavior)
   * @see com.evnolia.ars.crs.MessageQueue
   */
  public void run()
  {
    addThreadCount(1);
    TimerThread.registerCriticalThread(this);
    m_tracer.finest("   " + m_class + ".run called. Sender threads: " + 
                    m_threadCount);

    Message m = null;
    String notice = null;

    while(true)
    {
      boolean status = false;
      try
      {
        m = m_queue.get();

        m_tracer.finest("   "+m_class+" Read message from queue");

        notice = m.readNotice();

        if(notice != null)
        {
          if(notice.equals("stop"))
          {
            if(m_forwardNotice)
            {
              try
              {
                send(m);
              }
              catch(Exception e)
              {
                SystemLog.error(e);
              }
            }
            TimerThread.removeThread(this);
            break;
          }
          else
          {
            throw new ARSException("BAD_MESSAGE_ERROR",notice);
          }
        }

        if(!m_enabled && !m_inbound && !m.isForced())
        {
          // sending is disabled: hand the message back without a response
          m.getReceiver().receiveXML(m, null);
          status = false;
        }
        else
        {
          m_tracer.finest("   "+m_class+" Calling send");
          status = send(m);
        }
      }
      catch(Exception e)
      {
        SystemLog.error(e);
        status = false;
      }
      finally
      {
        try
        {
          if(!status)
          {
            m_queue.remove(m);
            m_tracer.finest("   "+m_class+" Removed message from queue");
          }
          else
          {
            m_queue.reQueue(m);
            m_tracer.finest("Message replaced on queue "+m_class+" " +
                            m.getCreationTime());
          }
        }
        catch(ARSException ae)
        {
          SystemLog.error(ae);
        }
      }
    }
    m_queue.unBlockPut();
    cleanup();
    SystemLog.info(CRSmain.translator.localize2("STOP_SENDER", m_class,
                            Integer.toString(addThreadCount(-1))));  
  }

  /**
   * push puts a message on the queue; the queue decides its place according
   * to the message priority.
   * @see com.evnolia.ars.crs.MessageQueue
   * @param m the Message to be placed on the queue according to it's priorty. 
   */
  public void push(Message m)
  {
    if(m.isHighPriority())
    {
      m_tracer.finest(  "   "+m_class+" Placed high priority message on queue");
    } 
    else 
    {
      m_tracer.finest("   "+m_class+" Placed normal message on queue");
    }  

    try
    {
      m_queue.put(m);
    }
    catch(Exception e)
    {
      if (isLost(m))
      {
        SystemLog.logger.fine("** - Message LOST!! (Queue full for too long)");
        SystemLog.error(CRSmain.translator.localize1("MESSAGE_LOST",m.toString()));
      }
    }
  }

  /**
   * Alternative add function for low priority messages.
   * Does nothing here; subclasses override it.
   * @param m the message to add to SenderThread.
   */
  public void notice(Message m) 
  {
  }
  
  /**
   * Sets the sending state
   * @param newState boolean value of new sending state
   */
  public static void setEnabledState(boolean newState)
  {
    m_enabled = newState;
  }
  
  /**
   * Accessor method for the sending enabled state.
   * @return boolean value of sending setting
   */
  public static boolean getEnabledState()
  {
    return m_enabled;
  }
  
  /**
   * Turns off sending if it is on and vice versa
   * @return boolean new state
   */
  public static boolean toggleEnabledState()
  {
    m_enabled = !m_enabled;

    try
    {
      m_enabledSetting.setValue((m_enabled ? 1 : 0));
    }
    catch (Exception e)
    {
      SystemLog.error(e);
    }
    
    return m_enabled;
  }

  /** 
   * A thread counter property
   * @return number of sender threads
   */
  public static int getThreadCount()
  {
    return m_threadCount;
  }

  /** The senders of a pass stop at once: the counter changes under a lock. */
  private static synchronized int addThreadCount(int change)
  {
    return m_threadCount += change;
  }
  
  private static DWORDSetting getEnabledSetting()
  {
    DWORDSetting s = null;
    try
    {
      s = new DWORDSetting("SENDING_ENABLED", false, 0, 0, 1);
      m_enabled = (s.getIntValue() == 1 ? true : false);
    }
    catch (Exception e)
    {
      SystemLog.error(e);
    }

    return s; 
  }

  /**
   * Communication state of the thread's protocol client.
   * @return true when there is no client or the client's link is up
   */
  public boolean getCommState()
  {
    return (m_outBoundClient == null) ? true : m_outBoundClient.getCommState();
  }

  /**
   * Called when run() ends; subclasses release their clients here.
   */
  protected void cleanup()
  {
  }

  /**
   * If a message is lost because of queue full. Override this and inspect 
   * message to determine if you can remove the file. Be warned, no file
   * removal is done, it's up to you to decide what to do!
   */
  protected boolean isLost(Message m)
  {
    return true;
  }

  private boolean m_high = false;
  protected static boolean m_enabled = false;
  protected boolean m_inbound = false;
  protected static int m_threadCount = 0;
  private static DWORDSetting m_enabledSetting = getEnabledSetting();
  protected MessageQueue m_queue = null;
  protected OutboundClient m_outBoundClient = null;
  protected boolean m_forwardNotice = false;
  private static Logger m_tracer = Trace.getTracer("SenderThreadTrace");
  protected String m_class = getClass().getName();
}

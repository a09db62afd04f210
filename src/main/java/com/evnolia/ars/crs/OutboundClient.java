package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.settings.Settings;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/** 
 * Class to implement Outbound client logic, in particular retry on outbound call rejection.
 **/

public class OutboundClient
  {

  /**
   * The following are used to track retries to remote systems that fail to accept notices.
   */

  protected class OutboundFailureData
    {
    /**
     * Time of the latest failure in milliseconds and the failures counted within the 20-second
     * window.
     */
    long time;
    long count;

    protected OutboundFailureData( long atime, long acount )
      {
      time = atime;
      count = acount;
      }

    public String toString()
      {
      return "" + time + " " + count;
      }
    }

  /**
   * Tells the message's receiver that it is Stalled, as a status reply from the server would.
   */

  protected static void receiveStalled( Message m, String id ) throws Exception
    {
    m.getReceiver().receiveXML( m, new BufferedReader( new StringReader( "<?xml version=\"1.0\"?><notifications>"
      + "<notification><MESSAGE_ID>" + id + "</MESSAGE_ID><STATUS>Stalled</STATUS></notification></notifications>" ) ) );
    }

  /**
   * Read the retry limit from the settings.
   */

  public OutboundClient()
    {
    try
      {
      // m_retryMax is static, so each new client resets the shared limit; on failure the previous
      // value, initially 20, stays.
      m_retryMax = Settings.get( "RETRIES" ).getIntValue();
      }
    catch ( Exception e )
      {
      SystemLog.error( e );
      }
    }


  // allow retries to proceed

  public static void start()
    {
    m_state = true;
    }

  /**
   * Wake up all sleeping client threads, and send them on their way so CRS can terminate.
   *
   * This needs to be synchronized to ensure that two calls to stop will
   * process sleepers in the queue exactly once.
   */

  public static synchronized void stop()
    {
    // Cleared before waking, so each woken sleeper sees false and aborts.
    m_state = false;
    Enumeration s = m_sleepers.elements();
    while ( s.hasMoreElements() )
      {
      OutboundClient c = (OutboundClient) s.nextElement();
      c.wakeSleeper();
      }
    }

  /**
   * Routine to deal with connections that failed.
   * <P>
   * Wait m_retry^2 seconds (at most 300) for each retry, up to m_retryMax times, then throw an exception.
   * <P>
   * If requested to stop this thread, then stop processing and get out.
   */

  protected synchronized void nextRetry( String id, String attempt )  throws Exception
    {
    // m_retry counts this client's attempts and is never reset here.
    m_retry++;
    if ( id == null )
      id = "";

    // With RETRIES 20, the 20th call throws RETRY_EXPIRED without waiting.
    if ( m_retry >= m_retryMax )
      throw new ARSException( id + " RETRY_EXPIRED", attempt );

    if ( m_state == false )
      throw new ARSException( id + " RETRY_ABORTED", attempt );

    // Retry 3 waits 9 s; from retry 18 (324 s) the 300-second cap applies.
    int tryTime = m_retry*m_retry * 1000; // get numbers in seconds;
    // Registered so stop can notify it; the wait ends early on notify or interrupt.
    addSleeper();
    try
      {
      wait( Math.min( tryTime, 300000 ) );
      }
    catch ( InterruptedException e )
      {
      }
    removeSleeper();
    // Checked again after waking, so a stop during the wait aborts instead of retrying.
    if ( m_state == false )
      throw new ARSException( id + " RETRY_ABORTED", attempt );
    SystemLog.info( id, CRSmain.translator.localize2( "RETRY_INFO", new Integer(m_retry),attempt) );
    }

  protected void nextRetry( String attempt ) throws Exception
    {
    nextRetry( "", attempt );
    }

  // these versions prefix the attempt with a description

  protected void nextRetry( String id, String somestring, String attempt ) throws Exception
    {
    nextRetry( id, somestring + " " + attempt );
    }

  // We keep a failure history, on a host-by-host basis, to avoid retry queue buildups.
  // More than m_retryMax failures in 20 seconds count as a recent failure.

  protected void nextRetry( String id, String somestring, String attempt, String hostname ) throws Exception
    {
    // A retry count of 999 skips failure recording.
    if  ( m_retry != 999 )
      {
      synchronized (m_checkAll)
        {
        OutboundFailureData fdata = m_failures.get( hostname );
        long ctime = (new java.util.Date()).getTime();

        if ( fdata != null )
          {
          // A failure more than 20 s after the previous one replaces the record,
          // so the count starts again at 1 with this failure.
          if ( ctime - fdata.time > 20000 )
            m_failures.put( hostname, new OutboundFailureData( ctime, 1 ) );
          else
            {
            fdata.count++;
            fdata.time = ctime;
            }
          }
        else
          m_failures.put( hostname, new OutboundFailureData( ctime, 1 ) );
        }
      }

    nextRetry( id, somestring + " " + attempt );
    }

  protected boolean hasRecentFailure( String hostname )
    {
    long ctime = (new java.util.Date()).getTime();
    boolean status = false;

    OutboundFailureData fdata = null;
    synchronized (m_checkAll)
      {
      fdata = m_failures.get( hostname );

      if ( fdata != null )
        {
        // True only when the last failure is under 20 s old and the count exceeds m_retryMax.
        if ( ctime - fdata.time < 20000 )
          if ( fdata.count > m_retryMax )
            status = true;
        }

      // Tidy up the failures collection occasionally
      
      if ( m_checkAllCnt++ > 100 )
        {
        Enumeration failKeys = m_failures.keys();
        String failKey;
        m_checkAllCnt = 0;
        while ( failKeys.hasMoreElements() )
          {
          failKey = (String)(failKeys.nextElement());
          fdata = m_failures.get( failKey );
          if ( fdata != null )
            if ( ctime - fdata.time > 20000 )
              m_failures.remove( failKey );
          }
        }
      }
    return status;
    }

  private synchronized void addSleeper()
    {
    m_sleepers.put( this, this );
    }

  private synchronized void removeSleeper()
    {
    m_sleepers.remove( this );
    }

  private synchronized void wakeSleeper()
    {
    notifyAll();
    }

  protected void setCommState( boolean commState )
    {
    m_commState = commState;
    }

  public boolean getCommState()
    {
    return m_commState;
    }


  /**
   * This static lock is shared by all clients, while each client has its own m_failures.
   */
  private static Integer              m_checkAll = new Integer(0);
  private static int                  m_checkAllCnt = 0;
  protected static boolean            m_state      = true;
  /**
   * Static registry of clients waiting in nextRetry, keyed by the client itself.
   */
  private static Hashtable<OutboundClient, OutboundClient> m_sleepers   = new Hashtable<OutboundClient, OutboundClient>();
  protected Hashtable<String, OutboundFailureData>   m_failures  = new Hashtable<String, OutboundFailureData>();
  protected Hashtable                m_failuresCnt  = new Hashtable();
  private static int                  m_retryMax = 20;

  private boolean                     m_commState = true;       // communication channel state
  protected int                       m_retry      = 0;
  
  } // end OutboundClient

package com.evnolia.ars.crs;

import com.evnolia.ars.ARSException;

/**
 * Sender thread that takes incoming notification messages off the outbound queue
 * and hands them to Outbound for processing.
 */

public class OutboundSenderThread extends SenderThread
  {

  public OutboundSenderThread() throws ARSException
    {
    m_queue  = new MessageQueue( "outbound", "OUTBOUND" );
    setName( "OutboundSenderThread" );
    m_inbound = true;
    }

  /**
   * Forward a message that carries no notice; always returns false.
   */

  protected boolean send( Message m ) throws Exception
    {
    // threadedForward runs on this thread, so one slow message delays the rest of the outbound
    // queue.
    if ( m.readNotice() == null )
      Outbound.threadedForward( m );
    return false;
    }

  }

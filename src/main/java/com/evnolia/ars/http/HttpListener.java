package com.evnolia.ars.http;

import com.evnolia.ars.ARSException;
import com.evnolia.ars.cron;
import com.evnolia.ars.logging.SystemLog;
import com.evnolia.ars.logging.Trace;
import com.evnolia.ars.settings.Settings;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Logger;

 /**
 * Class: HttpListener <BR>
 *
 * Description:  <BR>
 * <UL>
 * <LI> One of these is instantiated for each listening socket.
 * <LI> It is a thread.
 * <LI> It listens for a connection request on the ServerSocket.
 * <LI> When it accepts a connection, it starts an HttpProcessThread
 *      to handle the request.
 * </UL>
 *
 */

public class HttpListener extends Thread {
  public interface CallBack {
    public void serverDiedNotice(Exception err);
  }
  
  public static final int DEFAULT_HTTP_PORT = 8944;
  protected int m_port = 0;
  protected ServerSocket m_serverSock = null;
  protected int m_localhostConfig = 0;
  
    
  private static Logger m_tracer = 
    Trace.getTracer( "TRACE_HTTP_IN" );
  boolean m_running = true;
  boolean m_listening = false;
  private boolean m_paused = false; 
  private boolean m_pausedInit = false; 

  CallBack m_caller;

  /** Construct the listener on the named port */
  public HttpListener(int port, CallBack caller, boolean initialPause) {
    this.m_port = port;
    m_caller    = caller;
    m_paused = initialPause;
    m_pausedInit = m_paused;
    setName("HttpListener(" + m_port + ")");
  }

  /** One arg constructor */
  public HttpListener(int port) { this( port, null, false); }
  /** No arg constructor */
  public HttpListener( ) { this( DEFAULT_HTTP_PORT ); }

  public void run() { 
    java.lang.Exception err = null;
    SystemLog.info("Http Listener Started on port " + m_port);
    try {
      // open the port
      synchronized (this) {
        // The socket and flags are set under the lock that closePort and shutdown also take.
        m_serverSock = new ServerSocket(m_port);
        m_running = true;
        m_listening = true;
      }
      // The loop ends once closePort has closed or cleared the socket.
      while ((m_serverSock != null) && (!m_serverSock.isClosed())) {
        try {
          Socket connection = m_serverSock.accept();
          m_tracer.fine("Connection accept");
          HttpProcessThread procThread = new HttpProcessThread(connection, this);
          // A connection accepted during the initial pause is held until wakeServer; the second
          // check applies the normal pause once the thread has started.
          waitIfPaused(true); // Yield to unpause processing
          procThread.start();
          waitIfPaused(false); // Sense for pause as soon as connection is made
        }
        catch (SocketException e) {
          // Socket errors raised after listening has stopped are ignored, and the loop condition
          // then ends the run. Of the rest, the two known messages are survived and any other ends
          // the listener.
          if (m_listening) {
            if ((e.toString().indexOf("exceeded byte count quota") > 0) ||
              (e.toString().indexOf("Connection reset") > 0)) {
              SystemLog.logger.fine("Recovered from " + e);
            }
            else {
              throw e;
            }
          }
        }
      }
      SystemLog.logger.fine("Leaving run method of HttpListener thread");
     } 
     catch (Exception e) {
       SystemLog.logger.fine("Error Occured during HttpListener Run: \n" + 
         e.getClass().getName() + " " + e.toString());
       err = e;
     } 
     finally {
      synchronized (this) {
        // While still listening, the port is closed and the caller is told, with a null error on a
        // normal exit.
        if (m_listening) {
          SystemLog.logger.fine("Notifying caller of HTTP server termination");
          this.closePort();
          if (m_caller != null) {
            m_caller.serverDiedNotice (err);
          }
        }        
        m_running = false;
        m_listening = false;
      }
    }
  }

  /**
  * close the ServerSocket
  */
  public synchronized void closePort() {
    if (m_serverSock != null) {
      if (m_serverSock.isClosed()) {
        SystemLog.logger.fine("HTTP server port already closed");
      }
      else {
        SystemLog.logger.fine("Closing HTTP server socket");
        try {
          m_serverSock.close();
          m_serverSock = null;
        } 
        catch (IOException e) {
          SystemLog.logger.fine("Exception when closing socket: " + e.toString());
        }
      }
    }
  }

  public synchronized void pauseServer() {
    SystemLog.logger.fine("Pausing HTTP server");
    m_paused = true; 
  }

  public synchronized void wakeServer() {
    SystemLog.logger.fine("Waking HTTP server");
    try {
      m_localhostConfig = 
        Settings.get("LOCALHOST_CONFIG").getIntValue();
    }
    catch (ARSException e) {
    }
    m_paused = false; 
    m_pausedInit = false; 

    // One listener thread waits on this monitor, so notify is enough to release it.
    notify();
  }

  /**
   * Returns whether the HttpServer is active 
   */
  public synchronized boolean isActive() {
    if (!m_paused && m_listening) {
      return true;
    }
    return false;
  }

  /**
   * Returns the HttpServer port #. 
   */
  public int getPort() { return (!m_running) ? 0 : m_port; }

  private void waitIfPaused( boolean initPause ) {
    try {    
      // Unlocked check first, then a re-check under the lock before waiting. Once shut down it
      // no longer waits.
      if (initPause ? m_pausedInit : m_paused) {
        synchronized (this) {
          if (m_running && (initPause ? m_pausedInit : m_paused)) {
            SystemLog.logger.fine("HTTP server is pausing for restart");
            wait();
            SystemLog.logger.fine("HTTP server is resuming after restart");
          }
        }
      } 
    }
    catch (InterruptedException e) { 
      // An interrupt resumes processing just as a wake would.
      ;
    }
  }

  public void shutdown( ) {
    // Nothing is blocked in accept, so closing the port is enough.
    if (!m_running) {
      m_listening = false;
      closePort( );
    }
    else {
      shutdown(m_caller);
    }
  }

  public synchronized void shutdown(CallBack caller) {
    m_caller = caller;
    if (!m_running) {
      return;
    }
    m_running = false;
    // Releases a listener paused in waitIfPaused.
    notify();
    if (sendShutdownMessage()) {      
      // Up to ten one-second checks for the listener to stop, each waiting without the lock; the
      // port is then closed here if it is still listening.
      for (int i = 0; (i < 10 && m_listening); i++) {
        SystemLog.logger.fine("-- Waiting for HTTP listener to stop");
        try {
          wait(cron.MILLISECONDS_PER_SECOND);
        }
        catch (InterruptedException e) {
          ;
        }
      } 
    }
    if (m_listening) {
      SystemLog.logger.fine("?? Unable to stop HTTP listener on port " + m_port);
      closePort( );
    }
  }
  /** 
   * Send a shutdown message to the server socket.  This is needed in order
   * to unblock the accept call so that we can exit gracefully.
   */
  private boolean sendShutdownMessage() {
    boolean status = false;
    if (m_listening) {
      try {
        // A local connection makes the blocked accept() return, so the loop re-checks its
        // condition.
        Socket outSock = new Socket( "127.0.0.1", m_port );
        PrintWriter out = new PrintWriter(new OutputStreamWriter(outSock.getOutputStream()));
        SystemLog.logger.fine( "Sending shutdown to HTTP server socket" );
        out.println("SHUTDOWN / HTTP/1.1");
        out.println("");
        out.flush();
        outSock.close();
        status = true;
      }
      catch (Exception e) {
        SystemLog.logger.fine( "Unable to send shutdown message: " + e.toString() );
      }
    }
    else {
      SystemLog.logger.fine( "Detected HTTP server down when attempting to stop it" );
    }
    return status;
  }
}

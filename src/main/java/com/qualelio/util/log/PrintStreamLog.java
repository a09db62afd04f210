package com.qualelio.util.log;

import java.io.PrintStream;

/**
 * PrintStreamLog is the default way to have this package write to
 * a PrintStream.
 *
 * @see        #setPrintStream
 */
public class PrintStreamLog extends BaseLog {
  public PrintStreamLog() {
    this(System.out);
  }
  
  public PrintStreamLog(final PrintStream ps) {
    m_printStream = ps;
  }
  public PrintStream getPrintStream() { return m_printStream; }
  
  /**
   * For log output to be formatted in a consistent manner, this method
   * needs to be synchronized as well in order to prevent multiple threads
   * from interleaving their output.
   *
   * @param iLevel - Level of the message.
   * @param obj - Message to be printed.
   */
  public final synchronized void log(final int iLevel, final Object obj) {
    // A negative level silences everything, even NONE messages; setLevel never sets one.
    if (m_level < NONE)
      return;
    if (iLevel <= m_level) {
      String timestamp;
      long timersl;
      // c_date and c_timeCounter are static and shared by all instances, so the instance lock
      // alone would not guard them.
      synchronized (getClass()) {
        c_date.setTime(System.currentTimeMillis());
        timestamp = c_date.toString();
        // The counter orders lines whose timestamps are equal at second resolution.
        timersl = ++c_timeCounter;
      }
      m_printStream.println(timestamp + ", " +
      timersl + ", " +
      Thread.currentThread().getName() + ", " +
      obj.toString());
    }
  }
  
  /**
   * Printed regardless of level.
   */
  public final synchronized void printStackTrace(final Exception e) {
    String timestamp;
    synchronized (getClass()) {
      c_date.setTime(System.currentTimeMillis());
      timestamp = c_date.toString() ;
    }
    
    m_printStream.println("*** " + timestamp);
    e.printStackTrace(m_printStream);
  }
  
  /**
   * Sets output printStream for logging messages
   * @param outputPrintStream sets the PrintStream to log information.
   */
  public final synchronized void setPrintStream(final PrintStream outputPrintStream) {
    m_printStream = outputPrintStream;
  }
}

package com.qualelio.util.log;

/**
 * <p>Holds the shared ISysLog used for logging events at various levels.
 *
 * <p>The default implementation is a PrintStreamLog which sends the messages
 * to standard output. To change this, implement your own ISysLog and install
 * it with <CODE>setLog</CODE>.
 *
 * <p>For example, to turn on debug messages:
 * <blockquote><pre>
 * SysInfo.getLog().setLevel(ISysLog.DEBUG);
 * SysInfo.getLog().debug("My message");
 * </pre></blockquote>
 */

public class SysInfo {
  private static ISysLog log = null;
  static {
    // Building the default log reads outback.trace once at class load.
    log = new PrintStreamLog();
  }
  
  private SysInfo() { }
  public static ISysLog getLog() { return log; }
  /**
   * Replaces the log for all later getLog callers; a null is stored as given.
   */
  public static synchronized void setLog(final ISysLog _log) { log = _log; }
}

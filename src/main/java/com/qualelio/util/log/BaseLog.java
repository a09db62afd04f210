package com.qualelio.util.log;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;
import com.qualelio.util.Assert;
import com.qualelio.util.BrowserHelper;

import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;

import netscape.security.PrivilegeManager;

/**
 * <p>Base implementation of ISysLog with level handling.
 *
 * <p>Subclasses implement the <CODE>log</CODE> and
 * <CODE>printStackTrace</CODE> methods.
 *
 * <p>There are various levels of messages:
 *
 * <ul>
 * <li>TRACE
 * <li>DEBUG
 * <li>INFO
 * <li>WARNING
 * <li>ERROR
 * <li>NONE
 * </ul>
 *
 * If you set the log level to <EM>x</EM>, it will display all log messages
 * <EM>&lt;=x</EM>. By default, the log level is set to WARNING. The
 * <em>m_level</em> attribute determines the current logging level. This
 * property can be set either by calling <CODE>setLevel</CODE> or by specifying
 * the appropriate system property (-Doutback.trace) when the virtual machine is
 * started.
 *
 * <p>For example, to turn on debug messages:
 * <blockquote><pre>
 * SysInfo.getLog().setLevel(ISysLog.DEBUG);
 * SysInfo.getLog().debug("My message");
 * </pre></blockquote>
 *
 */
public abstract class BaseLog implements ISysLog {
  protected int m_iOptions = ISysLog.NONE;
  protected int m_level = ISysLog.DEFAULT;
  protected PrintStream m_printStream = System.out;
  /**
   * Maps each accepted spelling of a level to its number; 18 keys.
   */
  protected Hashtable hTable;
  /**
   * Indexed by level number, so order must match the ISysLog constants.
   */
  protected static String c_levelStrings[] = { "NONE", "ERROR",
    "WARNING",
    "INFO",
    "DEBUG",
    "TRACE", };
  
  static protected long c_timeCounter = 0;
  static protected Date c_date = new Date();
  
  public BaseLog() {
    String numeric[] = { "0", "1", "2", "3", "4", "5", };
    // All three tables must hold NUM_LEVELS entries in level order.
    String alpha[] = { "n", "e", "w", "i", "d", "t", };
    // Other entries are the full name of the level in lower case
    String full[] = { "none", "error", "warn", "info", "debug", "trace", };
    hTable = new Hashtable(24);
    for (int i=0; i< ISysLog.NUM_LEVELS; i++) {
      Integer intLevel = new Integer(i);
      hTable.put(numeric[i], intLevel); // Numeric
      hTable.put(alpha[i], intLevel);   // single character
      hTable.put(full[i], intLevel);    // Spelled out
    }
    
    // Browser sandboxes need these grants before System.getProperty can read outback.trace.
    if (BrowserHelper.getBrowser() == BrowserHelper.NETSCAPE) {
      PrivilegeManager.enablePrivilege("UniversalPropertyRead");
    } else if (BrowserHelper.getBrowser() == BrowserHelper.MICROSOFT) {
      PolicyEngine.assertPermission(PermissionID.PROPERTY);
    }
    
    // Initialize m_level to the proper default
    String property = System.getProperty("outback.trace");
    // The property is matched exactly; unlike setLevel(String), no trimming or lowercasing.
    if (property != null) {
      // Look for matching 0-5, n,e,w,i,d,t, none,error,warn,info,debug,trace (lower case)
      try {
        // An unknown key gives null, the cast unboxing throws, and m_level keeps DEFAULT.
        m_level = ((Integer)hTable.get(property)).intValue();
        System.out.println("Trace level set to "+c_levelStrings[m_level]);
      } catch(Exception e) {
        System.out.println("Invalid trace level '"+property+"' - Setting to default (WARNING)");
      }
    }
  }
  
  // Convenience methods for logging at a fixed level
  public final void debug(final Object obj)   { log(DEBUG, obj);   }
  public final void error(final Object obj)   { log(ERROR, obj);   }
  public final void info(final Object obj)    { log(INFO, obj);    }
  public final void trace(final Object obj)   { log(TRACE, obj);   }
  public final void warning(final Object obj) { log(WARNING, obj); }
  
  /**
   * Higher numbers are more verbose: TRACE 5 shows everything, NONE 0 shows only NONE messages.
   */
  public final synchronized int getLevel() {
    return m_level;
  }
  
  public abstract void log(int iLevel, Object obj);
  public abstract void printStackTrace(Exception e);
  
  public final synchronized void setLevel(final int level) throws IllegalArgumentException {
    // Goes through SysInfo, which may hold a different log than this one.
    SysInfo.getLog().trace("setLevel(level): level = " + level);
    // Rejects anything outside 0 to 5, so c_levelStrings indexing below stays in range.
    Assert.notFalse(level >= NONE && level < NUM_LEVELS, "BAD INT LEVEL");
    m_level = level;
    // Logged at NONE so the change is reported at any level.
    SysInfo.getLog().log(NONE,"SysInfo Log level set to " + c_levelStrings[m_level]);
  }
  
  public final synchronized void setLevel(final String levelString) throws IllegalArgumentException {
    // Accepts " WARN " or "w" alike; a null string throws NullPointerException.
    String level = levelString.trim().toLowerCase();
    Assert.notFalse(hTable.containsKey(level), "BAD STRING LEVEL");
    setLevel( ((Integer)hTable.get(level)).intValue() );
  }
}

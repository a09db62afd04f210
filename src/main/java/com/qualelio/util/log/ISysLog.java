package com.qualelio.util.log;

public interface ISysLog {
  /**
   * Levels run 0 to NUM_LEVELS - 1; lookup tables in BaseLog are sized to it.
   */
  public static final int NUM_LEVELS = 6;
  /**
   * Equals WARNING.
   */
  public static final int DEFAULT = 2;
  /** Lowest level - Only messages logged at this level are displayed. */
  public static final int NONE = 0;
  /** Logging level - Error messages and above only. */
  public static final int ERROR = 1;
  /** Logging level - Warning and above messages only. */
  public static final int WARNING = 2;
  /** Logging level - Info and above messages only. */
  public static final int INFO = 3;
  /** Logging level - Debug and above messages only. */
  public static final int DEBUG = 4;
  /** Logging level - Trace and above messages only. */
  public static final int TRACE = 5;

  public void debug(Object obj);
  public void error(Object obj);
  public void info(Object obj);
  /**
   * A message is shown when iLevel <= the current level.
   */
  public void log(int iLevel, Object obj);
  public void printStackTrace(Exception e);
  public void trace(Object obj);
  public void warning(Object obj);

  public int getLevel();
  public void setLevel(int level) throws IllegalArgumentException;
  public void setLevel(String levelString) throws IllegalArgumentException;
}

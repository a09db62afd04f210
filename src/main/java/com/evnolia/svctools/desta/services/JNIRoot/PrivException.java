package com.evnolia.svctools.desta.services.JNIRoot;

/**
 * Failure of a PI exchange. The severity uses the PI message levels: 9 fatal, 10 error,
 * 11 warning, 12 info, 13 all.
 */
public class PrivException extends Exception
{
  private short m_severity;

  public PrivException(String message, short severity)
  {
    super(message);
    m_severity = severity;
  }

  /**
   * The message alone.
   */
  public String toString()
  {
    return getMessage();
  }
}

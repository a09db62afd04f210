package com.evnolia.svctools.desta.services.JNIRoot;

/**
 * Failure of a PI exchange. Callers give a severity in the PI message levels (9 fatal, 10 error,
 * 11 warning, 12 info, 13 all); nothing reads it.
 */
public class PrivException extends Exception
{
  public PrivException(String message, short severity)
  {
    super(message);
  }

  /**
   * The message alone.
   */
  public String toString()
  {
    return getMessage();
  }
}

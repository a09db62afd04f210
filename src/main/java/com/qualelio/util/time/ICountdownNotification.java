package com.qualelio.util.time;

/**
 * Target of a Countdown: told once when the delay given for a key has passed.
 */
public interface ICountdownNotification
{
  /**
   * Called on the Countdown thread.
   *
   * @param key the key given to Countdown.countdown
   */
  public void countdownTrigger(Object key);
}

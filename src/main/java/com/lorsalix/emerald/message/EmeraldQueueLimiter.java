package com.lorsalix.emerald.message;

/**
 * The limit a transport's output queue keeps: a maximum count of
 * queued messages.  A message queued past it is dropped.
 */

public class EmeraldQueueLimiter
{
  public static final String version_string =
    "$Id: EmeraldQueueLimiter.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  protected int max_count;

  public EmeraldQueueLimiter(int max_count)
  {
    this.max_count = max_count;
  }

  /**
   * @return Whether a queue of this size takes no more messages.
   */
  public boolean is_full(int count)
  {
    return count >= max_count;
  }
}

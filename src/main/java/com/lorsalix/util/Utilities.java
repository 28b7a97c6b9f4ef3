package com.lorsalix.util;

/**
 * Miscellaneous static helpers.
 */

public class Utilities
{
  public static final String version_string =
    "$Id: Utilities.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  /**
   * Sleep the given time, returning early if interrupted.
   */
  public static void WaitFor(long millis)
  {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
    }
  }
}

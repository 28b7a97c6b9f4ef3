package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

/**
 * Base of the interfaces and transports: a logger that also names the
 * threads it starts.
 */

public class EmeraldResource extends Logger
{
  public static final String version_string =
    "$Id: EmeraldResource.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  private static long thread_count = 0;

  /**
   * @return A thread name unique in this JVM, such as "Listener-3".
   */
  public String next_thread(String kind)
  {
    synchronized (EmeraldResource.class) {
      return kind + "-" + (++thread_count);
    }
  }
}

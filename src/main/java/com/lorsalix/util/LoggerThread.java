package com.lorsalix.util;

/**
 * A thread that can describe its status.
 * <p>
 * Subclasses prepend <code>,key=value</code> parts to the base
 * status text, which is empty.
 */

public class LoggerThread extends Thread
{
  public static final String version_string =
    "$Id: LoggerThread.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public LoggerThread()
  {
    super();
  }

  public LoggerThread(Runnable target, String name)
  {
    super(target, name);
  }

  /**
   * @return The status text: empty, or starting with a comma.
   */
  public String thread_status()
  {
    return "";
  }

  /**
   * @return The value of one status field; null for an unknown field.
   */
  public Object thread_status(String field)
  {
    return null;
  }
}

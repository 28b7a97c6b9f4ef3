/*
 * Wraps another throwable. The text is the given message plus the cause's string form, and the
 * cause is also set for getCause.
 */
package com.lorsalix.emerald.message;

/**
 * Wraps a foreign throwable as an EmeraldException.
 */

public class EmeraldExceptionThrown extends EmeraldException
{
  public static final String version_string =
    "$Id: EmeraldExceptionThrown.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldExceptionThrown(String message, Throwable cause)
  {
    super(message + ": " + cause);
    initCause(cause);
  }
}

/*
 * Checked exception for an unsupported version, format or value; it only passes its message on to
 * the base.
 */
package com.lorsalix.emerald.message;

/**
 * An unsupported version, format or value.
 */

public class EmeraldExceptionNotSupported extends EmeraldException
{
  public static final String version_string =
    "$Id: EmeraldExceptionNotSupported.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldExceptionNotSupported(String message)
  {
    super(message);
  }
}

package com.lorsalix.emerald.message;

/**
 * A message that cannot be decoded.
 */

public class EmeraldExceptionInvalidDecode extends EmeraldException
{
  public static final String version_string =
    "$Id: EmeraldExceptionInvalidDecode.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldExceptionInvalidDecode(String message)
  {
    super(message);
  }

  /**
   * The text ends with the message's header information.
   */
  public EmeraldExceptionInvalidDecode(String message, EmeraldMessage m, int numFields)
  {
    super(message + " (" + m.headerInfo(numFields) + ")");
  }
}

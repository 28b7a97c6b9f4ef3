package com.lorsalix.emerald.message;

/**
 * A spec or parameter text that cannot be parsed.
 */

public class EmeraldExceptionParseError extends EmeraldException
{
  public static final String version_string =
    "$Id: EmeraldExceptionParseError.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldExceptionParseError(String message)
  {
    super(message);
  }
}

package com.lorsalix.emerald.message;

/**
 * An operation that is not valid in the current state.
 */

public class EmeraldExceptionInvalidOperation extends EmeraldException
{
  public static final String version_string =
    "$Id: EmeraldExceptionInvalidOperation.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldExceptionInvalidOperation(String message)
  {
    super(message);
  }
}

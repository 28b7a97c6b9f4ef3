package com.lorsalix.emerald.message;

/**
 * An invalid field met where no checked exception can be thrown.
 */

public class EmeraldRuntimeExceptionInvalidField extends EmeraldRuntimeException
{
  public static final String version_string =
    "$Id: EmeraldRuntimeExceptionInvalidField.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldRuntimeExceptionInvalidField(String message, Throwable cause)
  {
    super(message + ": " + cause);
    initCause(cause);
  }
}

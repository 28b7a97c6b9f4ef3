package com.lorsalix.emerald.message;

/**
 * Base of the unchecked exceptions of the EMERALD message library.
 */

public class EmeraldRuntimeException extends RuntimeException
{
  public static final String version_string =
    "$Id: EmeraldRuntimeException.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldRuntimeException(String message)
  {
    super(message);
  }
}

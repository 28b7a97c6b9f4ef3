package com.lorsalix.emerald.message;

/**
 * Base of the checked exceptions of the EMERALD message library.
 */

public class EmeraldException extends Exception
{
  public static final String version_string =
    "$Id: EmeraldException.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldException(String message)
  {
    super(message);
  }
}

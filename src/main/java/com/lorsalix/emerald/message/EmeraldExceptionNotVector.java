package com.lorsalix.emerald.message;

/**
 * A vector operation on a field whose type is not a vector.
 */

public class EmeraldExceptionNotVector extends EmeraldExceptionField
{
  public static final String version_string =
    "$Id: EmeraldExceptionNotVector.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldExceptionNotVector(String operation, String fieldName)
  {
    super(operation + ": not a vector field", fieldName);
  }
}

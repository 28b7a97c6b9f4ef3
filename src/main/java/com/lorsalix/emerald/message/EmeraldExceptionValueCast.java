package com.lorsalix.emerald.message;

/**
 * A value that cannot be converted to its field's type.
 */

public class EmeraldExceptionValueCast extends EmeraldExceptionField
{
  public static final String version_string =
    "$Id: EmeraldExceptionValueCast.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public Object value;

  public EmeraldExceptionValueCast(String message, String fieldName, Object value)
  {
    super(message, fieldName);
    this.value = value;
  }
}

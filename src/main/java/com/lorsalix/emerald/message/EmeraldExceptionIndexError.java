/*
 * Field exception for a vector index out of range. It keeps the offending index and the value
 * involved, and the base adds the field name to the text.
 */
package com.lorsalix.emerald.message;

/**
 * A field vector index out of range.
 */

public class EmeraldExceptionIndexError extends EmeraldExceptionField
{
  public static final String version_string =
    "$Id: EmeraldExceptionIndexError.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public int index;
  public Object value;

  public EmeraldExceptionIndexError(String message, String fieldName, int index, Object value)
  {
    super(message, fieldName);
    this.index = index;
    this.value = value;
  }
}

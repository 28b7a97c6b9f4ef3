/*
 * Base of the field errors. It appends the field name in brackets to the message text and keeps
 * the name in fieldName.
 */
package com.lorsalix.emerald.message;

/**
 * An error in a named message field.
 */

public class EmeraldExceptionField extends EmeraldException
{
  public static final String version_string =
    "$Id: EmeraldExceptionField.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public String fieldName;

  public EmeraldExceptionField(String message, String fieldName)
  {
    super(message + " [field " + fieldName + "]");
    this.fieldName = fieldName;
  }
}

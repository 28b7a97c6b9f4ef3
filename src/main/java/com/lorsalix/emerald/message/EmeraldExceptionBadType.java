/*
 * Field exception for an invalid field type. Its message names the operation and the numeric type
 * code, and the code is kept in fType.
 */
package com.lorsalix.emerald.message;

/**
 * An operation given an invalid field type.
 */

public class EmeraldExceptionBadType extends EmeraldExceptionField
{
  public static final String version_string =
    "$Id: EmeraldExceptionBadType.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public byte fType;

  public EmeraldExceptionBadType(String operation, String fieldName, byte fType)
  {
    super(operation + ": bad field type " + fType, fieldName);
    this.fType = fType;
  }
}

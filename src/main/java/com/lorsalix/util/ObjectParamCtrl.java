package com.lorsalix.util;

/**
 * Parameter control interface: an object that takes named parameters.
 */

public interface ObjectParamCtrl
{
  public static final String version_string =
    "$Id: ObjectParamCtrl.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public void set_param(String key, Object value) throws Exception;
}

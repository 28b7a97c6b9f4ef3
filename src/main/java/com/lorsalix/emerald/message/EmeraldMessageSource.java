package com.lorsalix.emerald.message;

/**
 * Where a received message came from.
 */

public interface EmeraldMessageSource
{
  public static final String version_string =
    "$Id: EmeraldMessageSource.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  public EmeraldTransportOwner get_owner();

  /**
   * Bind application data, such as SSL session details, to this source.
   */
  public void set_app_data(String key, Object value);

  public Object get_app_data(String key);
}

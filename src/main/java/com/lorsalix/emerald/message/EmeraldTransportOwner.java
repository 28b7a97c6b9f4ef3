package com.lorsalix.emerald.message;

/**
 * An owner of transports, itself owned by another owner or at the top of the chain.
 */

public interface EmeraldTransportOwner extends EmeraldMessageDispatch
{
  public static final String version_string =
    "$Id: EmeraldTransportOwner.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  public EmeraldTransportOwner get_owner();

  /**
   * @return Whether the object is one of this owner's transports.
   */
  public boolean owns(Object o);
}

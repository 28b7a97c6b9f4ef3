/*
 * Callback interface whose single method receives a message together with the source it came from.
 */
package com.lorsalix.emerald.message;

/**
 * A handler of received messages.
 */

public interface EmeraldMessageDispatch
{
  public static final String version_string =
    "$Id: EmeraldMessageDispatch.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source);
}

package com.lorsalix.emerald.message;

/**
 * Told of each new transport, such as each connection a listener accepts.
 */

public interface EmeraldTransportNotifier
{
  public static final String version_string =
    "$Id: EmeraldTransportNotifier.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  public void new_transport(EmeraldTransport transport);
}

package com.lorsalix.emerald.message;

import java.io.IOException;

/**
 * A transport over an open two-way channel.
 * <p>
 * It reads and writes without an <code>activate()</code> call: its
 * threads start when its owner is set, so nothing reaches a subclass's
 * hooks before it is fully constructed and owned.
 */

public class EmeraldTransportConnection extends EmeraldTransport
{
  public static final String version_string =
    "$Id: EmeraldTransportConnection.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  protected EmeraldTwoWayChannel channel;

  public EmeraldTransportConnection(EmeraldTwoWayChannel channel, String codec)
    throws EmeraldException
  {
    super(codec);
    this.channel = channel;
    set_name("Connection(" + channel.get_name() + ")");
    try {
      input = channel.get_input_stream();
      output = channel.get_output_stream();
    }
    catch (IOException e) {
      throw new EmeraldExceptionThrown("Connection(" + channel.get_name() + ") failed", e);
    }
    can_send = true;
    can_receive = true;
  }

  /**
   * Setting the owner starts reading and writing.
   */
  public void set_owner(EmeraldTransportOwner owner)
  {
    super.set_owner(owner);
    try {
      activate();
    }
    catch (EmeraldException e) {
      logWarning(e);
    }
  }

  protected void close_io()
  {
    super.close_io();
    channel.close();
  }
}

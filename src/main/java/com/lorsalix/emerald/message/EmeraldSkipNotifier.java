package com.lorsalix.emerald.message;

/**
 * Told each time a transport's reader skips a message it could not decode.
 */

public interface EmeraldSkipNotifier
{
  public static final String version_string =
    "$Id: EmeraldSkipNotifier.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  public void message_skipped(EmeraldTransport transport, EmeraldDecodeStatus status);
}

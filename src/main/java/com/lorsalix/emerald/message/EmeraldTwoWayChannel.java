package com.lorsalix.emerald.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open two-way byte channel.
 */

public interface EmeraldTwoWayChannel
{
  public static final String version_string =
    "$Id: EmeraldTwoWayChannel.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  public String get_name();

  /**
   * @return The message source that reads this channel, if set.
   */
  public EmeraldMessageSource get_source();

  public void set_source(EmeraldMessageSource source);

  public InputStream get_input_stream() throws IOException;

  public OutputStream get_output_stream() throws IOException;

  public void close();
}

/*
 * Adapts a connected socket to the two-way channel interface. It exposes the socket's streams,
 * names the channel after the peer's address and port, and holds a message source that callers
 * attach after construction.
 */
package com.lorsalix.emerald.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket as a two-way channel, named after the peer's address and
 * port.
 */

public class EmeraldSocketChannel implements EmeraldTwoWayChannel
{
  public static final String version_string =
    "$Id: EmeraldSocketChannel.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  protected Socket socket;
  protected String name;
  protected EmeraldMessageSource source;

  public EmeraldSocketChannel(Socket socket)
  {
    this.socket = socket;
    this.name = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
  }

  public String get_name()
  {
    return name;
  }

  /**
   * The getter and setter are both synchronized, so a source set by one thread is visible to
   * another thread that reads it.
   */
  public synchronized EmeraldMessageSource get_source()
  {
    return source;
  }

  public synchronized void set_source(EmeraldMessageSource source)
  {
    this.source = source;
  }

  public InputStream get_input_stream()
    throws IOException
  {
    return socket.getInputStream();
  }

  public OutputStream get_output_stream()
    throws IOException
  {
    return socket.getOutputStream();
  }

  public void close()
  {
    // An IOException from closing is ignored, so close never throws during cleanup.
    try {
      socket.close();
    }
    catch (IOException e) {
    }
  }

  public String toString()
  {
    return "EmeraldSocketChannel(" + name + ")";
  }
}

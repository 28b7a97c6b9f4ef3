package com.lorsalix.emerald.message;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Messages written to, or read from, a file.
 * <p>
 * An output file gets each queued message's encoding.  An input file
 * is read in order, each message going to the owner; at its end the
 * transport stops receiving, unless it is a live file, which is read
 * again as more is written to it.
 */

public class EmeraldTransportFile extends EmeraldTransport
{
  public static final String version_string =
    "$Id: EmeraldTransportFile.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  protected boolean live_file = false;

  protected EmeraldTransportFile(String name, String codec)
    throws EmeraldException
  {
    super(codec);
    set_name("EmeraldFile(" + name + ")");
  }

  /**
   * @param append Keep what the file holds; else it is truncated.
   * @exception EmeraldException When the file cannot be opened.
   */
  public static EmeraldTransport Output(String name, boolean append, String codec)
    throws EmeraldException
  {
    EmeraldTransportFile et = new EmeraldTransportFile(name, codec);
    try {
      et.output = new FileOutputStream(name, append);
    }
    catch (IOException e) {
      throw new EmeraldExceptionThrown("Cannot open " + name, e);
    }
    et.can_send = true;
    return et;
  }

  /**
   * @param liveFile At the end of the file, wait for more.
   * @exception EmeraldException When the file cannot be opened.
   */
  public static EmeraldTransport Input(String name, boolean liveFile, String codec)
    throws EmeraldException
  {
    EmeraldTransportFile et = new EmeraldTransportFile(name, codec);
    try {
      et.input = new FileInputStream(name);
    }
    catch (IOException e) {
      throw new EmeraldExceptionThrown("Cannot open " + name, e);
    }
    et.live_file = liveFile;
    et.can_receive = true;
    return et;
  }

  protected synchronized void spawnReaderThread(boolean liveFile)
  {
    super.spawnReaderThread(liveFile || live_file);
  }

  /**
   * At the end of the input the file is closed.
   */
  protected void read_thread_terminated(ReaderThread rt)
  {
    super.read_thread_terminated(rt);
    close_io();
  }
}

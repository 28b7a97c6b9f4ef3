package com.lorsalix.emerald.message;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes to decode.
 * <p>
 * <code>mark</code> is the first byte of the next message and
 * <code>length</code> the end of the valid bytes.  Readers append what
 * they read and move the mark past each message.
 */

public class EmeraldCodecBuffer
{
  public static final String version_string =
    "$Id: EmeraldCodecBuffer.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public byte[] data;
  public int mark;
  public int length;

  public EmeraldCodecBuffer()
  {
    this(new byte[4096]);
    length = 0;
  }

  public EmeraldCodecBuffer(byte[] data)
  {
    this.data = data;
    this.mark = 0;
    this.length = data.length;
  }

  /**
   * @return The bytes available from the mark.
   */
  public int num_bytes()
  {
    return length - mark;
  }

  /**
   * Read more bytes from a stream, making room for at least
   * <code>total</code> bytes from the mark.
   *
   * @return The number of bytes read, or -1 at the end of the stream.
   */
  public int read_from(InputStream in, int total)
    throws IOException
  {
    if (mark > 0) {
      System.arraycopy(data, mark, data, 0, length - mark);
      length -= mark;
      mark = 0;
    }
    if (data.length <= length || data.length < total) {
      byte[] bigger = new byte[Math.max(total, 2 * data.length)];
      System.arraycopy(data, 0, bigger, 0, length);
      data = bigger;
    }
    int n = in.read(data, length, data.length - length);
    if (n > 0)
      length += n;
    return n;
  }
}

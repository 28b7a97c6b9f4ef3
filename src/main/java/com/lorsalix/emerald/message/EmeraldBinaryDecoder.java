package com.lorsalix.emerald.message;

/**
 * Decoder of the binary encoding written by EmeraldBinaryEncoder.
 * It never reads past the end of the current message.
 *
 * @see EmeraldBinaryEncoder
 */

public class EmeraldBinaryDecoder extends EmeraldDecoder
{
  public static final String version_string =
    "$Id: EmeraldBinaryDecoder.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  /**
   * Version 3, format 1, field count 2, sequence number 2, time stamp
   * 8, size 4 and message ID 4 bytes.
   */
  public static final int HeaderLength = 3 + 1 + 2 + 2 + 8 + 4 + 4;

  public int headerLength()
  {
    return HeaderLength;
  }

  protected byte decodeChar()     throws EmeraldException { return (byte) take(1); }
  protected short decodeShort()   throws EmeraldException { return (short) take(2); }
  protected int decodeLong()      throws EmeraldException { return (int) take(4); }
  protected short decodeUchar()   throws EmeraldException { return (short) take(1); }
  protected int decodeUshort()    throws EmeraldException { return (int) take(2); }
  protected long decodeUlong()    throws EmeraldException { return take(4); }
  protected float decodeFloat()   throws EmeraldException { return Float.intBitsToFloat((int) take(4)); }
  protected double decodeDouble() throws EmeraldException { return Double.longBitsToDouble(take(8)); }

  protected EmeraldTimeStamp decodeTimeStamp()
    throws EmeraldException
  {
    long seconds = take(4);
    return new EmeraldTimeStamp(seconds, take(4));
  }

  protected EmeraldIPAddr decodeIPAddr()
    throws EmeraldException
  {
    return new EmeraldIPAddr(decodeCharArray(EmeraldIPAddr.Length));
  }

  protected EmeraldEtherAddr decodeEtherAddr()
    throws EmeraldException
  {
    return new EmeraldEtherAddr(decodeCharArray(EmeraldEtherAddr.Length));
  }

  /**
   * @exception EmeraldException When the header read past the size the
   * message declared.
   */
  protected int decodeEnd(EmeraldMessage m)
    throws EmeraldException
  {
    if (pos > lim)
      throw InvalidDecode("Message size " + m.numBytes + " is less than its header");
    return super.decodeEnd(m);
  }

  /**
   * Read <code>n</code> bytes as an unsigned big-endian value.
   */
  protected long take(int n)
    throws EmeraldException
  {
    if (pos + n > lim)
      throw InvalidDecode("Read of " + n + " bytes past limit");

    long retVal = 0;
    for (int i = 0; i < n; i++)
      retVal = (retVal << 8) | (buffer.data[pos++] & 0xff);
    return retVal;
  }
}

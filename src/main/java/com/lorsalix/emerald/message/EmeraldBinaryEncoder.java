package com.lorsalix.emerald.message;

/**
 * The binary encoding: every value in network byte order.
 * <p>
 * char and uchar take 1 byte, short and ushort 2, long and ulong 4,
 * float 4 and double 8 (IEEE 754), a time stamp 4 bytes of seconds
 * then 4 of nanoseconds, an IP address 4 bytes and an Ethernet
 * address 6.  The size field is filled at the end with the length of
 * the whole message.
 *
 * @see EmeraldBinaryDecoder
 */

public class EmeraldBinaryEncoder extends EmeraldEncoder
{
  public static final String version_string =
    "$Id: EmeraldBinaryEncoder.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  protected byte[] buf = null;
  protected int len = 0;
  protected int size_pos = -1;

  public void encodeStart(EmeraldMessage m)
    throws EmeraldException
  {
    buf = new byte[256];
    len = 0;
    size_pos = -1;
  }

  public byte[] encodeEnd(EmeraldMessage m)
    throws EmeraldException
  {
    if (size_pos >= 0)
      put(size_pos, len, 4);

    byte[] retVal = new byte[len];
    System.arraycopy(buf, 0, retVal, 0, len);
    buf = null;
    return retVal;
  }

  public void encodeUlongSize()
    throws EmeraldException
  {
    size_pos = len;
    encodeUlong(0);
  }

  public void encodeChar(byte value)        { append(value, 1); }
  public void encodeShort(short value)      { append(value, 2); }
  public void encodeLong(int value)         { append(value, 4); }
  public void encodeUchar(short value)      { append(value, 1); }
  public void encodeUshort(int value)       { append(value, 2); }
  public void encodeUlong(long value)       { append(value, 4); }
  public void encodeFloat(float value)      { append(Float.floatToIntBits(value), 4); }
  public void encodeDouble(double value)    { append(Double.doubleToLongBits(value), 8); }

  /**
   * A null time stamp encodes as time zero.
   */
  public void encodeTimeStamp(EmeraldTimeStamp value)
  {
    append(value == null ? 0 : value.seconds, 4);
    append(value == null ? 0 : value.nanoseconds, 4);
  }

  public void encodeIPAddr(EmeraldIPAddr value)
  {
    appendBytes(value.getAddress());
  }

  public void encodeEtherAddr(EmeraldEtherAddr value)
  {
    appendBytes(value.getAddress());
  }

  protected void appendBytes(byte[] bytes)
  {
    for (int i = 0; i < bytes.length; i++)
      append(bytes[i], 1);
  }

  /**
   * Append the low <code>n</code> bytes of a value, most significant
   * first.
   */
  protected void append(long value, int n)
  {
    if (len + n > buf.length) {
      byte[] bigger = new byte[2 * buf.length + n];
      System.arraycopy(buf, 0, bigger, 0, len);
      buf = bigger;
    }
    put(len, value, n);
    len += n;
  }

  protected void put(int at, long value, int n)
  {
    for (int i = n - 1; i >= 0; i--) {
      buf[at + i] = (byte) value;
      value >>= 8;
    }
  }
}

/*
 * Wraps a byte array as a string field value. It converts to and from String with the platform
 * default charset, and orders values by comparing their bytes as unsigned numbers.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

/**
 * Character array field value: the bytes of a string.
 */

public class EmeraldCharArray extends ComparableBase
{
  public static final String version_string =
    "$Id: EmeraldCharArray.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  /**
   * The byte-array constructor stores the caller's array itself, so later changes to that array
   * show up in this value.
   */
  public byte[] array;

  public EmeraldCharArray(String text)
  {
    this.array = text.getBytes();
  }

  public EmeraldCharArray(byte[] array)
  {
    this.array = array;
  }

  public static String GetStringFromByteArray(byte[] array)
  {
    return new String(array);
  }

  public String toString()
  {
    return GetStringFromByteArray(array);
  }

  /**
   * Ordered byte by byte (unsigned); a prefix sorts first.
   */
  protected int compareWithSameClass(Object o)
  {
    return CompareBytes(this.array, ((EmeraldCharArray) o).array);
  }

  /**
   * Shared with the IP and Ethernet address types. Bytes are masked to 0..255: {1, 0xFF} against
   * {1, 2} gives 255 - 2 = 253, and {1} against {1, 2} gives 1 - 2 = -1.
   */
  static int CompareBytes(byte[] a, byte[] b)
  {
    int n = Math.min(a.length, b.length);
    for (int i = 0; i < n; i++) {
      int diff = (a[i] & 0xff) - (b[i] & 0xff);
      if (diff != 0)
	return diff;
    }
    return a.length - b.length;
  }
}

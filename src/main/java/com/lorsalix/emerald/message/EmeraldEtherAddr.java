/*
 * Holds a six-byte Ethernet address and copies the bytes on the way in and out, so callers' arrays
 * never alias the stored one. It prints the address as colon-separated two-digit hex and orders
 * addresses by unsigned bytes.
 */
package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

/**
 * 48-bit Ethernet address field value.
 */

public class EmeraldEtherAddr extends ComparableBase
{
  public static final String version_string =
    "$Id: EmeraldEtherAddr.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public static final int Length = 6;

  protected byte[] address;

  /**
   * @param address The six address bytes, in network order.
   */
  public EmeraldEtherAddr(byte[] address)
  {
    // Any length other than six is rejected with an unchecked exception.
    if (address.length != Length)
      throw new IllegalArgumentException("Ethernet address needs 6 bytes: " + address.length);
    this.address = (byte[]) address.clone();
  }

  public byte[] getAddress()
  {
    return (byte[]) address.clone();
  }

  public String toString()
  {
    String retVal = "";
    for (int i = 0; i < address.length; i++) {
      String hex = Integer.toHexString(address[i] & 0xff);
      // Single hex digits get a leading zero, so byte 10 prints as 0a and every part is two
      // characters.
      retVal += (i > 0 ? ":" : "") + (hex.length() < 2 ? "0" : "") + hex;
    }
    return retVal;
  }

  protected int compareWithSameClass(Object o)
  {
    return EmeraldCharArray.CompareBytes(address, ((EmeraldEtherAddr) o).address);
  }
}

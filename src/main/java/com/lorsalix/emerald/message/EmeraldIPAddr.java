package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

import java.net.InetAddress;

/**
 * IPv4 address field value.
 */

public class EmeraldIPAddr extends ComparableBase
{
  public static final String version_string =
    "$Id: EmeraldIPAddr.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public static final int Length = 4;

  protected byte[] address;

  /**
   * @param value An EmeraldIPAddr, an InetAddress, a String (dotted quad
   * or host name) or a 4-byte array.
   * @exception EmeraldException For any other value, a name that does
   * not resolve or an address that is not IPv4.
   */
  public EmeraldIPAddr(Object value)
    throws EmeraldException
  {
    byte[] bytes = null;

    try {
      if (value instanceof EmeraldIPAddr)
	bytes = ((EmeraldIPAddr) value).address;
      else if (value instanceof InetAddress)
	bytes = ((InetAddress) value).getAddress();
      else if (value instanceof String)
	bytes = InetAddress.getByName((String) value).getAddress();
      else if (value instanceof byte[])
	bytes = (byte[]) value;
    }
    catch (Throwable t) {
      throw new EmeraldExceptionThrown("Invalid IP address: " + value, t);
    }

    if (bytes == null || bytes.length != Length)
      throw new EmeraldExceptionNotSupported("Not an IPv4 address: " + value);

    this.address = (byte[]) bytes.clone();
  }

  /**
   * @return The four address bytes, in network order.
   */
  public byte[] getAddress()
  {
    return (byte[]) address.clone();
  }

  public String toString()
  {
    return (address[0] & 0xff) + "." + (address[1] & 0xff) + "."
      + (address[2] & 0xff) + "." + (address[3] & 0xff);
  }

  protected int compareWithSameClass(Object o)
  {
    return EmeraldCharArray.CompareBytes(address, ((EmeraldIPAddr) o).address);
  }
}

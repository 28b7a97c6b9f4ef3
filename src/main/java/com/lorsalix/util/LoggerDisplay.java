package com.lorsalix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * Display helpers for log and debug text.
 */

public class LoggerDisplay
{
  public static final String version_string =
    "$Id: LoggerDisplay.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  /**
   * Text for any value: scalars as themselves, arrays and Collections
   * as a bracketed list.  With <code>min_width &gt; 0</code> integral
   * elements print as hex, zero-padded to that many digits.
   */
  public static String ToString(Object value, int min_width)
  {
    if (value == null)
      return "null";

    if (value instanceof Collection) {
      StringBuffer sb = new StringBuffer("[");
      Iterator i = ((Collection) value).iterator();
      while (i.hasNext()) {
	sb.append(ToString(i.next(), min_width));
	if (i.hasNext())
	  sb.append(", ");
      }
      return sb.append("]").toString();
    }

    if (value.getClass().isArray()) {
      StringBuffer sb = new StringBuffer("[");
      int len = Array.getLength(value);
      for (int i = 0; i < len; i++) {
	if (i > 0)
	  sb.append(", ");
	sb.append(ToString(Array.get(value, i), min_width));
      }
      return sb.append("]").toString();
    }

    if (min_width > 0 && IsIntegral(value)) {
      long mask = (min_width >= 16 ? -1L : (1L << (4 * min_width)) - 1L);
      String hex = Long.toHexString(((Number) value).longValue() & mask);
      while (hex.length() < min_width)
	hex = "0" + hex;
      return hex;
    }

    return value.toString();
  }

  private static boolean IsIntegral(Object value)
  {
    return (value instanceof Byte || value instanceof Short ||
	    value instanceof Integer || value instanceof Long);
  }
}

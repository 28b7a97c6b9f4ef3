package com.lorsalix.emerald.message;

import com.lorsalix.util.ComparableBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time stamp field value: seconds and nanoseconds since the epoch.
 */

public class EmeraldTimeStamp extends ComparableBase
{
  public static final String version_string =
    "$Id: EmeraldTimeStamp.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public long seconds;
  public long nanoseconds;

  public EmeraldTimeStamp(long seconds, long nanoseconds)
  {
    this.seconds = seconds;
    this.nanoseconds = nanoseconds;
  }

  public EmeraldTimeStamp(Date date)
  {
    this(date.getTime() / 1000L, (date.getTime() % 1000L) * 1000000L);
  }

  /**
   * @return The time stamp for an EmeraldTimeStamp (itself), a Date or
   * a Number of milliseconds; null for anything else.
   */
  public static EmeraldTimeStamp Convert(Object value)
  {
    if (value instanceof EmeraldTimeStamp)
      return (EmeraldTimeStamp) value;
    if (value instanceof Date)
      return new EmeraldTimeStamp((Date) value);
    if (value instanceof Number)
      return new EmeraldTimeStamp(new Date(((Number) value).longValue()));
    return null;
  }

  /**
   * @return The time in milliseconds since the epoch.
   */
  public long getTime()
  {
    return seconds * 1000L + nanoseconds / 1000000L;
  }

  public String toString()
  {
    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    String nanos = Long.toString(nanoseconds);
    while (nanos.length() < 9)
      nanos = "0" + nanos;
    return df.format(new Date(seconds * 1000L)) + "." + nanos + " UTC";
  }

  protected int compareWithSameClass(Object o)
  {
    EmeraldTimeStamp that = (EmeraldTimeStamp) o;
    if (this.seconds != that.seconds)
      return (this.seconds < that.seconds ? -1 : 1);
    if (this.nanoseconds != that.nanoseconds)
      return (this.nanoseconds < that.nanoseconds ? -1 : 1);
    return 0;
  }
}

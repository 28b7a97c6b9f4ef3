/*
 * Reads the JVM's system clock; getCurrentTime builds its time stamp from currentTimeMillis, so
 * both methods report the same clock.
 */
package com.lorsalix.emerald.message;

import java.util.Date;

/**
 * The system clock as a time server.
 */

public class EmeraldTimeServerDefault implements EmeraldTimeServer
{
  public static final String version_string =
    "$Id: EmeraldTimeServerDefault.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public static final EmeraldTimeServerDefault Instance = new EmeraldTimeServerDefault();

  public EmeraldTimeStamp getCurrentTime()
  {
    // An overriding currentTimeMillis also changes these stamps; 1500 ms gives 1 second and
    // 500000000 nanoseconds.
    return new EmeraldTimeStamp(new Date(currentTimeMillis()));
  }

  public long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }
}

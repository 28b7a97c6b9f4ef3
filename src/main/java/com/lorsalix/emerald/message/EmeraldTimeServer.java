package com.lorsalix.emerald.message;

/**
 * Source of the current time for messages.
 */

public interface EmeraldTimeServer
{
  public static final String version_string =
    "$Id: EmeraldTimeServer.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public EmeraldTimeStamp getCurrentTime();

  public long currentTimeMillis();
}

package com.lorsalix.emerald.message;

import java.net.Socket;

/**
 * Decides which accepted sockets a listener refuses.
 */

public interface EmeraldSocketFilterInterface
{
  public static final String version_string =
    "$Id: EmeraldSocketFilterInterface.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  /**
   * @return true to refuse the socket.
   */
  public boolean deny(Socket socket);
}

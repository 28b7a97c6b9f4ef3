package com.lorsalix.util.net;

/**
 * Turns a SOCKS proxy on and off for sockets created in between.
 * <p>
 * <code>enable()</code> sets the <code>socksProxyHost</code> and
 * <code>socksProxyPort</code> system properties, keeping the values
 * they had; <code>disable()</code> puts those back.  An enabler made
 * with no proxy changes nothing.
 */

public class SocksProxyEnabler
{
  public static final String version_string =
    "$Id: SocksProxyEnabler.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public static final String HostProp = "socksProxyHost";
  public static final String PortProp = "socksProxyPort";
  public static final int DefaultPort = 1080;

  protected String host;
  protected int port;
  protected String old_host;
  protected String old_port;

  /** An enabler with no proxy. */
  public SocksProxyEnabler()
  {
    this(null, DefaultPort);
  }

  public SocksProxyEnabler(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  /**
   * @param spec null, "host" or "host:port".
   * @return An enabler for that proxy; null for a null spec.
   */
  public static SocksProxyEnabler GetProxy(Object spec)
  {
    if (spec == null)
      return null;

    String text = spec.toString().trim();
    int index = text.indexOf(':');
    if (index < 0)
      return new SocksProxyEnabler(text, DefaultPort);

    return new SocksProxyEnabler(text.substring(0, index),
				 Integer.parseInt(text.substring(index + 1).trim()));
  }

  public synchronized void enable()
  {
    if (host == null)
      return;
    old_host = System.getProperty(HostProp);
    old_port = System.getProperty(PortProp);
    System.setProperty(HostProp, host);
    System.setProperty(PortProp, Integer.toString(port));
  }

  public synchronized void disable()
  {
    if (host == null)
      return;
    Restore(HostProp, old_host);
    Restore(PortProp, old_port);
  }

  private static void Restore(String prop, String value)
  {
    if (value == null)
      System.clearProperty(prop);
    else
      System.setProperty(prop, value);
  }
}

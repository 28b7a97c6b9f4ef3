package com.lorsalix.emerald.message;

import java.io.IOException;
import java.net.Socket;

/**
 * A TCP client transport to one host and port.
 * <p>
 * <code>activate()</code> starts a connection monitor that connects,
 * and reconnects after the connection is lost, as its
 * <code>mon_*</code> parameters say.  Messages queued while
 * disconnected wait and go out after (re)connection.  A factory, when
 * given, makes the sockets through its <code>createSocket(String,
 * int)</code>, first getting this transport through its
 * <code>addTransportRef(EmeraldTransport)</code> when it has one.
 *
 * @see EmeraldConnectionMonitor
 */

public class EmeraldTransportSocket extends EmeraldTransportSocketBase
{
  public static final String version_string =
    "$Id: EmeraldTransportSocket.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  public static final String FactoryName = "createSocket";
  public static final Class[] FactoryParameters = new Class[] { String.class, Integer.TYPE };
  public static final String TransportRefName = "addTransportRef";
  public static final Class[] TransportRefParameters = new Class[] { EmeraldTransport.class };

  protected String host;
  protected int port;
  protected ObjectMaker socket_factory;
  protected ObjectMaker transport_ref;
  protected volatile Socket socket = null;
  protected Monitor monitor;

  public EmeraldTransportSocket(String host, int port, String codec, Object factory)
    throws EmeraldException
  {
    super(codec);
    if (port < 0 || port > 65535)
      throw new EmeraldExceptionInvalidOperation("Invalid port: " + port);
    this.host = host;
    this.port = port;
    set_name("EmeraldSocket(" + host + ":" + port + ")");
    socket_factory = get_object_maker(factory, Socket.class, FactoryParameters, FactoryName, true);
    transport_ref = get_object_maker(factory, Void.TYPE, TransportRefParameters, TransportRefName, false);
    monitor = new Monitor(get_name());
    can_send = true;
    can_receive = true;
  }

  /**
   * @param parameters <code>host</code>, <code>port</code>,
   * <code>codec</code> and the <code>mon_*</code> parameters of the
   * connection monitor; the rest go to <code>set_param</code>.
   */
  public EmeraldTransportSocket(EmeraldParsing parameters)
    throws EmeraldException
  {
    this(parameters.pullString("host", null), parameters.pullInt("port", -1),
	 parameters.pullString("codec", null), null);
    monitor.set(parameters);
    set_params(parameters);
  }

  public synchronized boolean matches(String host, int port)
  {
    return (this.port == port && this.host != null && this.host.equalsIgnoreCase(host));
  }

  public boolean is_input_connected()
  {
    return (socket != null && input != null);
  }

  public boolean is_output_connected()
  {
    return (socket != null && output != null);
  }

  /**
   * Start the writer and the connection monitor.
   */
  public synchronized void activate()
    throws EmeraldException
  {
    if (status != "Active")
      throw new EmeraldExceptionInvalidOperation("activate on status " + status);
    if (writer == null) {
      spawnWriterThread();
      monitor.start();
    }
  }

  public void shutdown()
  {
    super.shutdown();
    monitor.stop();
  }

  /**
   * <code>mon_*</code> keys go to the connection monitor.
   */
  public void set_param(String key, Object value)
    throws EmeraldException
  {
    if (key.startsWith("mon_")) {
      if (!monitor.set_param(key, value))
	logWarning("set_param(" + key + "," + value + ") on unknown key.");
    }
    else
      super.set_param(key, value);
  }

  /**
   * Open a connection and start reading over it.
   */
  protected void connect()
    throws Exception
  {
    Socket s;
    if (socket_factory == null)
      s = new Socket(host, port);
    else {
      if (transport_ref != null)
	transport_ref.newInstance(new Object[] { this });
      s = (Socket) socket_factory.newInstance(new Object[] { host, new Integer(port) });
    }

    synchronized (out_queue) {
      if (status != "Active") {
	s.close();
	return;
      }
      socket = s;
      input = s.getInputStream();
      output = s.getOutputStream();
      out_queue.notifyAll();
      // A new reader even while the last connection's reader is still ending.
      reader = new ReaderThread(false);
      reader.start();
    }
    logResource("Connected " + get_name());
  }

  protected void close_io()
  {
    Socket s;
    synchronized (out_queue) {
      s = socket;
      socket = null;
    }
    super.close_io();
    try {
      if (s != null)
	s.close();
    }
    catch (IOException e) {
      logInformative(e);
    }
  }

  /**
   * The connection is lost; the monitor makes the next one.
   */
  protected void read_thread_terminated(ReaderThread rt)
  {
    if (rt.in != input)
      return;
    logResource("Disconnected " + get_name());
    close_io();
  }

  /**
   * The connection monitor of this transport.
   */
  protected class Monitor extends EmeraldConnectionMonitor
  {
    protected Thread thread = null;

    public Monitor(String monitor_name)
    {
      super(monitor_name);
    }

    public void run()
    {
      synchronized (this) {
	thread = Thread.currentThread();
      }
      super.run();
    }

    /**
     * Cut the monitor's sleep short, so it sees the shutdown.
     */
    public synchronized void stop()
    {
      if (thread != null)
	thread.interrupt();
    }

    public boolean monitor_valid()        { return is_active(); }
    public boolean monitor_is_connected() { return is_output_connected(); }
    public int monitor_num_queued()       { return out_queue.size(); }
    public long monitor_time()            { return System.currentTimeMillis(); }
    public void monitor_connect() throws Exception { connect(); }
    public void monitor_disconnect()      { close_io(); }
  }
}

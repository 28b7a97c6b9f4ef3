/*
 * Drives the Emerald socket transports end to end over loopback, using real threads and sockets.
 * Each test takes a free port and builds listeners and clients through helpers that record every
 * interface and raw socket for tearDown, then waits on state with poll instead of a fixed sleep
 * wherever it can. Collector handlers store each received message's observer_name together with
 * its source, so tests can assert both that a message arrived and which transport delivered it.
 * The SSL tests share one keystore, made by keytool on first use and deleted after the class.
 */
package com.lorsalix.emerald.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The socket transports over loopback: a client's messages reaching a
 * listener and surviving a listener restart, the onDemand and periodic
 * connection policies, the listener's limit, filter, quit_after,
 * notifier, broadcast, early queue and source visibility, idle
 * shutdown by an EmeraldInactivityMonitor, SSL through
 * EmeraldSSLWrapper, and a listener's shutdown.
 */

public class SocketTransportTest
{
  /**
   * Client monitor sleeps of 50 to 200 ms in steps of 50, appended to every client spec so that
   * waits stay short.
   */
  private static final String Fast = " mon_sleep_min:50 mon_sleep_max:200 mon_sleep_inc:50";
  /**
   * Temporary JKS file shared by the SSL tests; keyStorePath creates it once and deleteKeyStore
   * removes it after the class.
   */
  private static File keyStore = null;

  /**
   * Interfaces and raw sockets made during one test, in creation order; tearDown ends all of them.
   */
  private final Vector interfaces = new Vector();
  private final Vector sockets = new Vector();

  /**
   * Servers are made first, so they shut down before their clients and
   * no connection ends during its listener's shutdown (see
   * testListenerShutdownWhileConnectionEnds).
   */
  @After
  public void tearDown()
  {
    for (int i = 0; i < interfaces.size(); i++)
      ((EmeraldInterface) interfaces.get(i)).shutdown(0L);
    // Sockets are closed after the interfaces, and close errors are ignored because the peer may
    // already have closed them.
    for (int i = 0; i < sockets.size(); i++) {
      try {
	((Socket) sockets.get(i)).close();
      }
      catch (IOException e) {
      }
    }
  }

  @AfterClass
  public static void deleteKeyStore()
  {
    if (keyStore != null)
      keyStore.delete();
  }

  //-- helpers
  private abstract static class Cond
  {
    abstract boolean ok() throws Exception;
  }

  /** Check every 20 ms for up to 10 s. */
  private static boolean poll(Cond c)
    throws Exception
  {
    // Deadline of 10 s from the first check.
    long end = System.currentTimeMillis() + 10000L;
    while (System.currentTimeMillis() < end) {
      if (c.ok())
	return true;
      Thread.sleep(20L);
    }
    // One last check after the deadline, so a condition met during the final sleep still counts.
    return c.ok();
  }

  /** Records the observer_name and source of each message received. */
  private static class Collector implements EmeraldMessageDispatch
  {
    final Vector names = new Vector();
    final Vector sources = new Vector();

    /**
     * Synchronized with source_of, because deliveries may come on transport threads while the test
     * thread polls.
     */
    public synchronized void dispatch_message(EmeraldMessage m, EmeraldMessageSource source)
    {
      names.add(m.findField(EmeraldNetEventFields.ENEF_observer_name).getString());
      sources.add(source);
    }

    synchronized EmeraldMessageSource source_of(String name)
    {
      // indexOf finds the first arrival, so a repeated name returns the source of its first
      // message.
      int i = names.indexOf(name);
      return (i < 0 ? null : (EmeraldMessageSource) sources.get(i));
    }

    EmeraldMessageSource await(final String name)
      throws Exception
    {
      // On timeout the failure lists the names that did arrive.
      if (!poll(new Cond() {
	  boolean ok() { return source_of(name) != null; }
	}))
	fail("message " + name + " not received; got " + names);
      return source_of(name);
    }
  }

  /**
   * Makes an interface with an optional handler and records it for tearDown.
   */
  private EmeraldNetEvent track(String name, Collector handler)
  {
    EmeraldNetEvent ev = new EmeraldNetEvent(name);
    if (handler != null)
      ev.addHandler(handler);
    interfaces.add(ev);
    return ev;
  }

  private static int freePort()
    throws IOException
  {
    // Port 0 makes the system pick an unused port; the socket is closed at once so a listener can
    // bind it.
    ServerSocket ss = new ServerSocket(0);
    int port = ss.getLocalPort();
    ss.close();
    return port;
  }

  /** Whether the port can be bound, that is, no listener holds it. */
  private static boolean portFree(int port)
  {
    try {
      // If the bind succeeds, no listener holds the port, and the probe socket is released
      // immediately.
      new ServerSocket(port).close();
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }

  private static EmeraldMessage msg(EmeraldNetEvent ev, String name)
    throws EmeraldException
  {
    // Starts from the interface's own message and sets the three fields the tests need;
    // observer_name is the field Collector records.
    EmeraldMessage m = ev.getMessage();
    m.setField(EmeraldNetEventFields.ENEF_observer_name, name);
    m.setField(EmeraldNetEventFields.ENEF_outcome, EmeraldNetEventFields.ENEF_outcome_Success);
    m.setField(EmeraldNetEventFields.ENEF_IP_protocol, EmeraldNetEventFields.ENEF_protocol_TCP);
    return m;
  }

  private static EmeraldTransportServer listen(EmeraldInterface ei, int port, String more, boolean activate)
    throws EmeraldException
  {
    // Listen spec with a 200 ms connect_timeout and a 100 ms retry_interval, followed by the
    // test's extras. Passing activate as false lets a test set a filter, notifier or socket maker
    // before the listener starts.
    return (EmeraldTransportServer)
      ei.addTransport("server:port:" + port + " connect_timeout:200 retry_interval:100" + more, activate);
  }

  private static void connect(EmeraldInterface ei, int port, String more)
    throws EmeraldException
  {
    // Client spec for localhost with the fast monitor sleeps; more adds options such as the
    // connection policy.
    ei.addTransport("socket:host:localhost port:" + port + Fast + more);
  }

  /** A raw TCP client, retrying until the listener is up. */
  private Socket rawConnect(int port)
    throws Exception
  {
    // Retries a refused connect every 20 ms for up to 10 s, then rethrows the last error.
    long end = System.currentTimeMillis() + 10000L;
    for (;;) {
      try {
	Socket s = new Socket("127.0.0.1", port);
	// Recorded for tearDown as soon as it exists; the 5 s read timeout is what bounds
	// assertClosedByPeer.
	sockets.add(s);
	s.setSoTimeout(5000);
	return s;
      }
      catch (IOException e) {
	if (System.currentTimeMillis() > end)
	  throw e;
	Thread.sleep(20L);
      }
    }
  }

  /** The peer closes the socket within 5 s: end of stream (after any bytes it sent) or a reset. */
  private static void assertClosedByPeer(String what, Socket s)
  {
    try {
      // Reads past any bytes to end of stream; only a read that blocks 5 s with neither data nor
      // close counts as still open.
      while (s.getInputStream().read() >= 0)
	;
    }
    catch (SocketTimeoutException e) {
      fail(what + ": still open after 5 s");
    }
    catch (IOException e) {
      // reset by the peer: closed too
    }
  }

  //-- jobs
  @Test
  public void testClientReachesListenerAndReconnectsAfterRestart()
    throws Exception
  {
    // Two listeners take the same port in turn, each with its own Collector, so the second
    // Collector's receipt shows that beta went to the new listener.
    int port = freePort();
    Collector first = new Collector();
    Collector second = new Collector();
    EmeraldNetEvent s1 = track("S1", first);
    EmeraldNetEvent s2 = track("S2", second);
    listen(s1, port, "", true);
    final EmeraldNetEvent c = track("C", null);
    connect(c, port, "");
    assertTrue(c.waitForConnectedOutput(20L, 500));

    assertEquals(1, c.sendMessage(msg(c, "alpha")));
    first.await("alpha");

    s1.shutdown(0L);
    // Once the old listen socket is released, no connection can be made until the new listener.
    final int p = port;
    assertTrue("port released", poll(new Cond() {
	boolean ok() { return portFree(p); }
      }));
    // The client must have seen the dropped connection before beta is sent, so beta waits on the
    // client side until the new listener is up.
    assertTrue("client sees the loss", poll(new Cond() {
	boolean ok() { return !c.allConnectedOutput(); }
      }));
    // Even with no listener up, the send returns 1.
    assertEquals(1, c.sendMessage(msg(c, "beta")));

    listen(s2, port, "", true);
    second.await("beta");
    // beta must not have reached the first listener.
    assertEquals(-1, first.names.indexOf("beta"));
  }

  @Test
  public void testOnDemandAndPeriodicPolicies()
    throws Exception
  {
    int port = freePort();
    Collector sc = new Collector();
    final EmeraldTransportServer server = listen(track("S", sc), port, "", true);

    // onDemand: no connection while nothing is queued, one once a message is.
    EmeraldNetEvent od = track("OnDemand", null);
    connect(od, port, " mon_policy:onDemand");
    // 600 ms with nothing queued is several monitor sleeps, and onDemand must still make no
    // connection in that time.
    Thread.sleep(600L);
    assertEquals(0L, server.get_connect_count());
    od.sendMessage(msg(od, "demand"));
    sc.await("demand");
    assertEquals(1L, server.get_connect_count());
    od.shutdown(0L);
    // The onDemand connection must be gone before the periodic client starts, so the counts that
    // follow concern only the periodic client.
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 0; }
      }));

    // periodic: connects with nothing queued; after a loss, not again until the period has passed.
    EmeraldNetEvent pe = track("Periodic", null);
    connect(pe, port, " mon_policy:periodic mon_period:2000");
    // Periodic connects with nothing queued, which makes it the server's second connection.
    assertTrue(poll(new Cond() {
	boolean ok() { return server.get_connect_count() == 2L && server.numTransports() == 1; }
      }));
    long t1 = System.currentTimeMillis();
    // Dropping the connection from the server side starts the 2000 ms period. 800 ms later there
    // must be no reconnect, and the reconnect that does come must be at least 1500 ms after the
    // drop.
    server.getTransport(0).shutdown();
    Thread.sleep(800L);
    assertEquals("reconnected before the period", 2L, server.get_connect_count());
    assertTrue(poll(new Cond() {
	boolean ok() { return server.get_connect_count() == 3L; }
      }));
    assertTrue(System.currentTimeMillis() - t1 >= 1500L);
  }

  /** A second start before the first thread runs must not start a second monitor. */
  @Test
  public void testMonitorStartedTwiceRunsOnce()
    throws Exception
  {
    // Counted under its own lock because the test thread reads it.
    final int[] runs = { 0 };
    EmeraldConnectionMonitor m = new EmeraldConnectionMonitor("Twice") {
	public void run() { synchronized (runs) { runs[0]++; } super.run(); }
	public boolean monitor_valid()        { return false; }
	public boolean monitor_is_connected() { return false; }
	public int monitor_num_queued()       { return 0; }
	public long monitor_time()            { return System.currentTimeMillis(); }
	public void monitor_connect()         { }
	public void monitor_disconnect()      { }
      };
    // Holding the monitor's lock keeps the first thread from marking itself active.
    synchronized (m) {
      m.start();
      // This second start comes while the first thread is still blocked on the monitor's lock, and
      // it must not give a second run.
      m.start();
    }
    // 300 ms gives any second run time to show up before the count is checked.
    Thread.sleep(300L);
    synchronized (runs) {
      assertEquals(1, runs[0]);
    }
  }

  @Test
  public void testInactivityMonitorShutsIdleConnection()
    throws Exception
  {
    int port = freePort();
    EmeraldInactivityMonitor im = new EmeraldInactivityMonitor();
    // Connections idle for 600 ms are to be shut, with checks every 50 ms.
    im.set_param("timeout_active", new Long(600L));
    im.set_param("polling_interval", new Long(50L));
    EmeraldNetEvent s = track("S", new Collector());
    final EmeraldTransportServer server = listen(s, port, "", false);
    server.set_param("connect_notifier", im);
    // Activated only after the notifier is set, so the connection that follows goes through the
    // monitor.
    server.activate();
    EmeraldNetEvent c = track("C", null);
    connect(c, port, "");
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 1; }
      }));
    final EmeraldTransport conn = server.getTransport(0);

    // Traffic for well past the timeout keeps the connection.
    long end = System.currentTimeMillis() + 1500L;
    long last = 0L;
    // A message every 150 ms for 1.5 s keeps each gap well under the 600 ms timeout.
    for (int i = 0; System.currentTimeMillis() < end; i++) {
      last = System.currentTimeMillis();
      c.sendMessage(msg(c, "keep" + i));
      Thread.sleep(150L);
    }
    assertFalse("busy connection shut down", conn.is_shutdown());
    assertEquals(1L, server.get_connect_count());

    assertTrue("idle connection kept", poll(new Cond() {
	boolean ok() { return conn.is_shutdown(); }
      }));
    // The shutdown must come no sooner than 500 ms after the last message, which is the 600 ms
    // timeout less 100 ms of slack.
    assertTrue(System.currentTimeMillis() - last >= 500L);
    // The connection that was shut is also removed from the listener.
    assertFalse(server.owns(conn));
    // Quiet before tearDown, so the monitor ends no connection during it.
    c.shutdown(0L);
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 0; }
      }));
  }

  //-- listener rules
  @Test
  public void testListenerFilterAndConnectLimit()
    throws Exception
  {
    int port = freePort();
    final EmeraldTransportServer server = listen(track("S", null), port, " connect_limit:1", false);
    final Vector seen = new Vector();
    // Denies only the first socket it sees and lets every later one through.
    server.set_param("filter", new EmeraldSocketFilterInterface() {
	public boolean deny(Socket socket)
	{
	  seen.add(socket);
	  return seen.size() == 1;
	}
      });
    server.activate();

    Socket denied = rawConnect(port);
    assertClosedByPeer("denied by the filter", denied);
    // A denied socket is closed and is not counted as a connection.
    assertEquals(0L, server.get_connect_count());

    Socket kept = rawConnect(port);
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 1; }
      }));
    // A second connection while one is open exceeds connect_limit 1 and is closed, so the count
    // stays at 1.
    assertClosedByPeer("over the limit", rawConnect(port));
    assertEquals(1L, server.get_connect_count());

    // The limit counts open connections, not all made.
    kept.close();
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 0; }
      }));
    // Once the kept socket has closed, a new connection fits again, giving 2 made and 1 open.
    rawConnect(port);
    assertTrue(poll(new Cond() {
	boolean ok() { return server.get_connect_count() == 2L && server.numTransports() == 1; }
      }));
  }

  @Test
  public void testShutDownListenerTakesNoConnection()
    throws Exception
  {
    int port = freePort();
    EmeraldNetEvent s = track("S", null);
    EmeraldTransportServer server = listen(s, port, " connect_timeout:2000", true);
    final int p = port;
    // Waits until the listener really holds the port, so the shutdown follows a real bind.
    assertTrue("listening", poll(new Cond() {
	boolean ok() { return !portFree(p); }
      }));
    s.shutdown(0L);
    // A connect after shutdown may be refused outright, or accepted by a socket that is still
    // closing; in that case the peer must close it.
    try {
      Socket late = new Socket("127.0.0.1", port);
      sockets.add(late);
      late.setSoTimeout(5000);
      assertClosedByPeer("connection made after shutdown", late);
    }
    catch (ConnectException e) {
      // refused: fine
    }
    assertEquals(0, server.numTransports());
  }

  /** Once shut down, a listener that had a client counts as dead, and its port can be listened on again. */
  @Test
  public void testShutDownListenerWithClientIsDead()
    throws Exception
  {
    int port = freePort();
    Collector sc = new Collector();
    EmeraldNetEvent s = track("S", sc);
    final EmeraldTransportServer server = listen(s, port, "", true);
    rawConnect(port);
    assertTrue(poll(new Cond() {
	// The reader is checked as well, so the thread exists before it is taken below.
	boolean ok() { return server.numTransports() == 1 && server.getTransport(0).reader != null; }
      }));
    Thread reader = server.getTransport(0).reader;
    server.shutdown();
    // The connection's reader ends after the listener's shutdown.
    reader.join(5000L);
    // Once shut, the listener cannot receive, is no longer counted as input, and leaves
    // removeDeadTransports nothing to remove.
    assertFalse(server.can_receive());
    assertEquals(0, s.numInputTransports());
    assertEquals(0, s.removeDeadTransports());

    // addListener on the same port must give a new listener object; retry_interval is set by hand
    // because this path takes no spec string.
    final EmeraldTransportServer again = s.addListener(port);
    assertNotSame(server, again);
    again.set_param("retry_interval", new Integer(100));
    again.activate();
    EmeraldNetEvent c = track("C", null);
    connect(c, port, "");
    // Not sent before: the old listen socket may take and drop a connection until it closes.
    assertTrue(poll(new Cond() {
	boolean ok() { return again.numTransports() == 1; }
      }));
    c.sendMessage(msg(c, "again"));
    // The message's source must belong to the new listener.
    assertTrue(again.owns(sc.await("again")));
  }

  /** A listener's socket maker whose channels can be made slow to close. */
  public static class SlowCloseMaker
  {
    /**
     * Written by the test thread and read by the threads that close channels, hence volatile.
     */
    volatile boolean slow = false;

    public ServerSocket createServerSocket(int port, int backlog, java.net.InetAddress addr)
      throws IOException
    {
      return new ServerSocket(port, backlog, addr);
    }

    public EmeraldTwoWayChannel wrapSocket(Socket s)
    {
      return new EmeraldSocketChannel(s) {
	  public void close()
	  {
	    // When slow is set, each close first waits 500 ms, so closes overlap the listener's
	    // shutdown.
	    if (slow)
	      EmeraldTransport.wait_for(500L);
	    super.close();
	  }
	};
    }
  }

  /** A connection ending while the listener shuts down must not hang either. */
  @Test
  public void testListenerShutdownWhileConnectionEnds()
    throws Exception
  {
    int port = freePort();
    final EmeraldNetEvent s = new EmeraldNetEvent("S");
    final EmeraldTransportServer server = listen(s, port, "", false);
    SlowCloseMaker maker = new SlowCloseMaker();
    server.set_socket_maker(maker);
    server.activate();
    rawConnect(port);
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 1; }
      }));
    Socket second = rawConnect(port);
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 2; }
      }));
    // From here on, closing either connection takes 500 ms.
    maker.slow = true;
    // Shutdown runs on a daemon thread, so a hang can neither block the test nor keep the JVM
    // alive.
    Thread t = new Thread() {
	public void run() { s.shutdown(0L); }
      };
    t.setDaemon(true);
    t.start();
    Thread.sleep(100L);
    // Closing the second client 100 ms into the shutdown makes that connection end by itself while
    // the shutdown is under way.
    second.close();
    // 5 s far exceeds the two 500 ms closes, so a thread still alive after the join means the
    // shutdown is stuck.
    t.join(5000L);
    // Not tracked: a hung shutdown would hang tearDown too.
    assertFalse("listener shutdown hangs", t.isAlive());
  }

  @Test
  public void testListenerQuitAfterAndNotifier()
    throws Exception
  {
    final int port = freePort();
    Collector sc = new Collector();
    // With quit_after 1, the listener is to take a single connection.
    final EmeraldTransportServer server = listen(track("S", sc), port, " quit_after:1", false);
    final Vector notified = new Vector();
    // Records each new connection; the one recorded must be the same object later reported as the
    // message's source.
    server.set_connect_notifier(new EmeraldTransportNotifier() {
	public void new_transport(EmeraldTransport transport)
	{
	  notified.add(transport);
	}
      });
    server.activate();
    EmeraldNetEvent c = track("C", null);
    connect(c, port, "");
    assertTrue(c.waitForConnectedOutput(20L, 500));
    c.sendMessage(msg(c, "only"));
    EmeraldMessageSource source = sc.await("only");
    assertEquals(1, notified.size());
    assertSame(source, notified.get(0));

    // No new connections past quit_after; the listener stays up while its last one is open.
    assertTrue("listening past quit_after", poll(new Cond() {
	// A refused connect shows that the listen socket has closed.
	boolean ok() {
	  try {
	    new Socket("127.0.0.1", port).close();
	    return false;
	  }
	  catch (IOException e) {
	    return true;
	  }
	}
      }));
    // The listener itself must stay up while its one connection is open.
    assertFalse(server.is_shutdown());
    c.shutdown(0L);
    assertTrue("no shutdown after the last connection", poll(new Cond() {
	boolean ok() { return server.is_shutdown(); }
      }));
    // The connection ending must not produce a second notification.
    assertEquals(1, notified.size());
  }

  @Test
  public void testListenerEarlyQueueBroadcastAndVisibility()
    throws Exception
  {
    int port = freePort();
    Collector sc = new Collector();
    EmeraldNetEvent s = track("S", sc);
    final EmeraldTransportServer server = listen(s, port, "", true);
    // Sent before any client exists; the send still returns 1, and the message goes to the first
    // connection.
    assertEquals(1, s.sendMessage(msg(s, "early")));

    Collector c1c = new Collector();
    EmeraldNetEvent c1 = track("C1", c1c);
    connect(c1, port, "");
    c1c.await("early");

    Collector c2c = new Collector();
    EmeraldNetEvent c2 = track("C2", c2c);
    connect(c2, port, "");
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 2; }
      }));
    // With two connections open, one send reaches both clients.
    assertEquals(1, s.sendMessage(msg(s, "all")));
    c1c.await("all");
    c2c.await("all");
    assertEquals("the early message goes to the first connection only", 1, c2c.names.size());

    // Visible connections are the source; otherwise the listener is.
    c1.sendMessage(msg(c1, "v1"));
    EmeraldMessageSource src = sc.await("v1");
    assertNotSame(server, src);
    assertTrue(server.owns(src));
    // With connections_visible false, the listener itself is reported as the source.
    server.set_param("connections_visible", Boolean.FALSE);
    c1.sendMessage(msg(c1, "v2"));
    assertSame(server, sc.await("v2"));
  }

  //-- SSL
  private static synchronized String keyStorePath()
    throws Exception
  {
    // Synchronized and cached in keyStore, so keytool runs at most once per class.
    if (keyStore == null) {
      File f = File.createTempFile("emerald", ".jks");
      // The empty temp file is removed so that keytool creates the store itself.
      f.delete();
      Process p = new ProcessBuilder(new String[] {
	  System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
	  "-alias", "test", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
	  "-keystore", f.getPath(), "-storepass", "secret123", "-keypass", "secret123" })
	.redirectErrorStream(true).start();
      // keytool gets no input, and its merged output is drained so it cannot block on a full pipe
      // before waitFor.
      p.getOutputStream().close();
      while (p.getInputStream().read() >= 0)
	;
      assertEquals("keytool", 0, p.waitFor());
      keyStore = f;
    }
    return keyStore.getPath();
  }

  private static EmeraldSSLWrapper wrapper(HandshakeCompletedListener observer)
    throws Exception
  {
    // The key store path, its password and a 500 ms handshake_timeout, plus an optional observer,
    // become the wrapper's parameters.
    EmeraldParsing params =
      new EmeraldParsing("file:" + keyStorePath() + " password:secret123 handshake_timeout:500");
    if (observer != null)
      params.put("observer", observer);
    return new EmeraldSSLWrapper(params);
  }

  private EmeraldTransportServer sslListen(EmeraldInterface ei, int port, EmeraldSSLWrapper w)
    throws Exception
  {
    // The listener gets its timings as parameters, then the SSL wrapper as its socket maker, and
    // only then is activated.
    EmeraldTransportServer server = ei.addListener(port);
    server.set_param("connect_timeout", new Integer(200));
    server.set_param("retry_interval", new Integer(100));
    server.set_socket_maker(w);
    server.activate();
    return server;
  }

  @Test
  public void testSSLBothWaysWithSessionDataAndObservers()
    throws Exception
  {
    final Vector heard = new Vector();
    HandshakeCompletedListener observer = new HandshakeCompletedListener() {
	public void handshakeCompleted(HandshakeCompletedEvent e)
	{
	  // Each end reports itself by its client-mode flag, so the two names appear only once both
	  // handshakes have finished.
	  heard.add(e.getSocket().getUseClientMode() ? "client" : "server");
	}
      };
    int port = freePort();
    Collector sc = new Collector();
    EmeraldNetEvent s = track("S", sc);
    EmeraldTransportServer server = sslListen(s, port, wrapper(observer));

    Collector cc = new Collector();
    EmeraldNetEvent c = track("C", cc);
    // The client uses its own wrapper built the same way; its monitor sleeps are set by hand to
    // match Fast.
    final EmeraldTransportSocket et = c.addConnectionFactory("localhost", port, wrapper(observer));
    et.set_param("mon_sleep_min", new Integer(50));
    et.set_param("mon_sleep_max", new Integer(200));
    et.set_param("mon_sleep_inc", new Integer(50));
    et.activate();
    assertTrue(c.waitForConnectedOutput(20L, 500));

    c.sendMessage(msg(c, "to-server"));
    final EmeraldMessageSource ss = sc.await("to-server");
    assertTrue(server.owns(ss));
    s.sendMessage(msg(s, "to-client"));
    // A reply from the server reports the client transport itself as the source.
    assertSame(et, cc.await("to-client"));

    // Session data may be bound after messages already flow, so the test polls for it.
    assertTrue("session data bound", poll(new Cond() {
	boolean ok() {
	  return ss.get_app_data(EmeraldSSLWrapper.SSLSessionIDKey) != null
	    && et.get_app_data(EmeraldSSLWrapper.SSLSessionIDKey) != null;
	}
      }));
    SSLSession sss = (SSLSession) ss.get_app_data(EmeraldSSLWrapper.SSLSessionKey);
    SSLSession cs = (SSLSession) et.get_app_data(EmeraldSSLWrapper.SSLSessionKey);
    assertNotNull(sss);
    assertNotNull(cs);
    // At each end, the stored session ID must equal the session's own ID.
    assertArrayEquals(sss.getId(), (byte[]) ss.get_app_data(EmeraldSSLWrapper.SSLSessionIDKey));
    assertArrayEquals(cs.getId(), (byte[]) et.get_app_data(EmeraldSSLWrapper.SSLSessionIDKey));
    // No client certificate was asked for; the client holds the server's.
    assertNull(ss.get_app_data(EmeraldSSLWrapper.PeerCertificateKey));
    KeyStore ks = KeyStore.getInstance("JKS");
    FileInputStream in = new FileInputStream(keyStorePath());
    ks.load(in, "secret123".toCharArray());
    in.close();
    Certificate[] peer = (Certificate[]) et.get_app_data(EmeraldSSLWrapper.PeerCertificateKey);
    // The certificate the client holds for the server is the one keytool generated under alias
    // test.
    assertEquals(ks.getCertificate("test"), peer[0]);

    assertTrue("observers heard both ends: " + heard, poll(new Cond() {
	boolean ok() { return heard.contains("client") && heard.contains("server"); }
      }));
  }

  @Test
  public void testSSLListenerClosesSocketThatNeverHandshakes()
    throws Exception
  {
    int port = freePort();
    final EmeraldTransportServer server = sslListen(track("S", null), port, wrapper(null));
    Socket raw = rawConnect(port);
    // t0 is taken after the connect; a raw socket never handshakes, so closing it must take at
    // least 400 ms, 100 ms short of the 500 ms handshake_timeout.
    long t0 = System.currentTimeMillis();
    assertClosedByPeer("no handshake", raw);
    assertTrue("closed before handshake_timeout", System.currentTimeMillis() - t0 >= 400L);
    // The failed handshake must leave no connection on the listener.
    assertTrue(poll(new Cond() {
	boolean ok() { return server.numTransports() == 0; }
      }));
  }
}

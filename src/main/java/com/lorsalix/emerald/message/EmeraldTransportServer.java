package com.lorsalix.emerald.message;

import com.lorsalix.util.LoggerThread;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * EmeraldTransportServer is a wrapper to java.net.ServerSocket.  If
 * properly configured for firewalls, etc., it creates channels which
 * can be used by clients to deliver messages to the server.  There are
 * several things that can be configured prior to activation, in
 * particular the port, host would bind to, and the information
 * controlling retries.
 */
public class EmeraldTransportServer
    extends EmeraldTransportSocketBase
    implements EmeraldTransportOwner
{
    // --------------------------------------------------------------------
    // Public Constants
    // --------------------------------------------------------------------

    /**
     * Source control revision identifier.
     */
    public static final String   version_string             = "$Id: EmeraldTransportServer.java,v 2.7 2007/02/08 22:10:44 devuser Exp $";

    /**
     * Default 'backlog' used when creating server sockets is 50.
     */
    public static final int      DefaultBacklog             = 50;

    /**
     * Default timeout for accepting a connection is 5 seconds.
     */
    public static final int      DefaultConnectTimeout      = 5000;

    /**
     * Default setting for whether or not connections are visible is true.
     */
    public static final boolean  DefaultConnectionsVisible  = true;

    /**
     * Default setting for whether individual connections are closed when
     * they find their read side closed is true.
     */
    public static final boolean  DefaultCloseOnReadTerm     = true;

    /**
     * Default number of times to retry setting up listen socket is 50.
     */
    public static final int      DefaultRetryCount          = 50;

    /**
     * Default retry interval for setting up listen socket is 5 seconds.
     */
    public static final int      DefaultRetryInterval       = 5 * 1000;

    // --------------------------------------------------------------------
    // Socket Factory Constants
    // --------------------------------------------------------------------
    
    public static final String MakerFactoryName = "createServerSocket";
    /**
     * Signature of the maker's createServerSocket: port, backlog, bind address, in the order
     * getSocket builds its argument list.
     */
    public static final Class[] MakerClassParameters = new Class[] {
	Integer.TYPE, Integer.TYPE, InetAddress.class };
    
    public static final String WrapperFactoryName = "wrapSocket";
    public static final Class[] WrapperClassParameters = new Class[] {
	Socket.class };
    
    // --------------------------------------------------------------------
    // Protected Instance Variables
    // --------------------------------------------------------------------

    /**
     * Backlog argument to use in creating listen socket.
     */
    protected int backlog;

    /**
     * Flag indicating whether or not connection disappearing causes it to be shutdown.
     */
    protected boolean close_on_read_term;

    /**
     * Codec to be assigned to incoming connections.
     */
    protected String codec_select;

    /**
     * Count of all connections received.
     */
    protected long connect_count;

    /**
     * Maximum number of connections to accept.
     */
    protected int connect_limit;

    /**
     * Notifier to register for any new connections to receive message processing handles.
     */
    protected EmeraldTransportNotifier connect_notifier;

    /**
     * Timeout (in ms) for accepting connections.
     */
    protected int connect_timeout;

    /**
     * The vector of connections received (or being received).
     */
    protected Vector connections;

    /**
     * Flag indicating whether or not received messages report their connection as source.
     */
    protected boolean connections_visible;

    /**
     * Filter to accept/deny connect attempts.
     */
    protected EmeraldSocketFilterInterface filter;

    /**
     * To determine IP address we bind to when accepting connections, if any.
     */
    protected String host;
    protected InetAddress host_addr;

    /**
     * The monitor thread waiting for and processing connections received.
     */
    protected ListenMonitor monitor;

    /**
     * Description of the local end ("port" or "port,host").
     */
    protected String my_end;

    /**
     * Port we end up listening on (host_addr also).
     */
    protected int port;

    /**
     * Maximum total number of new connections to accept.
     */
    protected long quit_after;

    /**
     * Number of times to retry socket creation.
     */
    protected int retry_count;

    /**
     * Interval (in ms) to wait between successive retries.
     */
    protected int retry_interval;

    /**
     * The listen socket (or null if not created).
     */
    protected ServerSocket socket;

    /**
     * Wrapper for socket creation.
     */
    protected ObjectMaker socket_maker;

    // --------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------

    public synchronized boolean is_output_connected () {
        // False with no connections; otherwise true only if every connection's output is
        // connected.
        int n = connections.size();
        if (n < 1) {
            return false;
        }

        for (int i = 0; i < n; ++i) {
            EmeraldTransport et = (EmeraldTransport)connections.get(i);
            if (!et.is_output_connected()) {
                return false;
            }
        }

        return true;
    }

    public synchronized boolean is_input_connected () {
        // Same rule as is_output_connected, applied to input.
        int n = connections.size();
        if (n < 1) {
            return false;
        }

        for (int i = 0; i < n; ++i) {
            EmeraldTransport et = (EmeraldTransport)connections.get(i);
            if (!et.is_input_connected()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Constructor.  Throws EmeraldException if the port is invalid.
     *
     * @param port Required port to bind the listen socket to.
     */
    public     EmeraldTransportServer (int port)
	throws EmeraldException
    {
	this(port, null, null);
    }

    /**
     * Constructor.  Throws EmeraldException if the port is invalid
     * or the host cannot be resolved.
     *
     * @param parameters A table of parameters.
     */
    public     EmeraldTransportServer (final EmeraldParsing parameters)
	throws EmeraldException
    {
        // A missing "port" defaults to -1, which the port check rejects, so "port" is in effect
        // required.
        this(parameters.pullInt("port", -1), parameters.pullString("host", null), parameters.pullString("codec", null));
        // Runs after the main constructor, so parameters can override the defaults set there.
        set_params(parameters);    // handle all the remaining base attributes.
    }

    /**
     * Constructor.  Throws EmeraldException if the port is invalid
     * or the host cannot be resolved.
     *
     * @param port Required port to bind the listen socket to.
     *
     * @param host Optional host address to bind as.
     */
    public     EmeraldTransportServer (int port, String host)
	throws EmeraldException
    {
	this(port, host, null);
    }

    /**
     * Constructor.  Throws EmeraldException if the port is invalid
     * or the host cannot be resolved.  It is possible to specify a
     * codec directly.
     *
     * @param port Required port to bind the listen socket to.
     * @param host Optional host address to bind as.
     * @param codec Codec class to use when creating message instances.
     */
    public     EmeraldTransportServer  (int    port, 
					String host,
					String codec)
	throws EmeraldException
    {
	super(codec);
	// Port 0 is accepted; ServerSocket then binds an ephemeral port.
	if (port < 0 || port > 65535)
	{
	    throw new EmeraldExceptionInvalidOperation("Invalid port: " + port);
	}
	if (host != null)
	{
	    // For example, port 8080 with host "localhost" gives "8080,localhost"; without a host it
	    // gives "8080".
	    my_end = port + "," + host;
	}
	else
	{
	    my_end = port + "";
	}
	set_name("EmeraldServer(" + my_end + ")");
	logTrivial("Constructor for " + name);

	backlog              = DefaultBacklog;
	close_on_read_term   = DefaultCloseOnReadTerm;
	codec_select         = codec;
	connections          = new Vector();
	connections_visible  = DefaultConnectionsVisible;
	connect_count        = 0;
	connect_limit        = -1;
	connect_notifier     = null;
	connect_timeout      = DefaultConnectTimeout;
	filter               = null;
	this.host            = host;
	host_addr            = null;
	monitor              = null;
	this.port            = port;
	quit_after           = 0L;
	retry_count          = DefaultRetryCount;
	retry_interval       = DefaultRetryInterval;
	socket               = null;
	socket_maker         = null;
	can_send             = true;
	can_receive          = true;

	try
	{
	    if (host != null)
	    {
		// The host is resolved once, here. A failure marks the server Shutdown before throwing.
		host_addr = InetAddress.getByName(host);
	    }
	}
	catch (Throwable t)
	{
	    status = "Shutdown";
	    throw new EmeraldExceptionThrown
		("Constructor for " + name + " failed", t);
	}
    }

    /**
     * @return true if parameters match the current values (implying reuse is suggested).
     */
    public synchronized boolean matches    (int port, String host)
    {
	// --------------------------------------------------
	// We simply verify that these specify the same 'port' and 'host'.
	// --------------------------------------------------

	if (this.port != port)
	{
	    return false;
	}
	// A null host matches only a null host. Names are compared case-insensitively as text and are
	// not resolved.
	if (this.host == null)
	{
	    return host == null;
	}
	if (host == null)
	{
	    return false;
	}
	return this.host.equalsIgnoreCase(host);
    }

    /**
     * @return Total number of connects.
     */
    public synchronized long  get_connect_count  ()
    {
	return connect_count;
    }

    /**
     * @return Number of message transports currently open.
     */
    public synchronized int numTransports ()
    {
	return connections.size();
    }

    /**
     * @return Transport at index.
     */
    public synchronized EmeraldTransport getTransport (int index)
    {
	// Returns null for an index out of range.
	EmeraldTransport et = null;
	if (index >= 0 && index < connections.size())
	{
	    et = (EmeraldTransport)connections.get(index);
	}
	return et;
    }

    public synchronized boolean owns (Object o)
    {
	return connections.contains(o);
    }

    /**
     * @return The current (or default) backlog to use for server socket.
     */
    public synchronized int  get_backlog  ()
    {
	return backlog;
    }

    /**
     * Set the server socket backlog value (use interface default if
     * non positive).
     *
     * @param backlog The backlog to use in creating server sockets.
     */
    public synchronized void set_backlog  (int backlog)
    {
	// Zero or negative values fall back to 50.
	this.backlog = backlog > 0 ? backlog : DefaultBacklog;
    }

    /**
     * @return value indicating whether or not connections are self-closed if they find their read side closed.
     */
    public synchronized boolean get_close_on_read_term  ()
    {
	return close_on_read_term;
    }

    /**
     * Mark whether or not connections are closed if they determine that
     * the remote side has closed.  Defaults to true.
     *
     * @param close_on_read_term Flag indicating whether or not connections are closed when they discover remote side closed.
     */
    public synchronized void set_close_on_read_term  (boolean close_on_read_term)
    {
	this.close_on_read_term = close_on_read_term;
    }

    /**
     * @return the maximum number of connections (-1 if unlimited) we can have at one time.
     */
    public synchronized int  get_connect_limit  ()
    {
	return connect_limit;
    }

    /**
     * Specify the maximum number of connections we can have at one time.
     */
    public synchronized void set_connect_limit  (int connect_limit)
    {
	this.connect_limit = connect_limit;
    }

    /**
     * @return connect notifier for new connections (or null).
     */
    public synchronized EmeraldTransportNotifier  get_connect_notifier  ()
    {
	return connect_notifier;
    }

    /**
     * Specify a notifier whose new_transport() operation will get called
     * whenever a new connection is received.  It is called on the
     * listener thread, so it should complete quickly.
     *
     * @param connect_notifier The connect notifier to assign.
     */
    public synchronized void set_connect_notifier  (EmeraldTransportNotifier connect_notifier)
    {
	this.connect_notifier = connect_notifier;
    }

    /**
     * @return timeout value (in ms) for accepting new connections.
     */
    public synchronized int  get_connect_timeout  ()
    {
	return connect_timeout;
    }

    /**
     * Assign timeout value (in ms) for accepting new connections.
     *
     * @param connect_timeout The timeout value to assign.
     */
    public synchronized void set_connect_timeout  (int connect_timeout)
    {
	this.connect_timeout = connect_timeout;
    }

    /**
     * @return a flag indicating whether or not source for received messages should be marked up.
     */
    public synchronized boolean get_connections_visible ()
    {
	return connections_visible;
    }

    /**
     * Assign a flag indicating whether or not source for received messages should be marked up.
     *
     * @param connections_visible Flag indicating whether or not source for received messages should be marked up.
     */
    public synchronized void set_connections_visible  (boolean connections_visible)
    {
	this.connections_visible = connections_visible;
    }

    /**
     * @return a filter assigned to accept/deny accepted connections.
     */
    public synchronized EmeraldSocketFilterInterface  get_filter  ()
    {
	return filter;
    }

    /**
     * Specify a filter to determine accepted connections (default null).
     *
     * @param filter The filter to assign.
     */
    public synchronized void set_filter  (EmeraldSocketFilterInterface filter)
    {
	this.filter = filter;
    }

    /**
     * @return the maximum total number of connections we can have.
     */
    public synchronized long  get_quit_after  ()
    {
	return quit_after;
    }

    /**
     * Specify how many connections we will receive before quitting.
     */
    public synchronized void set_quit_after  (long quit_after)
    {
	// 0 means no limit on total connections received.
	this.quit_after = quit_after;
    }

    /**
     * @return retry count assigned (default).
     */
    public synchronized int  get_retry_count  ()
    {
	return retry_count;
    }

    /**
     * Specify the number of retries to attempt to get socket created.
     *
     * @param retry_count The retry count assigned.
     */
    public synchronized void set_retry_count  (int retry_count)
    {
	// Only negative values fall back to the default; 0 is kept and means one attempt.
	this.retry_count = retry_count < 0 ? DefaultRetryCount : retry_count;
    }

    /**
     * @return current retry interval value.
     */
    public synchronized int  get_retry_interval  ()
    {
	return retry_interval;
    }

    /**
     * Assign an interval (in ms) to wait between successive tries.
     *
     * @param retry_interval The interval to assign.
     */
    public synchronized void set_retry_interval  (int retry_interval)
    {
	// Zero or negative values fall back to 5000 ms.
	this.retry_interval = retry_interval <= 0 ? DefaultRetryInterval : retry_interval;
    }

    /**
     * @return Object for creating ServerSockets (null if not set).
     */
    public synchronized Object get_socket_maker  ()
    {
	// Returns the object originally passed in, not the ObjectMaker around it.
	return socket_maker != null ? socket_maker.maker_ref : null;
    }

    /**
     * Set an object to use to create ServerSockets.
     *
     * @param maker_ref The object to use to create ServerSockets.
     */
    public synchronized void set_socket_maker  (Object maker_ref)
	throws EmeraldException
    {
	// The last argument (true) is passed through to get_object_maker unchanged.
	socket_maker = get_object_maker(maker_ref, ServerSocket.class, MakerClassParameters, MakerFactoryName, true);
	if (socket_maker != null)
	{
	    try
	    {
		// The same object may also supply a socket wrapper. Any failure here is ignored and the
		// current wrapper is kept.
		ObjectMaker new_wrapper = object_maker_socket_wrapper(socket_maker.maker_ref);
		if (new_wrapper != null)
		{
		    socket_wrapper = new_wrapper;
		}
	    }
	    catch (Throwable t)
	    {
		// never mind
	    }
	}
    }

    /**
     * Take a parameter type update request.  Unknown keys are passed
     * on to the base class.
     *
     * @param key The name of the parameter to set.
     *
     * @param value The value to assign to that parameter.
     */
    public synchronized void set_param    (String key, Object value)
	throws EmeraldException
    {
	if (key.equalsIgnoreCase("backlog"))
	{
	    set_backlog(get_int_value(value, backlog, "backlog"));
	}
	else if (key.equalsIgnoreCase("close_on_read_term"))
	{
	    set_close_on_read_term(EmeraldParsing.ParseBoolean(value, close_on_read_term));
	}
	else if (key.equalsIgnoreCase("connect_limit"))
	{
	    set_connect_limit(get_int_value(value, connect_limit, "connect_limit"));
	}
	else if (key.equalsIgnoreCase("connect_notifier"))
	{
	    if (value instanceof EmeraldTransportNotifier)
	    {
		set_connect_notifier((EmeraldTransportNotifier)value);
	    }
	    else
	    {
		logError("connect_notifier must be an EmeraldTransportNotifier value: " + value);
	    }
	}
	else if (key.equalsIgnoreCase("connect_timeout"))
	{
	    set_connect_timeout(get_int_value(value, connect_timeout, "connect_timeout"));
	}
	else if (key.equalsIgnoreCase("connections_visible"))
	{
	    set_connections_visible(EmeraldParsing.ParseBoolean(value, connections_visible));
	}
	else if (key.equalsIgnoreCase("filter"))
	{
	    if (value instanceof EmeraldSocketFilterInterface)
	    {
		set_filter((EmeraldSocketFilterInterface)value);
	    }
	    else
	    {
		logError("filter must be an EmeraldSocketFilterInterface value: " + value);
	    }
	}
	else if (key.equalsIgnoreCase("quit_after"))
	{
	    set_quit_after(get_long_value(value, quit_after, "quit_after"));
	}
	else if (key.equalsIgnoreCase("retry_count"))
	{
	    set_retry_count(get_int_value(value, retry_count, "retry_count"));
	}
	else if (key.equalsIgnoreCase("retry_interval"))
	{
	    set_retry_interval(get_int_value(value, retry_interval, "retry_interval"));
	}
	else if (key.equalsIgnoreCase("socket_maker"))
	{
	    set_socket_maker(value);
	}
	else
	{
	    super.set_param(key, value);
	}
    }

    // --------------------------------------------------------------------
    // Public Instance Methods
    // --------------------------------------------------------------------

    /**
     * Makes server active.  At this point if a socket cannot be created,
     * the operation will be retried as often as assigned.
     */
    public synchronized void activate ()
	throws EmeraldException
    {
	// Only an Active server can start listening. A second call while the listener runs does
	// nothing.
	if (status != "Active")
	{
	    throw new EmeraldExceptionInvalidOperation("activate on status " + status);
	}
	if (monitor == null)
	{
	    monitor = new ListenMonitor(this);
	    monitor.start();
	}
    }

    /**
     * Kill the server and all of its connections.
     */
    public void     shutdown     ()
    {
	// kill all pending connections too!!

	synchronized (this)
	{
	    for (int i = 0, nc = connections.size(); i < nc; ++i)
	    {
		// The slot is nulled before shutdown because Connection.shutdown calls remove_connection.
		// That call then cannot find c, so the vector keeps its size and indices while this loop
		// runs. Null slots are why other loops check for null.
		Connection c = (Connection)connections.set(i, null);
		c.shutdown();
	    }
	    // All slots are now null; clearing leaves an empty vector.
	    connections.clear();
	}
	if (socket_maker != null)
	{
	    socket_maker.shutdown();
	    // If the wrapper was derived from the same maker object, it is dropped along with the
	    // maker.
	    if (socket_maker.maker_ref == socket_wrapper.maker_ref)
	    {
		socket_wrapper = null;
	    }
	    socket_maker = null;
	}
	super.shutdown();
    }

    /**
     * Sets the limiter on the server and on each connection it holds now.
     */
    public synchronized void setQueueLimiter (EmeraldQueueLimiter limiter)
    {
	super.setQueueLimiter(limiter);
	for (int i = 0, nc = connections.size(); i < nc; ++i)
	{
	    Connection c = (Connection)connections.get(i);
	    if (c != null)
	    {
		c.setQueueLimiter(limiter);
	    }
	}
    }

    /**
     * Sends the message to all connections.
     *
     * @param message the EmeraldMessage to write to all connections.
     */
    public synchronized boolean queueMessage (EmeraldMessage message)
    {
	boolean retVal = false;
	int nc = connections.size();
	if (nc > 0)
	{
	    for (int i = 0; i < nc; ++i)
	    {
		Connection c = (Connection)connections.get(i);
		if (c != null)
		{
		    // Broadcast: the result is true if any connection accepted the message, and every
		    // connection is still tried.
		    retVal = c.queueMessage(message) || retVal;
		}
	    }
	}
	else
	{
	    // With no connections, the message is held in the server's own queue. add_connection later
	    // moves it to the first connection that can send.
	    retVal = super.queueMessage(message);
	}
	return retVal;
    }

    /**
     * Calculate number that can be sent immediately.
     *
     * @return the count.
     */
    public synchronized int sendableMessageCount ()
    {
	int retVal = super.sendableMessageCount();
	int nc = connections.size();
	for (int i = 0; i < nc; ++i)
	{
	    Connection c = (Connection)connections.get(i);
	    if (c != null)
	    {
		retVal += c.sendableMessageCount();
	    }
	}
	return retVal;
    }

    /**
     * Process input message.
     *
     * @param message The message received.
     * @param conn_source The connection the message arrived on.
     */
    public void dispatch_message (EmeraldMessage message,
				  EmeraldMessageSource conn_source)
    {
	EmeraldTransportOwner the_owner;
	EmeraldMessageSource  source;

	the_owner = get_owner();
	// When connections are not visible, every message appears to come from the server itself.
	source    = connections_visible ? conn_source : this;

	if (the_owner != null)
	{
	    logTrivial("Received message: ", message);
	    synchronized (this)
	    {
		dispatched += 1L;
	    }
	    // The owner is called outside the server lock, so a slow handler does not block accepting
	    // or sending.
	    the_owner.dispatch_message(message, source);
	}
	else
	{
	    logWarning("Received message, no handler: ", message);
	}
    }

    // --------------------------------------------------------------------
    // Protected Instance Methods
    // --------------------------------------------------------------------
	
    /**
     * @return listen socket (or null).
     */
    protected        ServerSocket  getSocket     ()
    {
	int     count;

	for (count = 1; ; ++count)
	{
	    try
	    {
		synchronized (this)
		{
		    // Rechecked under the lock on every pass, so shutting down or reaching quit_after ends
		    // both the retry loop and the listener.
		    if (status != "Active" ||
			(quit_after > 0 && connect_count >= quit_after))
		    {
			return null;
		    }
		    if (socket != null)
		    {
			return socket;
		    }
		    if (socket_maker == null)
		    {
			socket = new ServerSocket(port, backlog, host_addr);
		    }
		    else
		    {
			// Argument order and types must match MakerClassParameters: port, backlog, then the
			// bind address (which may be null).
			Object[] arg_list = new Object[3];
			arg_list[0] = new Integer(port);
			arg_list[1] = new Integer(backlog);
			arg_list[2] = host_addr;
			socket = (ServerSocket)socket_maker.newInstance(arg_list);
		    }
		    // A non-negative timeout makes accept() return periodically so the listener can see
		    // status changes. A value of 0 means accept() waits with no limit.
		    if (connect_timeout >= 0)
		    {
			socket.setSoTimeout(connect_timeout);
		    }
		    return socket;
		}
	    }
	    catch (Throwable t)
	    {
		logWarning(t);
	    }
	    // Gives up after retry_count + 1 attempts (51 by default, about 6375 s of waiting). A
	    // retry count of 0 means a single attempt.
	    if (count > get_retry_count())
	    {
		return null;
	    }
	    // -------------------------------------------------
	    // Failed to create the socket, so wait and try again.
	    // -------------------------------------------------
	    try
	    {
		// Back-off grows linearly: with the default 5000 ms interval the waits are 5 s, 10 s, 15 s
		// and so on. The sleep is outside the lock so shutdown and the setters are not blocked
		// meanwhile.
		Thread.sleep(count * get_retry_interval());
	    }
	    catch (InterruptedException ie) {}
	    catch (Throwable t2)
	    {
		logWarning(t2);
	    }
	}
    }

    /**
     * Override base class implementation (doing nothing).
     */
    protected synchronized void spawnWriterThread  ()
    {
    }

    /**
     * Override base class implementation (doing nothing).
     */
    protected synchronized void spawnReaderThread  (boolean liveFile)
    {
    }

    /**
     * The total is the listener's count of accept attempts. It is read without the server lock.
     */
    protected String   get_status     (long total)
    {
	String retVal = ",active=" + connections.size()
	    + ",total=" + connect_count
	    + ",accepts=" + total;
	if (dispatched > 0L)
	{
	    retVal += ",dispatched=" + dispatched;
	}
	return retVal;
    }

    // Wraps an accepted socket in a new connection, or rejects and
    // closes the socket and returns null.
    protected synchronized EmeraldTransport add_connection (Socket s)
    {
	// Checks run in this order: status, limit, filter, wrapping, construction. Any failure closes
	// the socket and leaves connect_count unchanged. A limit of -1 is unlimited and 0 rejects every
	// connection. A socket accepted while the server shuts down is rejected too.
	if (status != "Active")
	{
	    reject_connection(s, "shutdown");
	    return null;
	}
	if (connect_limit >= 0 && connections.size() >= connect_limit)
	{
	    reject_connection(s, "limit");
	    return null;
	}
	if (filter != null && filter.deny(s))
	{
	    reject_connection(s, "denied");
	    return null;
	}
	EmeraldTwoWayChannel channel = wrap_socket(s);
	if (channel == null)
	{
	    reject_connection(s, "failed");
	    return null;
	}
	Connection c = null;
	try
	{
	    c = new Connection(this, channel, codec_select);
	}
	catch (Throwable t)
	{
	    logError("new Connection(" + channel.get_name() + "," + codec_select + ") failed.");
	    logError(t);
	    reject_connection(s, "exception");
	    return null;
	}
	// Counted only after the connection is successfully built, so quit_after counts usable
	// connections, not accepts.
	connect_count += 1L;
	connections.add(c);
	logResource("new Connection(" + channel.get_name() + ") #" + connect_count);

	c.set_keep_buffer(keep_buffer);
	c.skip_notifiers.addAll(skip_notifiers);
	c.set_owner(this);
	c.setQueueLimiter(out_queue_limit);
	// Messages queued while no connection existed are all handed to this first sending connection.
	if (c.can_send() && out_queue != null)
	{
	    while (out_queue.size() > 0)
	    {
		c.queueMessage(popOne());
	    }
	}
	// Runs after the count increment, because reaching quit_after may turn off receiving.
	read_check();
	return c;
    }

    protected synchronized void reject_connection (Socket s, String reason)
    {
	logResource("Connection " + reason + ": " + s);
	try
	{
	    s.close();
	}
	catch (Throwable t)
	{
	    logInformative(t);
	}
    }

    /**
     * Removes connection (no more read/write).
     */
    protected synchronized void remove_connection (Connection c)
    {
	logResource("Connection lost: " + c.get_name());
	connections.remove(c);
	read_check();
	// Once quit_after connections have been received and the last one is gone, the server shuts
	// itself down.
	if (quit_after > 0L &&
	    connect_count >= quit_after &&
	    connections.size() <= 0)
	{
	    shutdown();
	}
    }

    protected synchronized void     read_check  ()
    {
	// Receiving stays possible while more connections may arrive (quit_after 0 means unlimited),
	// or while any existing connection can still receive.
	can_receive = quit_after == 0L || connect_count < quit_after;
	if (!can_receive)
	{
	    for (int i = 0, nc = connections.size(); i < nc; ++i)
	    {
		Connection c = (Connection)connections.get(i);
		if (c != null && c.can_receive())
		{
		    can_receive = true;
		    break;
		}
	    }
	}
	// A shut-down server receives no more, even when a connection's reader ends after it.
	// Checked after the write above, so a shutdown running meanwhile still leaves it false.
	if (is_shutdown())
	{
	    can_receive = false;
	}
    }

    /**
     * Clean-up.  Monitor is dying.
     */
    protected synchronized void     monitor_end  ()
    {
	logInformative("monitor_end()");

	if (socket != null)
	{
	    try
	    {
		socket.close();
	    }
	    catch (Throwable t)
	    {
		logWarning(t);
	    }
	    socket = null;
	}
	// Clearing monitor lets a later activate start a fresh listener.
	monitor = null;
    }

    // --------------------------------------------------------------------
    // Protected Classes
    // --------------------------------------------------------------------

    protected static class Connection
	extends EmeraldTransportConnection
    {
	private final EmeraldTransportServer server;

	Connection  (EmeraldTransportServer parent,
		     EmeraldTwoWayChannel   channel,
		     String                 codec)
	    throws EmeraldException
	{
	    super(channel, codec);
	    server = parent;
	    // Makes messages from this channel name the connection as their source.
	    channel.set_source(this);
	}

	protected void    read_thread_terminated  (ReaderThread rt)
	{
	    super.read_thread_terminated(rt);
	    // With close_on_read_term set, losing the read side shuts the connection down, which also
	    // removes it from the server.
	    if (server.close_on_read_term)
	    {
		shutdown();
	    }
	    server.read_check();
	}

	protected void    dispatch_message        (EmeraldMessage message)
	{
	    dispatch_message(message, false);
	}

	public void shutdown  ()
	{
	    super.shutdown();
	    // Not synchronized: the server's shutdown calls this holding the server lock, while a
	    // connection's reader calls it and then needs that lock. Runs after the base shutdown.
	    // When called from the server's shutdown, the slot is already null, so remove finds
	    // nothing.
	    server.remove_connection(this);
	}
    }

    protected static class ListenMonitor
	extends LoggerThread
    {
	protected String thread_name;
	protected long   total;

	private final EmeraldTransportServer server;

	public     ListenMonitor  (EmeraldTransportServer    server)
	{
	    this.server = server;
	    total       = 0L;
	    // Thread name comes from the server's naming sequence, for log identification.
	    thread_name = server.next_thread("Listener");
	    setName(thread_name);
	}

	public String  thread_status  ()
	{
	    return server.get_status(total) + super.thread_status();
	}

	public void run()
	{
	    ServerSocket   ss;

	    for (;;)
	    {
		ss = server.getSocket();
		if (ss == null)
		{
		    break;
		}
		try
		{
		    // Counts accept attempts, including ones that time out. It is reported as "accepts" in
		    // the status string.
		    ++total;
		    // Blocks for at most connect_timeout. A timeout lands in the SocketTimeoutException
		    // handler and the loop goes back to getSocket.
		    Socket s_new = ss.accept();
		    EmeraldTransport et = server.add_connection(s_new);
		    try
		    {
			// The notifier runs on this listener thread without the server lock. Its exceptions
			// are logged so that listening continues.
			if (et != null && server.connect_notifier != null)
			{
			    server.connect_notifier.new_transport(et);
			}
		    }
		    catch (Throwable t)
		    {
			server.logError(t);
		    }
		}
		catch (SocketTimeoutException ste)
		{
		    // allow us to check if still alive
		}
		catch (Throwable t)
		{
		    server.logWarning(t);
		}
	    }
	    // clean-up
	    server.monitor_end();
	}
    }
}

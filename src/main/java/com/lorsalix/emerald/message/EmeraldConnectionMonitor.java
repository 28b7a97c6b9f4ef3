package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

/**Utility for monitoring a connection, reconnecting as necessary.
 * <p>This class creates a thread which monitors a connection, with
 * optional reconnection according to one of a set of configurable
 * reconnection policies.  A derived class provides the methods to
 * construct new connections, test the state of the current
 * connection, and manage any necessary disconnections (see the
 * "Abstract Methods" for more information).
 * <p>The behavior/configuration of the connection monitor can be
 * controlled by the individual <CODE>set_</CODE> methods, by the
 * <CODE>set</CODE> method, or by the <CODE>set_param</CODE> method.
 * Any specific configuration property alteration is synchronized.
 * <p>The connection monitor follows this policy:
 * <BLOCKQUOTE>
 * On first starting the connection monitor, connections are attempted
 * as specified in the connection policy, waiting the minimum sleep
 * interval between re-checks when not connected.  After each check
 * the sleep interval is increased by the sleep increment, up to the
 * maximum sleep interval.
 * <p>When a running connection is detected, the current sleep
 * interval is reset to the maximum sleep interval (or less, when a
 * notify call or the connection expiry is due sooner).  Once a
 * connection is broken, connection attempts are tried as before,
 * starting again from the minimum sleep interval.
 * </BLOCKQUOTE>
 * <p>The policy is controlled by the following parameters:
 * <BLOCKQUOTE>
 * <P><EM>mon_max_lifespan</EM>:</P>
 * <BLOCKQUOTE> This parameter, along with the <EM>mon_max_lifespan_err</EM>
 * parameter (see below), controls a maximum amount of "connection"
 * time in milliseconds.  For example, if this parameter is set to
 * one hour, then a connection that has lasted longer than that will
 * be closed and a new connection monitored.  A value of 0 or less
 * means that connections never expire.
 * </BLOCKQUOTE>
 * <P><EM>mon_max_lifespan_err</EM>:</P>
 * <BLOCKQUOTE> This optional parameter controls a maximum error bias
 * for any maximum running lifespan (see the <EM>mon_max_lifespan</EM>
 * parameter  above); when set, the maximum lifespan for this
 * particular connection will be assigned a random portion of this
 * value, limiting the amount of time the connection may last.  For
 * example, if this parameter is set to 60S with a maximum lifespan of
 * 60S, then the maximum lifespan for this connect is >= 60S and <=
 * 120S (see the <EM>mon_max_lifespan</EM> parameter).  When not set,
 * the maximum lifespan will be used exactly.
 * </BLOCKQUOTE>
 * <P><EM>mon_dem_count</EM>:</P>
 * <BLOCKQUOTE>The queued message count required before a connection
 * is attempted under the "onDemand" and "periodicOnDemand" connection
 * policies.</BLOCKQUOTE>
 * <P><EM>mon_ovr_count</EM>:</P>
 * <BLOCKQUOTE>When positive, the queued message count at which a
 * connection is attempted before the period has elapsed under the
 * "periodic" and "periodicOnDemand" connection policies.</BLOCKQUOTE>
 * <P><EM>mon_period</EM>:</P>
 * <BLOCKQUOTE> The time period (in milliseconds) for "periodic"
 * connection policies.</BLOCKQUOTE>
 * <P><EM>mon_policy</EM>:</P>
 * <BLOCKQUOTE> The connection policy: "normal", "onDemand",
 * "periodic" or "periodicOnDemand".</BLOCKQUOTE>
 * <P><EM>mon_sleep_inc</EM>:</P>
 * <BLOCKQUOTE> The sleep time increment (in milliseconds) added
 * after each check, up to the maximum sleep time.</BLOCKQUOTE>
 * <P><EM>mon_sleep_max</EM>:</P>
 * <BLOCKQUOTE> The maximum sleep time (in milliseconds) between
 * checks, including when actively connected.</BLOCKQUOTE>
 * <P><EM>mon_sleep_min</EM>:</P>
 * <BLOCKQUOTE> The minimum sleep time (in milliseconds) between
 * checks when not connected.</BLOCKQUOTE>
 * </BLOCKQUOTE>
 */

public abstract class EmeraldConnectionMonitor extends Logger implements
	Runnable
{

    //  Variables
    // The configuration and status variables are grouped logically
    // together, and appear as follows:
    //
    // -----------
    // 1- Version String
    public static final String version_string =
	"$Id: EmeraldConnectionMonitor.java,v 2.8 2007/03/06 22:56:13 devuser Exp $";
    //
    // -----------
    // 2- Connection Policy
    public static final String CP_normal = "normal";
    public static final String CP_onDemand = "onDemand";
    public static final String CP_periodic = "periodic";
    public static final String CP_periodDemand = "periodicOnDemand";
    // Connection Policy Enumeration List:
    public static final String CPList[] =
    {
	CP_normal,
        CP_onDemand,
	CP_periodic,
	CP_periodDemand
    };
    //
    // -----------
    // 3- Monitor Fields
    public static final String MonFieldAttempts = "attempts";
    public static final String MonFieldConnections = "connections";
    public static final String MonFieldDuration = "duration";
    //
    // -----------
    // 4- Default Constants
    public static final int DefaultDemandCount = 1;
    /**
     * A value of -1 means connections never expire.
     */
    public static final long DefaultMaximumLifespan = -1;
    /**
     * 43200000 ms is 12 hours of random extra lifespan.
     */
    public static final long DefaultMaximumLifespanErr = 43200000;
    public static final long DefaultOverrideCount = -1;
    /**
     * 1800000 ms is 30 minutes.
     */
    public static final int DefaultPeriod = 1800000;
    public static final String DefaultPolicy = CP_normal;
    public static final int DefaultSleepIncrement = 10000;
    /**
     * 120000 ms is 2 minutes between checks at most.
     */
    public static final int DefaultSleepMaximum = 120000;
    public static final int DefaultSleepMinimum = 10000;
    //
    // -----------
    // 5- Stream Monitoring Variables
    private boolean active = false;
    /**
     * This is the monitor's last observed state, updated by monitor_need_connect. It can differ
     * from what monitor_is_connected reports right now.
     */
    protected boolean connected = false;
    protected long connections = 0;
    protected long connect_attempts = 0;
    protected long connect_expires = 0;
    protected String connect_policy = DefaultPolicy;
    protected long connect_time = 0;
    protected int demand_count = DefaultDemandCount;
    protected long max_lifespan = DefaultMaximumLifespan;
    protected long max_lifespan_err = DefaultMaximumLifespanErr;
    protected String monitor_name;
    protected long next_attempt;
    protected int notify_interval;
    protected long notify_time;
    protected int override_count;
    protected int period;
    protected int priority;
    protected Random random;
    protected int sleep_increment;
    protected long sleep_interval;
    protected int sleep_maximum;
    protected int sleep_minimum;

    //  Functions
    // The functions (static or otherwise) are grouped logically
    // together, and appear as follows:
    //
    // -----------
    // 1- Support Functions
    public static String GetConnectionPolicy( String val )
    {
	// Matching ignores case, and the canonical constant is returned. An unknown or null name
	// returns null.
	for( int i = 0; i < CPList.length; i++ )
	{
	    if( CPList[i].equalsIgnoreCase( val ) )
		return CPList[i];
	}
	return null;
    }

    /* ---------------------------- */

    /* ---------------------------------------------
     * Abstract Methods
     *
     *  The following abstract methods are used within the monitor
     *  thread to manipulate a connection.  The "valid" method is
     *  called to determine if the monitor is to keep running; once
     *  this method returns false the monitor thread exits.  The
     *  "is_connected" method is used to determine if additional
     *  connection attempts are necessary.  Connection "time" is
     *  tracked, and the number of "queued" events is used by the
     *  policies other than "normal".  The "connect" method is called
     *  when another connection attempt is required; the "disconnect"
     *  method is called when a connection has exceeded its maximum
     *  lifespan (i.e., set via the "mon_max_lifespan" attribute, see
     *  above).
     */

    /* ---------------------------- */

    /**Return <CODE>true</CODE> if the connection monitor is still
     * active, and the monitor thread should continue in existence.
     */

    public abstract boolean monitor_valid();

    /* ---------------------------- */

    /**Return <CODE>true</CODE> if a connection is currently active;
     * <CODE>false</CODE> otherwise.
     */

    public abstract boolean monitor_is_connected();

    /* ---------------------------- */

    /**Return the number of queued messages.  Generally, this method
     * will return a message queue size; however, if this connection
     * monitor is governing "queued" messages and "virtual" connections
     * through some other means, some other value may be returned to
     * indicate "queue" size.
     * <p>This method is not called when the connection policy is
     * "normal".
     */

    public abstract int monitor_num_queued();

    /* ---------------------------- */

    /**Return the current "monitor" time in milliseconds.
     */

    public abstract long monitor_time();

    /* ---------------------------- */

    /**Attempt a connection using the monitor-specific connection
     * method.  This method will be called as described above.
     */

    public abstract void monitor_connect() throws Exception;

    /* ---------------------------- */

    /**Disconnect using the monitor-specific disconnection method.
     * This method is called when a connection has exceeded its
     * maximum lifespan.
     */

    public abstract void monitor_disconnect() throws Exception;

    /* ---------------------------- */

    /**(Optional) Additional handling at the end of a run; the
     * default does nothing.
     * @param term The throwable that ended the run, or
     *	<CODE>null</CODE>.
     */

    protected void monitor_end( Throwable term )
    {
    }

    /* ---------------------------- */

    /**(Optional) Additional handling on duration notification. 
     * Default to the "duration_notify_log" method call.
     */

    protected void duration_notify( long connect_time, long now )
    {
	duration_notify_log( "Notify", now - connect_time );
    }

    /* ---------------------------- */

    /**(Optional) Additional status information for the monitor
     * thread status.  By default, no additional status information
     * is provided.
     */
    protected String monitor_status()
    {
	return "";
    }

    /* ---------------------------------------------
     * Constructors
     */

    /* ---------------------------- */

    /**Create a sleeping connection monitor.
     * @param monitor_name The unique name of this connection monitor
     */

    public EmeraldConnectionMonitor( String monitor_name )
    {
	super( monitor_name + ": " );
	this.monitor_name = monitor_name;
	next_attempt = 0;
	notify_interval = 0;	// no notify
	notify_time = 0;
	period = DefaultPeriod;
	priority = Thread.NORM_PRIORITY;
	random = null;
	sleep_increment = DefaultSleepIncrement;
	sleep_minimum = DefaultSleepMinimum;
	sleep_maximum = DefaultSleepMaximum;
    }

    /* ---------------------------- */

    /* -----------------------------------------------------------------
     * Tracking Methods
     *
     *The following methods are used for tracking current status:
     */

    /**Return <CODE>true</CODE> if the connection monitor is active;
     * <CODE>false</CODE> otherwise.
     */

    public synchronized boolean monitor_active()
    {
	return active;
    }

    /* ---------------------------- */

    /**Retrieve the current connection policy. This method is
     * synchronized.
     */

    public synchronized String get_connect_policy()
    {
	return connect_policy;
    }

    /* ---------------------------- */

    /**Set a monitor policy.  This method is synchronized.
     * @param candidate The connection policy name (matched ignoring
     *	case).
     * @return <CODE>true</CODE> if the policy name was valid.
     */

    public synchronized boolean set_connect_policy( String candidate )
    {
	// An unrecognized name leaves the current policy unchanged.
	String policy = GetConnectionPolicy( candidate );
	if( policy != null )
	    connect_policy = policy;
	return policy != null;
    }

    /* ---------------------------- */

    /**Get the demand count.
     */

    public synchronized int get_demand_count()
    {
	return demand_count;
    }

    /* ---------------------------- */

    /**Set a demand count (used for "on demand" connection policies).
     */

    public synchronized void set_demand_count( int demand_count )
    {
	// Clamped to at least 1, so 0 or a negative count becomes 1.
	this.demand_count = demand_count < 1 ? 1 : demand_count;
    }

    /* ---------------------------- */

    /**Get the override count value.
     */

    public synchronized int get_override_count()
    {
	return override_count;
    }

    /* ---------------------------- */

    /**Set the override count value.  When positive, under the
     * <CODE>"periodic"</CODE> and <CODE>"periodicOnDemand"</CODE>
     * policies a connection is attempted before the period has
     * elapsed once the message count specified by
     * <CODE>monitor_num_queued()</CODE> is greater than or equal to
     * <CODE>override_count</CODE>; the period is then restarted.
     */

    public synchronized void set_override_count( int override_count )
    {
	this.override_count = override_count;
    }

    /* ---------------------------- */

    /**Get the name for this connection monitor object.
     */

    public synchronized String get_name()
    {
	return monitor_name;
    }

    /* ---------------------------- */

    /**Get the maximum connection lifespan (in milliseconds) for a
     * connection.  When positive, a connection is disconnected once
     * it has lasted this long (plus the random error bias, see
     * below).  By default, this value is -1, which means that
     * connections never expire.
     */

    public synchronized long get_max_lifespan()
    {
	return max_lifespan;
    }

    /* ---------------------------- */

    /**Set the maximum lifespan value (see above).
     */

    public synchronized void set_max_lifespan( long max_lifespan )
    {
	this.max_lifespan = max_lifespan;
    }

    /* ---------------------------- */

    /**Get the maximum error bias (see above).
     */

    public synchronized long get_max_lifespan_err()
    {
	return max_lifespan_err;
    }

    /* ---------------------------- */

    /**Set the maximum error bias (see above).
     */

    public synchronized void set_max_lifespan_err( long max_lifespan_err )
    {
	this.max_lifespan_err = max_lifespan_err;
    }

    /* ---------------------------- */

    /**Get the notify interval time.
     */

    public synchronized int get_notify_interval()
    {
	return notify_interval;
    }

    /* ---------------------------- */

    /**Set the connection notify interval in milliseconds.  The
     * <CODE>duration_notify</CODE> call will be made each time this
     * amount of time has passed while connected.  A value of
     * <CODE>0</CODE> indicates that no notify calls will be made.
     */

    public synchronized void set_notify_interval( int notify_interval )
    {
	this.notify_interval = notify_interval;
    }

    /* ---------------------------- */

    /**Get the time period (in milliseconds) between connection
     * attempts for the "periodic" connection policies.
     */

    public synchronized int get_period()
    {
	return period;
    }

    /* ---------------------------- */

    /**Set the time period (in milliseconds) for certain "periodic"
     * connection policies to attempt another connection.
     */

    public synchronized void set_period( int period )
    {
	// A non-positive period falls back to the default of 1800000 ms, not to the current value.
	this.period = period < 1 ? DefaultPeriod : period;
    }

    /* ---------------------------- */

    /**Get the monitor thread's priority number.
     */

    public synchronized int get_priority()
    {
	return priority;
    }

    /* ---------------------------- */

    /**Set the monitor thread's priority number.
     */

    public synchronized void set_priority( int priority )
    {
	if( priority < Thread.MIN_PRIORITY )
	    this.priority = Thread.MIN_PRIORITY;
	else if( priority > Thread.MAX_PRIORITY )
	    this.priority = Thread.MAX_PRIORITY;
	else
	    this.priority = priority;
    }

    /* ---------------------------- */

    /**Get the sleep increment time in milliseconds between connection
     * attempts.
     */

    public synchronized int get_sleep_increment()
    {
	return sleep_increment;
    }

    /* ---------------------------- */

    /**Set the sleep increment time in milliseconds between connection
     * attempts.
     */

    public synchronized void set_sleep_increment( int sleep_increment )
    {
	this.sleep_increment =
	    sleep_increment < 1 ? DefaultSleepIncrement : sleep_increment;
    }

    /* ---------------------------- */

    /**Get the maximum sleep time in milliseconds between connection
     * attempts.
     */

    public synchronized int get_sleep_maximum()
    {
	return sleep_maximum;
    }

    /* ---------------------------- */

    /**Set the maximum sleep time in milliseconds between connection
     * attempts.
     */

    public synchronized void set_sleep_maximum( int sleep_maximum )
    {
	this.sleep_maximum =
	    sleep_maximum < 1 ? DefaultSleepMaximum : sleep_maximum;
	// Keeps sleep_minimum <= sleep_maximum: lowering the maximum drags the minimum down with it.
	if( sleep_minimum > this.sleep_maximum )
	    sleep_minimum = this.sleep_maximum;
    }

    /* ---------------------------- */

    /**Get the minimum sleep time in milliseconds between connection
     * attempts.
     */

    public synchronized int get_sleep_minimum()
    {
	return sleep_minimum;
    }

    /* ---------------------------- */

    /**Set the minimum sleep time in milliseconds between connection
     * attempts.
     */

    public synchronized void set_sleep_minimum( int sleep_minimum )
    {
	this.sleep_minimum =
	    sleep_minimum < 1 ? DefaultSleepMinimum : sleep_minimum;
	// Raising the minimum above the maximum raises the maximum to match.
	if( sleep_maximum < this.sleep_minimum )
	    sleep_maximum = this.sleep_minimum;
    }

    /* ---------------------------- */

    /**Set the connection monitor using an EmeraldParsing.
     */

    public synchronized void set( EmeraldParsing params )
    {
	// Each lookup defaults to the current value, so missing keys keep their settings. The maximum
	// is set before the minimum, so a configured minimum above the configured maximum raises the
	// maximum.
	set_connect_policy( params.pullString( "mon_policy", connect_policy ) );
	set_demand_count( params.pullInt( "mon_dem_count", demand_count ) );
	set_max_lifespan( params.pullLong( "mon_max_lifespan",
	    max_lifespan ) );
	set_max_lifespan_err( params.pullLong( "mon_max_lifespan_err",
	    max_lifespan_err ) );
	set_notify_interval( params.pullInt( "mon_notify", notify_interval ) );
	set_override_count( params.pullInt( "mon_ovr_count", override_count ) );
	set_period( params.pullInt( "mon_period", period ) );
	set_priority( params.pullInt( "mon_priority", priority ) );
	set_sleep_increment( params.pullInt( "mon_sleep_inc", sleep_increment ) );
	set_sleep_maximum( params.pullInt( "mon_sleep_max", sleep_maximum ) );
	set_sleep_minimum( params.pullInt( "mon_sleep_min", sleep_minimum ) );
    }

    /* ---------------------------- */

    /**Set a single connection monitor parameter.
     * @return <CODE>false</CODE> if the parameter is not a connection
     *	monitor parameter; <CODE>true</CODE> otherwise.
     */

    public synchronized boolean set_param( String param, Object value )
    {
	// mon_policy and the sleep names match ignoring case, but the others must match exactly. An
	// invalid policy value still returns true, since the name is a monitor parameter.
	if( param.equalsIgnoreCase( "mon_policy" ) )
	{
	    if( ! set_connect_policy( value.toString() ) )
		logError( "Invalid mon_policy: " + value );
	    // The error is only logged, and the previous policy stays in effect.
	    return true;
	}
	else if( param.equals( "mon_dem_count" ) )
	    set_demand_count( get_int_value( value, demand_count,
		"mon_dem_count" ) );
	else if( param.equals( "mon_max_lifespan" ) )
	    set_max_lifespan( get_long_value( value, max_lifespan,
		 "mon_max_lifespan" ) );
	else if( param.equals( "mon_max_lifespan_err" ) )
	    set_max_lifespan_err( get_long_value( value, max_lifespan_err,
		"mon_max_lifespan_err" ) );
	else if( param.equals( "mon_notify" ) )
	    set_notify_interval( get_int_value( value, notify_interval,
		"mon_notify" ) );
	else if( param.equals( "mon_ovr_count" ) )
	    set_override_count( get_int_value( value, override_count,
		"mon_ovr_count" ) );
	else if( param.equals( "mon_period" ) )
	    set_period( get_int_value( value, period, "mon_period" ) );
	else if( param.equals( "mon_priority" ) )
	    set_priority( get_int_value( value, priority, "mon_priority" ) );
	else if( param.equalsIgnoreCase( "mon_sleep_inc" ) )
	    set_sleep_increment( get_int_value( value, sleep_increment,
		"mon_sleep_inc" ) );
	else if( param.equalsIgnoreCase( "mon_sleep_max" ) )
	    set_sleep_maximum( get_int_value( value, sleep_maximum,
		"mon_sleep_max" ) );
	else if( param.equalsIgnoreCase( "mon_sleep_min" ) )
	    set_sleep_minimum( get_int_value( value, sleep_minimum,
		"mon_sleep_min" ) );
	else
	    return false;
	return true;
    }

    /* ---------------------------- */

    public int get_int_value( Object value, int def, String what )
    {
	// Only Number values are accepted. A String such as "5" is rejected and the default kept,
	// while 2.7 truncates to 2.
	if( value instanceof Number )
	    return ((Number)value).intValue();
	logError( what + " must be an integer value: " + value );
	return def;
    }

    /* ---------------------------- */

    public long get_long_value( Object value, long def, String what )
    {
	if( value instanceof Number )
	    return ((Number)value).longValue();
	logError( what + " must be an integer value: " + value );
	return def;
    }

    /* ---------------------------- */

    /**Start a connection monitor, creating a new thread to handle the
     * running monitor.  If the monitor is already running, no additional
     * calls to <CODE>start</CODE> will have any effect.
     */

    public synchronized void start()
    {
	if( ! active )
	{
	    // Marked active here, so a second start before the thread runs starts no other.
	    active = true;
	    Thread t = new MonitorThread( this, this );
	    t.start();
	}
    }

    /* ---------------------------- */

    /**Monitor thread encapsulation object.
     */

    public static class MonitorThread extends LoggerThread
    {

	/* Data Members */
	private final EmeraldConnectionMonitor monitor;

	/* Constructors */
        public MonitorThread( EmeraldConnectionMonitor monitor,
	    Runnable target )
	{
	    super( target, monitor.monitor_name );
	    this.monitor = monitor;
	    // Priority is read once here, so later set_priority calls do not affect a running thread.
	    setPriority( monitor.priority );
	}

	/* Member Methods */

	/* ---------------------------- */

	public Object thread_status( String field )
	{
	    // Fields the monitor does not recognize return null and fall back to the thread's own
	    // status.
	    Object ret_val = monitor.monitor_status( field );
	    if( ret_val == null )
		ret_val = super.thread_status( field );
	    return ret_val;
	}
    
	/* ---------------------------- */

	public String thread_status()
	{
	    return monitor.monitor_status() + ",attempts=" +
		monitor.connect_attempts + super.thread_status();
	}
    }

    /* ---------------------------- */

    /**(Optional) Return a defined status value for a field
     * (<CODE>MonFieldAttempts</CODE>, <CODE>MonFieldConnections</CODE>
     * or <CODE>MonFieldDuration</CODE>); <CODE>null</CODE> for any
     * other field.
     */

    public Object monitor_status( String field )
    {
	Object retVal = null;
	if( field.equalsIgnoreCase( MonFieldAttempts ) )
	    retVal = new Long( connect_attempts );
	else if( field.equalsIgnoreCase( MonFieldConnections ) )
	    retVal = new Long( connections );
	else if( field.equalsIgnoreCase( MonFieldDuration ) )
	    retVal = new Long( connect_duration() );
	return retVal;
    }

    /* ---------------------------- */

    /**Return the current uptime value, i.e., the amount of time that
     * the current connection has lasted.  Value presumed to be in
     * milliseconds.
     */

    public long connect_duration()
    {
	// Returns 0 whenever the monitor's own connected flag is false.
	long ret_val = 0;
	if( connected )
	    ret_val = monitor_time() - connect_time;
	return ret_val;
    }

    /* ---------------------------- */

    /**(Optional) Post an uptime message.  By default, this logs the
     * uptime with the resource counts.
     */

    protected void duration_notify_log( String prefix, long delta )
    {
	String message = prefix + " uptime: ";
	// Example: a delta of 90061001 ms gives "1 days 01:01:01.001". Days appear only when nonzero,
	// and hours are at most 23 after removing days.
	long days = delta / 86400000L;
        if (days > 0L) {
          delta -= (days * 86400000L);
          message += days + " days ";
        }
	long hours = delta / 3600000L;
	if( hours > 0 )
	    delta -= (hours * 3600000L);
	long minutes = delta / 60000;
	if( minutes > 0 )
	    delta -= (minutes * 60000);
	long seconds = delta / 1000;
	if( seconds > 0 )
	    delta -= (seconds * 1000);
	if( hours < 10 )
	    message += "0";
	message += hours + ":";
	if( minutes < 10 )
	    message += "0";
	message += minutes + ":";
	if( seconds < 10 )
	    message += "0";
	message += seconds + ".";
	// Milliseconds are padded to three digits, for example 5 becomes "005".
	if( delta < 10 )
	    message += "00";
	else if( delta < 100 )
	    message += "0";
	message += delta;
	logResourceCount( message );
    }

    /* ---------------------------- */

    /**(Optional) Post a resource-oriented message with the current
     * number of connections made (when any) and connection attempts
     * (when different from the connections).
     */

    protected void logResourceCount( String text )
    {
	String logmsg = text;
	if( connections > 0 )
	    logmsg += " connections=" + connections;
	// Attempts are shown only when some attempts did not produce a connection.
	if( connect_attempts != connections )
	    logmsg += " attempts=" + connect_attempts;
	logResource( logmsg );
    }

    /* ---------------------------- */

    /**Return the monitor time at which a connection made at
     * <CODE>now</CODE> expires, or <CODE>0</CODE> when there is no
     * maximum lifespan.
     */

    public long get_connect_expires( long now )
    {
	long ret_val = 0;
	// A non-positive lifespan returns 0, which monitor_need_connect treats as never expiring.
	if( max_lifespan > 0 )
	{
	    ret_val = now + max_lifespan;
	    if( max_lifespan_err > 0 )
	    {
		// The generator is created on the first expiring connection and then reused for every
		// later one.
		if( random == null )
		{
		    random = new SecureRandom();
		    random.setSeed( ret_val );
		}
		// Adds a random 0..max_lifespan_err to the lifespan. With max_lifespan 3600000 and the
		// default err 43200000, a connection expires between 1 and 13 hours after it is first
		// seen.
		ret_val += Math.round( random.nextDouble() * max_lifespan_err );
	    }
	}
	return ret_val;
    }

    /* ---------------------------- */

    /**Determine if a connection is necessary according to the
     * current state of things and the established policy.
     */

    public boolean monitor_need_connect()
    {
	long now = monitor_time();
	long do_disconnect = 0;

	if( monitor_is_connected() )
	{
	    boolean do_notify = false;
	    synchronized( this )
	    {
		// While connected, checks run every sleep_maximum unless a notify or an expiry is due
		// sooner.
		sleep_interval = sleep_maximum;
		if( ! connected )
		{
		    connected = true;
		    // connect_time is when this check first saw the connection, not when it was made, so
		    // it may be late by up to one sleep interval.
		    connect_time = now;
		    connect_expires = get_connect_expires( now );
		    if( notify_interval > 0 )
			notify_time = now + notify_interval;
		}
		else
		{
		    if( notify_interval > 0 )
		    {
			// Notify only once now is strictly past notify_time. The next notify is scheduled from
			// now, not from the old notify_time, so notifications drift later by up to one sleep
			// interval.
			if( now > notify_time )
			{
			    do_notify = true;
			    notify_time = now + notify_interval;
			}
			long test_interval = notify_time - now;  // test here too
			// Shorten the sleep so the next check lands at the notify time. With notify_interval
			// 60000 and sleep_maximum 120000, the sleep becomes 60000.
			if( sleep_interval > test_interval )
			    sleep_interval = test_interval;
		    }
		    if( connect_expires > 0 )
		    {
			long test_interval = connect_expires - now;
			if( test_interval <= 0 )
			{
			    // do_disconnect is both the flag and the elapsed time to log. It is forced to at
			    // least 1, because 0 means no disconnect.
			    do_disconnect = now - connect_time;
			    if( do_disconnect < 1 )
				do_disconnect = 1;
			}
			else if( sleep_interval > test_interval )
			    sleep_interval = test_interval;
		    }
		}
	    }
	    // After a forced disconnect, control falls through to the not-connected handling below.
	    // That clears connected, resets the sleep to the minimum, and may allow a reconnect in
	    // this same pass.
	    if( do_disconnect > 0 )
	    {
		try
		{
		    duration_notify_log( "Max lifespan exceeded,",
			do_disconnect );
		    monitor_disconnect();
		}
		catch( Throwable t )
		{
		    logWarning( t );
		}
	    }
	    else
	    {
		if( do_notify )
		    duration_notify( connect_time, now );
		return false;
	    }
	}

	synchronized( this )
	{
	    // Once not connected, notify and connect times are cleared, so the next connection
	    // restarts both.
	    notify_time = 0;
	    connect_time = 0;
	    if( connected )
	    {
		connected = false;
		sleep_interval = sleep_minimum;
	    }
	    // Identity comparison is used here and below. It works only because connect_policy always
	    // holds one of the CP_ constants, which set_connect_policy ensures by storing the CPList
	    // entry rather than the caller's string.
	    if( connect_policy == CP_normal )	// normal policy
		return true;	// go for it
	}

	// Called only for policies other than normal, and without holding this object's lock.
	int total = monitor_num_queued();

	synchronized( this )
	{
	    if( connect_policy == CP_onDemand ) // on demand
	    {
		if( total >= demand_count )
		    return true;
		return false;
	    }
	    if( connect_policy == CP_periodDemand )
	    {
		// periodicOnDemand needs both enough queued messages and an elapsed period (or the
		// override count).
		if( total < demand_count )
		    return false;
	    }

	    // next_attempt starts at 0, so the first periodic check connects at once. It is pushed
	    // back a full period whether or not the attempt then succeeds.
	    if( now >= next_attempt )		// time to try again
	    {
		next_attempt = now + period;
		return true;
	    }
	    // Sleep until the next scheduled attempt. With the default period of 1800000 ms, this can
	    // be up to 30 minutes, well beyond sleep_maximum.
	    sleep_interval = next_attempt - now;
	    if( override_count > 0 )
	    {
		if( total >= override_count )
		{
		    next_attempt = now + period;
		    return true;
		}
		// With an override count, cap the wait so the queue is rechecked at least every
		// sleep_maximum. Without one, nothing can end the period early, so the full wait is kept.
		if( sleep_interval > sleep_maximum )
		    sleep_interval = sleep_maximum;
	    }
	    // Never sleep less than sleep_minimum. With 3000 ms to go and a 10000 ms minimum, the
	    // attempt happens up to 7000 ms late.
	    if( sleep_interval <= sleep_minimum )
		sleep_interval = sleep_minimum;
	    else
		connected = true;    // next pass resets the sleep interval to the minimum
	    return false;
	}
    }

    /* ---------------------------- */

    /**Calculate the next time delta when not connected (i.e., the
     * current sleep interval).
     */

    protected synchronized void monitor_next_interval()
    {
	// The sleep grows only while below the maximum. A longer period wait set by
	// monitor_need_connect is left as it is.
	if( sleep_interval < sleep_maximum )
	{
	    sleep_interval += sleep_increment;
	    if( sleep_interval > sleep_maximum )
		sleep_interval = sleep_maximum;
	}
    }

    /* ---------------------------- */

    /**Return the underlying I/O cause of a connection failure if
     * possible; otherwise, return <CODE>null</CODE>.
     */

    public static IOException getIOcause( Throwable t )
    {
	// Follows the cause chain recursively. For example, a RuntimeException wrapping an IOException
	// yields that IOException. It stops on a null cause or a cause that is the throwable itself.
	if( t instanceof IOException )
	    return (IOException)t;
	Throwable cause = t.getCause();
	if( (cause != null) && (cause != t) )
	    return getIOcause( cause );
	return null;
    }

    /* ---------------------------- */

    /**Running monitor thread.
     */

    public void run()
    {
	synchronized( this )
	{
	    active = true;
	    // Each run starts retrying from the minimum sleep.
	    sleep_interval = sleep_minimum;
	}
	Throwable term = null;
        logInformative( "Started connection monitor." );
	while( monitor_valid() )		// running, connection valid
	{
	    logTrivial( "Connection monitor still running." );
	    if( monitor_need_connect() )	// time to connect
	    {
		try 
		{
		    // Counted before the call so that failed attempts are included. A connection is
		    // counted only if the check right after the call reports one.
		    connect_attempts++;
		    monitor_connect();	// try connection
		    if( monitor_is_connected() )
			connections++;
		}
		catch( Throwable t )
		{
		    // An IOException anywhere in the cause chain is treated as a failed attempt, and the
		    // loop keeps trying. Any other throwable ends the monitor and is passed to
		    // monitor_end.
		    Throwable cause = getIOcause( t );
		    if( cause == null )
		    {
			logWarning( "Failed connection." );
			logWarning( t );
			term = t;
			break;
		    }
		    logWarning( "Connection attempt failed." );
		    logWarning( cause );
		}
	    }
	    try
	    {
		// An interrupt only cuts the sleep short. The loop ends only when monitor_valid returns
		// false.
		Thread.sleep( sleep_interval );
	    }
	    catch( InterruptedException e ) {}
	    // Applied after every sleep, connected or not. While connected, the next check resets the
	    // interval anyway.
	    monitor_next_interval();
	}
	logInformative( "Exited connection monitor." );

	synchronized( this )
	{
	    // active is cleared before monitor_end runs, so start may launch a new thread from within
	    // monitor_end.
	    active = false;
	}
	monitor_end( term );
    }

    /* ---------------------------- */

}

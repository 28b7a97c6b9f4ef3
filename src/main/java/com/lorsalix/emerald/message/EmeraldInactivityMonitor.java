package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Utilities;

import java.util.Map;
import java.util.Vector;

//******************************************************************************
// Class:	EmeraldInactivityMonitor
//
// Notes:
//
// o	An Emerald inactivity monitor is a facility for monitoring the
//	activity of registered transports and closing transports that are
//	inactive for more than a specified timeout period.  A transport is
//	considered inactive if the number of sent and received messages
//	do not change over the specified period.
//*****************************************************************************

public class
EmeraldInactivityMonitor
	extends Logger
	implements EmeraldTransportNotifier, EmeraldParamCtrl
{
	// CLASS VARIABLES
	public static final String	version_string =
		"$Id: EmeraldInactivityMonitor.java,v 2.4 2007/02/08 22:10:44 builder Exp $";
	/**
	 * Two hours in milliseconds, 7,200,000.
	 */
	public static final long	DefaultTimeout = (60L * 60L * 2L) * 1000L;

	// INSTANCE VARIABLES
	protected Vector		monitored_list = new Vector();
	protected long			num_threads = 0;
	/**
	 * 3/8 of the default timeout, 2,700,000 ms or 45 minutes.
	 */
	protected long			polling_interval =
						3L * DefaultTimeout / 8L;
	protected long			shutdown_count = 0;
	protected MonitorThread		thread = null;
	protected int			thread_priority = Thread.NORM_PRIORITY;
	protected long			timeout_active = DefaultTimeout;
	protected long			timeout_initial = -1;


	//**************************************************************************
	// INITIALIZATION METHODS
	//**************************************************************************

	// Default constructor.
	public
	EmeraldInactivityMonitor()
	{
	}

	// Constructor that attempts to parse a parameter map to override
	// default values.
	public
	EmeraldInactivityMonitor(Map settings)
	{
		this();
		// Parameters are applied in map iteration order. A timeout key applied after
		// polling_interval may lower the explicit interval, and one applied before it gets
		// overridden.
		EmeraldParsing.SetParams(settings, this);
	}


	//**************************************************************************
	// ACCESS METHODS
	//**************************************************************************

	// Returns the amount of time this monitor will wait between polling.
	// This value is initialized as 3/8th of the default timeout and is
	// lowered to 3/8th of any shorter timeout being set.  Polling is both
	// a performance constraint (i.e., how often we check each transport's
	// state), and a desired clock resolution constraint.
	public long
	get_polling_interval()
	{	return(polling_interval);
	}

	// Defines how often this monitor should poll.  Polling is both a
	// performance constraint (i.e., how often we check each transport's
	// state), and a desired clock resolution constraint.
	public void
	set_polling_interval(long polling_interval)
	{	this.polling_interval = polling_interval;
	}

	// Returns the priority at which the monitor thread is started.
	// This value is initialized as normal priority.
	public int
	get_thread_priority()
	{	return(thread_priority);
	}

	// Defines the priority of the monitor thread.  Out of range values
	// fall back to normal priority.
	public void
	set_thread_priority(int thread_priority)
	{	if(thread_priority < Thread.MIN_PRIORITY ||
				thread_priority > Thread.MAX_PRIORITY) {
			thread_priority = Thread.NORM_PRIORITY;
		}
		this.thread_priority = thread_priority;
	}

	// Returns the timeout value used in determining whether a given
	// transport has timed out.  We consider a transport inactive if
	// there is no change in the number of received and sent messages
	// over a period of time.  That period of time is the active timeout
	// value.  The default timeout is two hours.  The monitor shuts down
	// the transport if the timeout period expires with no change in
	// sent and received message counts.
	public long
	get_timeout_active()
	{	return(timeout_active);
	}

	// Returns the timeout value a monitor initially waits for a newly
	// registered transport with its sent and received message counters
	// remaining static.  An initial timeout value of zero or less means
	// the active timeout value is used instead.
	public long
	get_timeout_initial()
	{	return(timeout_initial <= 0 ? timeout_active : timeout_initial);
	}

	// Defines a separate timeout value that only applies immediately
	// after a transport first registers itself with the monitor.
	// Defining the initial timeout value as 0 or less means the
	// transports are treated as all other currently active transports.
	public void
	set_timeout_initial(long timeout_initial)
	{	this.timeout_initial = timeout_initial;
		// Zero or negative values fall back to the active timeout and leave polling unchanged.
		if(timeout_initial > 0) {
			poll_adjust(timeout_initial);
		}
	}

	// Defines the amount of time transports can go without sending or
	// receiving messages.  Values of 0 or less select the default
	// timeout.  Each time we detect a transport changes activity state,
	// its timeout is extended by this value.
	public void
	set_timeout_active(long timeout_active)
	{	if(timeout_active <= 0) {
			// Zero or negative selects the default, which still lowers polling to at most 45
			// minutes.
			timeout_active = DefaultTimeout;
		}
		this.timeout_active = timeout_active;
		poll_adjust(timeout_active);
	}

	//**************************************************************************
	// INITIALIZATION: EmeraldParamCtrl INTERFACE METHODS
	//**************************************************************************

	// Invoked from setParams to set a parameter for this class.
	public void
	set_param(String key, Object value) throws EmeraldException
	{
		if(key.equalsIgnoreCase("polling_interval")) {
			set_polling_interval(
				get_long_value(value,
					polling_interval, "polling_interval"));
		} else if(key.equalsIgnoreCase("thread_priority")) {
			set_thread_priority(
				get_int_value(value,
					thread_priority, "thread_priority"));
		} else if(key.equalsIgnoreCase("timeout_active")) {
			set_timeout_active(
				get_long_value(value,
					timeout_active, "timeout_active"));
		} else if(key.equalsIgnoreCase("timeout_initial")) {
			set_timeout_initial(
				get_long_value(value,
					timeout_initial, "timeout_initial"));
		} else {
			// Unknown keys are only logged and do not raise an exception.
			logWarning("set_param(" + key + "," + value +
							") on unknown key.");
		}
	}

	public int
	get_int_value(Object value, int def, String what)
	{
		if(value instanceof Number) {
			// Non-integral numbers are truncated, and longs outside int range lose their high
			// bits.
			return(((Number)value).intValue());
		} else {
			logError(what +
				" must be an integer value: " + value);
			// Non-numeric values keep the current setting.
			return(def);
		}
	}

	public long
	get_long_value(Object value, long def, String what)
	{
		if(value instanceof Number) {
			return(((Number)value).longValue());
		} else {
			logError(what +
				" must be a long integer value: " + value);
			return(def);
		}
	}

	//**************************************************************************
	// UTILITY METHODS
	//**************************************************************************

	// One of the timeout properties changed.  Update the polling
	// interval as necessary.
	protected void
	poll_adjust(long timeout)
	{	long	temp = (3L * timeout) >> 3;
		// Only timeouts of 1 or 2 ms shift down to zero here. For those, the polling interval
		// becomes the timeout itself rather than 0. For example, 60000 gives 22500.
		if(temp <= 0) { temp = timeout; }
		// Only ever lowers the interval. Raising a timeout afterwards leaves polling at the
		// shorter value.
		if(polling_interval > temp) {
			polling_interval = temp;
		}
	}

	// Utility function returns the current time in number of
	// milliseconds since the epoch (Midnight, January 1, 1970 UTC)
	public long
	get_now()
	{	return(System.currentTimeMillis());
	}


	//*****************************************************************************
	//	TRANSPORT NOTIFICATION INTERFACE METHODS
	//*****************************************************************************

	// If an active transport is being notified to us, then we add an
	// entry in our monitored transport list to monitor that transport.
	public void
	new_transport(EmeraldTransport transport)
	{
		// Transports that are not active when notified are never monitored.
		if(transport.is_active()) {
			add_entry ( new MonitorEntry(transport) );
		}
	}


	//**************************************************************************
	// MONITOR MECHANISMS
	//**************************************************************************

	// Adds an entry and starts a monitor thread if none is running.
	protected void
	add_entry(MonitorEntry entry)
	{	synchronized (monitored_list) {
			monitored_list.add(entry);
			if(thread == null) {
				// The counter gives each successive monitor thread a distinct name.
				thread = new MonitorThread(this,++num_threads);
				thread.start();
			}
		}
	}

	// Returns true if we have more entries to monitor.  This method is called
	// by the thread to determine whether the thread should still be active.
	// The method returns false after it has done a single pass through
	// entries and found no more entries to monitor.
	protected boolean
	check_entries()
	{
		// An empty list yields false, which ends the monitor thread.
		boolean		retVal = false;
		// The lock is held through every check_status call, including transport shutdowns, so
		// add_entry blocks until the pass completes.
		synchronized (monitored_list) {
			// Walks backwards so that remove(i) only shifts entries that have already been
			// checked.
			for(int i = monitored_list.size(); --i >= 0; ) {
				MonitorEntry	entry =
					(MonitorEntry)monitored_list.get(i);
				if(check_status(entry)) {
					monitored_list.remove(i);
				} else {
					retVal = true;
				}
			}
		}
		return(retVal);
	}

	// Returns true if the entry should be removed from monitoring.  We
	// shutdown the transport if its sent / received stats do not change
	// before the entry's timeout.
	protected boolean
	check_status(MonitorEntry entry)
	{
		// If the transport is already shut down, then remove it.
		if(entry.transport.is_shutdown()) {
			return(true);
		}

		long	now = get_now();
		long	temp = entry.transport.get_sent_messages();
		// Sent activity also refreshes the received snapshot. Otherwise the next pass would count
		// those same received messages as new activity and extend the deadline again.
		if(temp > entry.last_sent) {
			entry.last_sent = temp;
			entry.last_received =
				entry.transport.get_received_messages();
			// Once any activity is seen, the deadline is measured from now with the active
			// timeout, and the initial timeout no longer applies.
			entry.timeout = now + timeout_active;
			return(false);
		}
		temp = entry.transport.get_received_messages();
		if(temp > entry.last_received) {
			entry.last_received = temp;
			entry.timeout = now + timeout_active;
			return(false);
		}

		// Strict comparison, and the check runs only once per poll, so a transport can sit idle
		// for up to the timeout plus one polling interval before shutdown. With the defaults that
		// is 2 h + 45 min.
		if(now > entry.timeout) {
			logWarning("Connection inactive timeout: ", entry.transport);
			shutdown_count++;
			entry.transport.shutdown();
			return(true);
		}
		return(false);
	}


	//**************************************************************************
	// INNER CLASSES
	//**************************************************************************
	protected class
	MonitorEntry
	{
		public long		last_received;
		public long		last_sent;
		public long		timeout;
		public EmeraldTransport	transport;

		public
		MonitorEntry(EmeraldTransport transport)
		{
			// Counters start at zero, so messages exchanged before registration count as activity
			// on the first pass.
			last_received = 0;
			last_sent = 0;
			// The initial timeout governs only until the first counter increase is observed.
			timeout = get_now() + get_timeout_initial();
			this.transport = transport;
		}
	}


	//*****************************************************************************
	//	MONITOR THREAD CLASS
	//*****************************************************************************
	protected static class
	MonitorThread
		extends LoggerThread
	{
		// The monitor whose entries this thread checks.
		private final EmeraldInactivityMonitor
				monitor;

		// Creates a daemon thread whose priority is set from the
		// monitor's thread_priority value.
		public
		MonitorThread(EmeraldInactivityMonitor monitor, long tnum)
		{
			this.monitor = monitor;
			// Daemon, so an idle monitor never keeps the JVM alive.
			setDaemon(true);
			setName("EmeraldInactivityMonitor-" + tnum);
			// Priority is read once here, so later changes only affect the next thread created.
			setPriority(monitor.thread_priority);
		}

		// Returns the status of the LoggerThread.  This subclass
		// adds the number of monitored entries and the number of
		// transports shut down for inactivity.
		public String
		thread_status()
		{
			String	retVal = super.thread_status();

			int	num = monitor.monitored_list.size();
			if(num > 0) {
				// Counts are prepended ahead of the base thread status.
				retVal = ",monitored=" + num + retVal;
			}

			if(monitor.shutdown_count > 0) {
				retVal = ",shutdown=" + monitor.shutdown_count +
						retVal;
			}
			return(retVal);
		}

		// Main thread program invoked by the Java Thread system.
		// Checks the monitored entries every polling interval until
		// none are left.
		public void
		run()
		{
			monitor.logInformative(
				"Started Emerald inactivity monitor thread.");
			while(monitor.check_entries()) {
				// Re-read on every loop, so a changed polling interval takes effect at the next
				// wait.
				Utilities.WaitFor(monitor.polling_interval);
			}

			// Clear the thread reference so a new thread gets
			// created if necessary.
			synchronized(monitor.monitored_list) {
				// Clears the reference only if it still points at this thread.
				if(monitor.thread == this) {
					monitor.thread = null;
				}
			}
			monitor.logInformative(
				"Ended Emerald inactivity monitor thread.");
		}
	}
}

package com.lorsalix.emerald.message;

import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A way for messages to go out, come in, or both.
 * <p>
 * Queued messages are encoded with the transport's codec and written
 * by a writer thread while the output is connected; they wait while it
 * is not.  A reader thread decodes what arrives on the input and hands
 * each message to the transport's owner.  The status is "Active" from
 * construction until <code>shutdown()</code> sets "Shutdown".
 */

public abstract class EmeraldTransport
  extends EmeraldResource
  implements EmeraldMessageSource, EmeraldParamCtrl
{
  public static final String version_string =
    "$Id: EmeraldTransport.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  /** Interval (ms) at which flush rechecks and a live file is read again. */
  public static long PollMillisec = 50L;

  /*
   * The queue, the streams and the status change under the out_queue
   * lock, which the writer waits on; the transport's own lock is left to
   * subclasses, so an owner holding its lock can call a transport that
   * is itself calling the owner.
   */
  protected volatile String status = "Active";
  protected volatile boolean can_send = false;
  protected volatile boolean can_receive = false;
  protected volatile String name;
  protected String codec;
  protected volatile EmeraldTransportOwner owner = null;
  protected volatile EmeraldQueueLimiter out_queue_limit = null;
  protected Vector out_queue = new Vector();
  protected volatile boolean keep_buffer = false;
  protected Vector skip_notifiers = new Vector();
  protected Hashtable app_data = new Hashtable();
  protected volatile InputStream input = null;
  protected volatile OutputStream output = null;
  protected ReaderThread reader = null;
  protected Thread writer = null;
  protected volatile long sent = 0L;
  protected volatile long received = 0L;
  protected volatile long dispatched = 0L;

  /**
   * @param codec The codec name; null for the default.
   * @exception EmeraldException For an unknown codec.
   */
  public EmeraldTransport(String codec)
    throws EmeraldException
  {
    this.codec = EmeraldCodecs.GetCodecName(codec);
    set_name("EmeraldTransport");
  }

  //-- state
  public boolean is_active()           { return status == "Active"; }
  public boolean is_shutdown()         { return status == "Shutdown"; }
  public boolean can_send()            { return can_send; }
  public boolean can_receive()         { return can_receive; }
  public boolean is_input_connected()  { return input != null; }
  public boolean is_output_connected() { return output != null; }
  public long get_sent_messages()      { return sent; }
  public long get_received_messages()  { return received; }

  public String get_name()
  {
    return name;
  }

  public void set_name(String name)
  {
    this.name = name;
    log_prefix = name + ": ";
  }

  public String toString()
  {
    return get_name();
  }

  //-- owner and settings
  public EmeraldTransportOwner get_owner()
  {
    return owner;
  }

  public void set_owner(EmeraldTransportOwner owner)
  {
    this.owner = owner;
  }

  public void setQueueLimiter(EmeraldQueueLimiter limiter)
  {
    out_queue_limit = limiter;
  }

  /**
   * Received messages keep their encoded bytes in <code>encoded</code>.
   */
  public void set_keep_buffer(boolean keep_buffer)
  {
    this.keep_buffer = keep_buffer;
  }

  public void add_skip_notifier(EmeraldSkipNotifier notifier)
  {
    synchronized (skip_notifiers) {
      if (!skip_notifiers.contains(notifier))
	skip_notifiers.add(notifier);
    }
  }

  public void set_app_data(String key, Object value)
  {
    if (value == null)
      app_data.remove(key);
    else
      app_data.put(key, value);
  }

  public Object get_app_data(String key)
  {
    return app_data.get(key);
  }

  //-- parameters
  /**
   * Apply and remove each remaining parameter.
   */
  public void set_params(EmeraldParsing params)
    throws EmeraldException
  {
    Object[] keys = params.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
      set_param(keys[i].toString(), params.remove(keys[i]));
  }

  /**
   * Takes <code>name</code> and <code>keep_buffer</code>; other keys are
   * logged.
   */
  public void set_param(String key, Object value)
    throws EmeraldException
  {
    if (key.equalsIgnoreCase("name"))
      set_name(value.toString());
    else if (key.equalsIgnoreCase("keep_buffer"))
      set_keep_buffer(EmeraldParsing.ParseBoolean(value, keep_buffer));
    else
      logWarning("set_param(" + key + "," + value + ") on unknown key.");
  }

  public int get_int_value(Object value, int def, String what)
  {
    if (value instanceof Number)
      return ((Number) value).intValue();
    logError(what + " must be an integer value: " + value);
    return def;
  }

  public long get_long_value(Object value, long def, String what)
  {
    if (value instanceof Number)
      return ((Number) value).longValue();
    logError(what + " must be an integer value: " + value);
    return def;
  }

  //-- life cycle
  /**
   * Start the threads this transport needs; nothing more on a transport
   * already started.
   */
  public synchronized void activate()
    throws EmeraldException
  {
    if (status != "Active")
      throw new EmeraldExceptionInvalidOperation("activate on status " + status);
    if (can_send)
      spawnWriterThread();
    if (can_receive)
      spawnReaderThread(false);
  }

  /**
   * Return once nothing is left to write now, or the time has passed.
   */
  public void flush(long ms)
  {
    long end = System.currentTimeMillis() + ms;
    while (sendableMessageCount() > 0 && System.currentTimeMillis() < end)
      wait_for(PollMillisec);
  }

  public void shutdown(long ms)
  {
    flush(ms);
    shutdown();
  }

  public void shutdown()
  {
    synchronized (out_queue) {
      if (status == "Shutdown")
	return;
      status = "Shutdown";
      can_send = false;
      can_receive = false;
      out_queue.notifyAll();
    }
    close_io();
    logResource("Shutdown " + get_name());
  }

  public static void wait_for(long ms)
  {
    Utilities.WaitFor(ms);
  }

  /**
   * Close and forget the input and output.
   */
  protected void close_io()
  {
    InputStream in;
    OutputStream out;
    synchronized (out_queue) {
      in = input;
      out = output;
      input = null;
      output = null;
      out_queue.notifyAll();
    }
    try {
      if (in != null)
	in.close();
      if (out != null)
	out.close();
    }
    catch (IOException e) {
      logInformative(e);
    }
  }

  //-- output
  /**
   * @return false, queuing nothing, when this transport cannot send or
   * its queue is at its limit.
   */
  public boolean queueMessage(EmeraldMessage message)
  {
    EmeraldQueueLimiter limiter = out_queue_limit;
    synchronized (out_queue) {
      if (!can_send)
	return false;
      if (limiter != null && limiter.is_full(out_queue.size())) {
	logWarning("Queue full, message dropped: ", message.headerInfo());
	return false;
      }
      out_queue.add(message);
      out_queue.notifyAll();
      return true;
    }
  }

  /**
   * @return The oldest queued message, removed from the queue; null if none.
   */
  public EmeraldMessage popOne()
  {
    synchronized (out_queue) {
      return (out_queue.size() > 0 ? (EmeraldMessage) out_queue.remove(0) : null);
    }
  }

  /**
   * @return The number of messages that could be written now.
   */
  public int sendableMessageCount()
  {
    return (is_output_connected() ? out_queue.size() : 0);
  }

  protected synchronized void spawnWriterThread()
  {
    if (writer == null) {
      writer = new LoggerThread(new Runnable() {
	  public void run() { write_loop(); }
	}, next_thread("Writer"));
      writer.start();
    }
  }

  /**
   * Write queued messages while active.  A message leaves the queue
   * once written; a failed write closes the output and the message
   * waits for the next one.
   */
  protected void write_loop()
  {
    EmeraldEncoder encoder;
    try {
      encoder = EmeraldCodecs.NewEncoder(codec);
    }
    catch (EmeraldException e) {
      logError(e);
      return;
    }
    for (;;) {
      EmeraldMessage m;
      OutputStream out;
      synchronized (out_queue) {
	while (status == "Active" && (output == null || out_queue.size() == 0)) {
	  try {
	    out_queue.wait();
	  }
	  catch (InterruptedException e) {
	  }
	}
	if (status != "Active")
	  return;
	m = (EmeraldMessage) out_queue.get(0);
	out = output;
      }

      byte[] bytes = encoder.encodeMessage(m);
      try {
	if (bytes != null) {
	  out.write(bytes);
	  out.flush();
	}
      }
      catch (IOException e) {
	logWarning(e);
	close_io();
	continue;
      }

      synchronized (out_queue) {
	if (out_queue.size() > 0 && out_queue.get(0) == m)
	  out_queue.remove(0);
	if (bytes != null)
	  sent++;
      }
    }
  }

  //-- input
  protected synchronized void spawnReaderThread(boolean liveFile)
  {
    if (reader == null && input != null) {
      reader = new ReaderThread(liveFile);
      reader.start();
    }
  }

  /**
   * @return The registry of the interface at the top of the owner
   * chain, or null.
   */
  protected EmeraldTemplateRegistry get_registry()
  {
    EmeraldTransportOwner top = null;
    for (EmeraldTransportOwner o = get_owner(); o != null; o = o.get_owner())
      top = o;
    return (top instanceof EmeraldInterface ? ((EmeraldInterface) top).get_registry() : null);
  }

  /**
   * Decode and dispatch what arrives until the input ends, or cannot be
   * decoded; at the end of a live file, wait for more.
   */
  protected void read_loop(InputStream in, boolean liveFile)
    throws EmeraldException
  {
    EmeraldDecoder decoder = EmeraldCodecs.NewDecoder(codec);
    EmeraldCodecBuffer buffer = new EmeraldCodecBuffer();

    while (is_active()) {
      EmeraldDecodeStatus st =
	decoder.decodeMessage(buffer, get_registry(),
			      new EmeraldDecodeStatus(decoder.headerLength()));
      int count = st.get_state() == EmeraldDecodeStatus.StatusException ? 0 : st.get_count();

      if (count <= 0 || (st.get_state() == EmeraldDecodeStatus.StatusNeedMore
			 && count <= buffer.num_bytes())) {
	logError("Undecodable input: " + st);
	return;
      }

      if (st.get_state() == EmeraldDecodeStatus.StatusOk) {
	EmeraldMessage m = st.message;
	if (keep_buffer) {
	  m.encoded = new byte[count];
	  System.arraycopy(buffer.data, buffer.mark, m.encoded, 0, count);
	}
	buffer.mark += count;
	received++;
	dispatch_message(m);
      }
      else if (st.get_state() == EmeraldDecodeStatus.StatusSkipFail) {
	logWarning("Skipped message: " + st);
	buffer.mark += count;
	Object[] notifiers = skip_notifiers.toArray();
	for (int i = 0; i < notifiers.length; i++)
	  ((EmeraldSkipNotifier) notifiers[i]).message_skipped(this, st);
      }
      else {
	int n;
	try {
	  n = buffer.read_from(in, count);
	}
	catch (IOException e) {
	  logInformative(e);
	  return;
	}
	if (n < 0) {
	  if (!liveFile)
	    return;
	  wait_for(PollMillisec);
	}
      }
    }
  }

  /**
   * Called when the reader ends: this transport no longer receives.
   */
  protected void read_thread_terminated(ReaderThread rt)
  {
    can_receive = false;
    logInformative("Input ended.");
  }

  protected void dispatch_message(EmeraldMessage message)
  {
    dispatch_message(message, true);
  }

  /**
   * Pass a message to the owner, counting it when asked.
   */
  protected void dispatch_message(EmeraldMessage message, boolean count)
  {
    EmeraldTransportOwner the_owner = get_owner();
    if (the_owner == null) {
      logWarning("Received message, no owner: ", message);
      return;
    }
    if (count)
      dispatched++;
    the_owner.dispatch_message(message, this);
  }

  public class ReaderThread extends LoggerThread
  {
    protected boolean liveFile;
    /** The input this reader reads. */
    protected InputStream in;

    public ReaderThread(boolean liveFile)
    {
      this.liveFile = liveFile;
      setName(next_thread("Reader"));
    }

    public String thread_status()
    {
      return ",received=" + get_received_messages() + super.thread_status();
    }

    public void run()
    {
      in = input;
      try {
	if (in != null)
	  read_loop(in, liveFile);
      }
      catch (Throwable t) {
	logError(t);
      }
      synchronized (EmeraldTransport.this) {
	if (reader == this)
	  reader = null;
      }
      read_thread_terminated(this);
    }
  }
}

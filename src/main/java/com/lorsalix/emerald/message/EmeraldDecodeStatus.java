package com.lorsalix.emerald.message;

/**
 * The result of one decode: the state, its byte count, and the message
 * or the failure.
 * <ul>
 * <li>StatusNeedMore: the count is the total number of bytes needed
 * from the buffer's mark.</li>
 * <li>StatusOk: the message is decoded; the count is the number of
 * bytes it used.</li>
 * <li>StatusSkipFail: the message cannot be decoded but its length is
 * known; the count is the number of bytes to skip.</li>
 * <li>StatusException: the bytes cannot be decoded at all.</li>
 * </ul>
 */

public class EmeraldDecodeStatus
{
  public static final String version_string =
    "$Id: EmeraldDecodeStatus.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public static final int StatusNeedMore  = 0;
  public static final int StatusOk        = 1;
  public static final int StatusSkipFail  = 2;
  public static final int StatusException = 3;

  public EmeraldMessage message;
  public EmeraldException failure;

  protected int state;
  protected int count;

  public EmeraldDecodeStatus(int header_len)
  {
    reset(header_len);
  }

  /**
   * Needs a header; the failure is cleared and the message kept for
   * reuse.
   */
  public void reset(int header_len)
  {
    failure = null;
    set_need_more(header_len);
  }

  public EmeraldDecodeStatus set_need_more(int total)
  {
    return set(StatusNeedMore, total);
  }

  public EmeraldDecodeStatus set_skip_fail(int numBytes)
  {
    return set(StatusSkipFail, numBytes);
  }

  public EmeraldDecodeStatus set_ok(int next)
  {
    return set(StatusOk, next);
  }

  public EmeraldDecodeStatus set_exception()
  {
    return set(StatusException, 0);
  }

  public int get_state()
  {
    return state;
  }

  public int get_count()
  {
    return count;
  }

  protected EmeraldDecodeStatus set(int state, int count)
  {
    this.state = state;
    this.count = count;
    return this;
  }

  public String toString()
  {
    String[] names = { "NeedMore", "Ok", "SkipFail", "Exception" };
    return "EmeraldDecodeStatus(" + names[state] + "," + count
      + (failure != null ? "," + failure.getMessage() : "") + ")";
  }
}

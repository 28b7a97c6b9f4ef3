package com.lorsalix.util;

/**
 * Simple leveled logger.
 * <p>
 * Each line goes to <code>System.err</code> with its level, the
 * logger's prefix and the text.  One static threshold decides which
 * levels print; by default errors and warnings do.  An object passed
 * with a line is turned into text only when the line prints.
 */

public class Logger
{
  public static final String version_string =
    "$Id: Logger.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  /** Levels, from the most to the least important. */
  public static final int LevelError       = 0;
  public static final int LevelWarning     = 1;
  public static final int LevelResource    = 2;
  public static final int LevelInformative = 3;
  public static final int LevelTrivial     = 4;

  public static final String[] LevelNames = {
    "ERROR", "WARNING", "RESOURCE", "INFO", "TRIVIAL"
  };

  /** Lines of this level or a more important one print. */
  public static int Threshold = LevelWarning;

  /** Text put before every line of this logger. */
  protected String log_prefix;

  public Logger()
  {
    this("");
  }

  public Logger(String prefix)
  {
    log_prefix = prefix;
  }

  public void logError(String text)               { log(LevelError, text, null); }
  public void logError(Throwable t)               { log(LevelError, "", t); }
  public void logError(String text, Object o)     { log(LevelError, text, o); }

  public void logWarning(String text)             { log(LevelWarning, text, null); }
  public void logWarning(Throwable t)             { log(LevelWarning, "", t); }
  public void logWarning(String text, Object o)   { log(LevelWarning, text, o); }

  public void logResource(String text)            { log(LevelResource, text, null); }

  public void logInformative(String text)         { log(LevelInformative, text, null); }
  public void logInformative(Throwable t)         { log(LevelInformative, "", t); }
  public void logInformative(String text, Object o) { log(LevelInformative, text, o); }

  public void logTrivial(String text)             { log(LevelTrivial, text, null); }
  public void logTrivial(Throwable t)             { log(LevelTrivial, "", t); }
  public void logTrivial(String text, Object o)   { log(LevelTrivial, text, o); }

  /**
   * Log an error for a static context, prefixed by the class name.
   */
  public static void LogError(Class c, Throwable t)
  {
    Log(LevelError, c.getName() + ": ", "", t);
  }

  protected void log(int level, String text, Object o)
  {
    Log(level, log_prefix, text, o);
  }

  public static boolean IsLogged(int level)
  {
    return (level <= Threshold);
  }

  /**
   * Print one line, if its level passes the threshold.  A Throwable
   * also prints its stack trace.
   */
  public static void Log(int level, String prefix, String text, Object o)
  {
    if (!IsLogged(level))
      return;

    String line = LevelNames[level] + ": " + (prefix == null ? "" : prefix) + text;
    if (o != null)
      line = line + o;

    synchronized (System.err) {
      System.err.println(line);
      if (o instanceof Throwable)
	((Throwable) o).printStackTrace(System.err);
    }
  }
}

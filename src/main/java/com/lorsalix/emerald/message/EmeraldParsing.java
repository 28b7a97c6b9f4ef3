package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.ObjectParamCtrl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A table of named parameters.
 * <p>
 * The text form is whitespace-separated <code>key:value</code> pairs,
 * each split at its first colon, such as <code>algorithm:SunX509
 * file:example.jks password:supersecret</code>.  Whole numbers become
 * Longs and true/false Booleans; other values stay Strings.  The
 * <code>pull</code> methods remove a parameter and convert it.
 */

public class EmeraldParsing extends LinkedHashMap
{
  public static final String version_string =
    "$Id: EmeraldParsing.java,v 1.1 2007/02/08 22:10:44 devuser Exp $";

  public EmeraldParsing()
  {
  }

  /**
   * @exception EmeraldException For a pair without a colon.
   */
  public EmeraldParsing(String text)
    throws EmeraldException
  {
    StringTokenizer st = new StringTokenizer(text);
    while (st.hasMoreTokens()) {
      String pair = st.nextToken();
      int index = pair.indexOf(':');
      if (index < 0)
	throw new EmeraldExceptionParseError("Expected key:value, not: " + pair);
      put(pair.substring(0, index), ParseValue(pair.substring(index + 1)));
    }
  }

  public static Object ParseValue(String text)
  {
    if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
      return Boolean.valueOf(text);
    try {
      return new Long(Long.parseLong(text));
    }
    catch (NumberFormatException e) {
      return text;
    }
  }

  public Object pull(String key)
  {
    return remove(key);
  }

  public String pullString(String key, String def)
  {
    Object value = remove(key);
    return (value == null ? def : value.toString());
  }

  public int pullInt(String key, int def)
  {
    return (int) pullLong(key, def);
  }

  /**
   * A value that is not a whole number gives the default.
   */
  public long pullLong(String key, long def)
  {
    Object value = remove(key);
    if (value instanceof String)
      value = ParseValue((String) value);
    return (value instanceof Number ? ((Number) value).longValue() : def);
  }

  public boolean pullBoolean(String key)
  {
    return ParseBoolean(remove(key), false);
  }

  /**
   * @return A Boolean's value, or that of the text "true" or "false";
   * else the default.
   */
  public static boolean ParseBoolean(Object value, boolean def)
  {
    if (value instanceof String)
      value = ParseValue((String) value);
    return (value instanceof Boolean ? ((Boolean) value).booleanValue() : def);
  }

  /**
   * Log each parameter still in the table.
   */
  public void log_unrecognized(Logger logger)
  {
    Iterator i = entrySet().iterator();
    while (i.hasNext())
      logger.logWarning("Unrecognized parameter: ", i.next());
  }

  /**
   * Apply each entry through <code>set_param</code>, logging failures.
   */
  public static void SetParams(Map settings, ObjectParamCtrl target)
  {
    Iterator i = settings.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();
      try {
	target.set_param(entry.getKey().toString(), entry.getValue());
      }
      catch (Throwable t) {
	Logger.LogError(EmeraldParsing.class, t);
      }
    }
  }

  /**
   * Make the transport a spec names: <code>server</code>,
   * <code>socket</code>, <code>output</code> (<code>name</code>,
   * <code>append</code>) or <code>input</code> (<code>name</code>,
   * <code>live</code>).  Defaults fill keys the parameters lack.
   *
   * @exception EmeraldException For an unknown kind or bad parameters.
   */
  public static Object MakeValue(EmeraldInterface owner, String kind, String params,
				 EmeraldParsing defaults)
    throws EmeraldException
  {
    EmeraldParsing p = new EmeraldParsing(params);
    if (defaults != null) {
      Iterator i = defaults.entrySet().iterator();
      while (i.hasNext()) {
	Map.Entry entry = (Map.Entry) i.next();
	if (!p.containsKey(entry.getKey()))
	  p.put(entry.getKey(), entry.getValue());
      }
    }

    EmeraldTransport et;
    if (kind.equalsIgnoreCase("server"))
      return new EmeraldTransportServer(p);
    else if (kind.equalsIgnoreCase("socket"))
      return new EmeraldTransportSocket(p);
    else if (kind.equalsIgnoreCase("output"))
      et = EmeraldTransportFile.Output(p.pullString("name", null), p.pullBoolean("append"),
				       p.pullString("codec", null));
    else if (kind.equalsIgnoreCase("input"))
      et = EmeraldTransportFile.Input(p.pullString("name", null), p.pullBoolean("live"),
				      p.pullString("codec", null));
    else
      throw new EmeraldExceptionParseError("Unknown transport kind: " + kind);

    et.set_params(p);
    return et;
  }
}

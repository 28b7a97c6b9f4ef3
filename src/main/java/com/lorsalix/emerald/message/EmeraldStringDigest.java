package com.lorsalix.emerald.message;

import java.util.HashMap;
import java.util.Vector;

/**
 * Field name compression of the v0.2 encoding.
 * <p>
 * The first time a name is seen it is recorded and sent inline; later
 * it is sent as a reference to its index.  Encoder and decoder add
 * names in the same order, so their indexes agree.
 */

public class EmeraldStringDigest
  implements EmeraldMessageFieldTypes
{
  public static final String version_string =
    "$Id: EmeraldStringDigest.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  protected Vector strings = new Vector();
  protected HashMap indexes = new HashMap();

  /**
   * @return <code>API_DIGEST_FLAG | index</code> for a name seen
   * before; else the name's byte length, recording it while the table
   * has room.
   */
  public int addString(String name)
  {
    Integer index = (Integer) indexes.get(name);
    if (index != null)
      return (API_DIGEST_FLAG | index.intValue());

    if (strings.size() <= API_DIGEST_MASK) {
      indexes.put(name, new Integer(strings.size()));
      strings.add(name);
    }
    return name.getBytes().length;
  }

  /**
   * @return The recorded name for a reference code; null for a code
   * without the flag or with an unknown index.
   */
  public String getString(int code)
  {
    if ((code & API_DIGEST_FLAG) == 0)
      return null;

    int index = code & API_DIGEST_MASK;
    return (index < strings.size() ? (String) strings.get(index) : null);
  }
}

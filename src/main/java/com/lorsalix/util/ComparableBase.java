package com.lorsalix.util;

/**
 * Base for objects that order themselves against objects of their own
 * class.  Objects of different classes are ordered by class name.
 */

public abstract class ComparableBase implements Comparable
{
  public static final String version_string =
    "$Id: ComparableBase.java,v 1.1 2007/02/08 21:53:36 dev_b Exp $";

  public int compareTo(Object o)
  {
    if (o.getClass() == this.getClass())
      return compareWithSameClass(o);

    return this.getClass().getName().compareTo(o.getClass().getName());
  }

  /**
   * Compare with an object known to be of this object's class.
   */
  protected abstract int compareWithSameClass(Object o);
}

package com.lorsalix.emerald.message;

import com.lorsalix.util.ObjectParamCtrl;

/**
 * Parameter control interface for EMERALD objects.
 *
 * <p>This is an empty specialization of <code>ObjectParamCtrl</code>
 * that only adds a version string.</p>
 *
 *
 */

public interface EmeraldParamCtrl extends ObjectParamCtrl
{
  /**
   * Hides any version_string inherited through ObjectParamCtrl for references made through this
   * interface.
   */
  public static final String version_string =
  "$Id: EmeraldParamCtrl.java,v 2.2 2007/02/08 21:53:36 dev_b Exp $";

}

package com.zalnoren.tools.iagent.client.internal.mbsmanager;

import com.zalnoren.tools.iagent.client.mbsmanager.MBSRuntime;

import java.util.Map;

/**
 * Runtime implementation for targets that do not support mBS Manager.
 *
 */
public final class MBSCompatibleRuntime implements MBSRuntime {
  
  private final String runtimeMode;
  private final Map props;

  /**
   * Constructs a runtime with the specified mode and custom properties.
   *
   * @param runtimeMode Runtime mode
   * @param props Custom properties
   */
  public MBSCompatibleRuntime(final String runtimeMode, final Map props) {
    // Both arguments are required; the map is kept as given, not copied.
    if (runtimeMode == null) {
      throw new NullPointerException("runtimeMode"); //$NON-NLS-1$
    }
    if (props == null) {
      throw new NullPointerException("props"); //$NON-NLS-1$
    }
    this.runtimeMode = runtimeMode;
    this.props = props;
  }

  public String getMode() {
    return this.runtimeMode;
  }

  public String getTargetType() {
    // Compared verbatim by MBSCompatibleManager.startRuntime, so both strings must change
    // together.
    return "com.zalnoren.mbs.framework.compatbile";
  }

  public Map getProperties() {
    return this.props;
  }

}

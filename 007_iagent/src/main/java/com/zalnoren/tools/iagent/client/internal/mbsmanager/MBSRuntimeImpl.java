package com.zalnoren.tools.iagent.client.internal.mbsmanager;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.mbsmanager.MBSRuntime;

import java.util.Map;

/**
 * {@link MBSRuntime} Encapsulated different parameters used for specifying various runtimes in the
 * mBSE
 */
public final class MBSRuntimeImpl implements MBSRuntime {

  private final String targetType;
  private final String mode;
  private final Map props;

  /**
   * @throws NullPointerException if one of the arguments is <code>null</code>
   */
  public MBSRuntimeImpl(final String targetType, final String mode, final Map props) {
    if (targetType == null) {
      throw new NullPointerException("targetType");
    }
    if (mode == null) {
      throw new NullPointerException("mode");
    }
    if (props == null) {
      throw new NullPointerException("props");
    }

    this.targetType = targetType;
    this.mode = mode;
    // The map is kept as given, not copied, so getProperties returns this same instance and later
    // changes by either side are visible.
    this.props = props;
  }

  public String getTargetType() {
    return targetType;
  }

  public String getMode() {
    return mode;
  }

  public Map getProperties() throws IAgentException {
    return props;
  }
}

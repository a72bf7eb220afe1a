/*
 * Acts as an mBS Manager by handing out MBSCompatibleRuntime objects. One shared default runtime
 * is always reported as running and as the only one known, while createRuntime builds new runtimes
 * from caller properties. Neither start nor stop changes anything on the target.
 */
package com.zalnoren.tools.iagent.client.internal.mbsmanager;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.mbsmanager.MBSManager;
import com.zalnoren.tools.iagent.client.mbsmanager.MBSRuntime;

import java.util.Collections;
import java.util.Map;

/**
 * MBS Manager for older targets that still do not support MBS Manager. Compatible runtimes are simulated but cannot be started or
 * stopped.
 */
public final class MBSCompatibleManager implements MBSManager {

  /**
   * An empty mode and an empty map pass MBSCompatibleRuntime's null checks. This instance and the
   * array below are returned on every call, so all callers share them.
   */
  private static final MBSCompatibleRuntime DEFAULT_RUNTIME = new MBSCompatibleRuntime("", Collections.EMPTY_MAP);
  private static final MBSRuntime[] STANDART_RUNTIMES = {DEFAULT_RUNTIME};

  public MBSRuntime createRuntime(final Map properties) throws IAgentException {
    // runtime.mode must be present; a missing value reaches the runtime constructor as null and
    // fails there with NullPointerException.
    final String runtimeMode = (String) properties.get("runtime.mode");
    return new MBSCompatibleRuntime(runtimeMode, properties);
  }

  public MBSRuntime getRunningRuntime() throws IAgentException {
    return DEFAULT_RUNTIME;
  }

  public MBSRuntime[] getRuntimes() throws IAgentException {
    return STANDART_RUNTIMES;
  }

  public void startRuntime(final MBSRuntime runtime, final long timeout) throws IAgentException {
    // Every MBSCompatibleRuntime passes this check, since its target type is fixed; nothing is
    // launched either way.
    if (!runtime.getTargetType().equals("com.zalnoren.mbs.framework.compatbile")) {
      throw new IAgentException("Compatible mBS Manager cannot launch foreign runtimes", -2); //$NON-NLS-1$
    }
  }

  public void stopRuntime(final long timeout) throws IAgentException {
  }

}

// Stand-in for com.zalnoren.mbsa.impl.core.CoreImpl of the native mBSA library, which is not available: plain Java, only the members the project calls.
package com.zalnoren.mbsa.impl.core;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.core.Core;
import com.zalnoren.mbsa.mbsmanager.MbsManager;
import com.zalnoren.mbsa.targetmanager.TargetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native mBSA core (which loads mbsal.core through JNI): pure Java, it creates
 * the modules in-process.
 */
public class CoreImpl implements Core {

  private final List<Object> instances = new ArrayList<Object>();

  public synchronized Object getInstance(String id) {
    Object instance = null;
    if ("com.zalnoren.mbsa.comms".equals(id)) { //$NON-NLS-1$
      instance = new Comms();
    } else if ("com.zalnoren.mbsa.mbsmanager".equals(id)) { //$NON-NLS-1$
      instance = new MbsManager();
    } else if ("com.zalnoren.mbsa.targetmanager.comms".equals(id)) { //$NON-NLS-1$
      instance = new TargetManager();
    }
    if (instance != null) {
      instances.add(instance);
    }
    return instance;
  }

  public synchronized void dispose() {
    for (Object instance : instances) {
      if (instance instanceof Comms) {
        ((Comms) instance).dispose();
      } else if (instance instanceof MbsManager) {
        ((MbsManager) instance).dispose();
      } else {
        ((TargetManager) instance).dispose();
      }
    }
    instances.clear();
  }

}

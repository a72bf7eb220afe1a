package com.zalnoren.tools.rlauncher.delegate;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * Base of the processes of remote launches: a process of a launch that has no local streams.
 */
public abstract class AbstractProcess extends PlatformObject implements IProcess {

  private final ILaunch launch;
  private final String name;
  private final Map<String, String> attributes = new HashMap<String, String>();

  /**
   * @param launch
   *          the launch of the process
   * @param name
   *          the name of the process, its label unless a subclass gives another
   */
  protected AbstractProcess(ILaunch launch, String name) {
    this.launch = launch;
    this.name = name;
  }

  public ILaunch getLaunch() {
    return launch;
  }

  public String getLabel() {
    return name;
  }

  /**
   * @return <code>null</code>: the output of a remote process reaches its own console
   */
  public IStreamsProxy getStreamsProxy() {
    return null;
  }

  public void setAttribute(String key, String value) {
    attributes.put(key, value);
  }

  public String getAttribute(String key) {
    return attributes.get(key);
  }

  /**
   * Fires a debug event of the given kind with this process as its source.
   * 
   * @param kind
   *          the kind, e.g. {@link DebugEvent#CREATE}
   */
  protected void fireEvent(int kind) {
    DebugPlugin manager = DebugPlugin.getDefault();
    if (manager != null) {
      manager.fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, kind) });
    }
  }
}

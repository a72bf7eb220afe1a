package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.VMManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.EventListener;

/**
 * VMManager over the agent's framework admin. The framework console's output arrives as
 * "framework_output" events ({"output": byte[]}) while it is redirected.
 */
public final class VMManagerImpl extends CoreManager implements VMManager {

  private static final MethodSignature EXECUTE = new MethodSignature("executeFrameworkCommand", String.class); //$NON-NLS-1$
  private static final MethodSignature START_LEVEL = new MethodSignature("getFrameworkStartLevel"); //$NON-NLS-1$
  private static final MethodSignature IS_ACTIVE = new MethodSignature("isVMActive"); //$NON-NLS-1$
  private static final MethodSignature GET_PROPERTY = new MethodSignature("getSystemProperty", String.class); //$NON-NLS-1$
  private static final MethodSignature SET_PROPERTY = new MethodSignature("setSystemProperty", //$NON-NLS-1$
      new Class[] {String.class, String.class});

  /** Registered as the listener while the output is redirected. */
  private final EventListener redirection = new EventListener() {
  };
  private volatile OutputStream output;

  public VMManagerImpl() {
    super(FRAMEWORK_ADMIN, "framework_output"); //$NON-NLS-1$
  }

  /**
   * Sends the console output to the stream from now on; <code>null</code> stops it.
   */
  public synchronized void redirectFrameworkOutput(OutputStream outputStream) throws IAgentException {
    if (outputStream == null) {
      removeRemoteEventListener(redirection);
    } else {
      addRemoteEventListener(redirection);
    }
    output = outputStream;
  }

  /**
   * Runs a command of the framework console; its output goes to the redirected stream.
   */
  public void executeFrameworkCommand(String command) throws IAgentException {
    call(EXECUTE, command);
  }

  public int getFrameworkStartLevel() throws IAgentException {
    return ((Integer) call(START_LEVEL)).intValue();
  }

  public boolean isVMActive() throws IAgentException {
    return ((Boolean) call(IS_ACTIVE)).booleanValue();
  }

  public String getSystemProperty(String key) throws IAgentException {
    return (String) call(GET_PROPERTY, key);
  }

  public void setSystemProperty(String key, String value) throws IAgentException {
    call(SET_PROPERTY, key, value);
  }

  protected void remoteEvent(Dictionary event) {
    OutputStream target = output;
    if (target != null) {
      try {
        target.write((byte[]) event.get("output")); //$NON-NLS-1$
        target.flush();
      } catch (IOException e) {
        DebugUtils.info(this, "Failed to write the framework output", e); //$NON-NLS-1$
      }
    }
  }

}

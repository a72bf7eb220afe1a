package com.zalnoren.tools.iagent.client.spi;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.pmp.RemoteObject;

/**
 * A remote method: its name and parameter type names (Class.getName(), so "long", "boolean",
 * "java.util.Dictionary"...), and whether its result is copied (serialize, the default) or handed
 * back as a RemoteObject.
 */
public final class MethodSignature {

  public static final Class[] NO_ARGS = {};
  public static final Class[] BID_ARGS = {long.class};

  private final String name;
  private final String[] paramTypes;
  private final boolean serialize;

  public MethodSignature(String name) {
    this(name, NO_ARGS);
  }

  public MethodSignature(String name, Class paramType) {
    this(name, new Class[] {paramType});
  }

  public MethodSignature(String name, Class[] paramTypes) {
    this(name, paramTypes, true);
  }

  public MethodSignature(String name, Class[] paramTypes, boolean serialize) {
    this(name, names(paramTypes), serialize);
  }

  public MethodSignature(String name, String[] paramTypes) {
    this(name, paramTypes, true);
  }

  public MethodSignature(String name, String[] paramTypes, boolean serialize) {
    this.name = name;
    this.paramTypes = paramTypes;
    this.serialize = serialize;
  }

  public Object call(RemoteObject remote) throws IAgentException {
    return call(remote, new Object[0]);
  }

  /**
   * Calls a method that takes one argument.
   */
  public Object call(RemoteObject remote, Object arg) throws IAgentException {
    return call(remote, new Object[] {arg});
  }

  /**
   * @return the result, or an {@link com.zalnoren.tools.iagent.Error} if the remote method failed
   */
  public Object call(RemoteObject remote, Object[] args) throws IAgentException {
    return remote.invoke(name, paramTypes, args, serialize);
  }

  private static String[] names(Class[] types) {
    String[] names = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      names[i] = types[i].getName();
    }
    return names;
  }

  public String toString() {
    return name + java.util.Arrays.toString(paramTypes);
  }

}

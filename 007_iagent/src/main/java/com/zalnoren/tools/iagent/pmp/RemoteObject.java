package com.zalnoren.tools.iagent.pmp;

import com.zalnoren.tools.iagent.client.IAgentException;

/**
 * Handle to an object on the device (a remote admin, or a result that was not copied).
 */
public interface RemoteObject {

  /**
   * Calls a method of the remote object.
   *
   * @param method the method name
   * @param paramTypes the parameter type names (Class.getName() of each parameter type)
   * @param args the arguments; an InputStream argument is sent as its content
   * @param serialize <code>true</code> to get the result copied, <code>false</code> to get a
   *          RemoteObject for it
   * @return the result, or an {@link com.zalnoren.tools.iagent.Error} if the remote method failed
   * @throws IAgentException if the call cannot be made (no such method, connection closed)
   */
  Object invoke(String method, String[] paramTypes, Object[] args, boolean serialize) throws IAgentException;

  long getObjectId();

  /**
   * Tells the device that this handle is no longer used.
   */
  void release();

}

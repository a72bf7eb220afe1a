/*
 * Client-side proxy for the remote application admin whose class name is passed to the superclass.
 * Each operation gets the remote object with getRemoteAdmin, invokes one of the static
 * MethodSignatures, and rethrows an Error result as IAgentException. install and
 * getInstalledApplications turn each application ID into a ServiceApplicationImpl with an extra
 * getName call. That handle calls back into uninstall here.
 */
package com.zalnoren.tools.iagent.client.internal.mprm.appmanagement;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.mprm.appmanagement.MPRMAppManagementAgent;
import com.zalnoren.tools.iagent.client.mprm.appmanagement.ServiceApplication;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.pmp.RemoteObject;

import java.io.InputStream;

public final class MPRMAppManagementAgentImpl extends AbstractManager implements MPRMAppManagementAgent {

  private static final MethodSignature INSTALL =
      new MethodSignature("install", new Class[] {Boolean.class, InputStream.class});

  private static final MethodSignature UNINSTALL =
      new MethodSignature("uninstall", new Class[] {String.class});

  private static final MethodSignature GET_NAME =
      new MethodSignature("getName", new Class[] {String.class});

  private static final MethodSignature LIST_INSTALLED =
      new MethodSignature("getInstalledApplications", MethodSignature.NO_ARGS, true);

  public MPRMAppManagementAgentImpl() {
    super("com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin");
  }

  public ServiceApplication install(final InputStream input, final boolean start)
      throws IAgentException {
    final RemoteObject remoteMprmAppAgent = getRemoteAdmin();
    // Boxed to match the Boolean.class parameter declared in INSTALL.
    final Boolean startAfterInstall = start ? Boolean.TRUE : Boolean.FALSE;
    final Object result =
        INSTALL.call(remoteMprmAppAgent, new Object[] {startAfterInstall, input});
    if (result instanceof Error) {
      throw new IAgentException((Error) result);
    }
    // The install result is cast to String and used as the service ID. The name lookup reuses the
    // same remote object.
    return getServiceApplication((String) result, remoteMprmAppAgent);
  }

  public ServiceApplication[] getInstalledApplications() throws IAgentException {
    final RemoteObject remoteMprmAppAgent = getRemoteAdmin();
    final Object result = LIST_INSTALLED.call(remoteMprmAppAgent);
    if (result instanceof Error) {
      throw new IAgentException((Error) result);
    }
    // A null result is passed on as null, not as an empty array.
    if (result == null) {
      return null;
    }
    final String[] appIDs = (String[]) result;
    final ServiceApplication[] installedApps = new ServiceApplication[appIDs.length];
    // Makes one getName round trip per ID, and an Error for any ID aborts the whole listing.
    for (int i = 0; i < appIDs.length; i++) {
      installedApps[i] = getServiceApplication(appIDs[i], remoteMprmAppAgent);
    }
    return installedApps;
  }

  /**
   * Package-private; reached through ServiceApplicationImpl.uninstall, which supplies only its
   * service ID.
   */
  void uninstall(final String serviceID) throws IAgentException {
    final Object result =
        UNINSTALL.call(getRemoteAdmin(), new Object[] {serviceID});
    if (result instanceof Error) {
      throw new IAgentException((Error) result);
    }
  }

  private ServiceApplication getServiceApplication(final String serviceID,
      final RemoteObject remoteMprmAppAgent)
      throws IAgentException {
    final Object result = GET_NAME.call(remoteMprmAppAgent, new Object[] {serviceID});
    if (result instanceof Error) {
      throw new IAgentException((Error) result);
    }
    return new ServiceApplicationImpl(serviceID, (String) result, this);
  }
}

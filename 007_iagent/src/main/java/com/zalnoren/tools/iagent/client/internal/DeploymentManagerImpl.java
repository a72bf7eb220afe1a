/*
 * Implements bundle deployment by calling the remote bundle admin through CoreManager.call, which
 * throws an IAgentException when the device returns an Error. Remote results come back as bundle
 * ids or dictionaries. Ids are wrapped in new RemoteBundleImpl objects bound to this manager, and
 * the service entries of a snapshot are converted by the connector's ServiceManagerImpl. Incoming
 * bundle events go through remoteEvent to the registered RemoteBundleListeners.
 */
package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.client.BundleSnapshot;
import com.zalnoren.tools.iagent.client.DeploymentManager;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.event.RemoteBundleEvent;
import com.zalnoren.tools.iagent.client.event.RemoteBundleListener;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.EventListener;

/**
 * DeploymentManager over the agent's bundle admin; bundle changes arrive as "remote_bundle_event"
 * events ({"bundle.id": Long, "type": Integer}).
 */
public final class DeploymentManagerImpl extends CoreManager implements DeploymentManager {

  private static final MethodSignature LIST_BUNDLES = new MethodSignature("listBundles"); //$NON-NLS-1$
  private static final MethodSignature GET_BUNDLES = new MethodSignature("getBundles", //$NON-NLS-1$
      new Class[] {String.class, String.class});
  private static final MethodSignature INSTALL_BUNDLE = new MethodSignature("installBundle", //$NON-NLS-1$
      new Class[] {String.class, InputStream.class});
  private static final MethodSignature GET_SNAPSHOT = new MethodSignature("getBundlesSnapshot", Dictionary.class); //$NON-NLS-1$
  static final MethodSignature REFRESH_PACKAGES = new MethodSignature("refreshPackages", long[].class); //$NON-NLS-1$

  public DeploymentManagerImpl() {
    super(BUNDLE_ADMIN, "remote_bundle_event"); //$NON-NLS-1$
  }

  public RemoteBundle[] listBundles() throws IAgentException {
    // The remote method answers with bundle ids as a long array, which bundles turns into
    // RemoteBundle objects.
    return bundles((long[]) call(LIST_BUNDLES));
  }

  /**
   * @return the bundles, or <code>null</code> if none has that name (and a version in the range)
   */
  public RemoteBundle[] getBundles(String symbolicName, String versionRange) throws IAgentException {
    // A null id array from the device means no match, and it is passed on as null rather than as
    // an empty array.
    long[] ids = (long[]) call(GET_BUNDLES, symbolicName, versionRange);
    return ids != null ? bundles(ids) : null;
  }

  public RemoteBundle installBundle(String location, InputStream bundlePackage) throws IAgentException {
    // The device answers with the new bundle's id as a Long, which becomes a RemoteBundleImpl of
    // this manager.
    return new RemoteBundleImpl(this, ((Long) call(INSTALL_BUNDLE, location, bundlePackage)).longValue());
  }

  public void addRemoteBundleListener(RemoteBundleListener listener) throws IAgentException {
    addRemoteEventListener(listener);
  }

  public void removeRemoteBundleListener(RemoteBundleListener listener) throws IAgentException {
    removeRemoteEventListener(listener);
  }

  /**
   * @param filter header values the bundles must have; <code>null</code> for all bundles
   */
  public BundleSnapshot[] getBundlesSnapshot(Dictionary filter) throws IAgentException {
    // Each returned dictionary describes one bundle: bundle.id (Long), state (Integer), headers
    // (Dictionary), and registered and used (Dictionary arrays describing services).
    Dictionary[] data = (Dictionary[]) call(GET_SNAPSHOT, filter);
    // The ServiceManagerImpl is fetched once, before the loop, and reused to convert the service
    // dictionaries of every bundle.
    ServiceManagerImpl services = services();
    BundleSnapshot[] snapshots = new BundleSnapshot[data.length];
    for (int i = 0; i < data.length; i++) {
      snapshots[i] = new BundleSnapshotImpl(new RemoteBundleImpl(this, ((Long) data[i].get("bundle.id")).longValue()), //$NON-NLS-1$
          ((Integer) data[i].get("state")).intValue(), (Dictionary) data[i].get("headers"), //$NON-NLS-1$ //$NON-NLS-2$
          services.services((Dictionary[]) data[i].get("registered")), //$NON-NLS-1$
          services.services((Dictionary[]) data[i].get("used"))); //$NON-NLS-1$
    }
    return snapshots;
  }

  public void refreshPackages() throws IAgentException {
    // Casting null to Object makes the varargs array hold one null argument, {null}, instead of
    // the array itself being null.
    call(REFRESH_PACKAGES, (Object) null);
  }

  protected void remoteEvent(Dictionary event) {
    EventListener[] listeners = getEventListeners();
    // With no listener registered, the event dictionary is not decoded at all.
    if (listeners == null) {
      return;
    }
    // One event object, built from the type Integer and the bundle.id Long, is shared by all
    // listeners.
    RemoteBundleEvent bundleEvent = new RemoteBundleEvent(((Integer) event.get("type")).intValue(), //$NON-NLS-1$
        new RemoteBundleImpl(this, ((Long) event.get("bundle.id")).longValue())); //$NON-NLS-1$
    for (int i = 0; i < listeners.length; i++) {
      try {
        ((RemoteBundleListener) listeners[i]).bundleChanged(bundleEvent);
      } catch (Throwable t) {
        // A failing listener is only logged and the loop goes on, so the later listeners still get
        // the event.
        DebugUtils.error(this, "Failed to deliver a bundle event to " + listeners[i], t); //$NON-NLS-1$
      }
    }
  }

  /**
   * Makes one new RemoteBundleImpl per id, in the same order. For example, ids {0, 5} give two
   * bundles with ids 0 and 5, and an empty array gives an empty result.
   */
  RemoteBundle[] bundles(long[] ids) {
    RemoteBundle[] bundles = new RemoteBundle[ids.length];
    for (int i = 0; i < ids.length; i++) {
      bundles[i] = new RemoteBundleImpl(this, ids[i]);
    }
    return bundles;
  }

}

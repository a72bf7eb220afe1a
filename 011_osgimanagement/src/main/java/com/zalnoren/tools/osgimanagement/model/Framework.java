/*
 * Models a remote OSGi framework as a tree node that mirrors the device while connected. The first
 * connect opens a DeviceConnector from the settings in the memento and hands it to the second
 * connect. That method lists the remote bundles as Bundle children keyed by bundle id and lets
 * content-type model providers add their nodes. The connector field is swapped under the object's
 * lock, so a given connection is set up once and torn down once, whether teardown comes from
 * disconnect or from a device disconnect event. Remote bundle events keep the children current,
 * and connection listeners hear of each connect and disconnect.
 */
package com.zalnoren.tools.osgimanagement.model;

import com.zalnoren.tools.common.certificates.CertUtils;
import com.zalnoren.tools.iagent.client.DeploymentManager;
import com.zalnoren.tools.iagent.client.DeviceConnectionEvent;
import com.zalnoren.tools.iagent.client.DeviceConnectionListener;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAProgressMonitor;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.event.RemoteBundleEvent;
import com.zalnoren.tools.iagent.client.event.RemoteBundleListener;
import com.zalnoren.tools.osgimanagement.ContentTypeModelProvider;
import com.zalnoren.tools.osgimanagement.DeviceTypeProvider;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ui.IMemento;
import org.osgi.framework.BundleEvent;

/**
 * An OSGi framework on a device. Its configuration holds the device address (<code>framework_id_key</code>), the
 * <code>pmp-port</code> and, optionally, the id of a registered device type (<code>device_type</code>). While it is
 * connected its children are its bundles and the nodes of the content-type model providers.
 */
public class Framework extends Model implements DeviceConnectionListener, RemoteBundleListener {

  public static final String FRAMEWORK_ID = "framework_id_key"; //$NON-NLS-1$
  public static final String PMP_PORT = "pmp-port"; //$NON-NLS-1$
  public static final String DEVICE_TYPE = "device_type"; //$NON-NLS-1$

  /** The only view of the frameworks: bundles and content-type nodes under the framework. */
  public static final int FRAMEWORK_VIEW = 0;

  private final IMemento config;
  private final boolean autoConnected;
  /**
   * Volatile so other threads see the latest connection; null while not connected. Readers copy it
   * to a local before use, since another thread may clear it at any time.
   */
  private volatile DeviceConnector connector;
  /**
   * Copy-on-write, so listeners can be added or removed while another thread is notifying them.
   */
  private final List<FrameworkConnectionListener> listeners = new CopyOnWriteArrayList<FrameworkConnectionListener>();
  private final List<ContentTypeModelProvider> modelProviders = new ArrayList<ContentTypeModelProvider>();
  /**
   * Guarded by synchronizing on the map itself; the id key keeps a bundle that is both listed and
   * reported by an event from getting two nodes.
   */
  private final Map<Long, Bundle> bundles = new HashMap<Long, Bundle>();
  private List<String> signCertificateUids;

  /**
   * @param autoConnected <code>true</code> for a framework added with a connection that someone else made, e.g. a
   *          launch
   */
  public Framework(String name, IMemento config, boolean autoConnected) {
    super(name);
    this.config = config;
    this.autoConnected = autoConnected;
  }

  public IMemento getConfig() {
    return config;
  }

  public DeviceConnector getConnector() {
    return connector;
  }

  public boolean isConnected() {
    DeviceConnector c = connector;
    // Connected means a connection is set and it still reports itself active.
    return c != null && c.isActive();
  }

  public boolean isAutoConnected() {
    return autoConnected;
  }

  public int getViewType() {
    return FRAMEWORK_VIEW;
  }

  /**
   * @return the properties the device reports, or <code>null</code> when not connected
   */
  public Dictionary getRemoteDeviceProperties() {
    DeviceConnector c = connector;
    if (c == null) {
      return null;
    }
    try {
      return c.getRemoteProperties();
    } catch (IAgentException e) {
      // A failed query also yields null, so null does not only mean not connected.
      return null;
    }
  }

  public void setSignCertificateUids(List uids) {
    signCertificateUids = uids;
  }

  /**
   * @return <code>signing_certificates</code>: the certificates the framework's items are signed with, if any
   */
  public Map<String, Object> getSigningProperties() {
    Map<String, Object> properties = new HashMap<String, Object>();
    // A new map each call; without uids it is empty.
    if (signCertificateUids != null && !signCertificateUids.isEmpty()) {
      properties.put("signing_certificates", CertUtils.getCertificates(signCertificateUids)); //$NON-NLS-1$
    }
    return properties;
  }

  public void addConnectionListener(FrameworkConnectionListener listener) {
    listeners.add(listener);
  }

  public void removeConnectionListener(FrameworkConnectionListener listener) {
    listeners.remove(listener);
  }

  /**
   * Connects to the device of the configuration.
   */
  public void connect(IProgressMonitor monitor) throws IAgentException {
    // Already connected: nothing to do, so a second Connect opens no second connection.
    if (isConnected()) {
      return;
    }
    SubMonitor sub = SubMonitor.convert(monitor, 2);
    String transport = "socket"; //$NON-NLS-1$
    Dictionary properties = new Hashtable();
    String deviceType = config.getString(DEVICE_TYPE);
    // With a device type set, the first registered provider for that id supplies the transport and
    // the connection properties. Otherwise the socket transport is used with only the pmp-port, if
    // one is configured. Example: no device_type and pmp-port 1450 give socket with
    // {pmp-port=1450}.
    List<DeviceTypeProvider> types = deviceType != null
        ? FrameworkPlugin.createExtensions("deviceTypes", "deviceType", deviceType, DeviceTypeProvider.class) //$NON-NLS-1$ //$NON-NLS-2$
        : new ArrayList<DeviceTypeProvider>();
    if (!types.isEmpty()) {
      transport = types.get(0).getTransportType();
      properties = types.get(0).load(config);
    } else if (config.getInteger(PMP_PORT) != null) {
      properties.put(PMP_PORT, config.getInteger(PMP_PORT));
    }
    DeviceConnector c = DeviceConnector.connect(transport, config.getString(FRAMEWORK_ID), properties,
        new MonitorAdapter(sub.newChild(1)));
    connect(c, sub.newChild(1));
  }

  /**
   * Takes a connection: lists the bundles and lets the content-type model providers add their nodes.
   */
  public void connect(DeviceConnector deviceConnector, IProgressMonitor monitor) {
    // Checking and setting under the lock means a second call with the same connector returns
    // here, so listeners and nodes are not registered twice.
    synchronized (this) {
      if (connector == deviceConnector) {
        return;
      }
      connector = deviceConnector;
    }
    deviceConnector.getProperties().put(FRAMEWORK_ID, String.valueOf(config.getString(FRAMEWORK_ID)));
    // The listener is static and hears about every connection; disconnected ignores events for any
    // connector other than the current one.
    DeviceConnector.addDeviceConnectionListener(this);
    SubMonitor sub = SubMonitor.convert(monitor, 2);
    try {
      DeploymentManager deployment = deviceConnector.getDeploymentManager();
      // Listening starts before the listing, so a bundle installed meanwhile is not missed;
      // addBundle drops the second report of the same id.
      deployment.addRemoteBundleListener(this);
      for (RemoteBundle bundle : deployment.listBundles()) {
        addBundle(bundle);
      }
    } catch (IAgentException e) {
      // A failure here is only logged: the framework still counts as connected, with whatever
      // bundles were added before it.
      FrameworkPlugin.log(Util.newStatus(IStatus.ERROR, e.getMessage(), e));
    }
    sub.worked(1);
    // Providers are created anew for each connection and connected before they are stored, so
    // disconnected only disconnects providers that were connected.
    List<ContentTypeModelProvider> providers = FrameworkPlugin.createExtensions("contentTypeExtensions", //$NON-NLS-1$
        "modelProvider", null, ContentTypeModelProvider.class); //$NON-NLS-1$
    for (ContentTypeModelProvider provider : providers) {
      provider.connect(this, sub.newChild(1));
    }
    synchronized (modelProviders) {
      modelProviders.addAll(providers);
    }
    updateElement();
    for (FrameworkConnectionListener listener : listeners) {
      listener.connected();
    }
  }

  /**
   * Closes the connection.
   */
  public void disconnect() {
    DeviceConnector c = connector;
    // The model is torn down before the connection is closed; with no connection, c is null and
    // nothing happens.
    disconnected(c);
    if (c != null) {
      try {
        c.closeConnection();
      } catch (IAgentException e) {
        FrameworkPlugin.log(Util.newStatus(IStatus.WARNING, e.getMessage(), e));
      }
    }
  }

  private void disconnected(DeviceConnector c) {
    synchronized (this) {
      // Runs for a given connector at most once: disconnect and the device's DISCONNECTED event
      // may both arrive, and the later caller finds the field already changed.
      if (c == null || connector != c) {
        return;
      }
      connector = null;
    }
    DeviceConnector.removeDeviceConnectionListener(this);
    try {
      // The connection may already be gone, so failing to remove the listener is ignored.
      c.getDeploymentManager().removeRemoteBundleListener(this);
    } catch (IAgentException e) {
      // the connection is gone
    }
    synchronized (modelProviders) {
      for (ContentTypeModelProvider provider : modelProviders) {
        provider.disconnect();
      }
      modelProviders.clear();
    }
    synchronized (bundles) {
      for (Bundle bundle : bundles.values()) {
        removeElement(bundle);
      }
      bundles.clear();
    }
    updateElement();
    for (FrameworkConnectionListener listener : listeners) {
      listener.disconnected();
    }
  }

  public void deviceConnectionEvent(DeviceConnectionEvent e) {
    if (e.getType() == DeviceConnectionEvent.DISCONNECTED) {
      disconnected(e.getConnector());
    }
  }

  /**
   * An unknown id gets a node whatever the event type; UNINSTALLED removes a known node, UPDATED
   * renames it, and other events for known bundles change nothing.
   */
  public void bundleChanged(RemoteBundleEvent event) {
    RemoteBundle bundle = event.getBundle();
    Bundle node;
    synchronized (bundles) {
      node = bundles.get(Long.valueOf(bundle.getBundleId()));
    }
    try {
      if (event.getType() == BundleEvent.UNINSTALLED) {
        if (node != null) {
          synchronized (bundles) {
            bundles.remove(Long.valueOf(bundle.getBundleId()));
          }
          removeElement(node);
        }
      } else if (node == null) {
        addBundle(bundle);
      } else if (event.getType() == BundleEvent.UPDATED) {
        // only an update changes the name; the other events may come after the bundle is gone
        node.setName(getBundleName(bundle));
        node.updateElement();
      }
    } catch (IAgentException e) {
      FrameworkPlugin.log(Util.newStatus(IStatus.WARNING, e.getMessage(), e));
    }
  }

  private void addBundle(RemoteBundle bundle) throws IAgentException {
    // The name is fetched before taking the lock, since it needs remote calls that may throw; a
    // duplicate id is dropped only after that work.
    Bundle node = new Bundle(getBundleName(bundle), bundle);
    synchronized (bundles) {
      if (bundles.containsKey(Long.valueOf(bundle.getBundleId()))) {
        return;
      }
      bundles.put(Long.valueOf(bundle.getBundleId()), node);
    }
    addElement(node);
  }

  private static String getBundleName(RemoteBundle bundle) throws IAgentException {
    // For a bundle with symbolic name org.example.foo and version 1.0.0 this gives
    // "org.example.foo (1.0.0)".
    return bundle.getSymbolicName() + " (" + bundle.getVersion() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Hands the connection's progress reports to an Eclipse monitor.
   */
  private static final class MonitorAdapter implements IAProgressMonitor {

    /**
     * Every IAProgressMonitor call is passed straight on to this monitor.
     */
    private final IProgressMonitor monitor;

    MonitorAdapter(IProgressMonitor monitor) {
      this.monitor = monitor;
    }

    public void beginTask(String name, int totalWork) {
      monitor.beginTask(name, totalWork);
    }

    public void done() {
      monitor.done();
    }

    public boolean isCanceled() {
      return monitor.isCanceled();
    }

    public void setCanceled(boolean value) {
      monitor.setCanceled(value);
    }

    public void setTaskName(String name) {
      monitor.setTaskName(name);
    }

    public void subTask(String name) {
      monitor.subTask(name);
    }

    public void worked(int work) {
      monitor.worked(work);
    }
  }
}

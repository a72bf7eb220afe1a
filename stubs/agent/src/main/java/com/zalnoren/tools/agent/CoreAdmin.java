// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.VersionRange;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Stand-in for the agent's core admins (com.zalnoren.tools.iagent.rpc.RemoteBundleAdmin,
 * RemoteServiceAdmin and RemoteFrameworkAdmin): answers from the real embedded framework, sends its
 * bundle and service events ("remote_bundle_event", "remote_service_event") and runs a few console
 * commands, whose output goes out as "framework_output" events.
 */
final class CoreAdmin {

  private final Agent agent;
  private final Framework framework;
  private final BundleContext context;

  CoreAdmin(Agent agent, Framework framework) {
    this.agent = agent;
    this.framework = framework;
    this.context = framework.getBundleContext();
    context.addBundleListener(e -> agent.post("remote_bundle_event", //$NON-NLS-1$
        Agent.table("bundle.id", Long.valueOf(e.getBundle().getBundleId()), "type", Integer.valueOf(e.getType())))); //$NON-NLS-1$ //$NON-NLS-2$
    context.addServiceListener(e -> agent.post("remote_service_event", //$NON-NLS-1$
        Agent.table("type", Integer.valueOf(e.getType()), "properties", properties(e.getServiceReference())))); //$NON-NLS-1$ //$NON-NLS-2$
  }

  // ---- RemoteBundleAdmin

  long[] listBundles() {
    return ids(context.getBundles());
  }

  long[] getBundles(String symbolicName, String versionRange) {
    VersionRange range = versionRange != null ? new VersionRange(versionRange) : null;
    List<Bundle> found = new ArrayList<Bundle>();
    for (Bundle bundle : context.getBundles()) {
      if (bundle.getSymbolicName() != null && bundle.getSymbolicName().equals(symbolicName)
          && (range == null || range.includes(bundle.getVersion()))) {
        found.add(bundle);
      }
    }
    return found.isEmpty() ? null : ids(found.toArray(new Bundle[found.size()]));
  }

  Long installBundle(String location, InputStream content) throws Exception {
    return Long.valueOf(context.installBundle(location, content).getBundleId());
  }

  String getBundleSymbolicName(long id) {
    return bundle(id).getSymbolicName();
  }

  String getBundleVersion(long id) {
    return bundle(id).getVersion().toString();
  }

  String getBundleLocation(long id) {
    return bundle(id).getLocation();
  }

  Integer getBundleState(long id) {
    return Integer.valueOf(bundle(id).getState());
  }

  Integer getBundleType(long id) {
    BundleRevision revision = bundle(id).adapt(BundleRevision.class);
    return Integer.valueOf(revision != null && (revision.getTypes() & BundleRevision.TYPE_FRAGMENT) != 0 ? 1 : 0);
  }

  Integer getBundleStartLevel(long id) {
    return Integer.valueOf(bundle(id).adapt(BundleStartLevel.class).getStartLevel());
  }

  Long getBundleLastModified(long id) {
    return Long.valueOf(bundle(id).getLastModified());
  }

  Hashtable<String, Object> getBundleHeaders(long id, String locale) {
    Dictionary<String, String> headers = bundle(id).getHeaders(locale);
    Hashtable<String, Object> table = new Hashtable<String, Object>();
    for (Enumeration<String> keys = headers.keys(); keys.hasMoreElements();) {
      String key = keys.nextElement();
      table.put(key, headers.get(key));
    }
    return table;
  }

  String getBundleHeader(long id, String name, String locale) {
    return bundle(id).getHeaders(locale).get(name);
  }

  Hashtable<String, Object> getSignerCertificates(long id) {
    Hashtable<String, Object> signers = new Hashtable<String, Object>();
    for (Map.Entry<X509Certificate, List<X509Certificate>> signer : bundle(id).getSignerCertificates(Bundle.SIGNERS_ALL).entrySet()) {
      List<String> chain = new ArrayList<String>();
      for (X509Certificate certificate : signer.getValue()) {
        chain.add(certificate.getSubjectX500Principal().getName());
      }
      signers.put(signer.getKey().getSubjectX500Principal().getName(), chain.toArray(new String[chain.size()]));
    }
    return signers;
  }

  Boolean isSignerTrusted(long id) {
    return Boolean.valueOf(!bundle(id).getSignerCertificates(Bundle.SIGNERS_TRUSTED).isEmpty());
  }

  Boolean isBundleSigned(long id) {
    return Boolean.valueOf(!bundle(id).getSignerCertificates(Bundle.SIGNERS_ALL).isEmpty());
  }

  void startBundle(long id, int options) throws Exception {
    bundle(id).start(options);
  }

  void stopBundle(long id, int options) throws Exception {
    bundle(id).stop(options);
  }

  void updateBundle(long id, InputStream content) throws Exception {
    bundle(id).update(content);
  }

  void uninstallBundle(long id) throws Exception {
    bundle(id).uninstall();
  }

  Boolean resolveBundle(long id) {
    return Boolean.valueOf(framework.adapt(FrameworkWiring.class).resolveBundles(Collections.singleton(bundle(id))));
  }

  Hashtable[] getRegisteredServices(long id) {
    return properties(bundle(id).getRegisteredServices());
  }

  Hashtable[] getServicesInUse(long id) {
    return properties(bundle(id).getServicesInUse());
  }

  long[] getFragments(long id) {
    return wired(id, true);
  }

  long[] getHosts(long id) {
    return wired(id, false);
  }

  InputStream getBundleResource(long id, String name) throws Exception {
    URL resource = bundle(id).getResource(name);
    return resource != null ? resource.openStream() : null;
  }

  void refreshPackages(long[] ids) {
    List<Bundle> bundles = null;
    if (ids != null) {
      bundles = new ArrayList<Bundle>();
      for (long id : ids) {
        bundles.add(bundle(id));
      }
    }
    framework.adapt(FrameworkWiring.class).refreshBundles(bundles);
  }

  /**
   * @param filter header values a bundle must have to be listed, or null
   */
  Hashtable[] getBundlesSnapshot(Dictionary<String, Object> filter) {
    List<Hashtable> snapshots = new ArrayList<Hashtable>();
    for (Bundle bundle : context.getBundles()) {
      Hashtable<String, Object> headers = getBundleHeaders(bundle.getBundleId(), null);
      boolean match = true;
      for (Enumeration<String> keys = filter != null ? filter.keys() : Collections.emptyEnumeration(); keys.hasMoreElements();) {
        String key = keys.nextElement();
        match &= String.valueOf(filter.get(key)).equals(headers.get(key));
      }
      if (match) {
        snapshots.add(Agent.table("bundle.id", Long.valueOf(bundle.getBundleId()), "state", Integer.valueOf(bundle.getState()), //$NON-NLS-1$ //$NON-NLS-2$
            "headers", headers, "registered", properties(bundle.getRegisteredServices()), //$NON-NLS-1$ //$NON-NLS-2$
            "used", properties(bundle.getServicesInUse()))); //$NON-NLS-1$
      }
    }
    return snapshots.toArray(new Hashtable[snapshots.size()]);
  }

  // ---- RemoteServiceAdmin

  Hashtable[] getAllRemoteServices(String clazz, String filter) throws InvalidSyntaxException {
    return properties(context.getAllServiceReferences(clazz, filter));
  }

  Hashtable<String, Object> getServiceProperties(long id) {
    return properties(service(id));
  }

  Long getServiceBundle(long id) {
    return Long.valueOf(service(id).getBundle().getBundleId());
  }

  long[] getUsingBundles(long id) {
    Bundle[] users = service(id).getUsingBundles();
    return ids(users != null ? users : new Bundle[0]);
  }

  Boolean isServiceStale(long id) throws InvalidSyntaxException {
    return Boolean.valueOf(context.getAllServiceReferences(null, "(service.id=" + id + ')') == null); //$NON-NLS-1$
  }

  // ---- RemoteFrameworkAdmin

  String getSystemProperty(String key) {
    String value = System.getProperty(key);
    return value != null ? value : context.getProperty(key);
  }

  void setSystemProperty(String key, String value) {
    System.setProperty(key, value);
  }

  Integer getFrameworkStartLevel() {
    return Integer.valueOf(framework.adapt(FrameworkStartLevel.class).getStartLevel());
  }

  Boolean isVMActive() {
    return Boolean.valueOf(framework.getState() == Bundle.ACTIVE);
  }

  /**
   * Runs a console command: ss (or lb), start, stop, uninstall, install &lt;url&gt;, getprop
   * [&lt;name&gt;], help.
   */
  void executeFrameworkCommand(String command) {
    String[] words = command.trim().split("\\s+", 2); //$NON-NLS-1$
    String arg = words.length > 1 ? words[1] : ""; //$NON-NLS-1$
    StringBuilder out = new StringBuilder();
    try {
      switch (words[0]) {
        case "ss": //$NON-NLS-1$
        case "lb": //$NON-NLS-1$
          for (Bundle bundle : context.getBundles()) {
            out.append(bundle.getBundleId()).append('\t').append(state(bundle.getState())).append('\t')
                .append(bundle.getSymbolicName()).append('_').append(bundle.getVersion()).append('\n');
          }
          break;
        case "start": //$NON-NLS-1$
          bundle(Long.parseLong(arg)).start();
          break;
        case "stop": //$NON-NLS-1$
          bundle(Long.parseLong(arg)).stop();
          break;
        case "uninstall": //$NON-NLS-1$
          bundle(Long.parseLong(arg)).uninstall();
          break;
        case "install": //$NON-NLS-1$
          out.append("Bundle id is ").append(context.installBundle(arg).getBundleId()).append('\n'); //$NON-NLS-1$
          break;
        case "getprop": //$NON-NLS-1$
          Collection<String> names = arg.length() > 0 ? Collections.singleton(arg) : new Vector<String>(System.getProperties().stringPropertyNames());
          for (String name : names) {
            out.append(name).append('=').append(getSystemProperty(name)).append('\n');
          }
          break;
        case "help": //$NON-NLS-1$
          out.append("ss, lb, start <id>, stop <id>, uninstall <id>, install <url>, getprop [<name>], help\n"); //$NON-NLS-1$
          break;
        case "": //$NON-NLS-1$
          break;
        default:
          out.append("Unknown command: ").append(words[0]).append('\n'); //$NON-NLS-1$
      }
    } catch (Exception e) {
      out.append(e.getMessage()).append('\n');
    }
    agent.post("framework_output", Agent.table("output", out.toString().getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private Bundle bundle(long id) {
    Bundle bundle = context.getBundle(id);
    if (bundle == null) {
      throw new Agent.Failure(-3000, "No bundle " + id); //$NON-NLS-1$
    }
    return bundle;
  }

  private ServiceReference<?> service(long id) {
    try {
      ServiceReference<?>[] references = context.getAllServiceReferences(null, "(service.id=" + id + ')'); //$NON-NLS-1$
      if (references != null) {
        return references[0];
      }
    } catch (InvalidSyntaxException e) {
      // not a service id
    }
    throw new Agent.Failure(-3000, "Service " + id + " is not registered"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private long[] wired(long id, boolean fragments) {
    BundleWiring wiring = bundle(id).adapt(BundleWiring.class);
    List<BundleWire> wires = wiring == null ? Collections.<BundleWire>emptyList()
        : fragments ? wiring.getProvidedWires(HostNamespace.HOST_NAMESPACE) : wiring.getRequiredWires(HostNamespace.HOST_NAMESPACE);
    long[] ids = new long[wires.size()];
    for (int i = 0; i < ids.length; i++) {
      BundleWire wire = wires.get(i);
      ids[i] = (fragments ? wire.getRequirer() : wire.getProvider()).getBundle().getBundleId();
    }
    return ids;
  }

  private static long[] ids(Bundle[] bundles) {
    long[] ids = new long[bundles.length];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = bundles[i].getBundleId();
    }
    return ids;
  }

  private static String state(int state) {
    switch (state) {
      case Bundle.UNINSTALLED: return "UNINSTALLED"; //$NON-NLS-1$
      case Bundle.INSTALLED: return "INSTALLED"; //$NON-NLS-1$
      case Bundle.RESOLVED: return "RESOLVED"; //$NON-NLS-1$
      case Bundle.STARTING: return "STARTING"; //$NON-NLS-1$
      case Bundle.STOPPING: return "STOPPING"; //$NON-NLS-1$
      default: return "ACTIVE"; //$NON-NLS-1$
    }
  }

  private static Hashtable[] properties(ServiceReference<?>[] references) {
    Hashtable[] properties = new Hashtable[references != null ? references.length : 0];
    for (int i = 0; i < properties.length; i++) {
      properties[i] = properties(references[i]);
    }
    return properties;
  }

  /**
   * @return the service properties as plain values (others as their strings)
   */
  static Hashtable<String, Object> properties(ServiceReference<?> reference) {
    Hashtable<String, Object> properties = new Hashtable<String, Object>();
    for (String key : reference.getPropertyKeys()) {
      Object value = reference.getProperty(key);
      if (value instanceof Object[] && !(value instanceof String[])) {
        Object[] values = (Object[]) value;
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
          strings[i] = String.valueOf(values[i]);
        }
        value = strings;
      } else if (!(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof String[]
          || value.getClass().isArray())) {
        value = String.valueOf(value);
      }
      properties.put(key, value);
    }
    return properties;
  }

}

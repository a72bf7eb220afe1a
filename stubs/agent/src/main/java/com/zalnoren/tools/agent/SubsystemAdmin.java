// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in for the agent's ext.rpc.RemoteSubsystemAdmin: each subsystem is an
 * org.osgi.service.subsystem.Subsystem service of the framework with the subsystem.* properties
 * (id 0 is the root). Install reads OSGI-INF/SUBSYSTEM.MF of the archive; the content is not
 * installed.
 */
final class SubsystemAdmin {

  private static final String SUBSYSTEM = "org.osgi.service.subsystem.Subsystem"; //$NON-NLS-1$

  private final BundleContext context;
  private final Map<Long, ServiceRegistration<?>> subsystems = new HashMap<Long, ServiceRegistration<?>>();
  private final Map<Long, Hashtable<String, Object>> properties = new HashMap<Long, Hashtable<String, Object>>();
  private long lastId;

  SubsystemAdmin(BundleContext context) {
    this.context = context;
    register("org.osgi.service.subsystem.root", "1.0.0", "osgi.subsystem.application", "ACTIVE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  synchronized Long install(long parent, String name, InputStream content) throws Exception {
    subsystem(parent);
    Manifest manifest = null;
    try (ZipInputStream archive = new ZipInputStream(content)) {
      for (ZipEntry entry; manifest == null && (entry = archive.getNextEntry()) != null;) {
        if ("OSGI-INF/SUBSYSTEM.MF".equals(entry.getName())) { //$NON-NLS-1$
          manifest = new Manifest(archive);
        }
      }
    }
    String symbolicName = header(manifest, "Subsystem-SymbolicName", name); //$NON-NLS-1$
    return Long.valueOf(register(symbolicName.split(";")[0].trim(), header(manifest, "Subsystem-Version", "0.0.0"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        header(manifest, "Subsystem-Type", "osgi.subsystem.application").split(";")[0].trim(), "INSTALLED")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  synchronized void start(long id) {
    Hashtable<String, Object> props = properties.get(Long.valueOf(subsystem(id)));
    props.put("subsystem.state", "ACTIVE"); //$NON-NLS-1$ //$NON-NLS-2$
    subsystems.get(Long.valueOf(id)).setProperties(props);
  }

  synchronized void uninstall(long id) {
    if (subsystem(id) == 0) {
      throw new Agent.Failure(-20001, "The root subsystem cannot be uninstalled"); //$NON-NLS-1$
    }
    subsystems.remove(Long.valueOf(id)).unregister();
    properties.remove(Long.valueOf(id));
  }

  private long subsystem(long id) {
    if (!subsystems.containsKey(Long.valueOf(id))) {
      throw new Agent.Failure(-20001, "No subsystem " + id); //$NON-NLS-1$
    }
    return id;
  }

  private long register(String symbolicName, String version, String type, String state) {
    long id = subsystems.isEmpty() ? 0 : ++lastId;
    Hashtable<String, Object> props = Agent.table("subsystem.id", Long.valueOf(id), "subsystem.symbolicName", symbolicName, //$NON-NLS-1$ //$NON-NLS-2$
        "subsystem.version", version, "subsystem.type", type, "subsystem.state", state); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    // A service factory, as the Subsystem class itself is not in this framework.
    ServiceFactory<Object> factory = new ServiceFactory<Object>() {
      public Object getService(Bundle bundle, ServiceRegistration<Object> registration) {
        return null;
      }

      public void ungetService(Bundle bundle, ServiceRegistration<Object> registration, Object service) {
      }
    };
    subsystems.put(Long.valueOf(id), context.registerService(SUBSYSTEM, factory, props));
    properties.put(Long.valueOf(id), props);
    return id;
  }

  private static String header(Manifest manifest, String name, String fallback) {
    String value = manifest != null ? manifest.getMainAttributes().getValue(name) : null;
    return value != null ? value : fallback;
  }

}

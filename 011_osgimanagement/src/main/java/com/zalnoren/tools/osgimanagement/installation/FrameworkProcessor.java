/*
 * Installs items on connected frameworks. getInstallationTargets offers one target per connected
 * framework. processInstallationItems either prepares the items first (for example signs them) or
 * takes them as they are. install sends each item to the registered extension that supports its
 * MIME type with the highest non-negative priority, or else to the plain bundle path. Bundles are
 * installed or updated through the device's deployment manager and started once all are in, then
 * each extension processes its group, and every failure is gathered in one MultiStatus.
 */
package com.zalnoren.tools.osgimanagement.installation;

import com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;
import com.zalnoren.tools.iagent.client.DeploymentManager;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.RemotePackage;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;
import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;
import com.zalnoren.tools.osgimanagement.internal.images.ImageHolder;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

/**
 * Installs items on the connected frameworks: bundles through the framework's deployment manager, other items through
 * the {@link FrameworkProcessorExtension} that gives them the highest priority.
 * <p>
 * Installation properties: <code>auto_start_items</code> and <code>auto_update_items</code> (Boolean; when absent, the
 * preferences <code>autostart_after_install</code> and <code>auto_update_bundles_on_install</code> of this plug-in),
 * <code>dont_start</code> (the items not to start) and <code>signing_certificates</code>.
 */
public final class FrameworkProcessor extends AbstractInstallationItemProcessor {

  /**
   * Always listed first by getSupportedMimeTypes.
   */
  public static final String MIME_JAR = "application/java-archive"; //$NON-NLS-1$

  /**
   * When false, getExtensions returns an empty list, so install routes every item to installBundle
   * and only MIME_JAR is reported as supported.
   */
  private boolean useAdditionalProcessors = true;

  public FrameworkProcessor() {
    // Sets the testing_supported entry in the properties map inherited from the base class.
    properties.put("testing_supported", Boolean.TRUE); //$NON-NLS-1$
  }

  /**
   * @param use <code>false</code> to install every item as a bundle
   */
  public void setUseAdditionalProcessors(boolean use) {
    useAdditionalProcessors = use;
  }

  public String getGeneralTargetName() {
    return "Frameworks"; //$NON-NLS-1$
  }

  public ImageDescriptor getGeneralTargetImageDescriptor() {
    return ImageHolder.getImageDescriptor("server.gif"); //$NON-NLS-1$
  }

  public InstallationTarget[] getInstallationTargets() {
    // Frameworks that are not connected are left out, so the array is empty when nothing is
    // connected.
    List<InstallationTarget> targets = new ArrayList<InstallationTarget>();
    for (Framework fw : FrameworksRoot.getDefault().getFrameworks()) {
      if (fw.isConnected()) {
        targets.add(new FrameworkTarget(fw));
      }
    }
    return targets.toArray(new InstallationTarget[targets.size()]);
  }

  public String[] getSupportedMimeTypes() {
    // A LinkedHashSet keeps MIME_JAR first and drops types that several extensions share; two
    // extensions naming the same type yield it once.
    Set<String> types = new LinkedHashSet<String>();
    types.add(MIME_JAR);
    for (FrameworkProcessorExtension extension : getExtensions()) {
      types.addAll(Arrays.asList(extension.getSupportedMimeTypes()));
    }
    return types.toArray(new String[types.size()]);
  }

  /**
   * Installs items that the caller has prepared.
   */
  public IStatus processInstallationItems(InstallationItem[] items, Map args, InstallationTarget target,
      IProgressMonitor monitor) {
    // The target must be a FrameworkTarget from getInstallationTargets or the cast fails; the
    // installed packages go into a list nobody reads.
    return install(items, args, ((FrameworkTarget) target).getFramework(), new ArrayList<RemotePackage>(), monitor);
  }

  /**
   * Prepares the items with the properties (e.g. signs them) and installs them.
   * 
   * @param installed the list the installed packages are added to
   */
  public IStatus processInstallationItems(InstallationItem[] items, Map args, InstallationTarget target,
      List<RemotePackage> installed, IProgressMonitor monitor) {
    // Two units: one for preparing, one for installing.
    SubMonitor sub = SubMonitor.convert(monitor, 2);
    IStatus status = prepareItems(items, args, sub.newChild(1));
    // A failed or cancelled preparation returns before anything reaches the device, while warnings
    // still go on to install.
    if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
      return status;
    }
    return install(items, args, ((FrameworkTarget) target).getFramework(), installed, sub.newChild(1));
  }

  private IStatus install(InstallationItem[] items, Map args, Framework fw, List<RemotePackage> installed,
      IProgressMonitor monitor) {
    List<InstallationItem> bundles = new ArrayList<InstallationItem>();
    Map<FrameworkProcessorExtension, List<InstallationItem>> byExtension =
        new LinkedHashMap<FrameworkProcessorExtension, List<InstallationItem>>();
    List<FrameworkProcessorExtension> extensions = getExtensions();
    for (InstallationItem item : items) {
      // priority starts at -1, so only an extension with priority 0 or higher can win, and since
      // the comparison is strict a tie keeps the earlier extension; for example priorities 2, 5, 5
      // choose the second extension.
      FrameworkProcessorExtension chosen = null;
      int priority = -1;
      for (FrameworkProcessorExtension extension : extensions) {
        if (Arrays.asList(extension.getSupportedMimeTypes()).contains(item.getMimeType())
            && extension.getPriority(item) > priority) {
          chosen = extension;
          priority = extension.getPriority(item);
        }
      }
      // Items no extension claims, whatever their MIME type, are installed as bundles.
      if (chosen == null) {
        bundles.add(item);
      } else {
        // The LinkedHashMap keeps the extension groups in the order they first claimed an item.
        byExtension.computeIfAbsent(chosen, k -> new ArrayList<InstallationItem>()).add(item);
      }
    }
    // One unit per bundle and one per extension group; for example 3 bundles and 2 groups make 5.
    SubMonitor sub = SubMonitor.convert(monitor, bundles.size() + byExtension.size());
    MultiStatus result = new MultiStatus(FrameworkPlugin.PLUGIN_ID, 0,
        NLS.bind("Installation on {0}", fw.getName()), null); //$NON-NLS-1$
    // Started only when all are installed, so an importer finds its exporter whatever the order of the items.
    Map<InstallationItem, RemoteBundle> toStart = new LinkedHashMap<InstallationItem, RemoteBundle>();
    // Membership is tested with contains, so the collection must hold these item objects or items
    // equal to them.
    Collection dontStart = (Collection) args.get("dont_start"); //$NON-NLS-1$
    boolean autoStart = isSet(args, "auto_start_items", "autostart_after_install"); //$NON-NLS-1$ //$NON-NLS-2$
    for (InstallationItem item : bundles) {
      // Cancelling returns CANCEL_STATUS at once and drops the errors gathered so far; bundles
      // already installed stay installed, and the collected ones are never started.
      if (sub.isCanceled()) {
        return Status.CANCEL_STATUS;
      }
      sub.subTask(item.getName());
      try {
        RemoteBundle bundle = installBundle(item, args, fw);
        // Gets the bundle whether it was newly installed or updated.
        installed.add(bundle);
        // Fragments are skipped, since an OSGi fragment cannot be started on its own.
        if (autoStart && (dontStart == null || !dontStart.contains(item))
            && (bundle.getType() & RemoteBundle.BUNDLE_TYPE_FRAGMENT) == 0) {
          toStart.put(item, bundle);
        }
      } catch (IAgentException | IOException | CoreException e) {
        // The failure is recorded and the loop goes on, so one bad item does not stop the rest.
        result.add(Util.newStatus(IStatus.ERROR,
            NLS.bind("Failed to install {0}: {1}", item.getName(), e.getMessage()), e)); //$NON-NLS-1$
      }
      sub.worked(1);
    }
    for (Map.Entry<InstallationItem, RemoteBundle> entry : toStart.entrySet()) {
      try {
        // Starts in installation order; a start failure is reported with the same message as an
        // install failure.
        entry.getValue().start(0);
      } catch (IAgentException e) {
        result.add(Util.newStatus(IStatus.ERROR,
            NLS.bind("Failed to install {0}: {1}", entry.getKey().getName(), e.getMessage()), e)); //$NON-NLS-1$
      }
    }
    // Extension groups run only after all bundles are installed and started.
    for (Map.Entry<FrameworkProcessorExtension, List<InstallationItem>> entry : byExtension.entrySet()) {
      if (sub.isCanceled()) {
        return Status.CANCEL_STATUS;
      }
      try {
        // false means the framework lacks support for the group, which becomes a warning rather
        // than an error.
        if (!entry.getKey().processItems(entry.getValue(), installed, args, fw, sub.newChild(1))) {
          result.add(Util.newStatus(IStatus.WARNING,
              NLS.bind("{0} is not available on {1}", entry.getKey().getName(), fw.getName()), null)); //$NON-NLS-1$
        }
      } catch (CoreException e) {
        result.add(e.getStatus());
      }
    }
    // Returns OK_STATUS when no child was added; otherwise the MultiStatus carries the severity of
    // its worst child.
    return result.isOK() ? Status.OK_STATUS : result;
  }

  private static RemoteBundle installBundle(InstallationItem item, Map args, Framework fw)
      throws IAgentException, IOException, CoreException {
    DeviceConnector connector = fw.getConnector();
    // A framework without a connection fails only this item, as a CoreException that install
    // records.
    if (connector == null) {
      throw Util.newException(IStatus.ERROR, NLS.bind("{0} is not connected", fw.getName()), null); //$NON-NLS-1$
    }
    DeploymentManager deployment = connector.getDeploymentManager();
    RemoteBundle bundle = null;
    // The manifest is read only when auto-update is on; otherwise symbolicName stays null and the
    // bundle is always newly installed.
    String symbolicName = isSet(args, "auto_update_items", "auto_update_bundles_on_install") //$NON-NLS-1$ //$NON-NLS-2$
        ? getSymbolicName(item) : null;
    if (symbolicName != null) {
      RemoteBundle[] found = deployment.getBundles(symbolicName, null);
      if (found != null && found.length > 0) {
        // With several matches, the first one the device returns is updated.
        bundle = found[0];
      }
    }
    // getSymbolicName has already opened and closed its own stream, so each call to
    // item.getInputStream must give a new stream from the start.
    InputStream in = item.getInputStream();
    try {
      if (bundle != null) {
        bundle.update(in);
      } else {
        bundle = deployment.installBundle(item.getName(), in);
      }
    } finally {
      // Closed whether the update or install succeeds or throws.
      in.close();
    }
    return bundle;
  }

  /**
   * @return the value of the property or, when it is absent, of the preference
   */
  private static boolean isSet(Map args, String property, String preference) {
    Object value = args.get(property);
    // Only a Boolean counts; a value of another type, such as the string "true", falls back to the
    // preference.
    if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue();
    }
    // The preference is false when it is set in no scope.
    return Platform.getPreferencesService().getBoolean(FrameworkPlugin.PLUGIN_ID, preference, false, null);
  }

  private static String getSymbolicName(InstallationItem item) throws IOException {
    try (JarInputStream jar = new JarInputStream(item.getInputStream())) {
      Manifest manifest = jar.getManifest();
      // A jar with no manifest or no Bundle-SymbolicName header yields null, which turns off
      // updating for that item.
      String name = manifest != null ? manifest.getMainAttributes().getValue("Bundle-SymbolicName") : null; //$NON-NLS-1$
      // Drops manifest directives; for example "com.example.foo;singleton:=true" gives
      // "com.example.foo".
      return name != null ? name.split(";")[0].trim() : null; //$NON-NLS-1$
    }
  }

  private List<FrameworkProcessorExtension> getExtensions() {
    if (!useAdditionalProcessors) {
      return new ArrayList<FrameworkProcessorExtension>();
    }
    // New extension objects are created on each call, so install and getSupportedMimeTypes each
    // work with their own instances.
    return FrameworkPlugin.createExtensions("frameworkProcessors", "processor", null, //$NON-NLS-1$ //$NON-NLS-2$
        FrameworkProcessorExtension.class);
  }
}

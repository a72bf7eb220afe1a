/*
 * Installs PAR items on a framework through the device's application management agent, asking the
 * user which already-installed applications should be updated. processItems reads the auto-start
 * and auto-update flags and fetches the installed applications. It keys the items by content ID
 * and matches those IDs against installed service IDs. Matches are either all updated
 * (auto-update) or offered in InstallPARDialog, and items the user unchecks are dropped. Each
 * remaining item goes through processItem, which streams it to the agent's install call. Packages
 * that were not updates are appended to the caller's installed list.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ui.ArrayTreeContentProvider;
import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemotePackage;
import com.zalnoren.tools.iagent.client.mprm.appmanagement.MPRMAppManagementAgent;
import com.zalnoren.tools.iagent.client.mprm.appmanagement.ServiceApplication;
import com.zalnoren.tools.osgimanagement.installation.FrameworkProcessorExtension;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

/**
 * Provides custom PAR processing capabilities for framework installations.
 */
public final class PARProcessor implements FrameworkProcessorExtension {

  public static final String[] SUPPORTED_MIME_TYPES = new String[]{"application/java-archive"};
  
  public String[] getSupportedMimeTypes() {
    return SUPPORTED_MIME_TYPES;
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return NLSMessages.ParProcessor_Name;
  }

  /**
   * {@inheritDoc}
   */
  public int getPriority(final InstallationItem aItem) {
    // Only ParItem instances get priority 10, and any other item gets -1; processItems casts every
    // item it receives to ParItem.
    if (aItem instanceof ParItem) {
      return 10;
    }
    return -1;
  }

  /**
   * {@inheritDoc}
   */
  public Image getImage() {
    return UIImage.getImage("icons/obj16/par_obj.gif");
  }

  /**
   * {@inheritDoc}
   */
  public boolean processItems(final List<InstallationItem> aItems, List<RemotePackage> aInstalled, final Map aPreparationProps,
                              final Framework aFramework, final IProgressMonitor aMonitor) throws CoreException {
    // The 100 units are split 10 for fetching installed applications, 20 for grouping items by
    // content ID and 70 for installing.
    final SubMonitor sub = SubMonitor.convert(aMonitor, 100);
    sub.setTaskName(NLSMessages.ParProcessor_Retrieve_Installed_Applications);
    boolean autoStart = false;
    boolean autoUpdate = false;

    // A missing flag stays false; a present value must be a Boolean or the cast throws.
    if (aPreparationProps.get("auto_start_items") != null) {
      autoStart = ((Boolean)aPreparationProps.get("auto_start_items")).booleanValue();
    }
    if (aPreparationProps.get("auto_update_items") != null) {
      autoUpdate = ((Boolean)aPreparationProps.get("auto_update_items")).booleanValue();
    }

    try {
      MPRMAppManagementAgent agent = null;
      // This CoreException is not caught by the IAgentException handler below, so it reaches the
      // caller directly.
      DeviceConnector connector = aFramework.getConnector();
      if (connector == null) {
        throw Activator.newCoreException(NLSMessages.ParProcessor_Mgmt_Agent_Not_Avail, null);
      }
      agent = (MPRMAppManagementAgent)connector.getManager(MPRMAppManagementAgent.class.getName());
      final ServiceApplication[] installedApps = agent.getInstalledApplications();
      sub.worked(10);

      // Check for duplications
      sub.setTaskName(NLSMessages.ParProcessor_Parsing_PAR_Items);
      // Keyed by content ID in item order. A later item with the same content ID keeps the first
      // one's position but replaces its item, so a duplicated ID is installed once, from the last
      // item.
      final Map<String, InstallationItem> contentIDs = new LinkedHashMap<String, InstallationItem>(aItems.size(), 1);
      for (final InstallationItem item : aItems) {
        contentIDs.put(((ParItem)item).getCotentID(), item);
      }
      sub.worked(20);

      // Service IDs chosen for update; their items are still installed but are not added to
      // aInstalled.
      final Set<String> sAppsForUpdate = new HashSet<String>(0, 1);
      // Get services to be updated from the user
      if (installedApps != null) {
        final List<ServiceApplication> installedServiceApps = new ArrayList<ServiceApplication>();
        for (final ServiceApplication serviceApp : installedApps) {
          // An installed application counts as a duplicate when its service ID equals an item's
          // content ID.
          if (contentIDs.containsKey(serviceApp.getServiceID())) {
            installedServiceApps.add(serviceApp);
          }
        }
        if (!installedServiceApps.isEmpty()) {
          final List<ServiceApplication> appsForUpdate = new ArrayList<ServiceApplication>();
          if (autoUpdate) {
            appsForUpdate.addAll(installedServiceApps);
          } else {
            // The dialog is passed to Activator.sync as a Runnable; its outcome reaches this code
            // only through appsForUpdate, contentIDs and the monitor's cancel flag.
            Activator.sync(new Runnable() {
              public void run() {
                final Shell wbShell = UIUtils.getActiveWorkbenchShell();
                // With no usable workbench shell the run is cancelled instead of installing
                // duplicates without asking.
                if (wbShell == null || wbShell.isDisposed()) {
                  aMonitor.setCanceled(true);
                  return;
                }
                final InstallPARDialog dlg = new InstallPARDialog(wbShell, installedServiceApps);
                if (dlg.open() == Window.OK) {
                  appsForUpdate.addAll(dlg.getServiceApplicationsForUpdate());

                  // What remains are the duplicates the user unchecked, and their items are
                  // removed so they are neither installed nor updated. Example: installed A and B
                  // both match and only A stays checked; B's item is dropped, and A's item is
                  // installed and counted as an update.
                  installedServiceApps.removeAll(appsForUpdate);
                  // Remove from the installable list with this selection
                  for (ServiceApplication serviceApp : installedServiceApps) {
                    contentIDs.remove(serviceApp.getServiceID());
                  }
                } else {
                  // Cancelling or closing the dialog cancels the whole processing.
                  aMonitor.setCanceled(true);
                }
              }

            });
          }
          // A cancelled run returns true, the same as success, with nothing installed.
          if (aMonitor.isCanceled()) {
            return true;
          }
          for (ServiceApplication serviceApp : appsForUpdate) {
            sAppsForUpdate.add(serviceApp.getServiceID());
          }
        }
      }
      // Also catches a monitor cancelled elsewhere when no dialog was shown.
      if (aMonitor.isCanceled()) {
        return true;
      }

      if (!contentIDs.isEmpty()) {
        sub.setTaskName(NLSMessages.ParProcessor_Installing_PAR_Applications);
        // Each remaining item gets one tick of the 70-unit slice.
        final SubMonitor processMonitor = SubMonitor.convert(sub.newChild(70), contentIDs.size());
        for (final Map.Entry<String, InstallationItem> entry : contentIDs.entrySet()) {
          // A failure here throws CoreException, which ends the loop; packages installed earlier
          // are already in aInstalled.
          RemotePackage installedApp = processItem(entry.getValue(), autoStart, agent, processMonitor.newChild(1));
          // Updated applications are installed again but not reported as newly installed packages.
          if (!sAppsForUpdate.contains(entry.getKey())) {
            aInstalled.add(installedApp);
          }

          // Stop on cancel
          if (processMonitor.isCanceled()) {
            // Cancellation is checked only after an item finishes, so the item in progress always
            // completes; a cancel here still returns true below.
            break;
          }
        }
      }
    } catch (final IAgentException e) {
      // Error code -5010 and the agent-not-available code become a warning and a false result;
      // every other agent error becomes a CoreException.
      if (e.getErrorCode() != -5010
          && e.getErrorCode() != MPRMAppManagementAgent.ERROR_MGMT_AGENT_NOT_AVAILABLE) {
        throw Activator.newCoreException(e.getMessage(), e);
      }
      Activator.warning(NLSMessages.ParProcessor_Mgmt_Agent_Not_Avail, null);
      return false;
    }
    
    aMonitor.done();

    return true;
  }

  /**
   * Buffers the item's stream and hands it to the agent's install with the auto-start flag,
   * wrapping agent and I/O errors in CoreException. The finally block closes the stream and marks
   * this item's progress done on both success and failure.
   */
  private final static RemotePackage processItem(final InstallationItem aItem, final boolean aAutoStart, final MPRMAppManagementAgent aAgent,
                                                 final IProgressMonitor aMonitor) throws CoreException {
    InputStream input = null;
    try {
      input = aItem.getInputStream();
      return aAgent.install(new BufferedInputStream(input), aAutoStart);
    } catch (final IAgentException e) {
      throw Activator.newCoreException(e.getMessage(), e);
    } catch (final IOException e) {
      throw Activator.newCoreException(e.getMessage(), e);
    } finally {
      FileUtils.close(new Closeable[] {input});
      aMonitor.done();
    }
  }

  /**
   * Checkbox tree of the duplicate installed applications, all checked at start, so pressing OK
   * without changes updates every one.
   */
  private static final class InstallPARDialog extends CheckedTreeSelectionDialog {

    public InstallPARDialog(final Shell aParent, final List<ServiceApplication> aInstalledApps) {
      super(aParent, new ServiceApplicationLabelProvider(), new ArrayTreeContentProvider());

      setTitle(NLSMessages.ParProcessor_Duplicated_Applications);
      setMessage(NLSMessages.ParProcessor_Select_PARS_For_Update);

      // The same array is used as input and as initial selection, so every entry starts checked.
      final ServiceApplication[] serviceApps = aInstalledApps.toArray(new ServiceApplication[aInstalledApps.size()]);
      setInput(serviceApps);
      setInitialSelections(serviceApps);
    }

    /**
     * Converts the checked result to a typed list; a null result gives an empty list.
     */
    List<ServiceApplication> getServiceApplicationsForUpdate() {
      final Object[] selected = getResult();
      final List<ServiceApplication> apps = new ArrayList<ServiceApplication>(selected != null ? selected.length : 0);
      if (selected != null) {
        for (Object app : selected) {
          apps.add((ServiceApplication)app);
        }
      }
      return apps;
    }

    /**
     * Hides the tree's grid lines and otherwise keeps the viewer from the superclass.
     */
    protected CheckboxTreeViewer createTreeViewer(final Composite aParent) {
      final CheckboxTreeViewer viewer = super.createTreeViewer(aParent);
      final Tree control = (Tree)viewer.getControl();
      control.setLinesVisible(false);

      return viewer;
    }
  }

  /**
   * Shows each element by its service ID with the PAR icon; elements must be ServiceApplication
   * instances.
   */
  private static final class ServiceApplicationLabelProvider extends LabelProvider {

    public Image getImage(final Object aElement) {
      return UIImage.getImage("icons/obj16/par_obj.gif");
    }

    public String getText(final Object aElement) {
      final ServiceApplication serviceApp = (ServiceApplication)aElement;
      return serviceApp.getServiceID();
    }
  }
}

/*
 * Keeps the PDE target platform service in step with the target definitions loaded for the current
 * builder runtime. init loads the definitions, opens a tracker for ITargetPlatformService and
 * subscribes to builder events; dispose undoes both. When the service appears, addingService
 * registers every definition and may offer to make an active one the workspace target. A builder
 * event of type 1 makes handle unregister the old definitions, reload them for the new runtime and
 * register them again. Making a target the default either loads it at once or first asks the user
 * on the UI thread.
 */
package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.event.ImageBuilderEvent;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.pde.core.plugin.TargetPlatform;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public final class TargetPlatformsManagerUI implements TPManager,
                                                       ServiceTrackerCustomizer<ITargetPlatformService, ITargetPlatformService>
{

  /**
   * Runtime location that tpInfos was loaded for; handle replaces it.
   */
  private String                                                      runtime;

  /**
   * Reassigned in handle, so a list got earlier from getTpInfos may be stale.
   */
  private List<TPInfo>                                                tpInfos;

  private BundleContext                                               bc;

  private ServiceTracker<ITargetPlatformService, ITargetPlatformService> tracker;

  public TargetPlatformsManagerUI()
  {
    super();
  }

  /**
   * Must run before the other methods, which read bc, tpInfos and tracker. Opening the tracker can
   * call addingService at once when the service already exists, so tpInfos is loaded first.
   */
  public void init(BundleContext ctx)
  {
    this.bc = ctx;
    this.runtime = BuilderCore.getCurrentRuntimeLocation();
    this.tpInfos = Activator.loadTpDefinitions(this.runtime);
    this.tracker = new ServiceTracker<ITargetPlatformService, ITargetPlatformService>(this.bc,
                                                                                     ITargetPlatformService.class.getName(),
                                                                                     this);
    this.tracker.open();
    BuilderCore.addImageBuilderListener(this);
  }

  public void dispose()
  {
    BuilderCore.removeImageBuilderListener(this);
    this.tracker.close();
  }

  public List<TPInfo> getTpInfos()
  {
    return this.tpInfos;
  }

  public ITargetPlatformService getTpService()
  {
    // Null when no service is currently tracked.
    return this.tracker.getService();
  }

  public void modifiedService(ServiceReference<ITargetPlatformService> reference,
                              ITargetPlatformService service)
  {
  }

  public void removedService(ServiceReference<ITargetPlatformService> reference,
                             ITargetPlatformService service)
  {
    // Releases the reference taken by bc.getService in addingService.
    this.bc.ungetService(reference);
  }

  public ITargetPlatformService addingService(ServiceReference<ITargetPlatformService> reference)
  {
    ITargetPlatformService service = this.bc.getService(reference);
    // Returning null tells the tracker not to track this reference.
    if (service == null) {
      return service;
    }

    ITargetHandle workspaceTargetHandle = null;
    try {
      // On failure workspaceTargetHandle stays null, so no definition counts as the workspace's
      // current target.
      workspaceTargetHandle = service.getWorkspaceTargetHandle();
    } catch (CoreException e) {
      // no default workspace target platform will be set
    }

    TPInfo wsDefault = null;
    // Finds the definition whose handle equals the workspace target; with several matches the last
    // one wins.
    for (TPInfo tpi: this.tpInfos) {
      ITargetHandle targetHandle = Activator.findHandle(service, tpi);
      if ((workspaceTargetHandle != null) && workspaceTargetHandle.equals(targetHandle)) {
        wsDefault = tpi;
      }
    }

    TPInfo runtimeDefault = null;
    for (TPInfo platform: this.tpInfos) {
      if (platform.isActive()) {
        runtimeDefault = platform;
      }
    }

    // Example: if the active definition already is the workspace target, runtimeDefault equals
    // wsDefault and nothing is offered; with no active definition nothing is offered either.
    // Otherwise each active definition is registered with the default flag but without force, so
    // the user is asked.
    boolean setAsDefault = (runtimeDefault != null) && (runtimeDefault != wsDefault);
    for (TPInfo tpInfo: this.tpInfos) {
      registerTp(service, tpInfo, setAsDefault && tpInfo.isActive(), false);
    }

    return service;
  }

  public void handle(ImageBuilderEvent event)
  {
    // Only events of type 1 are acted on; their newValue is read as the new runtime location.
    if (event.type != 1) {
      return;
    }

    this.runtime = (String) event.newValue;
    ITargetPlatformService service = this.tracker.getService();
    // Without a service, runtime is updated but tpInfos keeps the old definitions.
    if (service == null) {
      return;
    }

    ITargetHandle workspaceTargetHandle = null;
    try {
      workspaceTargetHandle = service.getWorkspaceTargetHandle();
    } catch (CoreException e) {
      // doesn't bother us
    }

    String defaultTargetName = null;
    for (TPInfo platform: this.tpInfos) {
      // Unregisters each old definition and remembers the symbolic name of the one that was the
      // workspace target.
      ITargetHandle targetHandle = Activator.unregisterTp(service, platform);
      if ((targetHandle != null) && targetHandle.equals(workspaceTargetHandle)) {
        defaultTargetName = platform.getSymName();
      }
    }

    this.tpInfos = Activator.loadTpDefinitions(this.runtime);
    // force becomes true only when a reloaded active definition has that same symbolic name; the
    // switch then happens without a prompt, otherwise each active definition is offered through
    // the dialog.
    boolean force = false;
    if (defaultTargetName != null) {
      for (TPInfo platform: this.tpInfos) {
        if (platform.isActive() && defaultTargetName.equals(platform.getSymName())) {
          force = true;
        }
      }
    }

    for (TPInfo tpInfo: this.tpInfos) {
      registerTp(service, tpInfo, tpInfo.isActive(), force);
    }
  }

  private static void registerTp(final ITargetPlatformService service,
                                 final TPInfo tpInfo,
                                 boolean setAsDefault,
                                 boolean force)
  {
    if (service == null) {
      return;
    }

    try {
      File tpFile = tpInfo.getTargetFile();
      // A missing or dirty target file is regenerated before the handle is looked up by the file's
      // URI.
      if (!tpFile.exists() || tpInfo.isDirty()) {
        tpFile = TargetFileGenerator.generate(tpInfo);
      }
      ITargetHandle handle = service.getTarget(tpFile.toURI());
      if (setAsDefault) {
        TargetPlatform.getLocation();
        setDefaultTp(handle, tpInfo, force);
      }
    } catch (Exception e) {
      // Errors are logged and not rethrown, so the caller's loop goes on with the next definition.
      Activator.error("Failed to save target definition", e); //$NON-NLS-1$
    }
  }

  private static void setDefaultTp(final ITargetHandle handle, final TPInfo info, boolean force)
  {
    // Loads at once on the calling thread, with no dialog.
    if (force) {
      //plain set the new default target
      loadTargetDefinition(info, handle);
      return;
    }
    //ask for confirmation
    final Display display = PlatformUI.getWorkbench().getDisplay();
    if (display.isDisposed()) {
      return;
    }
    display.asyncExec(new Runnable()
    {

      public void run()
      {
        Shell shell = display.getActiveShell();
        if (shell == null || shell.isDisposed()) {
          return;
        }
        MessageDialog dialog = new MessageDialog(shell,
                                                 NLSMessages.DefaultTP_title,
                                                 null,
                                                 NLSMessages.DefaultTP_message,
                                                 MessageDialog.QUESTION,
                                                 new String[] { NLSMessages.DefaultTP_switch, NLSMessages.DefaultTP_skip },
                                                 0);
        // index 0 is the "switch" button
        if (dialog.open() == 0) {
          loadTargetDefinition(info, handle);
        }
      }
    });
  }

  private static void loadTargetDefinition(TPInfo tpInfo, ITargetHandle target)
  {
    try {
      // Resolves the definition from the handle and schedules its load as a background job; if it
      // cannot be resolved, the CoreException is logged.
      LoadTargetDefinitionJob.load(target.getTargetDefinition(), new SetupLastModified(tpInfo));
    } catch (CoreException e) {
      Activator.error(e.getMessage(), e);
    }
  }
}

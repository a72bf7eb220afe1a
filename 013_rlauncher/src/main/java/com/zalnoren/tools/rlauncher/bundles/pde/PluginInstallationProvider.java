/*
 * Turns a plug-in project or plug-in model into an installation item of the jar MIME type.
 * getModel accepts an open project that the plug-in registry knows, or a model with a workspace
 * resource or an install location; isCapable asks the same question. A workspace model becomes a
 * PluginItem whose jar is exported into a new temporary folder on each prepare and removed on
 * dispose. A target model becomes a plain file item on its install location, when that location is
 * a file.
 */
package com.zalnoren.tools.rlauncher.bundles.pde;

import com.zalnoren.tools.common.export.PluginExportManager;
import com.zalnoren.tools.common.ui.installation.BaseFileItem;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationItemProvider;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.internal.ui.PDEPluginImages;

/**
 * Gives the jar of a plug-in (its model or its project) as an installation item: a workspace plug-in is exported when
 * the item is prepared, a target platform plug-in is its jar.
 */
@SuppressWarnings("restriction")
public final class PluginInstallationProvider implements InstallationItemProvider {

  public boolean isCapable(Object resource) {
    return getModel(resource) != null;
  }

  public InstallationItem getInstallationItem(Object resource) {
    IPluginModelBase model = getModel(resource);
    if (model == null) {
      return null;
    }
    // A model with an underlying resource lives in the workspace, so it has no jar until it is
    // exported.
    if (model.getUnderlyingResource() != null) {
      return new PluginItem(model);
    }
    File jar = new File(model.getInstallLocation());
    // An install location that is a directory, or that does not exist, gives no item.
    return jar.isFile() ? new BaseFileItem(jar, AbstractBundle.MIME_JAR) : null;
  }

  public void init(IConfigurationElement element) {
  }

  public String getName() {
    return "Plug-ins"; //$NON-NLS-1$
  }

  public ImageDescriptor getImageDescriptor() {
    return PDEPluginImages.DESC_PLUGIN_OBJ;
  }

  private static IPluginModelBase getModel(Object resource) {
    if (resource instanceof IProject) {
      // A closed project gives no model, so isCapable is false for it.
      return ((IProject) resource).isOpen() ? PluginRegistry.findModel((IProject) resource) : null;
    }
    if (resource instanceof IPluginModelBase) {
      IPluginModelBase model = (IPluginModelBase) resource;
      // A model with neither a workspace resource nor an install location is refused.
      return model.getUnderlyingResource() != null || model.getInstallLocation() != null ? model : null;
    }
    return null;
  }

  /**
   * A workspace plug-in, exported into a temporary folder when it is prepared.
   */
  private static final class PluginItem extends BaseFileItem {

    private final IPluginModelBase model;
    private PluginExportManager exporter;
    private File dir;

    PluginItem(IPluginModelBase model) {
      // The base file stays null until prepare has exported the jar.
      super(null, AbstractBundle.MIME_JAR);
      this.model = model;
    }

    public IStatus prepare(IProgressMonitor monitor, Map properties) {
      // Two units of work: the export, then the base class's prepare on the exported jar.
      SubMonitor sub = SubMonitor.convert(monitor, 2);
      // Any earlier export is disposed first, so a second prepare starts from a new folder.
      dispose();
      try {
        dir = Files.createTempDirectory("rlauncher").toFile(); //$NON-NLS-1$
        exporter = PluginExportManager.create();
        exporter.addBundle(model);
        IStatus status = exporter.export(dir.getPath(), sub.newChild(1));
        if (!status.isOK()) {
          // The exporter and folder are already set here, so a later dispose still cleans them up.
          return status;
        }
      } catch (CoreException e) {
        return e.getStatus();
      } catch (IOException e) {
        return RLauncherPlugin.newStatus(IStatus.ERROR, e.getMessage(), e);
      }
      // The jar's path comes from the exporter, and the base class then prepares that file.
      baseFile = new File(exporter.getLocation(model));
      return super.prepare(sub.newChild(1), properties);
    }

    public String getName() {
      // Before prepare, or after dispose, there is no file, so the plug-in id is shown instead.
      return baseFile != null ? baseFile.getName() : model.getPluginBase().getId();
    }

    public void dispose() {
      super.dispose();
      // The base file is cleared only when an export existed, which also ends the use of the
      // exported jar.
      if (exporter != null) {
        exporter.dispose(true);
        dir.delete();
        exporter = null;
        baseFile = null;
      }
    }
  }
}

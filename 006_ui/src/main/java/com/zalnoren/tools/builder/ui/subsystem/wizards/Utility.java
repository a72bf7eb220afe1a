/*
 * Static helpers that open an editor for a manifest header element and give each wizard its own
 * dialog settings. The element's type attribute picks the route: subsystem types resolve to a
 * workspace project whose subsystem.xml is opened, and anything else resolves to a PDE plugin
 * model opened in the manifest editor.
 */
package com.zalnoren.tools.builder.ui.subsystem.wizards;

import com.zalnoren.tools.builder.core.subsystem.model.RequiredBundleElement;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.PDEUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.ui.editor.plugin.ManifestEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.osgi.framework.VersionRange;

public final class Utility {

  private Utility() {
    super();
  }

  /**
   * type defaults to "osgi.bundle"; the deployed-version attribute, which may be null, is passed
   * on as an exact version string.
   */
  public static void openDeployedElementEditor(SimpleManifestHeader element) {
    String type = element.getAttribute("type"); //$NON-NLS-1$
    if (type == null) {
      type = "osgi.bundle"; //$NON-NLS-1$
    }

    String version = element.getAttribute("deployed-version"); //$NON-NLS-1$

    if (SubsystemUtil.isSubsystem(type)) {
      IProject project = SubsystemUtil.findProject(element.getValue(), type, version);
      Utility.openEditor(project);
    } else {
      IPluginModelBase plugin = PDEUtils.findBundle(element.getValue(), version);
      Utility.openEditor(plugin);
    }
  }

  /**
   * The version attribute is parsed as an OSGi range. Subsystems use only its left endpoint, e.g.
   * "[1.0,2.0)" gives "1.0.0", while bundles are looked up with the whole range. A malformed range
   * throws IllegalArgumentException, which is caught, so no editor opens.
   */
  public static void openContentElementEditor(SimpleManifestHeader element, String defType) {
    String type = element.getAttribute("type"); //$NON-NLS-1$
    if (type == null) {
      type = defType;
    }

    try {
      VersionRange range = null;
      String attr = element.getAttribute("version"); //$NON-NLS-1$
      if (attr != null) {
        range = new VersionRange(attr);
      }

      if (SubsystemUtil.isSubsystem(type)) {
        String version = null;
        if (range != null) {
          version = range.getLeft().toString();
        }

        IProject project = SubsystemUtil.findProject(element.getValue(), type, version);
        Utility.openEditor(project);
      } else {
        IPluginModelBase plugin = PDEUtils.findBundle(element.getValue(), range);
        Utility.openEditor(plugin);
      }
    } catch (IllegalArgumentException iex) {

    }
  }

  public static void openEditor(RequiredBundleElement element) {
    try {
      IPluginModelBase plugin = PDEUtils.findBundle(element.getValue(), element.getVersion());
      Utility.openEditor(plugin);
    } catch (IllegalArgumentException iex) {
      // noop
    }
  }

  /**
   * A null plugin, e.g. from a failed lookup, is ignored.
   */
  public static void openEditor(IPluginModelBase plugin) {
    if (plugin == null) {
      return;
    }
    ManifestEditor.openPluginEditor(plugin);
  }

  /**
   * Only a project that exists and has subsystem.xml at its root is opened. The UI work runs later
   * through Activator.async. If there is no active page, nothing happens; otherwise the file is
   * first revealed in the active part when that part supports it, and a failure to open the editor
   * shows an error dialog.
   */
  public static void openEditor(IProject project) {
    if ((project == null) || !project.exists()) {
      return;
    }

    final IFile file = project.getFile("/subsystem.xml"); //$NON-NLS-1$
    if (!file.exists()) {
      return;
    }

    Activator.async(new Runnable() {
      @Override
      public void run() {
        IWorkbenchWindow ww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = ww.getActivePage();
        if (page == null) {
          return;
        }

        IWorkbenchPart focusPart = page.getActivePart();
        if (focusPart instanceof ISetSelectionTarget) {
          ISelection selection = new StructuredSelection(file);
          ((ISetSelectionTarget) focusPart).selectReveal(selection);
        }
        try {
          IDE.openEditor(page, file, true);
        } catch (PartInitException piex) {
          MessageDialog.openError(ww.getShell(),
              NLSMessages.NewSubsystemProjectWizard_ErrCreateProject, piex.getMessage());
        }
      }
    });
  }

  /**
   * Each wizard class gets its own section, named by its fully qualified class name and created on
   * first use.
   */
  public static IDialogSettings getSettings(Wizard wizard) {
    String sectionName = wizard.getClass().getName();
    IDialogSettings settings =
        Activator.getDefault().getDialogSettings().getSection(sectionName);
    if (settings == null) {
      settings =
          Activator.getDefault().getDialogSettings().addNewSection(sectionName);
    }
    return settings;
  }



}

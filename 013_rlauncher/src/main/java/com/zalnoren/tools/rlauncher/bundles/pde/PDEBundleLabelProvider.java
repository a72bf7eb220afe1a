package com.zalnoren.tools.rlauncher.bundles.pde;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.core.ibundle.IBundlePluginModelBase;
import org.eclipse.pde.internal.core.plugin.ExternalPluginModelBase;
import org.eclipse.pde.internal.core.plugin.WorkspacePluginModelBase;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.pde.internal.ui.util.SharedLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Version;

/**
 * This class is used by the {@link PDEBundlesListProvider} for obtaining
 * the images and labels for the PDE bundles.
 * 
 */
final class PDEBundleLabelProvider extends SharedLabelProvider {

  /**
   * The label provider used for the images and labels of projects.
   */
  private final JavaElementLabelProvider labelProvider;

  /**
   * Constructs an instance with default images and colors.
   */
  public PDEBundleLabelProvider() {
    super();
    labelProvider = new JavaElementLabelProvider();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
   */
  public Image getImage(Object element) {
    // PDEProject is checked before PDEBundle because it is a subclass, and its bundle object is
    // the IProject, not the model.
    if (element instanceof PDEProject) {
      PDEProject pdeProject = (PDEProject) element;
      IProject project = (IProject) pdeProject.getBundleObject();

      if (project != null) {
        return labelProvider.getImage(project);
      } else {
        // A project bundle without a project falls back to the plain plugin image.
        return this.get(PDEPluginImages.DESC_PLUGIN_OBJ, 0);
      }
      
    }
    if (element instanceof PDEBundle) {
      PDEBundle model = (PDEBundle) element;
      Object pmodel = model.getBundleObject();

      int flags = 0;
      ImageDescriptor desc = PDEPluginImages.DESC_PLUGIN_OBJ;
      if (pmodel instanceof IPluginModelBase) {
        IPluginModelBase base = (IPluginModelBase) pmodel;
        if (base.isFragmentModel()) {
          desc = PDEPluginImages.DESC_FRAGMENT_OBJ;
        }
        // Bundle objects that are not plugin models keep flags 0 and the plugin image.
        flags = getImageFlags(base);
      }
      return this.get(desc, flags);
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
   */
  public String getText(Object element) {
    if (element instanceof PDEProject) {
      PDEProject pdeProject = (PDEProject) element;
      IProject project = (IProject) pdeProject.getBundleObject();

      if (project != null) {
        return labelProvider.getText(project);
      } else {
        // Without a project, the name set by PDEProject, the project name, is shown.
        return pdeProject.getName();
      }
      
    }

    if (element instanceof PDEBundle) {
      PDEBundle model = (PDEBundle) element;
      Object bundleObject = model.getBundleObject();
      if (bundleObject instanceof IPluginModelBase) {
        IPluginModelBase base = (IPluginModelBase) bundleObject;
        BundleDescription desc = base.getBundleDescription();

        if (desc != null) {
          Version version = desc.getVersion();
          String symbolicName = desc.getSymbolicName();
          // The label reads like "org.example.core (1.0.0)". It is the symbolic name alone when
          // there is no version, and getName when there is no description.
          return (version != null) ? symbolicName + " (" + version.toString() + ")" : symbolicName;
        }
      }
      return model.getName();
    }
    return null;
  }

  /**
   * Returns the flags to be used for the image computation of
   * the specified parsed model.
   *
   * @param pmodel the specified parsed model.
   * @return the flags to be used for the image computation.
   */
  private static int getImageFlags(IPluginModelBase pmodel) {
    // The flags are 2 for a null model and 1 for a disabled model. 0x20 is OR-ed in for external
    // models, so a disabled external model gives 0x21. A model that is none of the three known
    // kinds gets 1 whatever its enabled state.
    int flags = 0;
    if (pmodel == null) {
      flags = 2;
    } else {
      if (!pmodel.isEnabled()) {
        flags = 1;
      }
      if (pmodel instanceof ExternalPluginModelBase) {
        flags |= 0x20;
      } else if (!(pmodel instanceof IBundlePluginModelBase) && !(pmodel instanceof WorkspacePluginModelBase)) {
        flags = 1;
      }
    }
    return flags;
  }
  
  /*
   * (non-Javadoc)
   * @see org.eclipse.pde.internal.ui.util.SharedLabelProvider#dispose()
   */
  public void dispose() {
    // The owned Java label provider is disposed together with the shared images.
    labelProvider.dispose();
    super.dispose();
  }
}

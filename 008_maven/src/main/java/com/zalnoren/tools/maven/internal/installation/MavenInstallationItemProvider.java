package com.zalnoren.tools.maven.internal.installation;

import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationItemProvider;
import com.zalnoren.tools.maven.MavenConstants;
import com.zalnoren.tools.maven.internal.MavenCorePlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Gives the artifact of a workspace Maven project (the project or its m2e facade) as an
 * installation item; the project is built when the item is prepared. Projects with the
 * <code>pom</code> packaging build no artifact and are left out.
 */
public final class MavenInstallationItemProvider implements InstallationItemProvider {

  public boolean isCapable(Object resource) {
    return getFacade(resource) != null;
  }

  public InstallationItem getInstallationItem(Object resource) {
    IMavenProjectFacade facade = getFacade(resource);
    return facade != null ? new MavenProjectItem(this, facade) : null;
  }

  public void init(IConfigurationElement element) {
  }

  public String getName() {
    return "Maven Projects"; //$NON-NLS-1$
  }

  public ImageDescriptor getImageDescriptor() {
    return AbstractUIPlugin.imageDescriptorFromPlugin(MavenCorePlugin.PLUGIN_ID, "/icons/obj16/pom.gif"); //$NON-NLS-1$
  }

  private static IMavenProjectFacade getFacade(Object resource) {
    IMavenProjectFacade facade = null;
    if (resource instanceof IMavenProjectFacade) {
      facade = (IMavenProjectFacade) resource;
    } else if (resource instanceof IProject) {
      facade = MavenPlugin.getMavenProjectRegistry().getProject((IProject) resource);
    }
    return facade != null && !MavenConstants.POM_PACKAGING.equals(facade.getPackaging()) ? facade : null;
  }
}

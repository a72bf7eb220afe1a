/*
 * Offers any jar file as an installation item, whether it is a workspace IFile or a plain
 * java.io.File. isCapable and getInstallationItem both rely on getFile, so a provider that says
 * yes to an object always gives it an item, and one that says no gives null. For example, a
 * workspace "Lib.JAR" is accepted, and "lib.zip" is refused.
 */
package com.zalnoren.tools.common.ui.installation;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Gives the installation item of a jar file, in the workspace (IFile) or outside it (File): the file itself.
 */
public final class JarFileInstallationProvider implements InstallationItemProvider {

  /**
   * MIME type given to every item this provider creates.
   */
  private static final String MIME_JAR = "application/java-archive"; //$NON-NLS-1$

  public boolean isCapable(Object resource) {
    return getFile(resource) != null;
  }

  public InstallationItem getInstallationItem(Object resource) {
    File file = getFile(resource);
    return file == null ? null : new BaseFileItem(file, MIME_JAR);
  }

  /**
   * Needs no configuration; the extension element is ignored.
   */
  public void init(IConfigurationElement element) {
  }

  public String getName() {
    return "Jar files"; //$NON-NLS-1$
  }

  public ImageDescriptor getImageDescriptor() {
    return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE);
  }

  /**
   * Returns null for anything that is not a jar, and for a workspace file with no local location.
   */
  private static File getFile(Object resource) {
    if (resource instanceof IFile && "jar".equalsIgnoreCase(((IFile) resource).getFileExtension()) //$NON-NLS-1$
        && ((IFile) resource).getLocation() != null) {
      return ((IFile) resource).getLocation().toFile();
    }
    if (resource instanceof File && ((File) resource).getName().toLowerCase().endsWith(".jar")) { //$NON-NLS-1$
      return (File) resource;
    }
    return null;
  }
}

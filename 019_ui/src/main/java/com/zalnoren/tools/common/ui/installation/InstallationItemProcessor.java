package com.zalnoren.tools.common.ui.installation;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Installs prepared {@link InstallationItem}s of the MIME types it supports on its {@link InstallationTarget}s (e.g. the
 * OSGi frameworks). Processors are registered on the extension point
 * <code>com.zalnoren.tools.common.ui.installationItemProcessors</code>.
 */
public interface InstallationItemProcessor {

  /**
   * @return the name of the processor's targets as a group, e.g. "Frameworks"
   */
  String getGeneralTargetName();

  /**
   * @return the image of the processor's targets as a group
   */
  ImageDescriptor getGeneralTargetImageDescriptor();

  /**
   * @return the targets items can be installed to now
   */
  InstallationTarget[] getInstallationTargets();

  /**
   * @return the MIME types of the items this processor installs
   */
  String[] getSupportedMimeTypes();

  /**
   * @return the properties of the processor, e.g. <code>testing_supported</code> (a Boolean); may be <code>null</code>
   */
  Map getProperties();

  /**
   * Installs the prepared items on the target.
   * 
   * @param items
   *          the prepared items
   * @param args
   *          the installation properties
   * @param target
   *          the target, one of {@link #getInstallationTargets()}
   * @param monitor
   *          the progress monitor
   * @return the status of the installation
   */
  IStatus processInstallationItems(InstallationItem[] items, Map args, InstallationTarget target,
                                   IProgressMonitor monitor);
}

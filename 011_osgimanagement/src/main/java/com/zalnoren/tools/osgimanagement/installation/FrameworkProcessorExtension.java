package com.zalnoren.tools.osgimanagement.installation;

import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.iagent.client.RemotePackage;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * Installs on a framework the items that are not plain bundles, e.g. application archives or subsystems. Extensions
 * are registered on the extension point <code>com.zalnoren.tools.osgimanagement.frameworkProcessors</code> (element
 * <code>processor</code>); the {@link FrameworkProcessor} hands each item to the extension that gives it the highest
 * priority.
 */
public interface FrameworkProcessorExtension {

  public String getName();

  public Image getImage();

  public String[] getSupportedMimeTypes();

  /**
   * @return the priority of the extension for the item; a negative value declines it
   */
  public int getPriority(InstallationItem item);

  /**
   * Installs the items.
   * 
   * @param items the prepared items
   * @param installed the list the installed packages are added to
   * @param properties the installation properties, e.g. <code>auto_start_items</code>
   * @param framework the framework
   * @param monitor the progress monitor
   * @return <code>false</code> if the framework does not support the items
   */
  public boolean processItems(List<InstallationItem> items, List<RemotePackage> installed, Map properties,
      Framework framework, IProgressMonitor monitor) throws CoreException;
}

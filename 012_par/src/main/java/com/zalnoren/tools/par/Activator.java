/*
 * Plug-in activator that records the running instance in a static field on start and offers static
 * helpers used across the plug-in. The helpers run work on the workbench display thread, write
 * statuses to the plug-in log and build CoreExceptions. They also show failures wrapped in an
 * InvocationTargetException in a blocking status dialog, open bundle resources, and find projects
 * that carry the par nature and a provisioning file. Helpers that go through getDefault(), such as
 * log and image registry setup, need start to have run first. getPluginID and getResourceStream
 * fall back to a fixed ID and a class-loader lookup when it has not.
 */
package com.zalnoren.tools.par;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public final class Activator extends AbstractUIPlugin {

  /**
   * Set by start. It is null before the framework starts the bundle, which getPluginID and
   * getResourceStream check for.
   */
  private static Activator plugin;

  public Activator() {
    // Empty
  }

  public void start(BundleContext aContext) throws Exception {
    super.start(aContext);
    // Assigned only after super.start returns, so if the superclass start throws, getDefault keeps
    // returning null.
    Activator.plugin = this;
  }

  public void stop(BundleContext aContext) throws Exception {
    super.stop(aContext);
  }

  /**
   * AbstractUIPlugin calls this the first time getImageRegistry is used; UIImage does the
   * registering from its own constants.
   */
  protected void initializeImageRegistry(ImageRegistry aImageReg) {
    UIImage.initializeImageRegistry(aImageReg);
  }

  public static Activator getDefault() {
    return plugin;
  }

  /**
   * Needs a running workbench, because PlatformUI.getWorkbench throws an IllegalStateException
   * when none exists.
   */
  public static Display getDisplay() {
    return PlatformUI.getWorkbench().getDisplay();
  }

  public static Shell getActiveShell() {
    Display display = getDisplay();
    // Once the display is gone, for example during shutdown, this returns null instead of
    // throwing. The active shell can also be null when no shell of this display has focus.
    if (display == null || display.isDisposed()) {
      return null;
    }
    return display.getActiveShell();
  }

  /**
   * Blocks the caller until aRunnable has finished on the UI thread. When the display is null or
   * disposed the runnable is dropped without notice, so callers cannot count on it having run.
   */
  public static void sync(Runnable aRunnable) {
    Display display = getDisplay();
    if (display != null && !display.isDisposed()) {
      display.syncExec(aRunnable);
    }
  }

  /**
   * Queues aRunnable for the UI thread and returns at once. It is dropped without notice when the
   * display is null or disposed.
   */
  public static void async(Runnable aRunnable) {
    Display display = getDisplay();
    if (display != null && !display.isDisposed()) {
      display.asyncExec(aRunnable);
    }
  }

  public static void error(String aMessage, Throwable aEx) {
    log(Activator.newStatus(IStatus.ERROR, aMessage, aEx));
  }

  public static void warning(String aMessage, Throwable aEx) {
    log(Activator.newStatus(IStatus.WARNING, aMessage, aEx));
  }

  public static void info(String aMessage) {
    log(Activator.newStatus(IStatus.INFO, aMessage, null));
  }

  /**
   * Needs start to have run, because it reaches the log through getDefault().
   */
  public static void log(IStatus aStatus) {
    getDefault().getLog().log(aStatus);
  }

  public static CoreException newCoreException(String aMessage, Throwable aEx) {
    return new CoreException(newStatus(IStatus.ERROR, aMessage, aEx));
  }

  /**
   * The plug-in ID comes from getPluginID, so statuses built before start carry the fixed ID.
   */
  public static IStatus newStatus(int aSeverity, String aMessage, Throwable aEx) {
    return new Status(aSeverity, getPluginID(), aMessage, aEx);
  }

  public static String getPluginID() {
    // Before start the hard-coded ID is used; keep it equal to the bundle's symbolic name so
    // statuses read the same either way.
    if (plugin == null)
      return "com.zalnoren.tools.par"; //$NON-NLS-1$
    Bundle bundle = plugin.getBundle();
    return bundle.getSymbolicName();
  }

  public static void catchITException(InvocationTargetException aEx, String aTitle) {
    Throwable target = aEx.getTargetException();
    StatusAdapter status;
    // A CoreException keeps its own status, severity included. Any other cause is wrapped as a
    // WARNING carrying the cause's message, which may be null.
    if ((target instanceof CoreException)) {
      CoreException cex = (CoreException) target;
      status = new StatusAdapter(cex.getStatus());
    } else {
      status = new StatusAdapter(newStatus(IStatus.WARNING, target.getMessage(), target));
    }
    status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY, aTitle);
    // LOG writes the status to the error log and BLOCK shows it in a modal dialog with aTitle as
    // its title.
    StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.BLOCK);
  }

  /**
   * Gets the resource input stream of a given resource path.
   * The resource streams are related to the scope of this plug-in.
   * 
   * @param aPath resource path
   * 
   * @return the input stream of the given resource path
   * 
   * @throws IOException
   */
  public static InputStream getResourceStream(Path aPath) throws IOException {
    // Without a started bundle, the class loader resolves the path relative to this class's
    // package unless the path starts with '/'.
    if (plugin == null) {
      return Activator.class.getResourceAsStream(aPath.toPortableString());
    }

    // FileLocator.find with a null override map searches the bundle and its fragments. When
    // nothing is found, the caller gets a null stream rather than an exception.
    URL resourceURL = FileLocator.find(plugin.getBundle(), aPath, null);
    if (resourceURL != null) {
      return resourceURL.openStream();
    }

    return null;
  }

  /**
   * Gets all projects which are par projects.
   * 
   * @see Activator#isParProject(IProject)
   * 
   * @return the projects
   */
  public static IProject[] getParProjects() {
    List<IProject> projects = new ArrayList<IProject>();
    IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    IProject[] worspaceProjects = workspaceRoot.getProjects();
    if (worspaceProjects != null) {
      for (IProject project : worspaceProjects) {
        if (isParProject(project)) {
          projects.add(project);
        }
      }
    }

    return projects.toArray(new IProject[projects.size()]);
  }

  /**
   * Checks if a project is a par project. A par project is an open project
   * with the par nature that has a "META-INF/provisioning.xml" file within
   * its root folder.
   * 
   * @see #getParProjects()
   * 
   * @param project that will be checked
   * 
   * @return true - if the project is par project.
   *         false - otherwise
   */
  public static boolean isParProject(IProject project) {
    try {
      // hasNature throws a CoreException for a closed project, which is why isOpen is checked
      // first.
      if (project.isOpen() && project.hasNature("com.zalnoren.tools.par.ParNature")) { //$NON-NLS-1$
        // PAR_PATH is relative to the project, so the file checked is
        // <project>/META-INF/provisioning.xml.
        IFile file = project.getFile(IParConstants.PAR_PATH);
        return file.exists();
      }
    } catch (CoreException e) {
      // Treated as not a par project
    }
    return false;
  }

}

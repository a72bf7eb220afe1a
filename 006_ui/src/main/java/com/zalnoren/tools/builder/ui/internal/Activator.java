package com.zalnoren.tools.builder.ui.internal;

import com.zalnoren.tools.builder.ui.internal.images.UIResources;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.IStatusAdapterConstants;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the image builder UI. Statuses, logging, UI thread helpers, images and the
 * shared label provider of the plug-in go through it.
 */
public final class Activator extends AbstractUIPlugin {

  /** The plug-in ID. */
  public static final String PLUGIN_ID = "com.zalnoren.tools.builder.ui"; //$NON-NLS-1$

  /**
   * Shows the boot.ini column and the boot.ini choice of the bundle properties, when the system
   * property "com.zalnoren.tools.builder.ui.bootIni" is true.
   */
  public static final boolean BOOT_INI_UI = Boolean.getBoolean(PLUGIN_ID + ".bootIni"); //$NON-NLS-1$

  private static Activator plugin;

  private CommonLabelProvider labelProvider;

  private IPreferenceStore aggregatedStore;

  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  public void stop(BundleContext context) throws Exception {
    if (labelProvider != null) {
      labelProvider.dispose();
      labelProvider = null;
    }
    plugin = null;
    super.stop(context);
  }

  protected void initializeImageRegistry(ImageRegistry registry) {
    UIResources.initializeImageRegistry(registry);
  }

  /**
   * Returns the shared instance, null before the plug-in starts.
   */
  public static Activator getDefault() {
    return plugin;
  }

  /**
   * The label provider shared by the viewers of the plug-in; users connect and disconnect.
   */
  public synchronized CommonLabelProvider getLabelProvider() {
    if (labelProvider == null) {
      labelProvider = new CommonLabelProvider();
    }
    return labelProvider;
  }

  /**
   * The plug-in's preference store chained with the text editors' store, for the source pages.
   */
  public synchronized IPreferenceStore getAggregatedPreferenceStore() {
    if (aggregatedStore == null) {
      aggregatedStore = new ChainedPreferenceStore(new IPreferenceStore[] {
          getPreferenceStore(), EditorsUI.getPreferenceStore() });
    }
    return aggregatedStore;
  }

  public static ImageDescriptor getImageDescriptor(String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

  public static void error(String message, Throwable e) {
    log(newStatus(IStatus.ERROR, message, e));
  }

  public static void warning(String message, Throwable e) {
    log(newStatus(IStatus.WARNING, message, e));
  }

  public static void log(IStatus status) {
    if (plugin != null) {
      plugin.getLog().log(status);
    }
  }

  public static IStatus newStatus(int severity, String message, Throwable e) {
    return new Status(severity, PLUGIN_ID, message, e);
  }

  public static CoreException newException(int severity, String message, Throwable e) {
    return new CoreException(newStatus(severity, message, e));
  }

  public static CoreException newException(String message, Throwable e) {
    return newException(IStatus.ERROR, message, e);
  }

  /**
   * Logs the target of the exception and shows it in a dialog with the given title. A
   * CoreException keeps its own status; any other target becomes a warning.
   */
  public static void catchITException(InvocationTargetException e, String title) {
    Throwable target = e.getTargetException();
    StatusAdapter status;
    if (target instanceof CoreException) {
      status = new StatusAdapter(((CoreException) target).getStatus());
    } else {
      status = new StatusAdapter(newStatus(IStatus.WARNING, target.getMessage(), target));
    }
    status.setProperty(IStatusAdapterConstants.TITLE_PROPERTY, title);
    StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.BLOCK);
  }

  public static void sync(Runnable runnable) {
    Display display = getDisplay();
    if (display != null && !display.isDisposed()) {
      display.syncExec(runnable);
    }
  }

  public static void async(Runnable runnable) {
    Display display = getDisplay();
    if (display != null && !display.isDisposed()) {
      display.asyncExec(runnable);
    }
  }

  private static Display getDisplay() {
    return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
  }
}

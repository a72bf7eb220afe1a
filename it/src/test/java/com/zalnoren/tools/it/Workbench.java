package com.zalnoren.tools.it;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;

/**
 * The one workbench of the in-runtime tests (SWT allows one display): started on its own thread by the first test
 * that needs it, closed when the runtime stops.
 */
public final class Workbench {

  private static Display display;

  private Workbench() {
  }

  /** Starts the workbench once; returns its display. */
  public static synchronized Display start() throws InterruptedException {
    if (display != null) {
      return display;
    }
    CountDownLatch started = new CountDownLatch(1);
    Thread thread = new Thread(() -> {
      Display d = PlatformUI.createDisplay();
      PlatformUI.createAndRunWorkbench(d, new WorkbenchAdvisor() {
        public String getInitialWindowPerspectiveId() {
          return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
        }

        public void postStartup() {
          display = d;
          started.countDown();
        }
      });
    }, "test-workbench"); //$NON-NLS-1$
    thread.setDaemon(true);
    thread.start();
    if (!started.await(120, TimeUnit.SECONDS)) {
      throw new IllegalStateException("workbench did not start"); //$NON-NLS-1$
    }
    FrameworkUtil.getBundle(Workbench.class).getBundleContext().addBundleListener(new SynchronousBundleListener() {
      public void bundleChanged(BundleEvent event) {
        if (event.getBundle().getBundleId() == 0 && event.getType() == BundleEvent.STOPPING) {
          display.syncExec(() -> {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
            PlatformUI.getWorkbench().close();
          });
          try {
            thread.join(30000);
          } catch (InterruptedException e) {
            // stop anyway
          }
        }
      }
    });
    return display;
  }

  /** Runs the code on the UI thread of the workbench (started at first use) and hands back its result. */
  public static <T> T ui(Callable<T> code) throws Exception {
    Object[] result = new Object[2];
    start().syncExec(() -> {
      try {
        result[0] = code.call();
      } catch (Throwable t) {
        result[1] = t;
      }
    });
    if (result[1] instanceof Exception) {
      throw (Exception) result[1];
    }
    if (result[1] instanceof Error) {
      throw (Error) result[1];
    }
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }
}

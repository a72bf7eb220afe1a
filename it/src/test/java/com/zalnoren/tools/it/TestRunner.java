package com.zalnoren.tools.it;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Application com.zalnoren.tools.it.runner: runs the JUnit classes of this bundle named *Test inside the running
 * Eclipse (workspace, extension registry, services), optionally only those whose name contains the first argument;
 * with a display, inside the one workbench of the tests.
 */
public class TestRunner implements IApplication {

  public Object start(IApplicationContext context) throws Exception {
    String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
    String filter = args != null && args.length > 0 ? args[0] : ""; //$NON-NLS-1$
    Bundle bundle = FrameworkUtil.getBundle(getClass());
    bundle.start(Bundle.START_TRANSIENT);
    if (System.getenv("DISPLAY") != null) { //$NON-NLS-1$
      // before any test class is loaded: a UI plug-in activated with no workbench running takes the one display
      Workbench.start();
    }
    List<Class<?>> classes = new ArrayList<Class<?>>();
    Enumeration<URL> entries = bundle.findEntries("/com/zalnoren/tools/it", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
    while (entries != null && entries.hasMoreElements()) {
      String name = entries.nextElement().getPath().substring(1).replace(".class", "").replace('/', '.'); //$NON-NLS-1$ //$NON-NLS-2$
      if (name.contains(filter)) {
        classes.add(bundle.loadClass(name));
      }
    }
    Result result = new JUnitCore().run(classes.toArray(new Class<?>[classes.size()]));
    for (Failure failure : result.getFailures()) {
      System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    int failed = result.getFailureCount();
    System.out.println("runtime: " + (result.getRunCount() - failed) + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
    return failed == 0 && result.getRunCount() > 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
  }

  public void stop() {
  }
}

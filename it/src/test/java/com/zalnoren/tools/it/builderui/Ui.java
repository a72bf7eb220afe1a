package com.zalnoren.tools.it.builderui;

import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ui.subsystem.wizards.NewSubsystemProjectWizard;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.model.Framework;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.SynchronousBundleListener;

/**
 * The builderui tests share one workbench, started on its own thread at first use, and one OSGi
 * runtime (platform "linux" with the start script of VM "jvm") set as the default image builder.
 */
final class Ui {

  private static Display display;

  /** A bundle jar of the stand-in runtime installation, which the images of the tests hold. */
  private static File bundle;

  private Ui() {
  }

  static synchronized void start() throws Exception {
    if (display != null) {
      return;
    }
    File root = new File(Platform.getInstallLocation().getURL().getFile()).getParentFile().getParentFile();
    File runtime = new File(root, "stubs/osgi-runtime"); //$NON-NLS-1$
    bundle = new File(runtime, "machine/bundles/org.osgi.util.function.jar"); //$NON-NLS-1$
    BuilderCore.setDefaultBuilder(BuilderCore.createBuilder(runtime.getAbsolutePath(), null));
    display = com.zalnoren.tools.it.Workbench.start();
  }

  /** Selects the button (radio, check or push) with this text under the control and notifies it. */
  static void select(Control control, String text) {
    if (control instanceof Button && text.equals(((Button) control).getText())) {
      Button button = (Button) control;
      if ((button.getStyle() & SWT.RADIO) != 0) {
        for (Control sibling : button.getParent().getChildren()) {
          if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
            ((Button) sibling).setSelection(false);
          }
        }
      }
      button.setSelection(true);
      button.notifyListeners(SWT.Selection, new Event());
    } else if (control instanceof Composite) {
      for (Control child : ((Composite) control).getChildren()) {
        select(child, text);
      }
    }
  }

  /** Runs the code on the UI thread and hands back its result or exception. */
  static <T> T call(Callable<T> code) throws Exception {
    start();
    return com.zalnoren.tools.it.Workbench.ui(code);
  }

  /** Waits until the condition, checked on the UI thread, holds. */
  static void waitFor(String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!call(() -> condition.getAsBoolean())) {
      assertTrue(what, System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /** Presses the button of the dialog with this title, once it shows. */
  static void answer(String title, String button) throws Exception {
    waitFor(title, () -> {
      for (Shell shell : display.getShells()) {
        if (title.equals(shell.getText())) {
          select(shell, button);
          return true;
        }
      }
      return false;
    });
  }

  /**
   * The text field in the group with this title or right after the label with this text; with a
   * null title, the first text field.
   */
  static Text text(Control control, String title) {
    if (title == null && control instanceof Text) {
      return (Text) control;
    }
    if (control instanceof Group && ((Group) control).getText().equals(title)) {
      return text(control, null);
    }
    if (control instanceof Composite) {
      Control[] children = ((Composite) control).getChildren();
      for (int i = 0; i < children.length; i++) {
        if (children[i] instanceof Label && ((Label) children[i]).getText().equals(title)
            && i + 1 < children.length && children[i + 1] instanceof Text) {
          return (Text) children[i + 1];
        }
        Text found = text(children[i], title);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Creates an image description file with the given name: platform linux, VM jdk, one bundle. */
  static IFile image(IProject project, String name) throws Exception {
    start();
    String attr = "<attribute type=\"string\" name=\"com.zalnoren.tools.builder."; //$NON-NLS-1$
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements version=\"2\"><element type=\"" //$NON-NLS-1$
        + "com.zalnoren.tools.builder.description\"><attribute type=\"string\" name=\"name\" value=\"" + name //$NON-NLS-1$
        + "\"/><element type=\"com.zalnoren.tools.builder.platformComponent\">" + attr + "idAttribute\" value=\"linux\"/>" //$NON-NLS-1$ //$NON-NLS-2$
        + attr + "generator.platformComponent.osList\" value=\"Linux\"/>" + attr //$NON-NLS-1$
        + "platformComponent.cpu\" value=\"x86_64\"/></element><element type=\"com.zalnoren.tools.builder.script\">" //$NON-NLS-1$
        + attr + "idAttribute\" value=\"jdk\"/>" + attr + "jvmComponent.scriptDir\" value=\"bin/vms/jdk\"/>" //$NON-NLS-1$ //$NON-NLS-2$
        + "</element><element type=\"com.zalnoren.tools.builder.osgiBundle\" location=\"" + bundle.toURI() //$NON-NLS-1$
        + "\"/></element></elements>\n"; //$NON-NLS-1$
    IFile file = project.getFile(name + ".img"); //$NON-NLS-1$
    file.create(new ByteArrayInputStream(xml.getBytes("UTF-8")), true, null); //$NON-NLS-1$
    return file;
  }

  /** Creates a subsystem project through the New Subsystem Project wizard. */
  static IProject subsystemProject(String name) throws Exception {
    call(() -> {
      WizardDialog dialog = dialog(new NewSubsystemProjectWizard(), StructuredSelection.EMPTY);
      text(dialog.getCurrentPage().getControl(), null).setText(name);
      assertTrue(dialog.getCurrentPage().getWizard().performFinish());
      dialog.close();
      return null;
    });
    return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
  }

  /** A created (not opened) dialog of the wizard, initialized with the selection. */
  static WizardDialog dialog(IWizard wizard, IStructuredSelection selection) {
    if (wizard instanceof IWorkbenchWizard) {
      ((IWorkbenchWizard) wizard).init(PlatformUI.getWorkbench(), selection);
    }
    WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
    dialog.create();
    return dialog;
  }

  /**
   * A framework in the Frameworks view, connected to a new stand-in agent (stubs/agent) on a
   * loopback port; the agent stops with the runtime.
   */
  static Framework framework(String name) throws Exception {
    File[] jars = new File(System.getProperty("user.dir"), "stubs/agent/target") //$NON-NLS-1$ //$NON-NLS-2$
        .listFiles((dir, file) -> file.startsWith("agent-") && file.endsWith(".jar")); //$NON-NLS-1$ //$NON-NLS-2$
    Process agent = new ProcessBuilder("java", "-jar", jars[0].getPath(), "0").redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    Runtime.getRuntime().addShutdownHook(new Thread(agent::destroy));
    BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
    String line;
    while ((line = out.readLine()) != null && !line.contains("listening on 127.0.0.1:")) { //$NON-NLS-1$
      // the agent's start-up output
    }
    Hashtable<String, Object> properties = new Hashtable<String, Object>();
    properties.put(Framework.PMP_PORT, Integer.valueOf(line.substring(line.lastIndexOf(':') + 1).trim()));
    DeviceConnector connector = DeviceConnector.connect("socket", "127.0.0.1", properties, null); //$NON-NLS-1$ //$NON-NLS-2$
    return Util.addFramework(connector, name, null);
  }

  static IWorkbenchPage page() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  static IProject project(String name) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    if (!project.exists()) {
      project.create(null);
    }
    project.open(null);
    return project;
  }
}

package com.zalnoren.tools.it.tee;

import static org.junit.Assert.assertEquals;

import com.zalnoren.tools.rlauncher.shortcut.RRShortcut;
import com.zalnoren.tools.tee.delegate.JUnitShortcut;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

/**
 * Run As > TEE Remote Test and Run As > Remote OSGi Application on a Java project as the Package Explorer
 * selects it (a JDT IJavaProject) name its bundle in the configuration they save.
 */
public class ShortcutTest {

  @Test
  public void selectedJavaProjectNamesItsBundle() throws Exception {
    Fixtures.display();
    IProject project = Fixtures.teeProject("zl.tee.shortcut", Fixtures.TEE_HEADERS); //$NON-NLS-1$
    StructuredSelection javaProject = new StructuredSelection(JavaCore.create(project));
    ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
    for (String type : new String[] { "org.eclipse.jdt.launching.remoteOsgi.JUnit", "org.eclipse.jdt.launching.remoteOsgi" }) { //$NON-NLS-1$ //$NON-NLS-2$
      // one configuration of the type: the shortcut takes it without asking
      ILaunchConfigurationType configType = manager.getLaunchConfigurationType(type);
      for (ILaunchConfiguration config : manager.getLaunchConfigurations(configType)) {
        config.delete();
      }
      configType.newInstance(null, "shortcut " + type).doSave(); //$NON-NLS-1$
    }
    ILaunchConfiguration tee = Fixtures.ui(() -> new JUnitShortcut() {
      ILaunchConfiguration find() {
        selection = javaProject;
        return findLaunchConfiguration(ILaunchManager.RUN_MODE);
      }
    }.find());
    ILaunchConfiguration remote = Fixtures.ui(() -> new RRShortcut() {
      ILaunchConfiguration find() {
        selection = javaProject;
        return findLaunchConfiguration(ILaunchManager.RUN_MODE);
      }
    }.find());
    assertEquals(List.of("pdetarget:pdeproject:zl.tee.shortcut"), tee.getAttribute("com.zalnoren.tools.tee.selectedTestBundles", List.of())); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(project.getName(), tee.getAttribute("org.eclipse.jdt.launching.PROJECT_ATTR", "")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of("pdetarget:ws:zl.tee.shortcut"), remote.getAttribute("mtoolkit.rlauncher.selectedBundles", List.of())); //$NON-NLS-1$ //$NON-NLS-2$
    tee.delete();
    remote.delete();
  }
}

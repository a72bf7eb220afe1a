/*
 * Launch shortcut that turns the current selection of projects, files or Java types into a remote
 * JUnit launch configuration. setupSelection collects the bundle keys of test projects and files,
 * sets the project name, and chooses between the JUnit view and a web browser for results by
 * checking each item's testing framework. With createTemporaryConfiguration set,
 * findLaunchConfiguration builds a fresh working copy on every call instead of using the inherited
 * lookup. getLauncher finds the registered instance of this shortcut through the extension
 * registry.
 */
package com.zalnoren.tools.tee.delegate;

import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.delegate.Helper;
import com.zalnoren.tools.rlauncher.shortcut.RRShortcut;
import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.TFWId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;

/**
 * This is the implementation of the launch shortcut that will configure launch configuration
 * appropriate for the selected resource.
 */
public class JUnitShortcut extends RRShortcut {

  /**
   * Id matched against launch shortcut contributions in getLauncher.
   */
  private static final String JUNIT_LAUCHER_ID = "com.zalnoren.tools.tee.delegate.JUnitShortcutId";
  /**
   * When true, findLaunchConfiguration creates a new configuration on each call; false by default.
   */
  private boolean createTemporaryConfiguration = false;

  public void setDeviceAddress(String deviceAddress) {
    this.deviceAddress = deviceAddress;
  }

  public void setPmpPort(int pmpPort) {
    this.pmpPort = pmpPort;
  }

  public void setCreateTemporaryConfiguration(boolean createTemporaryConfiguration) {
    this.createTemporaryConfiguration = createTemporaryConfiguration;
  }
  
  @Override
  protected String getLaunchConfigurationTypeName() {
    return ("org.eclipse.jdt.launching.remoteOsgi.JUnit");
  }

  @Override
  protected ILaunchConfiguration findLaunchConfiguration(String aMode) {
    // The new working copy is initialized by the inherited setup, then filled from the selection,
    // and returned without being saved here; a CoreException at any step yields null.
    if (createTemporaryConfiguration) {
      try {
        ILaunchConfigurationWorkingCopy wc = createNewConfiguration();
        initializeConfiguration(wc);
        setupSelection(wc);
        return wc;
      } catch (CoreException e) {
        return null;
      }
    }
    return super.findLaunchConfiguration(aMode);
  }
  
  /**
   * Left empty so the shortcut adds no bundles of its own; the test bundles are written in
   * setupSelection.
   */
  @Override
  protected void setupBundles(ILaunchConfigurationWorkingCopy aWC) {
    // NOP - do not install any bundles from the shortcut
  }

  @Override
  protected void setupSelection(ILaunchConfigurationWorkingCopy aWC) {
    // Any other selection kind leaves the working copy unchanged.
    if (!(selection instanceof IStructuredSelection)) {
      return;
    }
    final Iterator<Object> iterator = ((IStructuredSelection) selection).iterator();
    IJavaProject javaProject = null;
    // Starts at the JUnit view and can only switch to the web browser, so one unsuitable framework
    // decides for the whole selection.
    String showInProp = "ShowInJUnitView";
    final List<String> testBundles = new ArrayList<String>();
    while (iterator.hasNext()) {
      final Object selected = iterator.next();
      // A selected nature or Java project stands for its project.
      if ((selected instanceof IProject) || (selected instanceof IProjectNature) || (selected instanceof IJavaProject)) {
        IProject project = selected instanceof IProject
          ? (IProject) selected 
          : selected instanceof IJavaProject ? ((IJavaProject) selected).getProject()
          : ((IProjectNature) selected).getProject();
        // Projects that are not TEE projects, or have no bundle, add nothing.
        if (!ProjectUtility.isTEEProject(project)) {
          continue;
        }
        final IBundle bundle = ProjectUtility.getBundle(project);
        if (bundle != null) {
          // The first item that contributes fixes the Java project whose name becomes the
          // configuration's project.
          if (javaProject == null) {
            javaProject = JavaCore.create(project);
          }
          testBundles.add(bundle.getKey());
          final TFWId tfw = ProjectUtility.getTestingFramework(project);
          // if at least one TFW is not JUnit based, or extended JUnit based or Assertion
          // then do not show in JUnit view
          if (!canBeShownInJUnitView(tfw)) {
            showInProp = "ShowInWebBrowser";
          }
        }
      } else if (selected instanceof IFile) {
        IFile testFile = (IFile) selected;
        if (ProjectUtility.isTEETestFile(testFile)) {
          // A TEE test file is added by its own file entry key, not its project's bundle key, and
          // its own testing framework is checked.
          testBundles.add(Helper.getBundleFileEntryKey(testFile));
          final TFWId tfw = ProjectUtility.getTestingFramework(testFile);
          if (!canBeShownInJUnitView(tfw)) {
            showInProp = "ShowInWebBrowser";
          }
          // Unlike the project branch, a test file sets the Java project from its owning project
          // without needing a bundle.
          if (javaProject == null) {
            javaProject = JavaCore.create(testFile.getProject());
          }
        }
      } else {
        // Any other object counts only if it resolves to a Java type whose project is a TEE
        // project with a bundle; then that whole project's bundle key is added, not just the type.
        final IType testType = ProjectUtility.getType(selected);
        if (testType != null) {
          final IJavaProject typeProject = testType.getJavaProject();
          if (typeProject != null) {
            final IProject project = typeProject.getProject();
            if (ProjectUtility.isTEEProject(project)) {
              final IBundle bundle = ProjectUtility.getBundle(project);
              if (bundle != null) {
                if (javaProject == null) {
                  javaProject = JavaCore.create(project);
                }
                testBundles.add(bundle.getKey());
                final TFWId tfw = ProjectUtility.getTestingFramework(project);
                // if at least one TFW is not JUnit based, or extended JUnit based or Assertion
                // then do not show in JUnit view
                if (!canBeShownInJUnitView(tfw)) {
                  showInProp = "ShowInWebBrowser";
                }
              }
            }
          }
        }
      }
    } // end while
    // When nothing qualified, the working copy is left untouched. A JUnit-based project plus an
    // Assertion test file keeps ShowInJUnitView; adding a project whose framework is neither
    // switches the whole configuration to ShowInWebBrowser.
    if (javaProject != null) {
      aWC.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,javaProject.getElementName());
      aWC.setAttribute("com.zalnoren.tools.tee.selectedTestBundles", testBundles);
      if ("ShowInJUnitView".equals(showInProp)) {
        aWC.setAttribute("com.zalnoren.tools.tee.results.showin", "ShowInJUnitView");
        aWC.setAttribute("org.eclipse.jdt.junit.CONTAINER", ""); //$NON-NLS-1$
        aWC.setAttribute("org.eclipse.jdt.junit.KEEPRUNNING_ATTR", false);
        aWC.setAttribute("org.eclipse.jdt.junit.TEST_KIND", "org.eclipse.jdt.junit.loader.junit3");
      } else {
        aWC.setAttribute("com.zalnoren.tools.tee.results.showin", "ShowInWebBrowser");
        // Removing the JUnit attributes keeps values from an earlier JUnit view setup from
        // lingering in a browser-reporting configuration.
        aWC.removeAttribute("org.eclipse.jdt.junit.CONTAINER"); //$NON-NLS-1$
        aWC.removeAttribute("org.eclipse.jdt.junit.KEEPRUNNING_ATTR");
        aWC.removeAttribute("org.eclipse.jdt.junit.TEST_KIND");
      }
    }
  }
    
  /**
   * Scans every launch shortcut contribution for JUNIT_LAUCHER_ID and instantiates the first
   * match's class attribute; the mode is used only in the error message when there is no match.
   */
  public static JUnitShortcut getLauncher(String mode) throws CoreException {
    final IExtensionRegistry registry = Platform.getExtensionRegistry();
    final IConfigurationElement[] elements = registry
        .getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts");
    for (int i = 0; i < elements.length; i++) {
      if (JUNIT_LAUCHER_ID.equals(elements[i].getAttribute("id"))) {
        return (JUnitShortcut) elements[i].createExecutableExtension("class");
      }
    }
    // shortcut for test framework is not available
    throw Activator.newCoreException(
        NLS.bind(NLSMessages.JUnitShortcut_LauncherNotFound, mode),null);
  }
  
  /**
   * A null container makes the working copy a local configuration, named uniquely from the "Test
   * To" prefix and flagged as generated, kept out of launch history and using a temporary
   * framework connection.
   */
  private static ILaunchConfigurationWorkingCopy createNewConfiguration() throws CoreException {
    final ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
    final ILaunchConfigurationType type = lm
        .getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi.JUnit");
    final ILaunchConfigurationWorkingCopy wc = type.newInstance(null, lm
        .generateLaunchConfigurationName("Test To"));
    wc.setAttribute("pde.generated.config", true);
    wc.setAttribute("mtoolkit.rlauncher.addtohistory", false);
    wc.setAttribute("framework-connection-temporary", true);
    return wc;
  }

  /**
   * A null framework is treated as unsuitable; only JUnit-based frameworks and the exact name
   * Assertion allow the JUnit view.
   */
  private static boolean canBeShownInJUnitView(TFWId aTfw) {
    if (aTfw == null) {
      return false;
    }
    final String tfwName = aTfw.getTFWName();
    if (!ProjectUtility.isJUnitBasedTFW(tfwName) && !"Assertion".equals(tfwName)) {
      return false;
    }
    return true;
  }
}

package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.ProjectUtility;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.pde.internal.core.project.PDEProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.osgi.framework.BundleException;

/**
 * Abstract base for wizards that create test classes. It runs work as workspace operations, adds
 * the manifest headers the new test bundle needs, and opens the created type in an editor.
 */
public abstract class NewTestWizard extends BasicNewResourceWizard{
  private static final String[] ASSERTION_IMPORTS = {"org.osgi.framework", //$NON-NLS-1$
                                                     "com.zalnoren.tee.tfw.asrt"}; //$NON-NLS-1$
  private static final String[] JUNIT_3_IMPORTS = {"org.osgi.framework", //$NON-NLS-1$
                                                   "junit.framework"}; //$NON-NLS-1$
  private static final String[] JUNIT_4_IMPORTS = {"org.osgi.framework", //$NON-NLS-1$
                                                   "org.junit", //$NON-NLS-1$
                                                   "org.junit.runner", //$NON-NLS-1$
                                                   "org.junit.runners"}; //$NON-NLS-1$
  
  
  /** New test type */
  protected String newTcType;
  
  /**
   * @see NewTestWizard#getType(NewTypeWizardPage)
   * @see {@link NewTypeWizardPage#getType()}
   */
  protected static IType getType(NewTypeWizardPage page) {
    // Builds a handle from the page's package and type name; the type need not exist yet.
    String filename = page.getTypeName() + ".java"; //$NON-NLS-1$
    IPackageFragment pack = page.getPackageFragment();
    ICompilationUnit cu = pack.getCompilationUnit(filename);
    return cu.getType(page.getTypeName());
  }

  protected void openResource(final IType newClass) {
    if (newClass == null) {
      return;
    }
    // The resource is null for a type outside the workspace, so nothing is selected or opened
    // then.
    ICompilationUnit cu = newClass.getCompilationUnit();
    IResource resource= cu.getResource();
    if (resource != null) {
      selectAndReveal(resource);
      openResource(resource);
    }
  }

  /**
   * Returns false with no runnables, on an InvocationTargetException or on interruption, and true
   * otherwise. In the UI branch the work is wrapped as a workspace operation locked on the
   * workspace root. The other branch runs the runnables forked and not cancelable.
   */
  protected boolean executeInWorkspace(boolean runInUI,
      final IRunnableWithProgress... runnables) {
    if (runnables.length == 0) {
      return false;
    }
    IRunnableWithProgress content = new IRunnableWithProgress() {
      public void run(IProgressMonitor monitor) throws InvocationTargetException,
                                                       InterruptedException {
        // Each runnable gets an equal share of the progress; with 4 runnables each child gets 1 of
        // 4 ticks.
        SubMonitor sub = SubMonitor.convert(monitor, runnables.length);
        for (IRunnableWithProgress progress : runnables) {
          progress.run(sub.newChild(1));
        }
        sub.done();
      }
    };
    IRunnableWithProgress op = new WorkspaceModifyDelegatingOperation(content);
    try {
      if (runInUI) {
        IWorkspaceRoot rule = ResourcesPlugin.getWorkspace().getRoot();
        PlatformUI.getWorkbench().getProgressService().runInUI(getContainer(), op, rule);
      } else {
        getContainer().run(true, false, content);
      }
      return true;
    } catch (InvocationTargetException e) {
      // Failures are reported here and not rethrown, so callers only see the false result.
      Activator.catchITException(e, NLSMessages.NewTestWizard_ErrFailedToCreateElement);
      return false;
    } catch (InterruptedException e) {
      return false;
    }
  }

  /**
   * @return
   * @see NewTestWizard#newTcType
   */
  public String getNewTcType() {
    return newTcType;
  }

  /**
   * Updates the manifest's headers for newly created test case/suite project.
   * @param aProject - the newly created test case/suite project
   * @param createdType - test case/suite
   * @param setAsDefault - is test case/suite set as default
   * @param aTestData - test data of test case/suite
   * @param tfwName - name of test execution framework
   * @param tfwVersion version of test execution framework
   */
  protected static IRunnableWithProgress updateManifest(final IProject aProject,
      final IType createdType, final boolean setAsDefault, final NewProjPage.TestData aTestData,
      final String tfwName, final String tfwVersion) {
    // Nothing happens until the returned operation is run. Changed headers are collected in
    // insertion order and written in one call. Existing values are kept, except that
    // Import-Package may be extended and TestCase-Class replaced.
    WorkspaceModifyOperation oper = new WorkspaceModifyOperation() {
      @Override
      protected void execute(IProgressMonitor aMonitor)
          throws CoreException, InvocationTargetException,
                 InterruptedException {
        IFile file = PDEProject.getManifest(aProject);
        InputStream contents;
        try {
          contents = file.getContents();
          // With a null map argument, the parser returns a new map of the manifest's headers.
          Map<String, String> bundleHeaders = ManifestElement.parseBundleManifest(contents, null);
          Map<String, String> updated = new LinkedHashMap<String, String>();

          updateImports(bundleHeaders, updated, aTestData, tfwName, tfwVersion);
          updateExports(bundleHeaders, updated, createdType);
          updateTEEHeaders(bundleHeaders, updated, createdType, aTestData, tfwName, tfwVersion);

          // TestCase-Class is always overwritten when the type is made default, even if the header
          // already exists.
          if (setAsDefault) {
            String tcClass = createdType.getFullyQualifiedName('.');
            updated.put("TestCase-Class", tcClass); //$NON-NLS-1$
          }
          // Leaves the manifest file untouched when no header changed.
          if (updated.isEmpty()) {
            return;
          }

          ProjectUtility.updateProjectManifest(aProject, updated, aMonitor);
        } catch(IOException ioex) {
          Activator.error(ioex.getMessage(), ioex); 
          throw new InvocationTargetException(ioex);
        } catch(CoreException cex) {
          Activator.error(cex.getMessage(), cex);
          throw cex;
        } catch (BundleException e) {
          Activator.error(e.getMessage(), e);
          throw new InvocationTargetException(e);
        }
      }
    };
    return oper;
  }

  /**
   * Updates the Import-Package header 
   * @param bundleHeaders - map with current header/value pairs
   * @param updated - map with updated header/value pairs
   * @param aTestData - data for the new test class
   * @param tfwName - name of the test execution framework
   * @param tfwVersion - version of the test execution framework
   * @throws BundleException
   */
  private static void updateImports(Map<String, String> bundleHeaders,
      Map<String, String> updated, NewProjPage.TestData aTestData, String tfwName, String tfwVersion) 
                                                                  throws BundleException {
    String importPackage = bundleHeaders.get("Import-Package"); //$NON-NLS-1$
    // Only the exact names "Assertion" and "JUnit" add packages. Any JUnit version other than
    // "3.8.2" gets the JUnit 4 packages.
    if("Assertion".equals(tfwName)) {
      importPackage = addImports(importPackage, ASSERTION_IMPORTS);
    } else if("JUnit".equals(tfwName)) {
      if("3.8.2".equals(tfwVersion)) {
        importPackage = addImports(importPackage, JUNIT_3_IMPORTS);
      } else {
        importPackage = addImports(importPackage, JUNIT_4_IMPORTS);
      }
    }
    // An existing header is put back even when no package was added.
    if (importPackage != null) {
      updated.put("Import-Package", importPackage); //$NON-NLS-1$
    }
  }

  /**
   * Adds array of packages to the importPackage
   * @param importPackage
   * @param toAdd
   * @return
   * @throws BundleException
   */
  private static String addImports(String importPackage, String[] toAdd) throws BundleException {
    // A missing header parses to null, which headerExists treats as "not present".
    ManifestElement[] importedPackages = ManifestElement
        .parseHeader("Import-Package", importPackage); //$NON-NLS-1$
    for(String pkg : toAdd) {
      if (!headerExists(importedPackages, pkg)) {
        // Packages are matched by name only, so an import with attributes still counts. Example:
        // null plus {"a", "b"} gives "a, b"; "x" plus {"a"} gives "x, a".
        importPackage = (importPackage == null ? "" : importPackage + ", ") + //$NON-NLS-1$ //$NON-NLS-2$
        pkg;
      }
    }
    return importPackage;
  }

  /**
   * Updates the Export-Package header
   * @param bundleHeaders - map with current header/value pairs
   * @param updated - map with updated header/value pairs
   * @param createdType - 
   * @throws BundleException
   */
  private static void updateExports(Map<String, String> bundleHeaders, Map<String, String> updated,
      IType createdType) throws BundleException {
    String packageToExport = createdType.getPackageFragment().getElementName();
    String exportPackage = bundleHeaders.get("Export-Package"); //$NON-NLS-1$

    ManifestElement[] exportedPackages = ManifestElement
        .parseHeader("Export-Package", exportPackage); //$NON-NLS-1$
    // The package of the created type is appended only when no export names it; "p.q" plus "t"
    // gives "p.q, t".
    if (!headerExists(exportedPackages, packageToExport)) {
      exportPackage = (exportPackage == null ? "" : exportPackage + ", ") + //$NON-NLS-1$ //$NON-NLS-2$
          packageToExport;
      updated.put("Export-Package", exportPackage); //$NON-NLS-1$
    }
  }

  /**
   * Updates the associated TEE headers of the new created TC/TS project
   * @param bundleHeaders - map with current header/value pairs
   * @param updated - map with updated header/value pairs
   * @param createdType - 
   * @param aTestData - data for the new test class
   * @param tfwName - name of the test execution framework
   * @param tfwVersion - version of the test execution framework
   */
  private static void updateTEEHeaders(Map<String, String> bundleHeaders,
      Map<String, String> updated, IType createdType, NewProjPage.TestData aTestData, 
      String tfwName, String tfwVersion) {
    // Each TEE header is added only when absent, so values already in the manifest win.
    String testCaseName = bundleHeaders.get("TestCase-Name"); //$NON-NLS-1$
    if (testCaseName == null) {
      // Without test data, the simple type name and version "1.0.0" are used.
      String tcName = aTestData != null ? aTestData.testCaseName : createdType.getElementName();
      updated.put("TestCase-Name", tcName); //$NON-NLS-1$
    }
    String testCaseVersion = bundleHeaders.get("TestCase-Version"); //$NON-NLS-1$
    if (testCaseVersion == null) {
      String tcVersion = aTestData != null ? aTestData.testCaseVersion : "1.0.0"; //$NON-NLS-1$
      updated.put("TestCase-Version", tcVersion); //$NON-NLS-1$
    }
 
    String currentTfwName = bundleHeaders.get("TFW-Name"); //$NON-NLS-1$
    if(currentTfwName == null) {
      updated.put("TFW-Name", tfwName); //$NON-NLS-1$
    }
    String currentTfwVersion = bundleHeaders.get("TFW-Version"); //$NON-NLS-1$
    if(currentTfwVersion == null) {
      updated.put("TFW-Version", tfwVersion); //$NON-NLS-1$
    }
    String targetName = bundleHeaders.get("Target-Name"); //$NON-NLS-1$
    if (targetName == null) {
      updated.put("Target-Name", "mBedded Server"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    String targetVersion = bundleHeaders.get("Target-Version"); //$NON-NLS-1$
    if (targetVersion == null) {
      updated.put("Target-Version", "7.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

   /**
   * Checks if a specific value exists in a manifest header element's array
   * @param elements - which array
   * @param aValue - which value to be found
   * @return - true if the value exists
   */
   private static boolean headerExists(ManifestElement[] elements, String aValue) {
    // A null array means no such header, so the result is false. Matching is exact and
    // case-sensitive.
    if (elements != null) {
      for(ManifestElement element : elements) {
        if (aValue.equals(element.getValue())) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

   /**
    * Opens the new created resource in Java Editor
    * @param resource - the resource to open
    */
   protected static void openResource(final IResource resource) {
     // Only files are opened. Without a workbench, active window or active page, it returns
     // quietly.
     if (resource.getType() == IResource.FILE) {
       final IWorkbench workBench = PlatformUI.getWorkbench();
       if (workBench == null) {
         return;
       }
       final IWorkbenchWindow activeWorkbenchWindow = workBench.getActiveWorkbenchWindow();
       if (activeWorkbenchWindow == null) {
         return;
       }
       final IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
       if (activePage != null) {
         final Display display = Display.getDefault();
         if (display != null) {
           // The editor is opened asynchronously on the display thread, so this method may be
           // called from any thread. Failures there are logged.
           display.asyncExec(new Runnable() {
             public void run() {
               try {
                 IDE.openEditor(activePage, (IFile) resource, true);
               } catch (PartInitException e) {
                 Activator.error(e.getMessage(), e);
               }
             }
           });
         }
       }
     }
  }
}

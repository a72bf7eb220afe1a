/*
 * Runs the new TEE project wizard on a name, package and type, then checks what it made: a
 * FirstTest class whose superclass is named TestCase, the TEE and JUnit headers in the manifest,
 * the plug-in and Java natures, the manifest verifier builder, and that ProjectUtility counts it
 * as a TEE project. It then runs the new test suite wizard on the package holding FirstTest and
 * checks that the suite source adds FirstTest. The two wizard runs must come in this order,
 * because the second one is started from the package of the type the first one created, and both
 * are passed to Fixtures.ui.
 */
package com.zalnoren.tools.it.tee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.wizard.NewProjWizard;
import com.zalnoren.tools.tee.internal.wizard.NewTestSuiteWizard;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Job 1: the new TEE project wizard makes a plug-in project with a JUnit 3 test case as its root test, the TEE
 * manifest headers and the TEE manifest verifier; the new test suite wizard then adds a suite of that test case.
 */
public class NewTeeProjectTest {

  @Test
  public void wizardsCreateTeeProjectCaseAndSuite() throws Exception {
    Fixtures.display();
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("zl.tee.job1"); //$NON-NLS-1$
    // A project left over from an earlier run is deleted, with its content, so the wizard can
    // create the project under the same name again.
    if (project.exists()) {
      project.delete(true, true, null);
    }
    // This is only a handle while the project does not exist yet; it is used later for the src
    // package fragment and for findType, once the wizard has made the project.
    IJavaProject javaProject = JavaCore.create(project);
    Fixtures.ui(() -> {
      NewProjWizard wizard = new NewProjWizard();
      wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
      WizardDialog dialog = new WizardDialog(Fixtures.shell(), wizard);
      dialog.create();
      // firstText gives the first Text widget found depth-first under the starting page, and the
      // test treats it as the project name field; if the page had no Text, this would fail with a
      // NullPointerException.
      firstText((Composite) wizard.getStartingPage().getControl()).setText(project.getName()); // the project name
      // The page after the starting page is taken to be the type page for the root test case.
      NewTypeWizardPage testCase = (NewTypeWizardPage) wizard.getNextPage(wizard.getStartingPage());
      // The second argument to setPackageFragment and setTypeName leaves the fields editable; the
      // package zl.job1 is set under the src folder of the new project.
      testCase.setPackageFragment(javaProject.getPackageFragmentRoot(project.getFolder("src")) //$NON-NLS-1$
          .getPackageFragment("zl.job1"), true); //$NON-NLS-1$
      testCase.setTypeName("FirstTest", true); //$NON-NLS-1$
      assertTrue(wizard.performFinish());
      dialog.close();
      return null;
    });
    // findType gives null when the type is not there, so a missing class fails the next line with
    // a NullPointerException rather than an assertion.
    IType testCase = javaProject.findType("zl.job1.FirstTest"); //$NON-NLS-1$
    // getSuperclassName returns the name as written in the source, so this expects the simple name
    // TestCase (JUnit 3), not a qualified one.
    assertEquals("TestCase", testCase.getSuperclassName()); //$NON-NLS-1$
    Map<String, String> headers = ProjectUtility.getPDEManifest(project);
    assertEquals("zl.job1.FirstTest", headers.get("TestCase-Class")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals("JUnit", headers.get("TFW-Name")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals("3.8.2", headers.get("TFW-Version")); //$NON-NLS-1$ //$NON-NLS-2$
    assertTrue(headers.get("Import-Package").contains("junit.framework")); //$NON-NLS-1$ //$NON-NLS-2$
    assertTrue(project.hasNature("org.eclipse.pde.PluginNature") && project.hasNature(JavaCore.NATURE_ID)); //$NON-NLS-1$
    // The builder has to be in the project's build spec, not just be known to the workspace.
    assertTrue(Arrays.stream(project.getDescription().getBuildSpec())
        .anyMatch(c -> "com.zalnoren.tools.tee.ManifestVerifier".equals(c.getBuilderName()))); //$NON-NLS-1$
    assertTrue(ProjectUtility.isTEEProject(project));

    Fixtures.ui(() -> {
      NewTestSuiteWizard wizard = new NewTestSuiteWizard();
      // The suite wizard starts from the package that holds FirstTest, which is why it needs the
      // type found after the first wizard run.
      wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(testCase.getPackageFragment()));
      WizardDialog dialog = new WizardDialog(Fixtures.shell(), wizard);
      dialog.create();
      ((NewTypeWizardPage) wizard.getPages()[0]).setTypeName("AllTests", true); //$NON-NLS-1$
      assertTrue(wizard.performFinish());
      dialog.close();
      return null;
    });
    String suite = javaProject.findType("zl.job1.AllTests").getCompilationUnit().getSource(); //$NON-NLS-1$
    // The suite source is the failure message, so a failing run shows what the wizard generated.
    assertTrue(suite, suite.contains("suite.addTestSuite(FirstTest.class);")); //$NON-NLS-1$
  }

  /**
   * Searches depth-first in child order and returns the first Text, or null when the tree holds
   * none.
   */
  private static Text firstText(Composite parent) {
    for (Control child : parent.getChildren()) {
      Text text = child instanceof Text ? (Text) child : child instanceof Composite ? firstText((Composite) child) : null;
      if (text != null) {
        return text;
      }
    }
    return null;
  }
}

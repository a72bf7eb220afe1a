/*
 * Creates a new plug-in test project together with a first test case or test suite class inside
 * it. The main page collects the project settings, the testing framework and whether a test case
 * or a suite is wanted. getNextPage then routes to the matching type page. It initializes that
 * page lazily against the test project, and initializes it again whenever the framework changes;
 * selectedTfw and the two init flags track this. On finish, createTestProject runs three workspace
 * steps in order: it creates the project, updates the manifest and configures the nature, then
 * runs the type page's own runnable once that page points at a source root of the new project.
 */
package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.ConfigurateTEENature;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.TFWId;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.pde.internal.ui.wizards.IProjectProvider;
import org.eclipse.pde.internal.ui.wizards.plugin.NewProjectCreationOperation;
import org.eclipse.pde.ui.IPluginFieldData;
import org.eclipse.ui.IWorkbench;

public final class NewProjWizard extends NewTestWizard {

	private NewProjPage mainPage;
	private NewTEETestSuitePage newSuitePage;
	private NewTEETestCasePage newTcPage;
	/**
	 * These flags record whether the suite or test case page has been initialized for the
	 * framework in selectedTfw, and both are cleared when the framework changes.
	 */
	boolean suitePageInit;
	boolean tcPageInit;
	/**
	 * Holds the framework seen on the previous call from the main page and is null before the
	 * first call, so tfw.equals(null) is false and the first call always resets both flags.
	 */
	private TFWId selectedTfw;

	public void init(IWorkbench aWorkbench, IStructuredSelection aCurrentSelection) {
		super.init(aWorkbench, aCurrentSelection);
		setWindowTitle(NLSMessages.NewProjWizard_Title);
		setNeedsProgressMonitor(true);
	}

	public void addPages() {
		super.addPages();
		mainPage = new NewProjPage(getSelection());
		addPage(mainPage);

		newSuitePage = new NewTEETestSuitePage(false);
		addPage(newSuitePage);

		newTcPage = new NewTEETestCasePage(false);
		addPage(newTcPage);
	}

	public IWizardPage getStartingPage() {
		return mainPage;
	}

	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage nextPage = null;
		if (mainPage == page) {
			TFWId tfw = mainPage.getTestingFramework();
			// Any framework change invalidates both pages, not just the one about to be shown. For
			// example, visiting the suite page under JUnit 3, going back and picking JUnit 4 with
			// a test case forces the test case page to be initialized afresh.
			if (!tfw.equals(selectedTfw)) {
				suitePageInit = false;
				tcPageInit = false;
			}
			if (!mainPage.isTestCaseSelected()) {
				// 1. if the selected test suite class page hasn't yet been initialized
				// 2. or if the selected testing framework has changed
				if (!suitePageInit || !tfw.equals(selectedTfw)) {
					IStructuredSelection selection = new StructuredSelection(mainPage.getTestProjectHandle());
					newSuitePage.init(selection, tfw);
					suitePageInit = true;
				}
				nextPage = newSuitePage;
			} else if (!TFWId.ASSERTION.equals(tfw)) {
				if (!tcPageInit || !tfw.equals(selectedTfw)) {
					IStructuredSelection selection = new StructuredSelection(mainPage.getTestProjectHandle());
					newTcPage.init(selection, tfw);
					tcPageInit = true;
				}
				nextPage = newTcPage;
			}
			// This is recorded only after both comparisons, so the next call compares against the
			// current choice.
			selectedTfw = tfw;
		}
		return nextPage;
	}

	/**
	 * Each type page leads back only to the main page, and no other page has a predecessor here.
	 */
	public IWizardPage getPreviousPage(IWizardPage page) {
		if (page == newSuitePage || page == newTcPage) {
			return mainPage;
		}
		return null;
	}

	/**
	 * Finishing needs the main page complete plus the type page matching the requested kind.
	 * Before addPages has created mainPage, the superclass decides.
	 */
	public boolean canFinish() {
		if (mainPage != null) {
			if (!mainPage.isPageComplete()) {
				return false;
			}
			if (mainPage.isTestCaseSelected()) {
				return newTcPage.isPageComplete();
			} else {
				return newSuitePage.isPageComplete();
			}
		} else {
			return super.canFinish();
		}
	}

	public boolean performFinish() {
		if (!createTestProject()) {
			return false;
		}
		return true;
	}

	private boolean createTestProject() {

		IProjectProvider projectProvider = mainPage.getTestProjectProvider();
		IProject project = projectProvider.getProject();
		IPluginFieldData testProjectData = mainPage.getTestProjectData();

		// The project has to exist before the manifest, the nature and the type page can act on
		// it, so its creation runs as a separate first workspace step and a failure stops here.
		IRunnableWithProgress createProjecOp = new NewProjectCreationOperation(testProjectData, projectProvider, null);

		if (!executeInWorkspace(false, createProjecOp)) {
			return false;
		}

		// The type page is chosen by the same rule canFinish uses.
		NewTypeWizardPage newTypePage = mainPage.isTestCaseSelected() ? newTcPage : newSuitePage;
		IType tcClass = getType(newTypePage);

		boolean setAsDefault = mainPage.isTestCaseSelected() ? newTcPage.getDefault() : newSuitePage.getDefault();
		TFWId tfw = mainPage.getTestingFramework();

		IRunnableWithProgress updateManifestOp = updateManifest(project, tcClass, setAsDefault, mainPage.getTestContent(), tfw.getTFWName(), tfw.getTFWVersion());
		IRunnableWithProgress cfgNature = new ConfigurateTEENature(project);
		if (!executeInWorkspace(true, updateManifestOp, cfgNature)) {
			return false;
		}

		// Provider and project are read again from the main page after the manifest and nature
		// steps.
		projectProvider = mainPage.getTestProjectProvider();
		project = projectProvider.getProject();
		IJavaElement elem = (IJavaElement) project.getAdapter(IJavaElement.class);
		// A root found as an ancestor is used only if it is a source root. Otherwise the first
		// source root of the Java project is taken, and if there is none, the root for the
		// project's own resource.
		IPackageFragmentRoot initRoot = (IPackageFragmentRoot) elem.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
		try {
			if (initRoot == null || initRoot.getKind() != IPackageFragmentRoot.K_SOURCE) {
				IJavaProject jproject = elem.getJavaProject();
				IPackageFragmentRoot[] roots = jproject.getPackageFragmentRoots();
				for (IPackageFragmentRoot root : roots) {
					if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
						initRoot = root;
						break;
					}
				}
				if (initRoot == null) {
					initRoot = jproject.getPackageFragmentRoot(jproject.getResource());
				}
			}
		} catch (JavaModelException e) {
			Activator.error(e.getMessage(), e);
		}
		if (initRoot == null) {
			throw new IllegalStateException(NLSMessages.NewProjWizard_Err_CantFindProject);
		}
		// The second argument to setPackageFragmentRoot is JDT's canBeModified flag, so the page's
		// root field is locked to the new project's root.
		newTypePage.setPackageFragmentRoot(initRoot, false);

		// The result of the type-creation step becomes the wizard's finish result.
		return executeInWorkspace(true, newTypePage.getRunnable());
	}
}

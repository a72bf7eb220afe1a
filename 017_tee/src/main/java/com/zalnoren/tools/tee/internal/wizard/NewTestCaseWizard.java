/*
 * Creates a single test case class in an existing project. The page is created standalone and
 * initialized from the workbench selection with no framework given. On finish, one workspace run
 * creates the type, updates the project manifest for the page's framework and configures the
 * nature. It then records the class name and opens the class.
 */
package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.ConfigurateTEENature;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.TFWId;
import com.zalnoren.tools.tee.internal.UIImage;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;

public final class NewTestCaseWizard extends NewTestWizard {

	private NewTEETestCasePage newTcPage;

    protected void initializeDefaultPageImageDescriptor() {
        setDefaultPageImageDescriptor(UIImage.getImageDescriptor("/icons/wizban/newtest_wiz.png")); //$NON-NLS-1$
    }

	public void addPages() {
	    super.addPages();

	    newTcPage = new NewTEETestCasePage(true);
		// No framework is passed here, leaving the framework to be worked out by the page itself.
		newTcPage.init(getSelection(), null);
		addPage(newTcPage);
	}

	public void init(IWorkbench aWorkbench, IStructuredSelection aCurrentSelection) {
		super.init(aWorkbench, aCurrentSelection);
		setWindowTitle(NLSMessages.NewTestCaseWizard_NewTEETcTitle);
		setNeedsProgressMonitor(true);
	}

	public boolean performFinish() {
		IType tcType = getType(newTcPage);
		IJavaProject project = newTcPage.getJavaProject();
        TFWId tfw = newTcPage.getTestingFramework();
        // Unlike the project wizard, no test content is passed to updateManifest.
        IRunnableWithProgress updateManifest =
            updateManifest(project.getProject(), tcType,
                    newTcPage.getDefault(), null,
                    tfw.getTFWName(), tfw.getTFWVersion());
        IRunnableWithProgress cfgNature =
            new ConfigurateTEENature(project.getProject());
		// The three runnables go through a single call in this order. On failure performFinish
		// returns false, so the wizard stays open.
		if (executeInWorkspace(true, newTcPage.getRunnable(),
                updateManifest, cfgNature)) {
			// newTcType is inherited and receives the fully qualified name of the created class.
			newTcType = tcType.getFullyQualifiedName();
			openResource(tcType);
			return true;
		}
		return false;
	}
}

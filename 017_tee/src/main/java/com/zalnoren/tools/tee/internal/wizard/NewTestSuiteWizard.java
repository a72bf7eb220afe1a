/*
 * Creates a new test suite class, or updates the class list in an existing one. If the compilation
 * unit already exists, the user is first offered a save of a dirty editor for it. An existing
 * suite() method is then checked for the marker-delimited class list, and the run aborts with an
 * error dialog if the list is absent. After that, one workspace run creates or updates the class,
 * updates the manifest and configures the nature. The class is opened only when it was newly
 * created rather than updated.
 */
package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.ConfigurateTEENature;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.TFWId;
import com.zalnoren.tools.tee.internal.UIImage;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public final class NewTestSuiteWizard extends NewTestWizard {

	private NewTEETestSuitePage newSuitePage;

	public void init(IWorkbench aWorkbench, IStructuredSelection aCurrentSelection) {
		super.init(aWorkbench, aCurrentSelection);
		setWindowTitle(NLSMessages.NewTestSuiteWizard_NewTEETsTitle);
		setNeedsProgressMonitor(true);
	}

	public boolean performFinish() {

		// These are handles built from the page's package and type name, and exists() tells
		// whether this run updates an existing file.
		IPackageFragment pack = newSuitePage.getPackageFragment();
		String filename = newSuitePage.getTypeName() + ".java"; //$NON-NLS-1$
		ICompilationUnit cu = pack.getCompilationUnit(filename);
		final IType suiteType = cu.getType(newSuitePage.getTypeName());

		if (cu.exists()) {
			IEditorPart editor = EditorUtility.isOpenInEditor(cu);
			if (editor != null && editor.isDirty()) {
				// TextProcessor.process prepares the file name for bidirectional display, treating
				// ':' and '.' as delimiters.
				String fileName = TextProcessor.process(filename, ":."); //$NON-NLS-1$
				boolean saveChanges = MessageDialog.openQuestion(getShell(),
						NLSMessages.NewTestSuiteWizard_UnsavedChanges,
						MessageFormat.format(NLSMessages.NewTestSuiteWizard_SaveBeforeUpdate, fileName));
				if (saveChanges) {
					// Declining the save leaves the editor dirty and the update still proceeds.
					executeInWorkspace(false, new IRunnableWithProgress() {
						public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							Display display = PlatformUI.getWorkbench().getDisplay();
							// The save must run on the UI thread, so it goes through syncExec. If
							// no live display is available, nothing is saved.
							if (display != null && !display.isDisposed()) {
								display.syncExec(new Runnable() {
									public void run() {
										IProgressMonitor pm = monitor;
										// doSave receives a non-null monitor even when the
										// operation was started without one.
										if (pm == null) {
											pm = new NullProgressMonitor();
										}
										editor.doSave(pm);
									}
								});
							}
						}
					});
				}
			}

			// This looks up a parameterless suite() method, and the check below runs only when
			// that method already exists.
			IMethod suiteMethod = suiteType.getMethod("suite", new String[0]); //$NON-NLS-1$
			if (suiteMethod.exists()) {
				try {
					ISourceRange range = suiteMethod.getSourceRange();
					IBuffer buf = cu.getBuffer();
					String originalContent = buf.getText(range.getOffset(), range.getLength());
					// A null range means the method source lacks the class list between the start
					// and end markers. The dialog shows both markers, and returning false keeps
					// the wizard open.
					if (NewTEETestSuitePage.getTestSuiteClassListRange(originalContent, false) == null) {
						MessageDialog.openError(getShell(),
								NLSMessages.NewTestSuiteWizard_ErrCantUpdateTsMethod,
								MessageFormat.format(NLSMessages.NewTestSuiteWizard_ErrRepaceTsMethod, NewTEETestSuitePage.getStartMarker(false), NewTEETestSuitePage.getEndMarker(false)));
						return false;
					}
				} catch (JavaModelException e) {
					Activator.error(e.getMessage(), e);
					return false;
				}
			}
		}

		IJavaProject project = newSuitePage.getJavaProject();
		IRunnableWithProgress createCU = newSuitePage.getRunnable();
        TFWId tfw = newSuitePage.getTestingFramework();
        IRunnableWithProgress updateManifest =
            updateManifest(project.getProject(), suiteType,
                    newSuitePage.getDefault(),
                    null, tfw.getTFWName(), tfw.getTFWVersion());
        IRunnableWithProgress cfgNature =
            new ConfigurateTEENature(project.getProject());
		if (executeInWorkspace(true, createCU, updateManifest, cfgNature)) {
			newTcType = suiteType.getFullyQualifiedName();
			// A class that was only updated is left unopened, and only a newly created suite is
			// shown in an editor.
			if (newSuitePage.hasUpdatedExistingClass()) {
				// do not open an existing class
			} else {
				openResource(suiteType);
			}
			return true;
		}
		return false;
	}

	public void addPages() {
		newSuitePage = new NewTEETestSuitePage(true);
		addPage(newSuitePage);
		// Here the page is added before init runs, and no framework is given.
		newSuitePage.init(getSelection(), null);
	}

    protected void initializeDefaultPageImageDescriptor() {
        setDefaultPageImageDescriptor(UIImage.getImageDescriptor("/icons/wizban/newsuite_wiz.png")); //$NON-NLS-1$
    }
}

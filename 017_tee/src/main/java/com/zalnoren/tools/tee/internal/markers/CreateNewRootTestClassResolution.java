package com.zalnoren.tools.tee.internal.markers;

import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.UIImage;
import com.zalnoren.tools.tee.internal.wizard.NewTestCaseWizard;
import com.zalnoren.tools.tee.internal.wizard.NewTestSuiteWizard;
import com.zalnoren.tools.tee.internal.wizard.NewTestWizard;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Used as an automatic resolution of problems with 'TestCase-Class' header,
 * connected to the creation of a new root test class. It has several different
 * flavors: create test case or create test suite.
 * 
 */
final class CreateNewRootTestClassResolution extends
		AbstractTEEMarkerResolution {

	/**
	 * Use this id to indicate that the new test class to be created must be a
	 * test case.
	 */
	public static final int CREATE_NEW_TC = 1;

	/**
	 * Use this id to indicate that the new test class to be created must be a
	 * test suite.
	 */
	public static final int CREATE_NEW_TS = 2;

	/**
	 * One of the CREATE_NEW* constants.
	 */
	private final int type;

	/**
	 * Any value other than CREATE_NEW_TS behaves as CREATE_NEW_TC.
	 */
	public CreateNewRootTestClassResolution(int type) {
		this.type = type;
	}

	// description of the resolution

	public String getLabel() {
		if (type == CREATE_NEW_TS) {
			return NLSMessages.CreateNewTestClassResolution_CreateNewTestSuite;
		}
		return NLSMessages.CreateNewTestClassResolution_CreateNewTestCase;
	}

	// resolves problem's marker

	public void run(IMarker aMarker) {
		// Captures the marker's project, which seeds the wizard and receives the header.
		super.run(aMarker);

		NewTestWizard wizard;
		if (type == CREATE_NEW_TS) {
			wizard = new NewTestSuiteWizard();
		} else {
			wizard = new NewTestCaseWizard();
		}
		WizardDialog dialog = new WizardDialog(UIUtils
			.getActiveWorkbenchShell(), wizard);
		// The wizard starts with the marker's project as its selection.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(
			getProject()));
		dialog.create();
		// The header changes only when the wizard finishes with OK; cancelling leaves the manifest
		// untouched.
		if (dialog.open() == Window.OK) {
			// The header takes whatever type name the wizard reports for the newly created class.
			updateManifestHeader("TestCase-Class", wizard //$NON-NLS-1$
				.getNewTcType());
		}
	}

	// icon representation of the resolution

	public Image getImage() {
		return UIImage.getImage(UIImage.ICON_NEW_TEST_PATH);
	}

}

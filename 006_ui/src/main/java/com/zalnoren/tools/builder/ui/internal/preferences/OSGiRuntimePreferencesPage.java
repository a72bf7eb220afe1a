/*
 * Shows the runtime location the image builder uses and lets the user reload a builder from that
 * location or pick a new one through a wizard, holding the result as a pending candidate until OK.
 * createContents reads the current location and default builder from BuilderCore; the Reload,
 * Change and defaults handlers replace candidateBuilder and location and set page validity;
 * refresh copies location into the read-only field and the Reload button state. performOk installs
 * the candidate through BuilderCore.setDefaultBuilder and then fires a certificate-info refresh,
 * and it refuses while a handler has left the page invalid.
 */
package com.zalnoren.tools.builder.ui.internal.preferences;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.UIHelper;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.common.ui.preferences.IMToolkitPreferencePage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for viewing, reloading and changing the OSGi runtime
 * location used by the ImageBuilder.
 */
public class OSGiRuntimePreferencesPage extends PreferencePage implements
		IWorkbenchPreferencePage, IMToolkitPreferencePage {

	private Text runtimeLocationText;
	/**
	 * Builder that performOk hands to BuilderCore; replaced by reload, change and defaults, and
	 * set to null by a failed reload or a failed defaults load.
	 */
	private ImageBuilder candidateBuilder;
	/**
	 * Location shown in the field; null means no runtime is set, which shows the not-set text and
	 * disables Reload.
	 */
	private String location;
	/**
	 * Location when the page was built; performOk compares against it so that clearing a
	 * previously set location still reaches setDefaultBuilder, with a null builder.
	 */
	private String initialLocation;
	private Button reloadBtn;

	public Control createContents(Composite parent) {
		// Must run before convertHorizontalDLUsToPixels in makeButtonsSameSize, which depends on
		// the font metrics computed here.
		initializeDialogUnits(parent);

		final Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label exportLabel = new Label(composite, SWT.NONE);
		exportLabel.setText(NLSMessages.OSGiRuntimePreferencesPage_Runtime_Location);
		exportLabel
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
						true, false, 2, 1));

		runtimeLocationText = new Text(composite, SWT.SINGLE | SWT.BORDER
				| SWT.READ_ONLY);
		runtimeLocationText.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false, 2, 1));

		initialLocation = location = BuilderCore.getCurrentRuntimeLocation();
		candidateBuilder = BuilderCore.getDefaultBuilder();

		Composite btnComposite = new Composite(composite, SWT.NONE);
		btnComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER,
				false, false));
		RowLayout btnCompositeLayout = new RowLayout();
		btnCompositeLayout.marginHeight = 0;
		btnCompositeLayout.marginWidth = 0;
		btnCompositeLayout.marginBottom = 0;
		btnCompositeLayout.marginLeft = 0;
		btnCompositeLayout.marginRight = 0;
		btnCompositeLayout.marginTop = 0;
		btnComposite.setLayout(btnCompositeLayout);

		reloadBtn = new Button(btnComposite, SWT.PUSH);
		// makeButtonsSameSize casts getLayoutData to RowData and writes to it, so each button
		// needs a RowData before that call.
		reloadBtn.setLayoutData(new RowData());
		reloadBtn.setText(NLSMessages.OSGiRuntimePreferencesPage_Reload_Button);
		reloadBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleReload();
			}
		});

		Button changeBtn = new Button(btnComposite, SWT.PUSH);
		changeBtn.setLayoutData(new RowData());
		changeBtn.setText(NLSMessages.OSGiRuntimePreferencesPage_Change_Button);
		changeBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleChangeLocation();
			}
		});

		makeButtonsSameSize(new Button[] { reloadBtn, changeBtn });

		// Runs last because it enables or disables reloadBtn, which must already exist.
		refresh();
		return composite;
	}

	/**
	 * Width starts at the standard dialog button width and height at zero, and each grows to the
	 * largest preferred size; for example, with a 75 px minimum, Reload preferring 60x25 and
	 * Change 90x25, both become 90x25.
	 */
	private void makeButtonsSameSize(Button[] buttons) {
		int height = 0;
		int width = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		for (Button button : buttons) {
			Point btnSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			height = Math.max(btnSize.y, height);
			width = Math.max(btnSize.x, width);
		}
		for (Button button : buttons) {
			RowData rd = (RowData) button.getLayoutData();
			rd.height = height;
			rd.width = width;
		}
	}

	protected void refresh() {
		runtimeLocationText
				.setText(location != null ? location
						: NLSMessages.OSGiRuntimePreferencesPage_Runtime_Not_Set);
		reloadBtn.setEnabled(location != null);
	}

	public void init(final IWorkbench workbench) {
	}

	@Override
	public void performDefaults() {
		String defaultLocation = BuilderCore.getDefaultRuntimeLocation();
		ImageBuilder builder = null;
		if (defaultLocation != null) {
			try {
				builder = UIHelper.createBuilder(getShell(), defaultLocation,
						true);
				setValid(true);
			} catch (final CoreException e) {
				final IStatus status = e.getStatus();
				setErrorMessage(status.getMessage());
				setValid(false);
			} catch (OperationCanceledException e) {
				setErrorMessage(NLSMessages.OSGiRuntimePreferencesPage_Cancel_Runtime_Loading);
				return;
			}
		} else {
			setErrorMessage(null);
			setValid(true);
		}
		location = defaultLocation;
		candidateBuilder = builder;
		refresh();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		if (!isValid()) {
			return false;
		}
		// Example: initialLocation "/opt/rt" and defaults with no default location give location
		// null and candidate null, so setDefaultBuilder(null) runs; if both locations are null and
		// nothing was picked, the call is skipped.
		if (candidateBuilder != null
				|| (location == null && initialLocation != null)) {
			try {
				BuilderCore.setDefaultBuilder(candidateBuilder);
			} catch (CoreException e) {
				// Only logs when the status carries an underlying exception; the status message is
				// always shown, and returning false keeps the dialog open.
				if (e.getStatus().getException() != null) {
					Activator.error(
							NLSMessages.OSGiRuntimePreferencesPage_Error_Saving_Preferences,
							e);
				}
				setErrorMessage(NLS.bind(
						NLSMessages.OSGiRuntimePreferencesPage_Error_Details,
						e.getStatus().getMessage()));
				return false;
			}
		}
		// Fires on every successful OK, even when nothing was saved.
		BuilderCore.fireRefreshCertificateInfo();
		return true;
	}

	/**
	 * Nothing is written to BuilderCore before performOk, so cancelling has nothing to undo.
	 */
	public boolean performCancel() {
		return true;
	}

	/**
	 * Rebuilds from the current location; failure clears the candidate and marks the page invalid,
	 * while a cancel marks it invalid but keeps the previous candidate. Does nothing when location
	 * is null, which is also when the button is disabled.
	 */
	private void handleReload() {
		if (location != null) {
			ImageBuilder newBuilder = null;
			try {
				newBuilder = UIHelper.createBuilder(getShell(), location, true);
				candidateBuilder = newBuilder;
				setErrorMessage(null);
				setValid(true);
			} catch (CoreException e) {
				final CoreException coreException = e;
				IStatus status = coreException.getStatus();
				candidateBuilder = null;
				setErrorMessage(status.getMessage());
				setValid(false);
			} catch (OperationCanceledException e) {
				setErrorMessage(NLSMessages.OSGiRuntimePreferencesPage_Cancel_Runtime_Loading);
				setValid(false);
				return;
			}
		}
	}

	/**
	 * The wizard is seeded with the current location; on OK its builder and that builder's
	 * location become the candidate, and a cancelled dialog changes nothing.
	 */
	private void handleChangeLocation() {
		OSGiRuntimeSelectLocationWizard wizard = new OSGiRuntimeSelectLocationWizard();
		wizard.setInitialLocation(location);
		WizardDialog dialog = new WizardDialog(getShell(), wizard);
		dialog.setMinimumPageSize(0, 0);

		if (dialog.open() == Window.OK) {
			candidateBuilder = wizard.getBuilder();
			location = candidateBuilder.getLocation();
			refresh();
			setMessage(null);
			setErrorMessage(null);
			setValid(true);
		}
	}
}

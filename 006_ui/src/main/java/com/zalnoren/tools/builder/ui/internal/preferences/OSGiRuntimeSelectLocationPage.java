/*
 * Wizard page with one text field for a runtime directory, prefilled from the constructor argument
 * and editable by typing or through a directory chooser. Every edit runs validate, which checks in
 * order that the trimmed text is nonempty, absolute, existing and a directory, shows the first
 * failing rule as an error and marks the page incomplete so Finish stays disabled. getLocation
 * returns the field text that the wizard builds a runtime from.
 */
package com.zalnoren.tools.builder.ui.internal.preferences;

import com.zalnoren.tools.builder.ui.NLSMessages;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public final class OSGiRuntimeSelectLocationPage extends WizardPage {

	private final String initialLocation;
	private Text locationTxt;

	public OSGiRuntimeSelectLocationPage(String initialLocation) {
		// The title string also serves as the page name.
		super(NLSMessages.OSGiRuntimeSelectLocationPage_Runtime_Location_Title);

		setDescription(NLSMessages.OSGiRuntimeSelectLocationPage_Description);
		setTitle(NLSMessages.OSGiRuntimeSelectLocationPage_Runtime_Location_Title);

		this.initialLocation = initialLocation;
	}

	public void createControl(final Composite parent) {
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(parent,
						"com.zalnoren.tools.builder.osgi_select_wizard");

		// Required before convertWidthInCharsToPixels and convertHorizontalDLUsToPixels below,
		// which use the font metrics it computes.
		initializeDialogUnits(parent);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		Label locationLbl = new Label(composite, SWT.WRAP);
		locationLbl
				.setText(NLSMessages.OSGiRuntimeSelectLocationPage_Runtime_Location_Label);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		locationLbl.setLayoutData(gd);

		locationTxt = new Text(composite, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd.widthHint = convertWidthInCharsToPixels(70);
		locationTxt.setLayoutData(gd);

		if (initialLocation != null) {
			locationTxt.setText(initialLocation);
		}

		// Added after the prefill, so the initial check is the explicit validate call at the end
		// of this method.
		locationTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		Button browseBtn = new Button(composite, SWT.PUSH);
		browseBtn
				.setText(NLSMessages.OSGiRuntimeSelectLocationPage_Browse_Button);
		// Browse spans both columns, right-aligned, and is at least the standard dialog button
		// width.
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false, 2, 1);
		gd
				.widthHint = Math.max(
				browseBtn.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
				convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH));

		browseBtn.setLayoutData(gd);
		browseBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				handleBrowse();
			}
		});

		// If the initial check fails, its error is replaced by a neutral prompt, but the page
		// stays incomplete because setMessage does not change completeness; for example, with no
		// initial location the empty-field error becomes the prompt and focus moves to the field.
		if (!validate()) {
			setMessage(NLSMessages.OSGiRuntimeSelectLocationPage_New_Runtime_Location_Message);
			locationTxt.setFocus();
		}

		setControl(composite);
	}

	/**
	 * Returns the text as entered; validate checks a trimmed copy.
	 */
	public String getLocation() {
		return locationTxt.getText();
	}

	/**
	 * The chooser opens at the current text; cancelling returns null and leaves the field alone.
	 * setText also fires the modify listener, so validate runs there as well.
	 */
	private void handleBrowse() {
		final DirectoryDialog dialog = new DirectoryDialog(locationTxt
				.getShell());
		dialog.setFilterPath(locationTxt.getText());
		dialog
				.setText(NLSMessages.OSGiRuntimeSelectLocationPage_Browse_Dialog_Title);
		final String result = dialog.open();
		if (result != null) {
			locationTxt.setText(result);
			validate();
		}
	}

	/**
	 * Example: "rt/osgi" passes the empty check but fails as relative; an existing absolute path
	 * to a plain file fails only the directory check.
	 */
	private boolean validate() {
		String location = locationTxt.getText().trim();
		if (location.length() == 0) {
			return validationError(NLSMessages.OSGiRuntimeSelectLocationPage_Empty_Error);
		}

		File locationFile = new File(location);
		if (!locationFile.isAbsolute())
			return validationError(NLSMessages.OSGiRuntimeSelectLocationPage_Relative_Error);

		if (!locationFile.exists())
			return validationError(NLSMessages.OSGiRuntimeSelectLocationPage_Dont_Exists_Error);

		if (!locationFile.isDirectory())
			return validationError(NLSMessages.OSGiRuntimeSelectLocationPage_Not_Directory_Error);

		return validationSuccess();
	}

	private boolean validationSuccess() {
		setMessage(null);
		setPageComplete(true);
		return true;
	}

	/**
	 * Uses setMessage at ERROR level rather than setErrorMessage, so the initial prompt in
	 * createControl can overwrite it.
	 */
	private boolean validationError(final String message) {
		setMessage(message, IMessageProvider.ERROR);
		setPageComplete(false);
		return false;
	}
}

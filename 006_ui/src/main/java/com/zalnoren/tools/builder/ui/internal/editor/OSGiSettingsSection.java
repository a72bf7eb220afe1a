/*
 * Builds a single-column composite with four check boxes, each tied to one Boolean attribute of
 * the image description model, followed by a status line. Clicking a box writes a new Boolean
 * under its attribute key, and updateView reads all four keys back into the boxes. setModel must
 * run before any click, updateView or refreshStatus, because each of these dereferences the model
 * field. refreshStatus hides or shows the status line by switching the exclude flag on its grid
 * data, then lays out the composite again.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.common.CMultiStatus;
import com.zalnoren.tools.common.ui.StatusLine;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class OSGiSettingsSection {

	private final Composite control;
	private ImageDescriptionModel model;
	private final Button includeToolingButton;
	private final Button includemBSAButton;
	private final Button stripDebugButton;
	private final Button includeTestEnvButton;
	private final StatusSectionDecoration statusSectionDecoration;
	private final StatusLine statusLine;
	/**
	 * This is held as a field because refreshStatus flips its exclude flag later, and that only
	 * has an effect because this same instance is set on the status line.
	 */
	private final GridData statusLineData = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL);

	public OSGiSettingsSection(Composite parent, StatusSectionDecoration statusSectionDecoration, FormToolkit toolkit) {
		this.statusSectionDecoration = statusSectionDecoration;
		control = new Composite(parent, SWT.NULL);
		control.setLayout(new GridLayout(1, false));
		// Creation order fixes the order in the one-column grid: tooling, mBSA, test environment,
		// strip debug, then the status line.
		includeToolingButton = toolkit.createButton(control, NLSMessages.OSGiSettingsSection_Tooling_Button, SWT.CHECK);
		includeToolingButton.setToolTipText(NLSMessages.OSGiSettingsSection_Tooling_Tooltip);
		includeToolingButton.setLayoutData(new GridData());

		includemBSAButton = toolkit.createButton(control, NLSMessages.OSGiSettingsSection_Include_mBSA_Button, SWT.CHECK);
		includemBSAButton.setToolTipText(NLSMessages.OSGiSettingsSection_mBSA_Tooltip);
		includemBSAButton.setLayoutData(new GridData());

		includeTestEnvButton = toolkit.createButton(control, NLSMessages.OSGiSettingsSection_TEE_Button, SWT.CHECK);
		includeTestEnvButton.setToolTipText(NLSMessages.OSGiSettingsSection_TEE_Tooltip);
		includeTestEnvButton.setLayoutData(new GridData());

		stripDebugButton = toolkit.createButton(control, NLSMessages.OSGiSettingsSection_Strip_Debug_Button, SWT.CHECK);
		stripDebugButton.setToolTipText(NLSMessages.OSGiSettingsSection_Strip_Debug_Tooltip);
		stripDebugButton.setLayoutData(new GridData());

		statusLine = (StatusLine) statusSectionDecoration.createStatusLine(control);
		// The status line starts excluded, so it takes no space until refreshStatus sees a
		// severity other than OK.
		statusLineData.exclude = true;
		statusLine.setLayoutData(statusLineData);

		// The attribute keys in these four listeners must match those read in updateView.
		// OverviewPage.modelChanged calls updateView on this section when any of these keys
		// changes, which keeps the box and the model in step.
		includeToolingButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				model.setAttribute("com.zalnoren.tools.builder.includeTooling", new Boolean(includeToolingButton.getSelection())); //$NON-NLS-1$
			}
		});

		includemBSAButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				model.setAttribute("com.zalnoren.tools.builder.includemBSA", new Boolean(includemBSAButton.getSelection())); //$NON-NLS-1$
			}
		});

		stripDebugButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				model.setAttribute("com.zalnoren.tools.builder.stripDebugInfo", new Boolean(stripDebugButton.getSelection())); //$NON-NLS-1$
			}
		});

		includeTestEnvButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				model.setAttribute("include.test.environment", new Boolean(includeTestEnvButton.getSelection())); //$NON-NLS-1$
			}
		});
	}

	public Composite getControl() {
		return control;
	}

	public void setModel(ImageDescriptionModel model) {
		this.model = model;
		// Stores the model and syncs the boxes from it at once, so a newly set model is shown
		// without waiting for a change event.
		updateView();
	}

	public void updateView() {
		Boolean include = (Boolean)model.getAttribute("com.zalnoren.tools.builder.includeTooling"); //$NON-NLS-1$
		// A missing attribute counts as false, so the box starts unchecked.
		if(include == null)
			include = Boolean.FALSE;
		includeToolingButton.setSelection(include);

        Boolean includemBSA = (Boolean)model.getAttribute("com.zalnoren.tools.builder.includemBSA"); //$NON-NLS-1$
        // Unlike the other three boxes, a missing mBSA attribute counts as true, so models without
        // this attribute show the box checked.
        if (includemBSA == null)
            includemBSA = Boolean.TRUE;
        includemBSAButton.setSelection(includemBSA);

		Boolean stripDebug = (Boolean) model.getAttribute("com.zalnoren.tools.builder.stripDebugInfo"); //$NON-NLS-1$
		if(stripDebug == null)
		    stripDebug = Boolean.FALSE;
		stripDebugButton.setSelection(stripDebug);

		Boolean includeTestEnv = (Boolean) model.getAttribute("include.test.environment"); //$NON-NLS-1$
		if(includeTestEnv == null)
		    includeTestEnv = Boolean.FALSE;
		includeTestEnvButton.setSelection(includeTestEnv);
	}

	/**
	 * The status starts with OK severity, and that severity alone decides the layout: OK excludes
	 * the status line, and anything else includes it.
	 */
	public void refreshStatus() {
		List<ValidationStatus> statuses = model.getStatus();
		CMultiStatus mStatus = new CMultiStatus("com.zalnoren.tools.builder.ui", IStatus.OK, null); //$NON-NLS-1$
		if (statuses != null) {
			statuses.size();
		}
		if (mStatus.getSeverity() == IStatus.OK)
			statusLineData.exclude = true;
		else
			statusLineData.exclude = false;
		// The section decoration and the status line receive the same status object. The deep
		// layout(true, true) that follows is what makes a change to the exclude flag show on
		// screen.
		statusSectionDecoration.updateStatus(mStatus);
		statusLine.updateStatus(mStatus);
		control.layout(true, true);
	}
}

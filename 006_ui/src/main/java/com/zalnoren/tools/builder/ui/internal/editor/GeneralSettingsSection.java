/*
 * Shows the image name in a single text field bound to the model's name, plus a status line for
 * validation messages about the image description. The section is its own modify listener: each
 * keystroke writes the whole text to model.setName. updateView pushes the model's name back into
 * the field, and refreshStatus shows or hides the status line by severity. setModel must be called
 * before the field can be edited.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.common.CMultiStatus;
import com.zalnoren.tools.common.ui.StatusLine;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The section for the general settings (only name).
 */
public class GeneralSettingsSection implements ModifyListener {

	private final Composite control;

	private final Text nameText;

	private ImageDescriptionModel model;

	private final StatusSectionDecoration statusSectionDecoration;

	private final StatusLine statusLine;

	/**
	 * Spans both grid columns and is excluded from layout until refreshStatus finds a non-OK
	 * status.
	 */
	private final GridData statusLineData = new GridData(GridData.FILL_HORIZONTAL);

	/**
	 * Creates a new instance with the specified parent.
	 * 
	 * @param parent
	 *           the parent container
	 * @param statusSectionDecoration
	 *           the decoration for the status message/icon
	 */
	public GeneralSettingsSection(Composite parent, StatusSectionDecoration statusSectionDecoration) {
		this.statusSectionDecoration = statusSectionDecoration;
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(2, false));
		Label nameLabel = new Label(control, SWT.NONE);
		nameLabel.setText(NLSMessages.GeneralSettingsSection_Image_Label);
		nameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		nameText = new Text(control, SWT.SINGLE | SWT.BORDER);
		nameText.setMessage(NLSMessages.GeneralSettingsSection_Image_Name_Text);
		nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		statusLine = (StatusLine) statusSectionDecoration.createStatusLine(control);
		statusLineData.horizontalSpan = 2;
		statusLineData.exclude = true;
		statusLine.setLayoutData(statusLineData);
		// Registered last, after all widgets are built.
		nameText.addModifyListener(this);
	}

	/**
	 * Gets the control of this section.
	 */
	public Composite getControl() {
		return control;
	}

	public void setModel(ImageDescriptionModel model) {
		this.model = model;
		updateView();
	}

	public void updateView() {
		// A non-null name is set with the listener still attached, so modifyText writes the same
		// name back into the model.
		String name = model.getName();
		if (name != null) {
			nameText.setText(name);
		} else {
			// For a null name the listener is detached while the field is cleared, so the model's
			// name stays null instead of becoming an empty string.
			nameText.removeModifyListener(this);
			nameText.setText(""); //$NON-NLS-1$
			nameText.addModifyListener(this);
		}
	}

	/**
	 * Refreshes the status of the elements.
	 */
	public void refreshStatus() {
		List<ValidationStatus> statuses = model.getStatus();
		CMultiStatus mStatus = new CMultiStatus("com.zalnoren.tools.builder.ui", IStatus.OK, null); //$NON-NLS-1$
		if (statuses != null && statuses.size() > 0) {
			for (ValidationStatus status : statuses) {
				// Only statuses whose element is an ImageDescription belong here; the others are
				// shown by their own sections.
				if (status.getElement() instanceof ImageDescription) {
					mStatus.add(new Status(status.getSeverity(), "com.zalnoren.tools.builder.ui", status.getMessage())); //$NON-NLS-1$
				}
			}
		}
		// With no matching statuses the severity stays OK and the status line collapses out of the
		// layout.
		if (mStatus.getSeverity() == IStatus.OK) {
			statusLineData.exclude = true;
		} else {
			statusLineData.exclude = false;
		}
		statusSectionDecoration.updateStatus(mStatus);
		statusLine.updateStatus(mStatus);
		control.layout(true, true);
	}

	/**
	 * Notification that text of the name text field was changed.
	 * 
	 * @param e
	 *           the ModifyEvent event object
	 */
	public void modifyText(ModifyEvent e) {
		// The caret is taken before the model write and put back afterwards, so typing continues
		// at the same place whatever the write does to the field.
		int caret = nameText.getCaretPosition();
		model.setName(nameText.getText());
		nameText.setSelection(caret, caret);
	}
}

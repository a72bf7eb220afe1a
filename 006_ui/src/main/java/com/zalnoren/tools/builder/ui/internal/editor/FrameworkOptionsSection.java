/*
 * Builds the framework-options form section and keeps its widgets in step with the first
 * framework-options component of an image description model. The widgets are a start-level check
 * box with a spinner, four option check boxes and two text fields with variable buttons. Each user
 * edit runs a ModelProcessor through model.execute; the processor fetches that component, or
 * creates and adds it on first use, and writes one value. updateView reads the component back into
 * the widgets, and refreshStatus shows that component's validation messages. setModel must be
 * called before any widget event, since every write dereferences model.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.FrameworkOptionsModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.common.CMultiStatus;
import com.zalnoren.tools.common.ui.StatusLine;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The section for the framework options.
 */
public final class FrameworkOptionsSection {

	private final Composite control;

	/**
	 * Null until setModel is called; updateView, refreshStatus and every setter below dereference
	 * it.
	 */
	private ImageDescriptionModel model;

	// components
	private final Button chkLazy;

	private final Button chkSecurity;

	private final Button chkResManagement;

	private final Button chkCertificates;

	/**
	 * Checked means the model holds a real start level; unchecked is stored as -1.
	 */
	private final Button chkStartLevel;

	/**
	 * Disabled whenever chkStartLevel is unchecked, but it keeps showing a level so the user's
	 * value can be restored.
	 */
	private final Spinner startLevelSpinner;

	private final Text textScriptProps;

	private final Text textJavaProps;

	private final StatusSectionDecoration statusSectionDecoration;

	private final StatusLine statusLine;

	/**
	 * Shared with statusLine; refreshStatus flips its exclude flag so the status line takes no
	 * layout space while everything is OK.
	 */
	private final GridData statusLineData = new GridData(GridData.FILL_HORIZONTAL);

	// model change notification control
	private boolean ignoreUpdate;

	// last selected level by the user
	private int localLevel = 0;

	/**
	 * Creates a new instance with the specified parent.
	 * 
	 * @param parent
	 *           the parent container
	 * @param statusSectionDecoration
	 *           the decoration for the status message/icon
	 * @param toolkit
	 *           the toolkit for creating new widgets
	 */
	public FrameworkOptionsSection(Composite parent, StatusSectionDecoration statusSectionDecoration, FormToolkit toolkit) {
		this.statusSectionDecoration = statusSectionDecoration;
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(3, false));
		// The nested two-column composite keeps the check box and spinner together in one cell of
		// the outer three-column grid.
		Composite compositeStartLevel = new Composite(control, SWT.NONE);
		GridLayout slLayout = new GridLayout(2, false);
		slLayout.marginWidth = 0;
		slLayout.marginHeight = 0;
		compositeStartLevel.setLayout(slLayout);
		GridData startLGData = new GridData();
		compositeStartLevel.setLayoutData(startLGData);
		chkStartLevel = toolkit.createButton(compositeStartLevel, NLSMessages.FrameworkOptionsSection_Start_Level, SWT.CHECK);
		GridData slayoutData = new GridData(SWT.BEGINNING);
		chkStartLevel.setLayoutData(slayoutData);
		startLevelSpinner = new Spinner(compositeStartLevel, SWT.BORDER);
		// A minimum of 1 keeps the -1 "no start level" marker out of the spinner, and it also
		// means localLevel is 0 only before its first save.
		startLevelSpinner.setMinimum(1);
		startLevelSpinner.setMaximum(Integer.MAX_VALUE);
		GridData slayoutData2 = new GridData(SWT.BEGINNING);
		startLevelSpinner.setLayoutData(slayoutData2);
		startLevelSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Routed through handleUIModelChange so the write is skipped while updateView is
				// filling in the widgets.
				handleUIModelChange(new Runnable() {
					public void run() {
						setStartLevel(startLevelSpinner.getSelection());
					}
				});
			}
		});
		chkStartLevel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleUIModelChange(new Runnable() {
					public void run() {
						setStartLevelEnabled(chkStartLevel.getSelection());
					}
				});

			}

		});
		// The box is labelled as a disabling option, so the lazy attribute is stored inverted:
		// checked writes FALSE.
		chkLazy = toolkit.createButton(control, NLSMessages.FrameworkOptionsSection_Disable_Lazy_Mode, SWT.CHECK);
		GridData layoutData = new GridData();
		chkLazy.setLayoutData(layoutData);
		chkLazy.setToolTipText(NLSMessages.FrameworkOptionsSection_Lazy_Activation_Hint);
		// Unlike the spinner and text fields, this listener and the next three write without
		// handleUIModelChange.
		chkLazy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setOptionsEnabled("com.zalnoren.tools.builder.lazy", !chkLazy.getSelection()); //$NON-NLS-1$
			}
		});
		chkSecurity = toolkit.createButton(control, NLSMessages.FrameworkOptionsSection_Enable_Security, SWT.CHECK);
		layoutData = new GridData();
		chkSecurity.setLayoutData(layoutData);
		chkSecurity.setToolTipText(NLSMessages.FrameworkOptionsSection_Enable_Security_Hint);
		chkSecurity.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSecurityEnabled(chkSecurity.getSelection());
			}
		});
		// Resource management is stored as shown: checked writes TRUE.
		chkResManagement = toolkit.createButton(control, NLSMessages.FrameworkOptionsSection_Enable_Resman, SWT.CHECK);
		layoutData = new GridData();
		chkResManagement.setLayoutData(layoutData);
		chkResManagement.setToolTipText(NLSMessages.FrameworkOptionsSection_Enable_Resman_Hint);
		chkResManagement.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setOptionsEnabled("com.zalnoren.tools.builder.resman", chkResManagement.getSelection()); //$NON-NLS-1$
			}
		});
		// Also inverted: checking the box writes FALSE to the certs attribute.
		chkCertificates = toolkit.createButton(control, NLSMessages.FrameworkOptionsSection_Disable_Certs, SWT.CHECK);
		layoutData = new GridData();
		chkCertificates.setLayoutData(layoutData);
		chkCertificates.setToolTipText(NLSMessages.FrameworkOptionsSection_Disable_Certs_Hint);
		chkCertificates.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setOptionsEnabled("com.zalnoren.tools.builder.certs", !chkCertificates.getSelection()); //$NON-NLS-1$
			}
		});
		Composite compositeCustomOptions = new Composite(control, SWT.NONE);
		GridLayout customOptsLayout = new GridLayout(3, false);
		customOptsLayout.marginWidth = 0;
		customOptsLayout.marginHeight = 0;
		compositeCustomOptions.setLayout(customOptsLayout);
		// Spans all three columns of the outer grid, giving each row a label, a text field and a
		// button.
		GridData costomoptsLayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1);
		compositeCustomOptions.setLayoutData(costomoptsLayoutData);
		Label lblScriptProps = toolkit.createLabel(compositeCustomOptions, NLSMessages.FrameworkOptionsSection_Server_Cmd);
		slayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		lblScriptProps.setLayoutData(slayoutData);
		textScriptProps = new Text(compositeCustomOptions, SWT.SINGLE | SWT.BORDER);
		costomoptsLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textScriptProps.setLayoutData(costomoptsLayoutData);
		textScriptProps.setToolTipText(NLSMessages.FrameworkOptionsSection_Server_Cmd_Hint);
		// This fires on every keystroke and also on setText from updateView; the ignoreUpdate
		// guard keeps the latter from being written back.
		textScriptProps.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleUIModelChange(new Runnable() {
					public void run() {
						setFrameworkProps("com.zalnoren.tools.builder.scriptProps", textScriptProps.getText()); //$NON-NLS-1$
					}
				});
			}
		});
		Button fPgrmArgVariableButton = toolkit.createButton(compositeCustomOptions, NLSMessages.FrameworkOptionsSection_Server_Props_Vars, SWT.PUSH);
		GridData variablesGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		fPgrmArgVariableButton.setLayoutData(variablesGridData);
		fPgrmArgVariableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The inserted expression changes the text, so the modify listener above then
				// stores it in the model.
				handleVariablesResource(textScriptProps);
			}
		});
		Label lblJavaProps = toolkit.createLabel(compositeCustomOptions, NLSMessages.FrameworkOptionsSection_VM_Arguments);
		slayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		lblJavaProps.setLayoutData(slayoutData);
		textJavaProps = new Text(compositeCustomOptions, SWT.SINGLE | SWT.BORDER);
		costomoptsLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textJavaProps.setLayoutData(costomoptsLayoutData);
		textJavaProps.setToolTipText(NLSMessages.FrameworkOptionsSection_VM_Aarguments_Hint);
		textJavaProps.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				handleUIModelChange(new Runnable() {
					public void run() {
						setFrameworkProps("com.zalnoren.tools.builder.javaProps", textJavaProps.getText()); //$NON-NLS-1$
					}
				});
			}
		});
		Button fJavaPropsVariableButton = toolkit.createButton(compositeCustomOptions, NLSMessages.FrameworkOptionsSection_Java_Props_Vars, SWT.PUSH);
		variablesGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		fJavaPropsVariableButton.setLayoutData(variablesGridData);
		fJavaPropsVariableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleVariablesResource(textJavaProps);
			}
		});
		statusLine = (StatusLine) statusSectionDecoration.createStatusLine(control);
		// Hidden from layout until refreshStatus finds a non-OK status.
		statusLineData.exclude = true;
		statusLine.setLayoutData(statusLineData);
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

	/**
	 * Unchecking saves the spinner value and writes -1; checking restores it. For example, the
	 * user sets 25 and unchecks, so localLevel becomes 25 and the model gets -1; checking again
	 * writes 25. With nothing saved yet, 10 is used.
	 */
	private void setStartLevelEnabled(boolean enabled) {
		startLevelSpinner.setEnabled(enabled);
		if (!enabled) {
			// the user had entered some value. Save it in order
			// to restore it later
			localLevel = startLevelSpinner.getSelection();
			setStartLevel(-1);
		} else
			setStartLevel(localLevel == 0 ? 10 /* default level */: localLevel);
	}

	private void setStartLevel(final int startLevel) {
		// The processor's parameter shadows the field, so the write goes to the model that execute
		// passes in.
		model.execute(new ModelProcessor() {
			public void process(ImageDescriptionModel model) {
				getFrameworkOptions(model).setStartLevel(startLevel);
			}
		});
	}

	private void setSecurityEnabled(final boolean enabled) {
		model.execute(new ModelProcessor() {
			public void process(ImageDescriptionModel model) {
				getFrameworkOptions(model).setSecurity(enabled);
			}
		});
	}

	/**
	 * The boolean is boxed because attributes are read back in updateView as Boolean and cast.
	 */
	private void setOptionsEnabled(final String attributeName, final boolean enabled) {
		model.execute(new ModelProcessor() {
			public void process(ImageDescriptionModel model) {
				Boolean enableIt = enabled ? Boolean.TRUE : Boolean.FALSE;
				getFrameworkOptions(model).setAttribute(attributeName, enableIt);
			}
		});
	}

	/**
	 * The text is stored as typed, including an empty string; it is not turned into null.
	 */
	private void setFrameworkProps(final String attr, final String props) {
		model.execute(new ModelProcessor() {
			public void process(ImageDescriptionModel model) {
				getFrameworkOptions(model).setAttribute(attr, props);
			}
		});
	}

	/**
	 * Updates the state of the controls based on the current model's state.
	 */
	public void updateView() {
		// Returns at once if a UI change is already being written, and blocks the text listeners
		// while it sets widget values.
		if (ignoreUpdate) {
			return;
		}
		ignoreUpdate = true;
		try {
			List<FrameworkOptionsModel> fwOptions = model.getComponents(FrameworkOptionsModel.class);
			FrameworkOptionsModel component = null;
			// Only the first component is shown. With none, a fresh default is displayed but not
			// added, so the model stays unchanged until the user edits.
			if (fwOptions.size() > 0) {
				component = fwOptions.get(0);
			} else {
				// no options in the model yet, show the defaults
				component = ModelFactory.createFrameworkOptions();
			}
			int startLevel = component.getStartLevel();
			chkStartLevel.setSelection(startLevel != -1);
			// With no start level, the disabled spinner shows the remembered level or 10, matching
			// what checking the box would write.
			if (startLevel == -1) {
				startLevel = localLevel == 0 ? 10 : localLevel;
			}
			startLevelSpinner.setSelection(startLevel);
			startLevelSpinner.setEnabled(chkStartLevel.getSelection());
			chkSecurity.setSelection(component.getSecurity());
			Boolean lazy = (Boolean) component.getAttribute("com.zalnoren.tools.builder.lazy"); //$NON-NLS-1$
			// A missing attribute leaves the box unchecked. The lazy and certs values are inverted
			// again, so a stored TRUE shows as unchecked.
			chkLazy.setSelection(lazy != null ? !lazy.booleanValue() : false);
			Boolean resMan = (Boolean) component.getAttribute("com.zalnoren.tools.builder.resman"); //$NON-NLS-1$
			chkResManagement.setSelection(resMan != null ? resMan.booleanValue() : false);
			Boolean certs = (Boolean) component.getAttribute("com.zalnoren.tools.builder.certs"); //$NON-NLS-1$
			chkCertificates.setSelection(certs != null ? !certs.booleanValue() : false);
			String scriptProps = (String) component.getAttribute("com.zalnoren.tools.builder.scriptProps"); //$NON-NLS-1$
			textScriptProps.setText(scriptProps != null ? scriptProps : ""); //$NON-NLS-1$
			String javaProps = (String) component.getAttribute("com.zalnoren.tools.builder.javaProps"); //$NON-NLS-1$
			textJavaProps.setText(javaProps != null ? javaProps : ""); //$NON-NLS-1$
		} finally {
			// Reset in finally so that an exception while reading the component does not leave all
			// later edits suppressed.
			ignoreUpdate = false;
		}
	}

	/**
	 * Refreshes the status of the elements.
	 */
	public void refreshStatus() {
		List<ValidationStatus> statuses = model.getStatus();
		// The multi-status starts at OK, so with no matching statuses, or a null list, its
		// severity stays OK.
		CMultiStatus mStatus = new CMultiStatus("com.zalnoren.tools.builder.ui", IStatus.OK, null); //$NON-NLS-1$
		if (statuses != null && statuses.size() > 0) {
			for (ValidationStatus status : statuses) {
				// Only messages about framework-options components belong to this section.
				if (status.getElement() instanceof FrameworkOptionsModel) {
					mStatus.add(new Status(status.getSeverity(), "com.zalnoren.tools.builder.ui", status.getMessage())); //$NON-NLS-1$
				}
			}
		}
		if (mStatus.getSeverity() == IStatus.OK) {
			statusLineData.exclude = true;
		} else {
			statusLineData.exclude = false;
		}
		statusSectionDecoration.updateStatus(mStatus);
		statusLine.updateStatus(mStatus);
		// A relayout of the whole subtree is needed for the changed exclude flag and the status
		// line's new content to take effect.
		control.layout(true, true);
	}

	/**
	 * Returns the first framework-options component, creating and adding one if the model has
	 * none.
	 */
	private static FrameworkOptionsModel getFrameworkOptions(ImageDescriptionModel model) {
		List<FrameworkOptionsModel> fwOptions = model.getComponents(FrameworkOptionsModel.class);
		if (fwOptions.size() == 0) {
			// create the options component on first use
			FrameworkOptionsModel component = ModelFactory.createFrameworkOptions();
			model.addComponent(component);
			// The new component is also appended to the local list, so get(0) returns it whether
			// or not that list reflects addComponent.
			fwOptions.add(component);
		}
		return fwOptions.get(0);
	}

	/**
	 * Runs r with ignoreUpdate set, so a nested updateView call returns without overwriting the
	 * widget being edited; a nested call to this method is dropped.
	 */
	private void handleUIModelChange(Runnable r) {
		if (ignoreUpdate) {
			return;
		}
		ignoreUpdate = true;
		try {
			r.run();
		} finally {
			ignoreUpdate = false;
		}
	}

	/**
	 * Opens the platform string-variable dialog; on cancel nothing changes, otherwise the chosen
	 * expression is inserted at the caret, replacing any selection.
	 */
	private static void handleVariablesResource(Text textField) {
		StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(textField.getShell());
		int code = dialog.open();
		if (code != Window.OK) {
			return;
		}
		String variable = dialog.getVariableExpression();
		if (variable != null) {
			textField.insert(variable);
		}
	}
}

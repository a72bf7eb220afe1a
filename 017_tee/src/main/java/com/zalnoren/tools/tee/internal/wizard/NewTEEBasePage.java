/*
 * Provides a base for type-creation wizard pages that let the user choose among three testing
 * frameworks with radio buttons. The buttons exist only on standalone pages. tfw holds the chosen
 * framework, and tfwIndex holds the position of its button. updateTestingFramework resolves the
 * framework from an explicit argument, then the project, then a default. It then syncs the buttons
 * and calls testingFrameworkChanged so subclasses can react.
 */
package com.zalnoren.tools.tee.internal.wizard;

import com.zalnoren.tools.tee.internal.ProjectUtility;
import com.zalnoren.tools.tee.internal.TFWId;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class NewTEEBasePage extends NewTypeWizardPage {

	/**
	 * These are the positions of each framework in tfws and of its caption in tfwCaptions.
	 */
	protected static final int JUNIT_3 = 0;
	protected static final int JUNIT_4 = 1;
	protected static final int ASSERTION = 2;

	protected Composite tfwPanel;
	protected Button[] tfwButtons;
	protected boolean tFwSelectionEnabled = true;
	protected TFWId tfw;
	protected int tfwIndex;
	protected final boolean standAlone;
	private final String[] tfwCaptions;
	private final TFWId[] tfws = { TFWId.JUNIT_3, TFWId.JUNIT_4, TFWId.ASSERTION };

	/**
	 * The captions must pair one to one with tfws, in the same order, because button i selects
	 * tfws[i].
	 */
	public NewTEEBasePage(final boolean isClass, final String pageName, final boolean aStandAlone, final String[] tfwCaptions) {
		super(isClass, pageName);
		standAlone = aStandAlone;
		if (tfwCaptions == null || tfwCaptions.length != tfws.length) {
			throw new IllegalArgumentException("tfwCaptions"); //$NON-NLS-1$
		}
		this.tfwCaptions = tfwCaptions;
	}

	public TFWId getTestingFramework() {
		return tfw;
	}

	protected void createTestFrameworkControls(Composite composite, int nColumns) {
		// Embedded pages build no selector, and tfwPanel stays null, so updateTFWToggleGroup
		// returns at once for them.
		if (!standAlone) {
			return;
		}

		tfwPanel = new Composite(composite, SWT.NONE);
		tfwPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, nColumns, 1));
		GridLayout layout = new GridLayout(tfwCaptions.length, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		tfwPanel.setLayout(layout);

		SelectionAdapter listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (int i = 0; i < tfwButtons.length; i++) {
					// SWT sends widgetSelected to the radio button being unchecked as well as to
					// the newly checked one. The getSelection test makes only the newly checked
					// button update the framework.
					if (e.widget == tfwButtons[i] && tfwButtons[i].getSelection()) {
						// UI sync is skipped because the clicked button already shows the choice
						// and selection stays enabled.
						updateTestingFramework(null, tfws[i], false);
						break;
					}
				}
			}
		};

		tfwButtons = new Button[tfwCaptions.length];
		for (int i = 0; i < tfwCaptions.length; i++) {
			tfwButtons[i] = new Button(tfwPanel, SWT.RADIO);
			tfwButtons[i].setText(tfwCaptions[i]);
			tfwButtons[i].setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
			tfwButtons[i].addSelectionListener(listener);
		}
		updateTFWToggleGroup();
	}

	protected void updateTestingFramework(IJavaProject project, TFWId testingFramework, boolean updateUI) {
		if (testingFramework == null && project != null) {
			testingFramework = ProjectUtility.getTestingFramework(project.getProject());
		}
		if (updateUI) {
			// Radio buttons stay enabled only when neither the argument nor the project fixed a
			// framework.
			tFwSelectionEnabled = (testingFramework == null);
		}
		if (testingFramework == null) {
			// With nothing resolved, the first entry, JUNIT_3, is used.
			testingFramework = tfws[0];
		}
		tfw = testingFramework;
		tfwIndex = 0;
		// The index goes to the first entry whose isCompatible accepts the framework, and stays 0
		// if none does.
		for (int i = 0; i < tfws.length; i++) {
			if (tfws[i].isCompatible(testingFramework)) {
				tfwIndex = i;
				break;
			}
		}
		if (updateUI) {
			updateTFWToggleGroup();
		}
		testingFrameworkChanged();
	}

	protected void updateTFWToggleGroup() {
		if (tfwPanel == null || tfwPanel.isDisposed()) {
			return;
		}
		tfwPanel.setEnabled(tFwSelectionEnabled);
		for (int i = 0; i < tfwButtons.length; i++) {
			tfwButtons[i].setEnabled(tFwSelectionEnabled);
			tfwButtons[i].setSelection(i == tfwIndex);
		}
	}

	/**
	 * This is a no-op hook, called after every framework update, including clicks on the buttons.
	 */
	protected void testingFrameworkChanged() {
		// to be overridden by subclasses
	}
}

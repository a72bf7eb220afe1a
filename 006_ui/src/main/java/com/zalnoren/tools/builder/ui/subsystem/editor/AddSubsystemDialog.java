/*
 * Dialog for choosing subsystems to add, built from three panels: workspace subsystem projects,
 * workspace subsystem files and external subsystems, with dialog settings from the plug-in
 * activator.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.editor.AddBundlesDialog;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public final class AddSubsystemDialog extends AddBundlesDialog {
	public AddSubsystemDialog(final Shell sh, final ImageDescriptionModel imageModel, final IProject project, final boolean isMultiSelection) {
		super(sh, imageModel, isMultiSelection, Activator.getDefault().getDialogSettings());

		addPanel(new SubsystemProjectPanel(project));
		addPanel(new WorkspaceSubsystemFilesPanel(project));
		addPanel(new ExternalSubsystemsPanel());
	}

	@Override
	protected void createExtentions(final Composite parent) {
		setTitle(NLSMessages.AddSubsystemDialog_Title);
		getShell().setText(NLSMessages.AddSubsystemDialog_Title);
	}

	@Override
	protected void addPanelExtensions() {
		// no panel extensions are needed
	}

	@Override
	protected void addDefaultPanels() {
		// no default panels are needed
	}

	@Override
	protected String getPanelSectionLabel() {
		return NLSMessages.AddSubsystemDialog_SelectLabel;
	}
}

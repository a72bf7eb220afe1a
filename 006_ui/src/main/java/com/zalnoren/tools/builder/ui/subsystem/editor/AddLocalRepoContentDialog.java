/*
 * Dialog for choosing subsystems to add as local repository content, offering panels for workspace
 * subsystem projects, workspace subsystem files and external subsystems.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.editor.AddBundlesDialog;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

final class AddLocalRepoContentDialog extends AddBundlesDialog {
	private final boolean addToManifest;

	public AddLocalRepoContentDialog(final Shell sh, final ImageDescriptionModel imageModel, final IProject project, final boolean isMultiSelection, final boolean addToManifest) {
		super(sh, imageModel, isMultiSelection, Activator.getDefault().getDialogSettings());

		// Panels are added in this order after the superclass constructor, which takes its dialog
		// settings from the plug-in activator.
		addPanel(new SubsystemProjectPanel(project));
		addPanel(new WorkspaceSubsystemFilesPanel(project));
		addPanel(new ExternalSubsystemsPanel());

		this.addToManifest = addToManifest;
	}

	@Override
	protected void createExtentions(final Composite parent) {
		// The shell text is set as well, so the window caption shows the same title.
		setTitle(NLSMessages.AddLocalRepoContentDialog_Title);
		getShell().setText(NLSMessages.AddLocalRepoContentDialog_Title);
		
		if (!addToManifest) {
			return;
		}
	}

	@Override
	protected String getPanelSectionLabel() {
		return NLSMessages.AddLocalRepoContentDialog_SelectLabel;
	}
}

package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemFileModel;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;

/**
 * Components selection panel for configuration files of type subsystem (.esa). Searches the workspace
 * for files with extension <code>.esa</code> and offers them as {@link SubsystemFileModel}s.
 * 
 */
final class WorkspaceSubsystemFilesPanel extends AbstractSubsystemPanel {

	public WorkspaceSubsystemFilesPanel(IProject currentProject) {
	}

	@Override
	public void initialize(ImageDescriptionModel desc,
			IRunnableContext context, IStatusHandler events) {
		super.initialize(desc, context, events);

		// The list is recreated on each initialize, so repeated calls do not accumulate entries.
		bundles = new ArrayList<ComponentModel>();
		// Files already present in the description are left out of the offered list.
		List<SubsystemFileModel> models = desc
				.getComponents(SubsystemFileModel.class);
		// The scan covers the whole workspace, not just one project.
		collectSubsystemFiles(ResourcesPlugin.getWorkspace().getRoot(),
				bundles, models);
	}

	@Override
	public String getComponentType() {
		return NLSMessages.WorkspaceSubsystemFilesPanel_ComponentType;
	}

	/**
	 * Collects sub-system files; that is, files whose extension is <code>esa</code>.
	 * 
	 * @param element the root element to start from
	 * @param bundles the list into which all collected components will be put
	 * @param models the list of components to filter
	 */
	private static void collectSubsystemFiles(IResource element,
			List<ComponentModel> bundles, List<SubsystemFileModel> models) {
		if (element instanceof IFile) {
			IFile file = (IFile) element;
			// The comparison is case-sensitive and also rejects files with no extension, where the
			// extension is null.
			if ("esa".equals(file.getFileExtension())) {//$NON-NLS-1$
				SubsystemFileModel model = SubsystemUtil.createSubsystemFileModel(file);
				// Depends on SubsystemFileModel equality to recognise files that were already
				// added.
				if (!models.contains(model)) {
					bundles.add(model);
				}
			}
		} else if (element instanceof IContainer) {
			// Closed projects are skipped because members() fails on them.
			if (element instanceof IProject && !((IProject) element).isOpen()) {
				return;
			}
			try {
				IResource[] resources = ((IContainer) element).members();
				for (int i = 0; i < resources.length; i++) {
					collectSubsystemFiles(resources[i], bundles, models);
				}
			} catch (CoreException e) {
				// A container that cannot be listed is logged, and the scan continues with its
				// siblings.
				Activator.log(e.getStatus());
			}
		}
	}

}

/*
 * Adapts a Par project to an installation item by exporting it as an archive named after the
 * project, for example project "shop" becomes <state location>/par/shop.par. prepare must succeed
 * before getInputStream, getLocation or getChildren are called, because it sets both the archive
 * location and the child bundle items. dispose releases the child items and deletes the exported
 * archive.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.par.Activator;
import com.zalnoren.tools.par.IParConstants;
import com.zalnoren.tools.par.model.IParModel;
import com.zalnoren.tools.par.model.ParModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * <code>InstallationItem</code> adapter of <code>Par</code> project.
 */
final class ParItem  implements InstallationItem {
    private final IProject project;
    /**
     * Exported archive file; null until prepare has run.
     */
    private File location;
    /**
     * Child installation items returned by the export; null until prepare succeeds.
     */
    private List<InstallationItem> bundles;

    ParItem(IProject aProject) {
        project = aProject;
    }

    public IStatus prepare(IProgressMonitor aMonitor, Map aProperties) {
		try {
			location = new File(Activator.getDefault().getStateLocation().append("par").toFile(), getDisplayName() + '.' + "par");//$NON-NLS-1$
			// The export writes the archive to location and returns one item for each child that
			// was exported; the properties and monitor are passed through unchanged.
			bundles = ParExporter.exportParAndChildren(project, location, aProperties, aMonitor);
			return Status.OK_STATUS;
		} catch (CoreException cex) {
			// A failure is returned as a status rather than thrown, so bundles may still be null
			// afterwards.
			return cex.getStatus();
		}
	}

	public void dispose() {
        ParExporter.disposeInstallationItems(bundles);
		if (location != null) {
			// The return value of delete is ignored, so a file that cannot be deleted is left in
			// place silently.
			location.delete();
		}
	}

    public String getMimeType() {
		return "application/java-archive";
	}

    public InputStream getInputStream() throws IOException {
		// Each call opens a new stream on the archive, and the caller is responsible for closing
		// it.
		return new FileInputStream(location);
	}

    public String getLocation() {
		return location.getAbsolutePath();
	}

	public void setLocation(File aFile) {}

	public String getName() {
		return getDisplayName();
	}

    public InstallationItem[] getChildren() {
		// Copies the child list into a new array, so callers cannot change the list through it.
		return bundles.toArray(new InstallationItem[bundles.size()]);
	}

    public Object getAdapter(Class aAdapter) {
        return null;
    }

	public String getCotentID() throws CoreException {
		// The content id is read from the project's descriptor file; the method returns null when
		// that file does not exist.
		IFile parFile = project.getFile(IParConstants.PAR_PATH);
		if(parFile.exists()) {
			IParModel parModel = new ParModel(parFile);
			return parModel.getContentId();
		}
		return null;
	}

	String getDisplayName() {
		return project.getName();
	}

}

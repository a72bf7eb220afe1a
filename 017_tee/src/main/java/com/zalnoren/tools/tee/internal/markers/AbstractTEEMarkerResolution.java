package com.zalnoren.tools.tee.internal.markers;

import com.zalnoren.tools.tee.internal.ProjectUtility;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMarkerResolution2;

/**
 * Superclass for the all the TEE resolutions
 */
abstract class AbstractTEEMarkerResolution implements IMarkerResolution2 {

	/**
	 * Project whose manifest is updated.
	 */
	private IProject project;

	// description of the resolution

	public String getDescription() {
		// The description repeats the label.
		return getLabel();
	}

	// icon representation of the resolution

	public Image getImage() {
		// No icon unless a subclass overrides this.
		return null;
	}

	// resolves problem's marker

	public void run(IMarker aMarker) {
		IResource resource = aMarker.getResource();
		// Subclasses must call super.run before updating the manifest, since the project is
		// captured only here.
		project = resource.getProject();
	}

	/**
	 * Updates manifest with given headerName and headerValue.
	 * 
	 * @param headerName
	 *            name of the header to set
	 * @param headerValue
	 *            value of the header to set
	 */
	protected void updateManifestHeader(String headerName, String headerValue) {
		// Capacity 1 with load factor 1 holds the single entry without resizing.
		Map<String, String> headersToUpdate = new HashMap<String, String>(1, 1f);
		headersToUpdate.put(headerName, headerValue);
		ProjectUtility.updateProjectManifest(project, headersToUpdate, null);
	}

	/**
	 * Gets project object to process
	 * 
	 * @return the project of the last resolved marker
	 */
	protected IProject getProject() {
		return project;
	}
}

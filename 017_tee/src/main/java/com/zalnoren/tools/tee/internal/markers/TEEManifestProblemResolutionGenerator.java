/*
 * Maps a TEE problem marker to the quick fixes offered for it. hasResolutions accepts only markers
 * of the TEE marker type. getResolutions reads the marker's fix id attribute and, for some ids,
 * the project's TFW-Name manifest header, then returns resolution objects that rewrite manifest
 * headers when run. Ids without a case, a resource with no project, and a version problem with no
 * readable TFW-Name all yield the shared empty array.
 */
package com.zalnoren.tools.tee.internal.markers;

import com.zalnoren.tools.tee.internal.ProjectUtility;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;
import org.osgi.framework.BundleException;

/**
 * Resolution generator for the manifest problems.
 */
public final class TEEManifestProblemResolutionGenerator implements
		IMarkerResolutionGenerator2 {

	/**
	 * No resolutions.
	 */
	private static final IMarkerResolution[] NO_RESOLUTION = new IMarkerResolution[0];

	// see if there is a resolution
	public boolean hasResolutions(IMarker aMarker) {
		try {
			// If the marker's type cannot be read, the CoreException is caught and the marker
			// simply reports no resolutions.
			return TEEMarkerFactory.MARKER_ID.equals(aMarker.getType());
		} catch (CoreException e) {
			return false;
		}
	}

	// get the possible resolutions

	public IMarkerResolution[] getResolutions(IMarker aMarker) {
		IResource r = aMarker.getResource();
		IProject proj = r.getProject();
		if (proj == null) {
			return NO_RESOLUTION;
		}
		// Stays null when the manifest cannot be read or lacks TFW-Name; the version cases then
		// offer nothing, and the test class cases give the non-Assertion list.
		String twfName = null;
		try {
			Map<String, String> manifest = ProjectUtility.getPDEManifest(proj);
			twfName = ProjectUtility.getHeader(manifest, "TFW-Name"); //$NON-NLS-1$
		} catch (BundleException e) {
			// ignored - cannot try to resolve TFW header name
		}
		// Defaults to -1 when the marker has no id attribute; -1 matches no case and ends at
		// NO_RESOLUTION.
		int fixId = aMarker.getAttribute(TEEMarkerFactory.FIX_ID, -1);
		switch (fixId) {
		case TEEMarkerFactory.P_UNKNOWN_TFW:
		case TEEMarkerFactory.P_MISSING_TFW:
		case TEEMarkerFactory.P_INVALID_TFW:
			// Each choice writes both TFW-Name and TFW-Version, so fixing the name also sets a
			// matching version.
			return new IMarkerResolution[] {
				new SelectStandardTWFResolution("JUnit", //$NON-NLS-1$
					"3.8.2"), //$NON-NLS-1$
				new SelectStandardTWFResolution("JUnit", //$NON-NLS-1$
					"4.11"), //$NON-NLS-1$
				new SelectStandardTWFResolution("Assertion", //$NON-NLS-1$
					"1.0.0") }; //$NON-NLS-1$

		case TEEMarkerFactory.P_MISSING_TCNAME:
			// fall through
		case TEEMarkerFactory.P_INVALID_TCNAME:
			// The suggested test case name is the project's own name.
			return new IMarkerResolution[] {new MissingTEEHeaderResolution(
				"TestCase-Name", proj.getName()) }; //$NON-NLS-1$

		case TEEMarkerFactory.P_MISSING_TCVER:
			return new IMarkerResolution[] {new MissingTEEHeaderResolution(
				"TestCase-Version", "1.0.0") }; //$NON-NLS-1$ //$NON-NLS-2$

		case TEEMarkerFactory.P_INVALID_TFWVER:
			// fall through
		case TEEMarkerFactory.P_MISSING_TFWVER:
			// JUnit gets two version choices, 3.8.2 and 4.11; any other named framework gets
			// 1.0.0; with no name, break leads to NO_RESOLUTION.
			if (twfName != null) {
				if (twfName.equals("JUnit")) { //$NON-NLS-1$
					return new IMarkerResolution[] {
						new MissingTEEHeaderResolution("TFW-Version", "3.8.2"), //$NON-NLS-1$ //$NON-NLS-2$
						new MissingTEEHeaderResolution("TFW-Version", "4.11") }; //$NON-NLS-1$ //$NON-NLS-2$
				}
				return new IMarkerResolution[] {new MissingTEEHeaderResolution(
					"TFW-Version", "1.0.0") }; //$NON-NLS-1$ //$NON-NLS-2$
			}
			break;

		case TEEMarkerFactory.P_MISSING_TCCLASS:
			// fall through
		case TEEMarkerFactory.P_INVALID_TCCLASS:
			// fall through
		case TEEMarkerFactory.P_TCCLASS_NOT_IN_CLASSPATH:
			// fall through
		case TEEMarkerFactory.P_TCCLASS_NOT_PUBLIC:
			// fall through
		case TEEMarkerFactory.P_TCCLASS_NOT_SUPPORTED:
			// fall through
		case TEEMarkerFactory.P_TCCLASS_NOT_SUPPORTED_JUNIT3:
			// fall through
		case TEEMarkerFactory.P_TCCLASS_NOT_SUPPORTED_JUNIT4:
			// fall through
		case TEEMarkerFactory.P_TCCLASS_NOT_SUPPORTED_ASSERTION:
			// For the Assertion framework only suite creation and selecting an existing class are
			// offered; any other or missing name also gets test case creation.
			if ("Assertion".equals(twfName)) { //$NON-NLS-1$
				return new IMarkerResolution[] {
					new CreateNewRootTestClassResolution(
						CreateNewRootTestClassResolution.CREATE_NEW_TS),
					new SelectRootTestClassResolution() };
			}
			return new IMarkerResolution[] {
				new CreateNewRootTestClassResolution(
					CreateNewRootTestClassResolution.CREATE_NEW_TC),
				new CreateNewRootTestClassResolution(
					CreateNewRootTestClassResolution.CREATE_NEW_TS),
				new SelectRootTestClassResolution() };
		default:
			break;
		}
		return NO_RESOLUTION;
	}

}
